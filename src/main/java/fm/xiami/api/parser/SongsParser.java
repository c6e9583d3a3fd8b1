package fm.xiami.api.parser;

import fm.xiami.api.Song;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The response holds a top level songs array.
 */
public class SongsParser extends BaseParser<List<Song>> {
    @Override
    public List<Song> parse(JSONObject jo) throws JSONException {
        return parseSongs(jo.getJSONArray("songs"));
    }
}
