/*
 * Authenticated rating request: doRequest forces the grade parameter to "0" before delegating, and
 * the parser reduces the response to its status check.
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

@Http(url="https://www.xiami.com/app/mobile/grade", params={"id", "grade"}, needAuth=true)
public class AddFavRequest extends AbstractRequest<Boolean> {

	public AddFavRequest() throws MissRequestAnnotationException {
		super();
	}
	
	public Boolean doRequest(Map<String, String> params, String... auths) throws IOException, MissRequestParamsException, JSONException, ResponseFailException, RequestNeedAuthException {
		// Writes into the caller's map and overwrites any grade it held, so the map must be
		// mutable, and grade is always present when testParams runs.
		params.put("grade", "0");
		return super.doRequest(params, auths);
	}

	@Override
	public Parser<Boolean> getParser() {
		return new BaseParser<Boolean>() {
			@Override
			public Boolean parse(String jsonStr) throws JSONException, ResponseFailException {
				// A failed status propagates ResponseFailException to the caller of doRequest.
				return checkStatus(new JSONObject(jsonStr));
			}
			@Override
			public Boolean parse(JSONObject jo) throws JSONException {
				// On this path a failed status is printed and null is returned instead of false.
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
