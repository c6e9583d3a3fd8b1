package fm.xiami.api.parser;

import fm.xiami.api.ShareService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the list of share services, each with its binding state.
 */
public class ShareServiceParser extends BaseParser<List<ShareService>> {
    @Override
    public List<ShareService> parse(JSONObject jo) throws JSONException {
        List<ShareService> shareList = new ArrayList<ShareService>();
        // A missing services array throws instead of returning an empty list.
        JSONArray jArray = jo.getJSONArray("services");
        for (int i = 0; i < jArray.length(); i++) {
            ShareService shareService = new ShareService();
            JSONObject jobj = jArray.getJSONObject(i);
            shareService.setName(jobj.getString("name"));
            shareService.setServiceId(jobj.getString("service_id"));
            // Must be a JSON boolean or a "true" or "false" string, or getBoolean throws.
            shareService.setIsBinded(jobj.getBoolean("binded"));
            // Nickname is required even for services that are not bound.
            shareService.setNickname(jobj.getString("nickname"));
            shareService.setServiceIcon(jobj.getString("service_icon"));
            shareList.add(shareService);
        }
        return shareList;
    }
}
