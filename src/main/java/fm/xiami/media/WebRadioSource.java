/*
 * Radio source for one station id; each fetch asks the radio request for that id and hands the
 * returned songs to onLoad. The constructor starts the first fetch. Later fetches come from
 * moveToNext, or from callers passing fromUser.
 */
package fm.xiami.media;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import fm.xiami.api.Radio;
import fm.xiami.api.Song;
import fm.xiami.api.request.GetRadioRequest;
import fm.xiami.exception.MissRequestAnnotationException;
import fm.xiami.exception.MissRequestParamsException;
import fm.xiami.util.XQuery;

import java.util.HashMap;
import java.util.Map;

public class WebRadioSource extends RadioSource {

	XQuery mXq;
	int mRadioId;

	public WebRadioSource(XQuery xq,int radioId) {
		mXq = xq;
		mRadioId = radioId;
		loadMoreAsync(false);
	}

	@Override
	public void loadMoreAsync(final boolean fromUser) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", String.valueOf(mRadioId));
		try {
			mXq.ajaxGet(new GetRadioRequest(), params,
					new AjaxCallback<Radio>() {
						@Override
						public void callback(String url, Radio object,
								AjaxStatus status) {
							// A null response is passed as null, which takes the failure branch of
							// onLoad.
							onLoad(object == null ? null : object.getSongs(), fromUser, false);
							super.callback(url, object, status);
						}
					});
		} catch (MissRequestParamsException e) {
			// If the request cannot be built, onLoad is not called, so the listener is not
			// notified.
			e.printStackTrace();
		} catch (MissRequestAnnotationException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getAudioPath() {
		Song s = getCurrentSong();
		// Null when the list is empty, which the player treats as not ready.
		return s == null ? null : s.getFileUrl();
	}

	@Override
	public void countPlay() {
	}

	@Override
	public void clockTick(long increment) {
	}

}
