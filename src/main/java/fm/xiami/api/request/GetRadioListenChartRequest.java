/*
 * Authenticated request, with no required parameters, that reads two integer fields from the top
 * level of the response into a map under the same key names.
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

@Http(url="https://www.xiami.com/app/mobile/listen-chart", params={}, needAuth=true)
public class GetRadioListenChartRequest extends AbstractRequest<Map<String, Integer>> {

	// The listen-time request extends this class, so it returns the same map under these keys.
	public static final String KEY_FAV_COUNT = "fav_count";
	public static final String KEY_TOTAL_TIME = "total_time";

	public GetRadioListenChartRequest() throws MissRequestAnnotationException {
		super();
	}

	@Override
	public Parser<Map<String, Integer>> getParser() {
		return new BaseParser<Map<String, Integer>>() {

			@Override
			public Map<String, Integer> parse(JSONObject jo) throws JSONException {
				Map<String, Integer> chart = new HashMap<String, Integer>();
				// getInt throws JSONException if a field is absent or cannot be read as a number,
				// so no partial map is returned.
				chart.put(KEY_FAV_COUNT, jo.getInt(KEY_FAV_COUNT));
				chart.put(KEY_TOTAL_TIME, jo.getInt(KEY_TOTAL_TIME));
				return chart;
			}
		};
	}
}
