/*
 * Unauthenticated request with no parameters that reads the image URL and a long update_time from
 * the top level of the response into a SplashImage.
 */
package fm.xiami.api.request;

import fm.xiami.annotation.Http;
import fm.xiami.api.SplashImage;
import fm.xiami.api.parser.BaseParser;
import fm.xiami.api.parser.Parser;
import fm.xiami.exception.MissRequestAnnotationException;

import org.json.JSONException;
import org.json.JSONObject;

@Http(needAuth=false, params={}, url="https://www.xiami.com/app/mobile/splash-image")
public class GetSplashImageRequest extends AbstractRequest<SplashImage> {

	public GetSplashImageRequest() throws MissRequestAnnotationException {
		super();
	}

	@Override
	public Parser<SplashImage> getParser() {
		return new BaseParser<SplashImage>() {

			@Override
			public SplashImage parse(JSONObject jo) throws JSONException {
				SplashImage img = new SplashImage();
				img.setUrl(jo.getString("image"));
				// update_time is read with getLong, so a missing or non-numeric value throws
				// JSONException.
				img.setUpdateTime(jo.getLong("update_time"));
				return img;
			}
		};
	}

}
