/*
 * Supplies songs for playback from the local database, in either offline mode (local files only)
 * or online mode. A load reads the database on a background thread while holding mLock. It then
 * posts onLoad to the main-thread handler, where mIsRunning is cleared, so only one load runs at a
 * time. When the database has no songs, the source waits for a sync broadcast and then loads
 * again. getAudioPath resolves the current song to a local file or a URL and counts unplayable
 * songs to decide when to give up.
 */
package fm.xiami.bmamba;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import fm.xiami.api.Song;
import fm.xiami.api.db.OpenHelper;
import fm.xiami.bmamba.data.Database;
import fm.xiami.bmamba.sync.RadioSyncService;
import fm.xiami.exception.ExteralStorageException;
import fm.xiami.media.RadioSource;
import fm.xiami.util.FileUtil;
import fm.xiami.util.Log;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class PrivateRadioSource extends RadioSource {
	public static String OFFLINE_PLAY_FAILED = "fm.xiami.offline_play_failed";
	public static String ONLINE_PLAY_FAILED = "fm.xiami.online_play_failed";
	
	private boolean mIsOffline = false; 
	/**
	 * Counts unplayable songs in a row. It is cleared by countPlay, by setOffline and when a
	 * failure is reported.
	 */
	private int unplayableCount = 0;
	
	Context mContext;
	Database mDb;
	Object mLock = new Object();
	Handler mHandler = new Handler();
	/**
	 * Claimed with compareAndSet at the start of each load and cleared on the main thread after
	 * onLoad. Loads requested while it is set are dropped.
	 */
	private final AtomicBoolean mIsRunning = new AtomicBoolean(false);
	public PrivateRadioSource(Context context) {
		init(context);
	}
	
	/**
	 * The context's application must be a RadioApplication. The receiver is registered on the
	 * context that is passed in.
	 */
	public void init(Context context) {
		RadioApplication app = (RadioApplication) context.getApplicationContext();
		OpenHelper helper = app.getDbHelper();
		mContext = context;
		mDb = new Database(helper);
		// register receiver
		IntentFilter filter = new IntentFilter(RadioSyncService.SYNC_DATA_RECEIVED);
		context.registerReceiver(mReceiver, filter);
		isInit  = true;
	}
	
	public void changeSongType(int songId, int songType) {
    	mDb.setPrivateRaidoSongType(songId, songType);
    	mContext.sendBroadcast(new Intent(RadioSyncService.FAV_SONGS_COUNT_CHANGED));
    }

	@Override
	public void clockTick(long deltaMill) {
		mDb.addLocalPlayTime(deltaMill);
		
	}

	@Override
	public void reset() {
		if (!isInit) {
			unplayableCount = 0;
			mIsOffline = false;
			mContext.unregisterReceiver(mReceiver);
			isInit = false;
			mDb = null;
			mContext = null;
			super.reset();
		}
	}

	@Override
	public void countPlay() {
		// A song that plays ends the run of failures, then its play count and play log are
		// written.
		unplayableCount = 0;
		
		Song song = getCurrentSong();
		if (song != null) {
			mDb.countPrivateRadioPlay(song.getSongId());
			mDb.addPlayLog(song.getSongId());
		}
	}

	BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (RadioSyncService.SYNC_DATA_RECEIVED.equals(action)) {
				// The broadcast is acted on only while waiting. The load it starts reports the
				// failure once it finds local data still empty.
				if (waitForSync) {
					Log.d("received playable when wait for sync");
					waitForSync = false;
					mContext.sendBroadcast(new Intent(PlayService.ACTION_WAIT_TO_SYNC_RECEIVED));
					mLoadAfterSync = true;
					loadMoreAsync(false);
				}
			}
			
		}
	};
	
	
	/**
	 * Set by a load that finds no songs and cleared by a load that finds some, or when the sync
	 * broadcast arrives.
	 */
	boolean waitForSync = false;
	
	/**
	 * Written on the main thread and read and cleared by the load thread; it marks the next load
	 * as the one that follows a sync.
	 */
	volatile boolean mLoadAfterSync = false;
	
	/**
	 * Set by setOffline when a load is running, so that onLoad drops that load's result and starts
	 * a new one.
	 */
	boolean mReloadAfterLoad = false;
	
	boolean isInit = false;

	@Override
	public String getAudioPath() {
		final Song song = getCurrentSong();
		if (song != null) {
			// The fetch count is written on a separate thread, so the database write does not hold
			// up path resolution.
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					mDb.increaseSongFetchCount(song.getSongId());
					
				}
			});
			
			t.start();
			
			try {
				File dir = FileUtil.getAudioDir(mContext);
				if (dir == null) {
					Log.d("getAudioDir error");
					return null;
				} else {
					// A local copy is a file in the audio directory named after the song id.
					File f = new File(dir, String.valueOf(song.getSongId()));
					if (f.exists()) {
						return f.getAbsolutePath();
					} else {
						Log.d("song file not exist");
						mDb.markPrivateRadioSongNeedSync(song.getSongId());
						if (!mIsOffline) {
							// The limit is reached on the seventh miss. Example, offline: counts 0
							// to 5 each pass the check, increment and return PATH_PLAY_NEXT, so
							// six songs are skipped. At count 6 the count is reset and playback
							// pauses. Online, the count rises through onError instead.
							if (unplayableCount > 5) {
								unplayableCount = 0;
								mContext.sendBroadcast(new Intent(ONLINE_PLAY_FAILED));
								return "PATH_PAUSE";
							}
							return song.getFileUrl();
						} else {
							if (unplayableCount > 5) {
								unplayableCount = 0;
								// The offline failure is broadcast only when no load is running,
								// since a running load may still bring playable songs.
								if (!mIsRunning.get()) {
									mContext.sendBroadcast(new Intent(OFFLINE_PLAY_FAILED));
								}
								return "PATH_PAUSE";
							}
							if (hasMore()) {
								unplayableCount++;
								return "PATH_PLAY_NEXT";
							} else {
								return "PATH_PAUSE";
							}
						}
					}
				}
			} catch (ExteralStorageException e) {
				// A storage exception falls through to the final return of null.
				e.printStackTrace();
			} 
		}
		Log.d("song is null");
		return null;
	}
	
	@Override
	public void onError(int what, int extra) {
		super.onError(what, extra);
		unplayableCount++;
	}

	public int getSongType() {
		Song song = getCurrentSong();
		// Returns type 1 when there is no current song.
		int status = 1;
		if (song != null) {
			status = mDb.getPrivateRadioSongType(song.getSongId());
		} 
		return status;
	}
	public boolean isOffline() {
		return mIsOffline;
	}
	public boolean isWaitForSync() {
		return waitForSync;
	}
	
	public void resetPrivatePercent() {
		mDb.setPrivateRadioFavPercent(0.5f);
	}
	
	@Override
	public void loadMoreAsync(final boolean fromUser) {
		Log.d("may load");
		if (mIsRunning.compareAndSet(false, true)) {
			Thread l = new Thread(new Runnable() {				
				@Override
				public void run() {
					synchronized (mLock) {
						Log.d("load more");
						// Read and cleared under the lock, so only this load treats itself as the
						// one after a sync.
						final boolean afterSync = mLoadAfterSync;
						mLoadAfterSync = false;
						final List<Song> songs = mDb.getSongsForPlay(mIsOffline);
						if (songs != null && songs.size() > 0) {
							waitForSync = false;
							mHandler.post(new Runnable() {						
								@Override
								public void run() {
									try {
										onLoad(songs, fromUser, false);
									} finally {
										mIsRunning.set(false);
									}
								}
							});
						} else {
							waitForSync = true;
							mHandler.post(new Runnable() {						
								@Override
								public void run() {
									try {
										mContext.sendBroadcast(new Intent(PlayService.ACTION_WAIT_TO_SYNC));
										// This load followed a sync and still found nothing, so no
										// further sync broadcast is expected; the percentage is
										// reset and the failure is announced.
										if (afterSync) {
											// cant't recv again
											resetPrivatePercent();
											mContext.sendBroadcast(new Intent(PlayService.ACTION_WAIT_TO_SYNC_FAILED));
										}
										onLoad(null, fromUser, false);
									} finally {
										mIsRunning.set(false);
									}
								}
							});
						}
					}
				}
			});
			// Runs at priority 9 (5 + 4).
			l.setPriority(Thread.NORM_PRIORITY + 4);
			l.start();
		}
		
	}
	

	/**
	 * Same flow as loadMoreAsync, but the result is passed with fromUser true and replaceAfter
	 * true. mLoadAfterSync is not read, so no sync failure is reported here.
	 */
	public void loadNewSongsAfterThis() {
		if (mIsRunning.compareAndSet(false, true)) {

			Thread t = new Thread(new Runnable() {				
				@Override
				public void run() {
					synchronized (mLock) {
						Log.d("load new list");
						final List<Song> songs = mDb.getSongsForPlay(mIsOffline);
						if (songs != null && songs.size() > 0) {
							waitForSync = false;
							mHandler.post(new Runnable() {						
								@Override
								public void run() {
									try {
										onLoad(songs, true, true);
									} finally {
										mIsRunning.set(false);
									}
								}
							});
						} else {
							waitForSync = true;
							mHandler.post(new Runnable() {						
								@Override
								public void run() {
									try {
										mContext.sendBroadcast(new Intent(PlayService.ACTION_WAIT_TO_SYNC));
										onLoad(null, true, false);
									} finally {
										mIsRunning.set(false);
									}
								}
							});
						}
					}
				}
			});
			t.setPriority(Thread.NORM_PRIORITY + 4);
			t.start();
		}
	}

	public synchronized void setOffline(boolean isOffline) {
		unplayableCount = 0;
		// Songs are cleared and reloaded unless the source is already offline and stays offline.
		// Repeated online calls still reload. A load already running read the old mode, so its
		// result is dropped and the reload follows it.
		if (!(mIsOffline & isOffline)) {
			// clean songs
			cleanSongs();
			unplayableCount = 0;
			mIsOffline = isOffline;
			// A load already running read the old mode, so its result must be dropped. The
			// loadMoreAsync call below is itself ignored while that load runs.
			mReloadAfterLoad = mIsRunning.get();
			loadMoreAsync(false);
		}
	}

	@Override
	protected synchronized void onLoad(List<Song> songs, boolean fromUser, boolean replaceAfter) {
		// Runs on the main thread inside the posted load runnable, before mIsRunning is cleared.
		if (mReloadAfterLoad) {
			mReloadAfterLoad = false;
			// posted, so it starts once the running load is marked done
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					loadMoreAsync(false);
				}
			});
		} else {
			super.onLoad(songs, fromUser, replaceAfter);
		}
	}

}
