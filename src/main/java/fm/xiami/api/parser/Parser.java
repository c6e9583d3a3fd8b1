package fm.xiami.api.parser;

import fm.xiami.exception.ResponseFailException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a response string or an already parsed object into T.
 */
public interface Parser<T> {
    T parse(String jsonStr) throws JSONException, ResponseFailException;
    T parse(JSONObject json) throws JSONException, ResponseFailException;
}
