/*
 * Unauthenticated request with no required parameters whose result is the response status as a
 * Boolean.
 */
package fm.xiami.api.request;

import fm.xiami.annotation.Http;
import fm.xiami.api.parser.BaseParser;
import fm.xiami.api.parser.Parser;
import fm.xiami.exception.MissRequestAnnotationException;
import fm.xiami.exception.ResponseFailException;

import org.json.JSONException;
import org.json.JSONObject;

@Http(url="https://dev.xiami.com/app/mobile/checkip", params={})
public class CheckIpRequest extends AbstractRequest<Boolean> {
	
	public CheckIpRequest() throws MissRequestAnnotationException {
		super();
	}

	@Override
	public Parser<Boolean> getParser() {
		return new BaseParser<Boolean>() {
			@Override
			public Boolean parse(String jsonStr) throws JSONException, ResponseFailException {
				// Both entry points share the JSONObject path, so a failed status never reaches
				// the caller as an exception.
				return parse(new JSONObject(jsonStr));
			}
			@Override
			public Boolean parse(JSONObject jo) throws JSONException {
				// Starting at false means a failed status yields false after the exception is
				// printed, unlike the null other parsers return.
				Boolean b = false;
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
