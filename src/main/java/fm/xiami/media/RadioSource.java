/*
 * Keeps a radio station's song list and a cursor into it; subclasses refill the list by passing
 * async fetch results to onLoad. moveToNext advances the cursor, and past the last song it empties
 * the list, sets the waiting flag and requests a new batch. onLoad merges each batch and tells the
 * listener whether the fetch succeeded or failed.
 */
package fm.xiami.media;

import fm.xiami.api.Song;
import fm.xiami.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class RadioSource implements AudioSource {

	private boolean isWaiting = false;
	private int mCurrent = 0;
	private List<Song> mSongs = new ArrayList<Song>();
	private OnRadioLoadedListener mListener;
	private boolean isPlaying = false;

	private String mTitle;

	public synchronized Song getCurrentSong() {
		return mCurrent >= mSongs.size() ? null : mSongs.get(mCurrent);
	}

	public boolean hasMore() {
		// True only when a song exists after the current one.
		return mCurrent + 1 < mSongs.size();
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	public String getTitle() {
		return mTitle;
	}

	@Override
	public boolean isEmpty() {
		return mSongs.size() <= 0;
	}

	@Override
	public boolean isWaiting() {
		return isWaiting;
	}

	@Override
	public synchronized void moveToNext() {
		int size = mSongs.size();
		Log.d("size:" + size + " current:" + mCurrent);
		// Past the last song the list is emptied and a reload is started, so there is no current
		// song until the first song of the new batch; isWaiting stays true until a non-empty batch
		// arrives.
		if (mCurrent < size - 1) {
			// Example: with four songs and mCurrent 3, the list is cleared, the cursor is reset to
			// 0 and a reload is requested.
			mCurrent++;
		} else if (mCurrent >= size - 1) {
			mCurrent = 0;
			mSongs.clear();
			isWaiting = true;
			loadMoreAsync(false);
		}

	}

	@Override
	public void onError(int what, int extra) {
	}

	public void setOnRadioLoadedListener(OnRadioLoadedListener listener) {
		mListener = listener;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public synchronized void reset() {
		mSongs.clear();
		mCurrent = 0;
		mListener = null;
		isPlaying = false;
		mTitle = null;
	}

	protected void cleanSongs() {
		// While playing, the current song is kept as the only entry, so playback has a valid
		// current song.
		if (isPlaying) {
			Song curSong = getCurrentSong();
			mCurrent = 0;
			mSongs.clear();
			if (curSong != null) {
				mSongs.add(0, curSong);
			}
		} else {
			mCurrent = 0;
			mSongs.clear();
		}
	}

	protected synchronized void onLoad(List<Song> songs, boolean fromUser,
			boolean replaceAfter) {
		// A null or empty batch leaves the list and the waiting flag unchanged and only reports
		// failure.
		if (songs != null && songs.size() >= 1) {
			isWaiting = false;
			if (isPlaying) {
				// Example: with [A,B,C,D] and mCurrent 1, a batch [E,F] gives [B,E,F] when
				// replaceAfter is set and [B,C,D,E,F] otherwise, with mCurrent 0 in both cases.
				if (replaceAfter) {
					Song curSong = getCurrentSong();
					mCurrent = 0;
					mSongs.clear();
					if (curSong != null) {
						mSongs.add(0, curSong);
					}
					mSongs.addAll(songs);
				} else {
					List<Song> lastSongs = new ArrayList<Song>();
					lastSongs.addAll(mSongs.subList(mCurrent, mSongs.size()));
					mCurrent = 0;
					mSongs.clear();
					mSongs.addAll(lastSongs);
					mSongs.addAll(songs);
				}
			} else {
				mCurrent = 0;
				mSongs.clear();
				mSongs.addAll(songs);
			}
			if (mListener != null) {
				// Reports the batch size, not the new list length.
				mListener.onRadioLoaded(songs.size(), fromUser);
			}
		} else {
			if (mListener != null) {
				mListener.onRadioLoadFail(fromUser);
			}
		}
	}

	@Override
	public void setPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
	}

	public static interface OnRadioLoadedListener {

		public void onRadioLoaded(int songs, boolean fromUser);

		public void onRadioLoadFail(boolean fromUser);
	}

}
