package fm.xiami.api.parser;

import fm.xiami.api.Song;
import fm.xiami.exception.ResponseFailException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a response only after its status field reads "ok".
 */
public abstract class BaseParser<T> implements Parser<T> {
    /**
     * Returns true or throws with the msg field; it never returns false.
     */
    public static boolean checkStatus(JSONObject jo) throws JSONException, ResponseFailException {
        // Throws JSONException when status is missing, and also when msg is missing on failure.
        String status = jo.getString("status");
        if (!"ok".equals(status)) {
            String msg = jo.getString("msg");
            throw new ResponseFailException(msg);
        }
        return true;
    }

    public T parse(String jsonStr) throws JSONException, ResponseFailException {
        JSONObject jo = new JSONObject(jsonStr);
        // Since checkStatus never returns false, the null branch is never taken; a failed status
        // throws instead.
        return checkStatus(jo) ? parse(jo) : null;
    }

    /**
     * Returns null unless a subclass overrides it.
     */
    public T parse(JSONObject jo) throws JSONException, ResponseFailException {
        return null;
    }

    /**
     * Every listed field is required; one missing key in any song fails the whole list.
     */
    public List<Song> parseSongs(JSONArray jArray) throws JSONException {
        List<Song> songs = new ArrayList<Song>();
        // Gives an empty list for an empty array.
        int size = jArray.length();
        for (int i = 0; i < size; i++) {
            Song song = new Song();
            JSONObject jo = jArray.getJSONObject(i);
            song.setSongId(jo.getInt("song_id"));
            song.setAlbumId(jo.getInt("album_id"));
            song.setArtistId(jo.getInt("artist_id"));
            song.setName(jo.getString("name"));
            song.setCover(jo.getString("logo"));
            song.setFileUrl(jo.getString("location"));
            song.setAlbumName(jo.getString("album_name"));
            song.setArtistName(jo.getString("artist_name"));
            song.setLrcFile(jo.getString("lyric"));
            songs.add(song);
        }
        return songs;
    }
}
