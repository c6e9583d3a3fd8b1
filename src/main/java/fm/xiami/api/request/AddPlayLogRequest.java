/*
 * Authenticated request with id and t parameters whose parser turns the response into the result
 * of the status check.
 */
package fm.xiami.api.request;

import fm.xiami.annotation.Http;
import fm.xiami.api.parser.BaseParser;
import fm.xiami.api.parser.Parser;
import fm.xiami.exception.MissRequestAnnotationException;
import fm.xiami.exception.ResponseFailException;

import org.json.JSONException;
import org.json.JSONObject;

@Http(params={"id", "t"}, needAuth=true, url="https://www.xiami.com/app/mobile/playlog")
public class AddPlayLogRequest extends AbstractRequest<Boolean> {

	public AddPlayLogRequest() throws MissRequestAnnotationException {
		super();
	}

	@Override
	public Parser<Boolean> getParser() {
		return new BaseParser<Boolean>() {

			@Override
			public Boolean parse(String jsonStr) throws JSONException,
					ResponseFailException {
				Boolean b = null;
				try {
					JSONObject obj = new JSONObject(jsonStr);
					b = checkStatus(obj);					
				} catch (NullPointerException e) {
					e.printStackTrace();
					b =  false;
				}
				return b;				
			}
			
			@Override
			public Boolean parse(JSONObject jo) throws JSONException {
				// On a failed status the exception is printed and null, not false, is returned.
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
