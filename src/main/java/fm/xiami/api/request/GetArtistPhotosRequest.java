/*
 * Sends a GET with an id and returns the entries of the response's images array, in order, as
 * strings.
 */
package fm.xiami.api.request;

import fm.xiami.annotation.Http;
import fm.xiami.api.parser.BaseParser;
import fm.xiami.api.parser.Parser;
import fm.xiami.exception.MissRequestAnnotationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Http(url="https://www.xiami.com/app/mobile/artist-slide", params={"id"}, method=Http.Method.GET)
public class GetArtistPhotosRequest extends AbstractRequest<String[]> {

	public GetArtistPhotosRequest() throws MissRequestAnnotationException {
		super();
	}

	@Override
	public Parser<String[]> getParser() {
		return new BaseParser<String[]>() {

			@Override
			public String[] parse(JSONObject jo) throws JSONException {
				// A missing images key throws JSONException, and an empty array gives an empty
				// result. For example, ["a.jpg","b.jpg"] becomes a two-element array.
				JSONArray ja = jo.getJSONArray("images");
				int len = ja.length();
				String[] photos = new String[len];
				for (int i=0; i<len; i++) {
					photos[i] = ja.getString(i);
				}
				return photos;
			}
		};
	}


}
