/*
 * Sends an authenticated request with an id to the services-remove endpoint and returns the
 * response status as a Boolean.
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
url = "https://www.xiami.com/app/mobile/services-remove")
public class UnbindServiceRequest extends AbstractRequest<Boolean> {

	public UnbindServiceRequest() throws MissRequestAnnotationException {
		super();
	}

	public Parser<Boolean> getParser() {
		return new BaseParser<Boolean>() {

			public Boolean parse(String jsonStr) throws JSONException, ResponseFailException {
				// Wraps the raw string and lets a failed status propagate as
				// ResponseFailException.
				return checkStatus(new JSONObject(jsonStr));
			}

			public Boolean parse(JSONObject jo) throws JSONException {
				try {
					// A failed status is printed and null returned, so a null result marks
					// failure.
					return checkStatus(jo);
				} catch (ResponseFailException e) {
					e.printStackTrace();
				}
				return null;
			}

		};
	}

}
