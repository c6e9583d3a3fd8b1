/*
 * Fetches version data with no parameters or authentication and copies three string fields from
 * the response's android object into a map.
 */
package fm.xiami.api.request;

import fm.xiami.annotation.Http;
import fm.xiami.api.parser.BaseParser;
import fm.xiami.api.parser.Parser;
import fm.xiami.exception.MissRequestAnnotationException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@Http (params={}, url="https://www.xiami.com/app/mobile/version/radio2")
public class GetRadioAppInfoRequest extends AbstractRequest<Map<String, String>>{

	// These names are both the JSON keys read and the keys of the returned map, so a caller looks
	// up the same strings, for example version_code.
	public static final String KEY_APP_ID = "app_id";
	public static final String KEY_APP_URL = "app_url";
	public static final String KEY_VERSION_CODE = "version_code";

	public GetRadioAppInfoRequest() throws MissRequestAnnotationException {
		super();
	}

	@Override
	public Parser<Map<String, String>> getParser() {
		return new BaseParser<Map<String, String>>() {
			@Override
			public Map<String, String> parse(JSONObject jo) throws JSONException {
				// Any missing field throws JSONException, so a returned map always holds all three
				// entries.
				JSONObject ja = jo.getJSONObject("android");
				Map<String, String> infos = new HashMap<String, String>();
				infos.put(KEY_APP_ID, ja.getString(KEY_APP_ID));
				infos.put(KEY_APP_URL, ja.getString(KEY_APP_URL));
				infos.put(KEY_VERSION_CODE, ja.getString(KEY_VERSION_CODE));
				return infos;
			}
		};
	}

}
