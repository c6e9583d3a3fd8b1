/*
 * Requests a radio by id without authentication and builds a Radio from the response's radio
 * object, taking its name and its song array.
 */
package fm.xiami.api.request;

import fm.xiami.annotation.Http;
import fm.xiami.api.Radio;
import fm.xiami.api.parser.BaseParser;
import fm.xiami.api.parser.Parser;
import fm.xiami.exception.MissRequestAnnotationException;

import org.json.JSONException;
import org.json.JSONObject;

@Http(url="https://www.xiami.com/app/mobile/radio-genius", params={GetGeniusRadioRequest.PARAM_ID})
public class GetGeniusRadioRequest extends AbstractRequest<Radio> {

	public static final String PARAM_ID = "id";

	public GetGeniusRadioRequest() throws MissRequestAnnotationException {
		super();
	}

	@Override
	public Parser<Radio> getParser() {
		return new BaseParser<Radio>() {

			@Override
			public Radio parse(JSONObject jo) throws JSONException {
				Radio radio = new Radio();
				// A missing radio, name or songs key throws JSONException; parseSongs from the
				// parser base class decodes the songs array.
				JSONObject rj = jo.getJSONObject("radio");
				String name = rj.getString("name");
				radio.setName(name);
				radio.setSongs(parseSongs(rj.getJSONArray("songs")));
				return radio;
			}
		};
	}





}
