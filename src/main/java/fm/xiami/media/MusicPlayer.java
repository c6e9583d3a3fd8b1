/*
 * Plays the songs an AudioSource supplies through one Android MediaPlayer, adding volume fades,
 * error retries and state broadcasts. loadCurrent runs a worker thread that resets the player and
 * asks the source for a path, then posts setDataSourceAsync and start to the handler. The prepared
 * listener starts playback when start() has been requested. On completion, crossFadePlayNext fades
 * out and calls playNext, which credits the elapsed seconds to the source, advances it and loads
 * the next song. After release() no further song is loaded.
 */
package fm.xiami.media;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import fm.xiami.util.Log;
import fm.xiami.util.MathUtil;

import java.io.IOException;

public class MusicPlayer extends ContextWrapper {

	/**
	 * Marker paths a source may return from getAudioPath; loadCurrent skips to the next song or
	 * pauses instead of loading them as files.
	 */
	public static final String PATH_PAUSE = "PATH_PAUSE";
	public static final String PATH_PLAY_NEXT = "PATH_PLAY_NEXT";

	public static final String META_CHANGED = "com.xiami.meta_changed";
	public static final String PLAY_STATE_CHANGED = "fm.xiami.bc.play_state_changed";
	public static final String PLAYER_PREPARED = "fm.xiami.bc.player_prepared";
	public static final String NEW_SESSION = "fm.xiami.bc.new_session";

	/**
	 * Delay in milliseconds after start or preparation before the load is reported through
	 * countPlay.
	 */
	public static final int PLAY_COUNT_DELAY_MILL = 10000;

	/**
	 * Set once countPlay is sent; loadCurrent and stop clear it, so each load is counted at most
	 * once.
	 */
	private boolean flagCountSent = false;

	/**
	 * The playback the caller asked for, as opposed to the MediaPlayer state; onPrepared starts
	 * the player only when this is set, so a start() made before preparation still takes effect.
	 */
	private boolean isPlay = false;

	/**
	 * True only from onPrepared until the next load, stop or error; player queries are gated on it
	 * because MediaPlayer calls are valid only in certain states.
	 */
	private boolean mIsInitialized = false;
	private AudioSource mSource;
	private float mOverrideVolume = 1.0f;

	/**
	 * Set by release; afterwards playNext, loadCurrent and pending loads do nothing.
	 */
	private boolean isFinished = false;

	// 发生错误了,这里尝试次数
	private int retryCount = 0;

	Thread mLoadThread;
	// startPlay of the latest load asked for while mLoadThread ran, or null
	private Boolean mPendingLoad;

	/**
	 * Last buffering percentage reported by the player, 0 to 100.
	 */
	private int loadedProgress;

	private static final int MSG_SEND_CHECK = 0;
	private static final int MSG_VOLUME_CROSS_FADE_IN = 1;
	private static final int MSG_PLAY_NEXT = 2;
	private static final int MSG_VOLUME_CROSS_FADE_OUT = 3;
	private static final int MSG_PAUSE = 4;

