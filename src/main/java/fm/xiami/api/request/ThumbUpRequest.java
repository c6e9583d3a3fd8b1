/*
 * Sends an authenticated thumb-up request for an id and returns the response status as a Boolean.
 * The two parse overloads handle a failed status differently.
 */
package fm.xiami.api.request;

import fm.xiami.annotation.Http;
import fm.xiami.api.parser.BaseParser;
import fm.xiami.api.parser.Parser;
import fm.xiami.exception.MissRequestAnnotationException;
import fm.xiami.exception.ResponseFailException;

import org.json.JSONException;
import org.json.JSONObject;

@Http(//
needAuth = true,//
params = { "id" },//
url = "https://www.xiami.com/app/mobile/thumb-up")
public class ThumbUpRequest extends AbstractRequest<Boolean> {

	public ThumbUpRequest() throws MissRequestAnnotationException {
		super();
	}
	
	@Override
	public Parser<Boolean> getParser() {
		return new BaseParser<Boolean>() {
			
			@Override
			public Boolean parse(String jsonStr) throws JSONException, ResponseFailException { 
				// Here a failed status propagates as ResponseFailException.
				return checkStatus(new JSONObject(jsonStr));
			}
			@Override
			public Boolean parse(JSONObject jo) throws JSONException {
				// Left null when checkStatus throws, so callers must tell null apart from false.
				Boolean b = null;
				try {
					b = checkStatus(jo);
				} catch (ResponseFailException e) {
					e.printStackTrace();
				}
				return b;
			}
		};
	}
}
