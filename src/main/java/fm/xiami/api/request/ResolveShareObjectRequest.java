/*
 * Fetches, by an authenticated GET, the share settings for an object and returns a pair: the
 * content to share and the share services keyed by service id. The parser builds the content from
 * a data object and one ShareService for each element of a services array.
 */
package fm.xiami.api.request;

import android.util.Pair;

import fm.xiami.annotation.Http;
import fm.xiami.api.ShareObject;
import fm.xiami.api.ShareService;
import fm.xiami.api.parser.BaseParser;
import fm.xiami.api.parser.Parser;
import fm.xiami.exception.MissRequestAnnotationException;
import fm.xiami.exception.ResponseFailException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Http(//
method = Http.Method.GET,//
needAuth = true,//
params = { "objid", "app", "type" },//
url = "https://www.xiami.com/app/mobile/share-setting")
public class ResolveShareObjectRequest extends AbstractRequest<Pair<ShareObject, Map<String, ShareService>>> {

	public static final String APP = "app";

	public static final String TYPE = "type";

	// Unlike the other three names, this one is not among the annotation's params.
	public static final String OBJID2 = "objid2";

	public static final String OBJID = "objid";

	public ResolveShareObjectRequest() throws MissRequestAnnotationException {
		super();
	}

	@Override
	public Parser<Pair<ShareObject, Map<String, ShareService>>> getParser() {
		return new BaseParser<Pair<ShareObject, Map<String, ShareService>>>() {

			@Override
			public Pair<ShareObject, Map<String, ShareService>> parse(JSONObject jo) throws JSONException,
					ResponseFailException {
				// A missing key in data, in the services array or in any service entry throws
				// JSONException, so a partial response yields no pair at all.
				JSONObject data = jo.getJSONObject("data");
				// The second and third constructor arguments are fixed at an empty string and 0.
				// Only logo and content come from the response.
				ShareObject so = new ShareObject(data.getString("logo"), "", 0, data.getString("content"));

				// services is read from the top-level object, beside data, not from inside it.
				JSONArray jArray = jo.getJSONArray("services");
				Map<String, ShareService> shareList = new HashMap<String, ShareService>();
				for (int i = 0; i < jArray.length(); i++) {
					ShareService shareService = new ShareService();
					JSONObject jobj = jArray.getJSONObject(i);
					shareService.setName(jobj.getString("name"));
					shareService.setServiceId(jobj.getString("service_id"));
					shareService.setIsBinded(jobj.getBoolean("binded"));
					shareService.setNickname(jobj.getString("nickname"));
					shareService.setServiceIcon(jobj.getString("service_icon"));
					// Because the map is keyed by service id, a later entry with the same id
					// replaces an earlier one. An empty array gives an empty map.
					shareList.put(shareService.getServiceId(), shareService);
				}

				return new Pair<ShareObject, Map<String, ShareService>>(so, shareList);
			}
		};
	}

}