	/**
	 * All fade steps, delayed pauses and skips go through this handler, so resetVolumeMessage can
	 * cancel them together.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SEND_CHECK:
				removeMessages(MSG_SEND_CHECK);
				if (mSource != null && !flagCountSent) {
					flagCountSent = true;
					mSource.countPlay();
				}
				break;
			case MSG_VOLUME_CROSS_FADE_IN:
				// Trace: from the paused 0.01 the scale is raised to 0.1, then multiplied by 1.2
				// every 250 ms (0.12, 0.144, …); step 13 reaches about 1.07 and stops, about 3 s
				// in, and getScaledVolume clips it to 1.
				if(mVolumeScale < 0.1f){
					mVolumeScale = 0.1f;
				}
				mVolumeScale *= 1.2f;
				float scaledVolume = getScaledVolume();
				if(mIsInitialized){
					mMediaPlayer.setVolume(scaledVolume, scaledVolume);
				}
				if (mVolumeScale < 0.95f) {
					sendEmptyMessageDelayed(MSG_VOLUME_CROSS_FADE_IN, 250);
				}
				break;
			case MSG_VOLUME_CROSS_FADE_OUT:
				// Trace: from 1.0 the scale shrinks by 0.7 every 150 ms; step 9 reaches about 0.04
				// and stops, about 1.2 s in, which is inside the 1.5 s delay before the queued
				// pause or skip.
				mVolumeScale *= 0.7;
				scaledVolume = getScaledVolume();
				if(mIsInitialized){
					mMediaPlayer.setVolume(scaledVolume, scaledVolume);
				}
				if (mVolumeScale >= 0.05f) {
					sendEmptyMessageDelayed(MSG_VOLUME_CROSS_FADE_OUT, 150);
				}
				break;
			case MSG_PLAY_NEXT:
				Log.d("fade next in");
				playNext(true);
				break;
			case MSG_PAUSE:
				pause();
				break;
			}
			super.handleMessage(msg);
		};
	};

	// current player volume scale from 0(no sound) to 1(sound max)
	float mVolumeScale = 0.01f;

	private MediaPlayer mMediaPlayer;

	public MusicPlayer(Context context, AudioSource source) {
		super(context);
		mSource = source;
		mMediaPlayer = createMediaPlayer();
	}

	public void crossFadePlayNext() {
		Log.d("cross fade next");
		// Cancels earlier fades and any queued pause or skip, so only this skip is pending.
		resetVolumeMessage();
		if (!isPlaying()) {
			// Nothing is audible, so the skip happens at once, and the low scale makes the next
			// song fade in.
			mVolumeScale = 0.1f;
			mHandler.sendEmptyMessage(MSG_PLAY_NEXT);
		} else {
			mHandler.sendEmptyMessage(MSG_VOLUME_CROSS_FADE_OUT);
			mHandler.sendEmptyMessageDelayed(MSG_PLAY_NEXT, FADE_OUT_DUARTION);
		}
	}

	/**
	 * Also removes queued pauses and skips, so any later start, pause or fade overrides earlier
	 * ones.
	 */
	private void resetVolumeMessage() {
		mHandler.removeMessages(MSG_VOLUME_CROSS_FADE_OUT);
		mHandler.removeMessages(MSG_VOLUME_CROSS_FADE_IN);
		mHandler.removeMessages(MSG_PAUSE);
		mHandler.removeMessages(MSG_PLAY_NEXT);
	}

	public int duration() {
		return mIsInitialized ? mMediaPlayer.getDuration() : 0;
	}

	private static final int FADE_OUT_DUARTION = 1500;
	private static final int FADE_OUT_STEPS = 10;

	public void fadeoutPause() {
		resetVolumeMessage();
		// Broadcast before the fade; isPlay stays true until the queued MSG_PAUSE runs.
		sendBroadcast(new Intent(PLAY_STATE_CHANGED));
		mHandler.sendEmptyMessage(MSG_VOLUME_CROSS_FADE_OUT);
		mHandler.sendEmptyMessageDelayed(MSG_PAUSE, FADE_OUT_DUARTION);
	}

	public MediaPlayer getMediaPlayer() {
		return mMediaPlayer;
	}

	public float getOverrideVolume() {
		return mOverrideVolume;
	}

	public boolean isInitialized() {
		return mIsInitialized;
	}

	public boolean isPlaying() {
		return mIsInitialized && mMediaPlayer.isPlaying();
	}

	public int loadProgress() {
		return mIsInitialized ? loadedProgress : 0;
	}

	public void pause() {
		resetVolumeMessage();
		// The low scale makes the next start fade in again.
		mVolumeScale = 0.01f;
		Log.d("mediaplayer pause");
		if (mIsInitialized) {
			mMediaPlayer.pause();
		}
		isPlay = false;
		sendBroadcast(new Intent(PLAY_STATE_CHANGED));
	}

	public synchronized void playNext(final boolean startPlay) {
		if (!isFinished) {
			final Runnable runNext = new Runnable() {

				@Override
				public void run() {
					mSource.moveToNext();
					// Past the end of its list the source waits for a reload, and its listener
					// starts the first new song; until then the player only stops.
					if (mSource.isWaiting()) {
						stop();
					} else {
						loadCurrent(startPlay);
					}
					sendBroadcast(new Intent(META_CHANGED));
				}
			};
			// The thread credits the elapsed time, then posts runNext so that moveToNext and
			// loadCurrent run on the handler thread.
			new Thread(new Runnable() {

				@Override
				public void run() {
					upDatePlayTime();
					mHandler.post(runNext);
				}
			}).start();
		}
	}

	public int position() {
		return mIsInitialized ? mMediaPlayer.getCurrentPosition() : 0;
	}

	public void release() {
		if (!isFinished) {
			stop();
			mMediaPlayer.release();
			isFinished = true;
		}
	}

