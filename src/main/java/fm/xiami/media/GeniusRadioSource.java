/*
 * Radio source whose song batches come from a genius-radio request keyed by a single song id. The
 * constructor starts the first fetch. Each response goes to onLoad, which appends the new songs
 * after the current one while playing.
 */
package fm.xiami.media;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import fm.xiami.api.Radio;
import fm.xiami.api.Song;
import fm.xiami.api.request.GetGeniusRadioRequest;
import fm.xiami.exception.MissRequestAnnotationException;
import fm.xiami.exception.MissRequestParamsException;
import fm.xiami.util.XQuery;

import java.util.HashMap;
import java.util.Map;

public class GeniusRadioSource extends RadioSource {

	int mFromSongId;
	XQuery mXq;

	public GeniusRadioSource(XQuery xq, int fromSong) {
		mFromSongId = fromSong;
		mXq = xq;
		loadMoreAsync(false);
	}

	@Override
	public void loadMoreAsync(final boolean fromUser) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("id", String.valueOf(mFromSongId));
		try {
			mXq.ajaxGet(new GetGeniusRadioRequest(), params,
					new AjaxCallback<Radio>() {
						@Override
						public void callback(String url, Radio object,
								AjaxStatus status) {
							// A null response is passed to onLoad as null, which takes its failure
							// branch and calls onRadioLoadFail.
							onLoad(object == null ? null : object.getSongs(), fromUser, false);
							super.callback(url, object, status);
						}
					});
		} catch (MissRequestParamsException e) {
			// When the request cannot be built, onLoad is never called, so the listener hears
			// nothing for this fetch.
			e.printStackTrace();
		} catch (MissRequestAnnotationException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getTitle() {
		return "Genius Radio";
	}

	@Override
	public String getAudioPath() {
		Song s = getCurrentSong();
		// Null while the list is empty, for example after moveToNext starts a reload; the player
		// then loads nothing.
		return s == null ? null : s.getFileUrl();
	}

	/**
	 * This source does not record play counts or play time.
	 */
	@Override
	public void countPlay() {
	}

	@Override
	public void clockTick(long increment) {
	}

}
