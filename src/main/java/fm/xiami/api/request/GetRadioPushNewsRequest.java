/*
 * Fetches news items with no parameters or authentication and turns each element of the response's
 * news array into a RadioPushNews carrying id, title and uri.
 */
package fm.xiami.api.request;

import fm.xiami.annotation.Http;
import fm.xiami.api.RadioPushNews;
import fm.xiami.api.parser.BaseParser;
import fm.xiami.api.parser.Parser;
import fm.xiami.exception.MissRequestAnnotationException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Http(params={}, url="https://www.xiami.com/app/mobile/push-news")
public class GetRadioPushNewsRequest extends AbstractRequest<List<RadioPushNews>> {

	public GetRadioPushNewsRequest() throws MissRequestAnnotationException {
		super();
	}

	@Override
	public Parser<List<RadioPushNews>> getParser() {
		return new BaseParser<List<RadioPushNews>>() {
			@Override
			public List<RadioPushNews> parse(JSONObject jo) throws JSONException {
				JSONArray ja = jo.getJSONArray("news");
				// Items are added in array order, and an empty array yields an empty list. One
				// element missing a field aborts the whole parse with JSONException.
				List<RadioPushNews> newsList = new ArrayList<RadioPushNews>();
				int len = ja.length();
				for (int i=0; i<len; i++) {
					JSONObject jN = ja.getJSONObject(i);
					RadioPushNews news = new RadioPushNews();
					news.setId(jN.getInt("id"));
					news.setTitle(jN.getString("title"));
					news.setUri(jN.getString("uri"));
					newsList.add(news);
				}
				return newsList;
			}
		};
	}



}