	/**
	 * Returns the requested position even when seekTo threw.
	 */
	public long seek(long whereto) {
		try {
			mMediaPlayer.seekTo((int) whereto);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		return whereto;
	}

	private MediaPlayer createMediaPlayer() {
		MediaPlayer mediaPlayer = new MediaPlayer();
		// A rebuilt player starts at the current faded and scaled volume.
		float scaledVolume = getScaledVolume();
		mediaPlayer.setVolume(scaledVolume, scaledVolume);
		return mediaPlayer;
	}

	public void setDataSourceAsync(String dataPath) {
		try {
			final String path = dataPath;
			// Puts the player back in the idle state, where setDataSource is accepted.
			mMediaPlayer.reset();
			if (path.startsWith("content://")) {
				mMediaPlayer.setDataSource(this, Uri.parse(path));
			} else {
				try {
					mMediaPlayer.setDataSource(path);
				} catch (IllegalStateException e) {
					e.printStackTrace();
					playNext(true);
				}
			}

			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer
					.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

						@Override
						public void onPrepared(final MediaPlayer mp) {
							mIsInitialized = true;

							// Schedules the play count 10 s after preparation unless this load was
							// already counted.
							if (!flagCountSent) {
								mHandler.removeMessages(MSG_SEND_CHECK);
								mHandler.sendEmptyMessageDelayed(MSG_SEND_CHECK,
										PLAY_COUNT_DELAY_MILL);
							}

							if (isPlay) {
								mp.start();
								if (needFadeIn()) {
									resetVolumeMessage();
									mHandler.sendEmptyMessage(MSG_VOLUME_CROSS_FADE_IN);
								}
							}
							sendBroadcast(new Intent(PLAYER_PREPARED));
						}
					});
			mMediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							// playNext credits the play time; the position is the duration by then.
							crossFadePlayNext();
						}
					});

			mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Log.d("mediaplayer on error:" + what);
					switch (what) {
					// Rebuilds the player without retrying; NEW_SESSION tells receivers the
					// MediaPlayer instance has changed.
					case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
						mIsInitialized = false;
						mMediaPlayer.reset();
						mMediaPlayer.release();
						mMediaPlayer = createMediaPlayer();
						sendBroadcast(new Intent(NEW_SESSION));
						Log.d("MediaPlayer.MEDIA_ERROR_SERVER_DIED:" + extra);
						break;
					default:
						mIsInitialized = false;
						mMediaPlayer.release();
						mMediaPlayer = createMediaPlayer();
						sendBroadcast(new Intent(NEW_SESSION));
						// Retries the same path on the fresh player; with retryCount at 0 through
						// 9 it retries, so the 11th error in a row resets the count, reports to
						// the source and skips ahead.
						if (retryCount < 10) {
							try {
								Log.d("mediaPlayer try once again...."
										+ retryCount + "..");
								setDataSourceAsync(path);
								retryCount++;
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							// 尝试播放失败
							retryCount = 0;
							mSource.onError(what, extra);
							playNext(true);
						}
						break;
					}
					// Returning true marks the error as handled, so MediaPlayer does not also call
					// the completion listener.
					return true;
				}
			});
			mMediaPlayer
					.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

						@Override
						public void onBufferingUpdate(MediaPlayer mp,
								int percent) {
							loadedProgress = percent;
						}
					});
			try {
				// Returns at once; playback continues in onPrepared.
				mMediaPlayer.prepareAsync();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (final IOException ex) {
			ex.printStackTrace();
			mIsInitialized = false;
		} catch (final IllegalArgumentException ex) {
			ex.printStackTrace();
			mIsInitialized = false;
		}

	}

	public void setOverrideVolume(float volume) {
		// Example: 1.3 becomes 1.0 and -0.2 becomes 0.0.
		volume = MathUtil.clip(volume, 0.0f, 1.0f);
		Log.d("player volume set to " + volume);
		mOverrideVolume = volume;
		// Before preparation the value is only stored; the next fade step or new player applies it
		// through getScaledVolume.
		if (mIsInitialized) {
			setVolume(getScaledVolume());
		}
	}

	public void setVolume(float vol) {
		try {
			mMediaPlayer.setVolume(vol, vol);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	private static final int FADE_IN_DUARTION = 5000;
	private static final int FADE_IN_STEPS = 20;

	public void start() {
		isPlay = true;
		// An explicit start gives the error retries a fresh budget.
		retryCount = 0;
		resetVolumeMessage();
		// When the player is not yet prepared, only the count is scheduled; onPrepared starts
		// playback because isPlay is now set.
		if (!mIsInitialized || !isPlaying()) {
			if (!flagCountSent) {
				mHandler.removeMessages(MSG_SEND_CHECK);
				mHandler.sendEmptyMessageDelayed(MSG_SEND_CHECK,
						PLAY_COUNT_DELAY_MILL);
			}
			if (mIsInitialized) {
				mMediaPlayer.start();
				if (needFadeIn()) {
					mHandler.sendEmptyMessage(MSG_VOLUME_CROSS_FADE_IN);
				}
			}
		} else if (needFadeIn()) {
			mHandler.sendEmptyMessage(MSG_VOLUME_CROSS_FADE_IN);
		}

		sendBroadcast(new Intent(PLAY_STATE_CHANGED));
	}

	public void startPlayCurrent() {
		if (!isFinished) {
			loadCurrent(true);
		}
	}

	public void loadCurrent() {
		if (!isFinished) {
			loadCurrent(false);
		}
	}

	/**
	 * Only one load thread runs at a time; a call made while one is still alive is kept, and the
	 * latest such call is carried out once that thread is done.
	 */
	private synchronized void loadCurrent(final boolean startPlay) {
		// A new load discards the play count and readiness of the previous song.
		flagCountSent = false;
		mIsInitialized = false;
		if (mLoadThread != null) {
			if (!mLoadThread.getState().equals(Thread.State.TERMINATED)) {
				Log.d("old load thread still there, load again after it");
				// Only the latest request survives; for example, calls with true, false, true
				// during one load lead to a single extra load with startPlay true.
				mPendingLoad = startPlay;
				return;
			} else {
				mLoadThread = null;
			}
		}
		mLoadThread = new Thread(new Runnable() {

			@Override
			public void run() {
				Log.d("load thread running");
				try {
					// Runs on the worker thread; if reset throws, a new player is built instead.
					mMediaPlayer.reset();
				} catch (IllegalStateException e) {
					e.printStackTrace();
					mMediaPlayer = createMediaPlayer();
				}
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						sendBroadcast(new Intent(META_CHANGED));
					}
				});
				final String path = mSource.getAudioPath();
				Log.d("path:" + path);
				// A null path means the source is not ready; the player stays reset and nothing is
				// loaded.
				if (path == null) {
					retryCount = 0;
				} else if (path.equals(PATH_PLAY_NEXT)) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							playNext(startPlay);
						}
					});
				} else if (path.equals(PATH_PAUSE)) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							pause();
						}
					});
				} else {
					// Setting the source and starting both happen on the handler thread, so the
					// listeners and start() run there in that order.
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							setDataSourceAsync(path);
							if (startPlay) {
								start();
							}
						}
					});
				}
				// This locks the same monitor as loadCurrent, so a concurrent call has either
				// recorded a pending load, which is picked up here, or sees no thread and starts
				// one.
				synchronized (MusicPlayer.this) {
					Boolean again = mPendingLoad;
					mPendingLoad = null;
					mLoadThread = null;
					if (again != null && !isFinished) {
						loadCurrent(again);
					}
				}
			}
		});
		mLoadThread.setName("Load Current");
		mLoadThread.setPriority(Thread.MAX_PRIORITY);
		mLoadThread.start();
	}

	public void stop() {
		// isPlay is left unchanged, so a later prepared song still starts if play was requested.
		flagCountSent = false;
		mMediaPlayer.reset();
		mIsInitialized = false;
		sendBroadcast(new Intent(PLAY_STATE_CHANGED));
		sendBroadcast(new Intent(META_CHANGED));
	}

	public void upDatePlayTime() {
		// Position is in milliseconds; for example, 83500 credits 83 seconds, and a position under
		// 1000 credits nothing.
		if (position() > 1000) {
			Log.d("play time add:" + position() / 1000);
			mSource.clockTick(position() / 1000);
		}
	}

	private float getScaledVolume() {
		// Example: a scale of 0.5 and an override of 0.8 give 0.4.
		return MathUtil.clip(mVolumeScale * mOverrideVolume, 0.0f, 1.0f);
	}

	private boolean needFadeIn() {
		// pause sets the scale to 0.01, so the next start fades in; a finished fade-in leaves it
		// above 0.95.
		return mVolumeScale < 0.95f;
	}
}
