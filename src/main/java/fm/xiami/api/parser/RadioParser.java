package fm.xiami.api.parser;

import fm.xiami.api.Radio;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the radio object together with its songs from the response.
 */
public class RadioParser extends BaseParser<Radio> {
    @Override
    public Radio parse(JSONObject jo) throws JSONException {
        Radio radio = new Radio();
        // Fields are nested under "radio", not at the top level.
        JSONObject rj = jo.getJSONObject("radio");
        String name = rj.getString("name");
        int id = rj.getInt("id");
        String logo = rj.getString("logo");
        radio.setId(id);
        radio.setLogo(logo);
        radio.setName(name);
        // The songs array is inside the radio object.
        radio.setSongs(parseSongs(rj.getJSONArray("songs")));
        return radio;
    }
}
