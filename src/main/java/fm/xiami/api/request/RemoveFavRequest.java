/*
 * Sends an authenticated request to the grade endpoint with grade forced to -1 and returns the
 * response status as a Boolean. doRequest fills in grade before handing off to the base request,
 * and the parser turns the response JSON into the status result.
 */
package fm.xiami.api.request;

import fm.xiami.annotation.Http;
import fm.xiami.api.parser.BaseParser;
import fm.xiami.api.parser.Parser;
import fm.xiami.exception.MissRequestAnnotationException;
import fm.xiami.exception.MissRequestParamsException;
import fm.xiami.exception.RequestNeedAuthException;
import fm.xiami.exception.ResponseFailException;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@Http(//
needAuth = true,//
params = { "id", "grade" },//
url = "https://www.xiami.com/app/mobile/grade")
public class RemoveFavRequest extends AbstractRequest<Boolean> {

	public RemoveFavRequest() throws MissRequestAnnotationException {
		super();
	}

	@Override
	public Boolean doRequest(Map<String, String> params, String... auths) throws IOException, MissRequestParamsException, JSONException, ResponseFailException, RequestNeedAuthException {
		// Set before delegating, so the grade listed in the annotation is always present. The
		// caller's map is changed in place, and any grade already in it is replaced.
		params.put("grade", "-1");
		return super.doRequest(params, auths);
	}

	public Parser<Boolean> getParser() {
		return new BaseParser<Boolean>() {

			// Unlike the JSONObject overload, a failed status here reaches the caller as
			// ResponseFailException.
			public Boolean parse(String jsonStr) throws JSONException, ResponseFailException {
				return checkStatus(new JSONObject(jsonStr));
			}

			public Boolean parse(JSONObject jo) throws JSONException {
				try {
					// A failed status prints its stack trace and yields null, so null means
					// failure, not false.
					return checkStatus(jo);
				} catch (ResponseFailException e) {
					e.printStackTrace();
				}
				return null;
			};

		};
	}
}
