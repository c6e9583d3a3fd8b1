/*
 * Unauthenticated request with email, pwd and type that reports success as the status check of the
 * response.
 */
package fm.xiami.api.request;

import fm.xiami.annotation.Http;
import fm.xiami.api.parser.BaseParser;
import fm.xiami.api.parser.Parser;
import fm.xiami.exception.MissRequestAnnotationException;
import fm.xiami.exception.ResponseFailException;

import org.json.JSONException;
import org.json.JSONObject;

@Http(params={"email", "pwd", "type"}, url="https://www.xiami.com/app/mobile/login")
public class LogInRequest extends AbstractRequest<Boolean> {

	public LogInRequest() throws MissRequestAnnotationException {
		super();
	}

	@Override
	public Parser<Boolean> getParser() {
		return new BaseParser<Boolean>() {
			
			@Override
			public Boolean parse(String jsonStr) throws JSONException,
					ResponseFailException {
				// Invalid JSON or a failed status propagates to the caller of doRequest rather
				// than being turned into false.
				JSONObject jObj = new JSONObject(jsonStr);
				return checkStatus(jObj);
			}

			@Override
			public Boolean parse(JSONObject jo) throws JSONException {
				// The JSONObject entry point instead prints the failure and returns null.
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
