/*
 * Keeps a local pool of private radio songs filled and their audio cached on disk, working through
 * queued intents on a background thread. A normal intent refills the song table from the fav and
 * recommend requests, then downloads audio for songs due for sync, then trims the cache. An
 * ACTION_CLEANUP intent skips the sync and goes straight to a forced trim. mDb is built in
 * onStartCommand before the intent reaches onHandleIntent. mIsStop, set by the receiver, is
 * checked before each network step and each download, and mFavFetchStartPage carries fav paging
 * across runs through preferences.
 */
package fm.xiami.bmamba.sync;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Pair;

import fm.xiami.api.Song;
import fm.xiami.api.request.GetFavedSongsRequest;
import fm.xiami.api.request.GetRecommendSongsRequest;
import fm.xiami.bmamba.R;
import fm.xiami.bmamba.RadioApplication;
import fm.xiami.bmamba.activity.PlayerActivity;
import fm.xiami.bmamba.activity.SettingActivity;
import fm.xiami.bmamba.data.Database;
import fm.xiami.bmamba.data.PrivateRadioSong;
import fm.xiami.bmamba.data.UserProfile;
import fm.xiami.bmamba.exception.UnKnowSongTypeException;
import fm.xiami.exception.ExteralStorageException;
import fm.xiami.exception.MissRequestAnnotationException;
import fm.xiami.exception.MissRequestParamsException;
import fm.xiami.exception.RequestNeedAuthException;
import fm.xiami.exception.ResponseFailException;
import fm.xiami.file.ImageSource;
import fm.xiami.util.FileUtil;
import fm.xiami.util.HttpUtil;
import fm.xiami.util.Log;
import fm.xiami.util.NetworkUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;

public class RadioSyncService extends IntentService {
	
	/**
	 * Broadcast actions sent to the rest of the app; SYNC_DATA_RECEIVED goes out at every exit of
	 * buildSongsData, but carries the "count" extra only when both fetch steps were reached.
	 */
	public static final String SYNC_DATA_RECEIVED = "fm.xiami.sync_playable";
	public static final String ACTION_CLEANUP = "fm.xiami.sync_clean_up";
	public static final String ACTION_CLEANUP_FINISHED = "fm.xiami.sync_clean_up_finished";
	public static final String SYNC_NO_FAV_SONGS = "fm.xiami.sync_no_fav_songs";
	public static final String SYNC_RECEIVED = "fm.xiami.sync_received";
	public static final String FAV_SONGS_COUNT_CHANGED = "fm.xiami.FAV_SONGS_COUNT_CHANGED";
	public static final String FORCE_SYNC_RECEIVED = "fm.xiami.force_sync_received";
	/**
	 * Boolean extra key; when true, onHandleIntent ignores the twelve-hour limit and sends
	 * FORCE_SYNC_RECEIVED afterwards.
	 */
	public static final String FORCE_SYNC_NAME = "force_sync";

	private static final int SYNC_FORGROUND_NOTIFICATION_ID = 0x10;
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; findSongsToSync rechecks songs last synced
	 * before now minus this.
	 */
	private static final long TIME_SYNC_DUARTION_MILL = 24 * 60 * 60 * 1000L;
	private static final String KEY_LAST_FAV_FETCH_PAGE = "LAST_FAV_FETCH_PAGE";
	
	protected Database mDb;
	/**
	 * Target size of the whole pool, split between fav and rec rows by the fav percent stored in
	 * the database.
	 */
	private static final int MAX_SONG_COUNT = 500;
	/**
	 * Songs listened to more than this many times may be cleaned beyond the needed count.
	 */
	private static final int MAX_LISTEN_COUNT = 2;
	/**
	 * Also the threshold in findSongsToSync below which a second pass over never-synced songs
	 * runs.
	 */
	private static final int MINI_CLEAN_COUNT = 5;
	/**
	 * 100 * 1024 * 1024 = 104,857,600 bytes; a cache at or above this makes doCleanUp run even
	 * when not forced.
	 */
	public static final int MAX_BYTES_TOKEN = 100 * 1024 * 1024;
	private static final int SONG_PER_PAGE = 20;

	/**
	 * Counts buildSongsData passes and stops the recursion at three; nothing resets it between
	 * intents.
	 */
	private int mBuildRound = 1;
	/**
	 * Volatile because the receiver writes it on the main thread while onHandleIntent reads it on
	 * the worker thread.
	 */
	private volatile boolean mIsStop = false;
	private int mFavFetchStartPage;
	

	public RadioSyncService(String name) {
		super(name);
	}
	
	public RadioSyncService() {
		super("");
	}	
	
	@Override
    public void onCreate() {

		IntentFilter filter = new IntentFilter();
        filter.addAction(SettingActivity.USER_LOGOUT);

        filter.addAction(PlayerActivity.CLOSE_RADIO);
        // Registered here and unregistered in onDestroy, so stop requests are heard for the whole
        // life of the service.
        registerReceiver(mReceiver, filter);
        mFavFetchStartPage = getLastFavFetchPage();
	    super.onCreate();
    }

	@Override
    public void onDestroy() {
	    unregisterReceiver(mReceiver);
	    super.onDestroy();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Built on the main thread for each start command before the intent is queued, so mDb
		// exists by the time onHandleIntent runs.
		mDb = new Database(((RadioApplication)getApplication()).getDbHelper());
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns false when nothing is needed or no user profile exists, true otherwise; the result
	 * is not used by onHandleIntent.
	 */
	private boolean buildSongsData() {
		float favPercent = mDb.getPrivateRadioFavPercent();
		Intent bc = new Intent(SYNC_DATA_RECEIVED);
		Log.d("fav percent:" + favPercent);
		// countPrivateRadioType fills counts[0] with fav rows and counts[1] with rec rows.
		int [] counts = new int[2];
		mDb.countPrivateRadioType(counts);
		int favCount = counts[0];
		int recCount = counts[1];
		int needCount = 0;

		// With favPercent 0.3: favVaildCount = (int)(500 * 0.3) = 150 and RecVaildCount = 350;
		// favCount 160 cleans at least 10 fav files, recCount 340 cleans nothing and needs 10.
		int favVaildCount = (int)(MAX_SONG_COUNT * favPercent);
		int RecVaildCount = MAX_SONG_COUNT - favVaildCount;
		//clean first
		if(favCount >= favVaildCount) {
			int needCleanCount = favCount - favVaildCount;
			// favCount is left unchanged because cleaned fav rows stay in the table; only their
			// files go.
			cleanOldSongs(needCleanCount, 2 /* fav */);
		}

		if(recCount >= RecVaildCount) {
			int needCleanCount = recCount - RecVaildCount;
			// Rec rows are deleted, so the count drops; with recCount 360 and RecVaildCount 350,
			// up to 15 may be cleaned, leaving needRecCount as high as 5.
			recCount -= cleanOldSongs(needCleanCount, 1 /* rec */);
		}

		needCount = favVaildCount - favCount;
		int needRecCount = RecVaildCount - recCount;
		// Both pools are at or above target, so no network is touched.
		if(needCount < 1 && needRecCount < 1) {
			sendBroadcast(bc);
			return false;
		}

		if(!isAllowSyncData()) {
			sendBroadcast(bc);
			return true;
		}

		UserProfile user = mDb.getUserProfile();

		if(user == null) {
			Log.d("no profile found ,not login");
			sendBroadcast(bc);
			return false;
		}
		
		//save fav first
		int songCount = 0;
		// Fetches up to three pages of 20 per call; exceptions other than IOException fall through
		// to the next page.
		if(needCount > 0) {
			//fetch fav songs starting from the last saved page
			Log.d("need fav songs:" + needCount);
			boolean isReachPageEnd = false;
			int round = 0;
			do {
				// With mFavFetchStartPage 4, the pages tried are 4, 5 and 6.
				int page = round + mFavFetchStartPage;
				Map<String, String> params = new HashMap<String, String>();
				params.put("uid", String.valueOf(user.getUserId()));
				params.put("page",String.valueOf(page));
				params.put("limit",String.valueOf(SONG_PER_PAGE));
				List<Song> favList = null;
				GetFavedSongsRequest request = null;
				try {
					request = new GetFavedSongsRequest();
					favList = request.doRequest(params, user.getEmail(),user.getAuthToken());
					if(favList != null) {
						Log.d("received " + favList.size() + " fav songs");
						if(favList.size() == 0) {
							isReachPageEnd = true;
							// An empty first page means the user has no fav songs at all; an empty
							// later page only means the end of the list.
							if(page == 1) {//no fav songs
								sendBroadcast(new Intent(SYNC_NO_FAV_SONGS));
							}
							break;
						} 
						songCount += favList.size();
						mDb.savePrivateRadioSongs(favList, 2 /* fav */);
						sendBroadcast(new Intent(FAV_SONGS_COUNT_CHANGED));
					}else {
						Log.d("received no fav songs");
						break;
					}
					
				} catch (MissRequestAnnotationException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					// a page that did not load is fetched again next time
					break;
				} catch (MissRequestParamsException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (ResponseFailException e) {
					e.printStackTrace();
				} catch (RequestNeedAuthException e) {
					e.printStackTrace();
				} catch (UnKnowSongTypeException e) {
					e.printStackTrace();
				} 

			} while(++round < 3);
			if(isReachPageEnd) {
				// After the end of the list is reached, the start page is reset to 1 so the next
				// run fetches from the beginning.
				mFavFetchStartPage = 1;
			} else {
				// If the loop stopped early on a null list or a page that did not load, round is
				// smaller than 3, so the saved page only moves past the pages already tried.
				mFavFetchStartPage += round;
			}
			// With start 4 and all three pages loaded, round is 3 and the next run starts at 7; an
			// IOException on page 5 leaves round at 1, so the next run starts at 5.
			saveLastFavFetchPage(mFavFetchStartPage);
		}
		
		// Checked again because the fav fetch can take long enough for a stop or a lost connection
		// to happen.
		if(!isAllowSyncData()) {
			sendBroadcast(bc);
			return true;
		}
		
		if(needRecCount > 0) {
			Log.d("need rec songs:" + needRecCount);
			Map<String, String> params = new HashMap<String, String>();
			// A single request for 20 songs, whatever needRecCount is.
			params.put("count",String.valueOf(SONG_PER_PAGE));
			List<Song> recList = null;
			GetRecommendSongsRequest request = null;
			try {
				request = new GetRecommendSongsRequest();
				recList = request.doRequest(params, user.getEmail(),user.getAuthToken());
				if(recList != null) {
					songCount += recList.size();
					Log.d("received " + recList.size() + " rec songs");
					mDb.savePrivateRadioSongs(recList, 1 /* rec */);
				}else {
					Log.d("received no rec songs");
				}
			} catch (MissRequestAnnotationException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (MissRequestParamsException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ResponseFailException e) {
				e.printStackTrace();
			} catch (RequestNeedAuthException e) {
				e.printStackTrace();
			} catch (UnKnowSongTypeException e) {
				e.printStackTrace();
			} 
		}
		bc.putExtra("count", songCount);
		sendBroadcast(bc);

		// needCount and needRecCount were computed before this pass's fetches, so a pass that
		// filled everything still recurses once; the next pass then returns at the need check.
		if(mBuildRound < 3 && (needCount > 0 || needRecCount > 0)) {
			mBuildRound ++;
			buildSongsData();//call recursively
		}
		
		return true;
	}
	
	/**
	 * Asks for needCleanCount + 5 most-played songs of the type and cleans each one while fewer
	 * than 5 or fewer than needed have been cleaned, or when it was played more than twice; with
	 * needCleanCount 0, up to 5 are still cleaned. Returns 0 if the audio directory is
	 * unavailable.
	 */
	private int cleanOldSongs(int needCleanCount, int type) {
		int cleanCount = 0;
		File audioDir;
		try {
			audioDir = FileUtil.getAudioDir(this);
		} catch (ExteralStorageException e2) {
			e2.printStackTrace();
			return 0;
		}
		List<PrivateRadioSong> list = null;
		try {
			list = mDb.getMostPlayedSongs(needCleanCount + MINI_CLEAN_COUNT, type);
			for (PrivateRadioSong radioSong : list) {
				if(cleanCount < MINI_CLEAN_COUNT || cleanCount < needCleanCount || radioSong.getListenCount() > MAX_LISTEN_COUNT) {
					// Audio files are named by song id, matching the names sync writes.
					File audioFile = new File(audioDir,radioSong.getSongIdString());
					if(audioFile.exists()) {
						audioFile.delete();
					}
					// Every song cleaned is counted, with or without a file on disk.
					cleanCount ++;
					
					mDb.markPrivateRadioSongNeedSync(radioSong.getSongId());
					// fav songs stay in the database, only their files are removed
					if(type != PrivateRadioSong.SONG_TYPE_FAV) 
						mDb.deletePrivateRadioSong(radioSong.getSongId());
				}
			}
		} catch (UnKnowSongTypeException e) {
			e.printStackTrace();
		}
		Log.d(String.format("clean %d songs for type %d", cleanCount, type));
		return cleanCount;
	}
	
	/**
	 * Returns early unless forced, the audio plus artist image bytes reach MAX_BYTES_TOKEN, or
	 * free space is not above 50 in the unit checkExternalStorageM reports. Then it clears images,
	 * removes audio with no matching row, and removes old listened songs if still over the limit,
	 * broadcasting the bytes removed.
	 */
	private void doCleanUp(boolean forceCleanUp) {
		try {
			File audioDir = FileUtil.getAudioDir(this);
			File imageDir = FileUtil.getChildDir(FileUtil.getImageDir(this).getAbsolutePath(), String.valueOf(ImageSource.ImageType.ARTIST));
			Pair<Long, File[]> audioPair = FileUtil.dir(audioDir);
			Pair<Long, File[]> imagePair = FileUtil.dir(imageDir);
			long free = FileUtil.checkExternalStorageM();
			// Includes artist images as well as audio, and totalDeleteSize counts both, so the
			// later subtraction compares like with like.
			long audioCacheSizeBytes = audioPair.first + imagePair.first;
			final long extraFreeSpace = 50;
			final long maxImageCacheSize = 10 * 1024 * 1024;
			if(!forceCleanUp && audioCacheSizeBytes < MAX_BYTES_TOKEN && free > extraFreeSpace){
				return;
			}
			
			long totalDeleteSize = 0;
			// Over 10,485,760 bytes, every artist image is removed at once, not just the excess.
			if(imagePair.first > maxImageCacheSize) {
				totalDeleteSize += imagePair.first;
				for(File image : imagePair.second) {
					if(image.exists())
						image.delete();
				}
			}

			Set<String> needPlaySongSet = new HashSet<String>();
			Set<String> oldSongSet = new HashSet<String>();
			List<PrivateRadioSong> allposibleSongs = mDb.getSongs1000ForCleanup();
			// 4 * 60 * 1000 * 60 = 14,400,000 ms, four hours.
			final long MAX_MILL_SECONDS = 4 * 60 * 1000 * 60L;
			long outTime = System.currentTimeMillis() - MAX_MILL_SECONDS;
			for(PrivateRadioSong song : allposibleSongs) {
				needPlaySongSet.add(String.valueOf(song.getSongId()));
				// A song is old when listened to more than twice and last synced more than four
				// hours ago.
				if(song.getListenCount() > MAX_LISTEN_COUNT && song.getLastSyncTimeMill() < outTime) {
					oldSongSet.add(String.valueOf(song.getSongId()));
				}
			}

			File[] audios = audioPair.second;
			for(int i = 0; i < audios.length; i++) {
				File file = audios[i];
				// Any file whose name is not an id from the returned rows is deleted, non-numeric
				// names included; only digit-only names are flagged in the database.
				if(!needPlaySongSet.contains(file.getName())) {
					totalDeleteSize += file.length();
					if(file.getName().matches("\\d+")) {
						Log.d("reset " + file.getName());
						mDb.markPrivateRadioSongNeedSync(Integer.parseInt(file.getName()));
					}
					// audioPair.second is the same array, so nulling the slot makes the second
					// pass skip files already deleted and not count their size twice.
					audios[i] = null;
					if(file.exists())
						file.delete();
				}
			}
			
			// With 120 MB cached and 15 MB already removed, 105 MB is still over the limit, so old
			// listened songs are removed as well.
			if(forceCleanUp || (audioCacheSizeBytes - totalDeleteSize) >  MAX_BYTES_TOKEN) {//clean listened songs
				for(File file : audioPair.second) {
					if(file == null)
						continue;
					
					if(oldSongSet.contains(file.getName())){

						totalDeleteSize += file.length();
						if(file.getName().matches("\\d+")) {
							Log.d("reset " + file.getName());
							mDb.markPrivateRadioSongNeedSync(Integer.parseInt(file.getName()));
						}

						if(file.exists())
							file.delete();
					}
				}
			}
			
			Intent intent =  new Intent(ACTION_CLEANUP_FINISHED);
			intent.putExtra("deleted", totalDeleteSize);
			sendBroadcast(intent);
			Log.d("clean space:" + totalDeleteSize);
		} catch (ExteralStorageException e2) {
			e2.printStackTrace();
		}
	}
	
	/**
	 * sync returns only new downloads, not files already present; if the day-old pass downloads
	 * fewer than 5, the never-synced list is queried and synced again.
	 */
	private void findSongsToSync() {
		List<PrivateRadioSong> nullSyncList = mDb.getSongsForSyncByNeverSynced();
		sync(nullSyncList);
		long syncBefore = System.currentTimeMillis() - TIME_SYNC_DUARTION_MILL;
		List<PrivateRadioSong> needSyncList = mDb.getSongsForSyncBeforeLastTime(syncBefore);
		if(sync(needSyncList) < MINI_CLEAN_COUNT) {
			needSyncList = mDb.getSongsForSyncByNeverSynced();
			sync(needSyncList);
		}
		
	}
	
	private int getLastFavFetchPage() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		Random rand = new Random();
		// nextInt(10) gives 0 to 9, so a user with no saved page starts at a random page from 1 to
		// 10.
		int randStartPage = rand.nextInt(10) + 1;
		return settings.getInt(KEY_LAST_FAV_FETCH_PAGE, randStartPage);
	}
	
	/**
	 * Any connection is enough for song lists, while isAllowSyncFile below needs Wi-Fi for audio.
	 */
	private boolean isAllowSyncData() {
		if(mIsStop) {
			Log.d("sync stopped");
			return false;
		}
		
		if(NetworkUtil.getConnectState(this) == NetworkUtil.CONNECT_NONE) {
			return false;
		} 
		return true;
	}
	
	private boolean isAllowSyncFile() {
		if(mIsStop) {
			Log.d("sync stopped");
			return false;
		}
		
		// files are only downloaded on Wi-Fi
		if(NetworkUtil.getConnectState(this) != NetworkUtil.CONNECT_WIFI) {
			return false;
		} 
		return true;
	}

	/**
	 * True means skip this run; with fewer than 10 playable songs it is always false, otherwise
	 * true when the last sync was under 43,200,000 ms (twelve hours) ago. A missing timestamp
	 * reads as 0, so the gap is large and the result is false.
	 */
	private boolean isSyncTooMuch() {
		List<Song> playableSongs = mDb.getSongsForPlay(false);
		if(playableSongs == null || playableSongs.size() < 10) {
			Log.d("don't have enough song");
			return false;
		}
		long TWELVE_HOUR_MILL = 12 * 60 * 60 * 1000L;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		long lastSync = settings.getLong(getString(R.string.key_last_sync_timestamp), 0);
		// Wall-clock time, which a reboot does not restart.
		long now = System.currentTimeMillis();
		Log.d(String.format("last sync at %d secs before", (now - lastSync) / 1000));
		if(now - lastSync < TWELVE_HOUR_MILL) {
			return true;
		}
		return false;
	}
	
	/**
	 * Shows an ongoing notification that cannot be cleared and opens PlayerActivity, keeping the
	 * service in the foreground for the length of the sync.
	 */
	private void makeForeground() {
		Notification notification = new Notification(R.drawable.ic_status_bar_sync, getString(R.string.syncing), System.currentTimeMillis());
        Intent notificationIntent = new Intent(this, PlayerActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);
        notification.setLatestEventInfo(this, getString(R.string.app_name), getString(R.string.syncing), contentIntent);
        notification.flags |= Notification.FLAG_NO_CLEAR;
        startForeground(SYNC_FORGROUND_NOTIFICATION_ID, notification);
	}
	
	private void removeForeground() {
		// Passing true also removes the notification.
		stopForeground(true);
	}
	
	/**
	 * A null stream writes nothing; on an IOException the partial file is deleted so sync's exists
	 * check will not treat it as done.
	 */
	private void saveAudio(File file, InputStream inputSteam) {
		if (inputSteam != null) {
			try {
				FileUtil.saveFile(file, inputSteam);
				inputSteam.close();
			} catch (IOException e) {
				if (file.exists())
					file.delete();// delete invalid file
				e.printStackTrace();
			}
		}
	}
	
	private void saveLastFavFetchPage(int page) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// commit writes synchronously, which suits this worker thread.
		settings.edit().putInt(KEY_LAST_FAV_FETCH_PAGE, page).commit();
	}
	
	/**
	 * Checks Wi-Fi and the stop flag before each song; an existing file is marked synced without
	 * downloading. A bad URL or a failed connection skips that song without updating its row, and
	 * an error whose message contains ENOSPC stops the whole loop.
	 */
	private int sync(List<PrivateRadioSong> list) {
		int downloadCount = 0;
		if(list == null || list.size() < 1)
			return downloadCount;
		File audioDir;
		try {
			audioDir = FileUtil.getAudioDir(this);
		} catch (ExteralStorageException e) {
			e.printStackTrace();
			return downloadCount;
		}
		MISSONG : for(PrivateRadioSong radioSong : list) {
			if(!isAllowSyncFile()){
				break MISSONG;
			}
			Log.d("sync--" + radioSong.getName());
			int songId = radioSong.getSongId();
			try {
				File song = new File(audioDir,String.valueOf(songId));
				if(!song.exists()) {
					Log.d("download..");
					URL url = new URL(radioSong.getFileUrl());
					InputStream inputStream = HttpUtil.doGetStream(url);
					saveAudio(song, inputStream);
					downloadCount ++;
				} else {
					Log.d("file exist");
				}	
				mDb.updatePrivateRadioSync(songId);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {	
				e.printStackTrace();
				if(e.getMessage() != null && e.getMessage().contains("ENOSPC")) {
					break MISSONG;
				}
			}
		}
		return downloadCount;
	}

	private void updateLastSyncTimestamp() {
		long now = System.currentTimeMillis();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		// Written before buildSongsData runs, so the twelve-hour window starts when a sync attempt
		// starts, whether or not it succeeds.
		editor.putLong(getString(R.string.key_last_sync_timestamp), now);
		editor.commit();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		Log.d("onhandle intent:" + intent.getBooleanExtra(FORCE_SYNC_NAME, false));
		String action = intent.getAction();
		boolean isClean = ACTION_CLEANUP.equals(action);
		long start = SystemClock.uptimeMillis();
		long end = SystemClock.uptimeMillis();
		Log.d("clean up finished at:" + (end - start) / 1000);
		// ACTION_CLEANUP intents skip the sync and the foreground notification entirely.
		if(!isClean) {
			boolean forceSync = intent.getBooleanExtra(FORCE_SYNC_NAME, false);
			if(forceSync || !isSyncTooMuch()) {
				makeForeground();
				updateLastSyncTimestamp();
				buildSongsData();
				end = SystemClock.uptimeMillis();
				Log.d("build data finished at :" + (end - start) / 1000);
				findSongsToSync();
				sendBroadcast(new Intent(SYNC_RECEIVED));
			} else {
				// SYNC_RECEIVED is sent in both branches, so listeners hear back even when the run
				// is skipped.
				sendBroadcast(new Intent(SYNC_RECEIVED));
				Log.d("not sync this time");
			}
			if(forceSync) {
				sendBroadcast(new Intent(FORCE_SYNC_RECEIVED));
			}
			Log.d("sync finished");
			removeForeground();
		}
		
		// Runs after every intent; it is forced only for ACTION_CLEANUP, otherwise its size and
		// space thresholds decide.
		doCleanUp(isClean);
		end = SystemClock.uptimeMillis();
		Log.d("sync finished at :" + (end - start) / 1000);
	}

	/**
	 * On logout or radio close, sets mIsStop so the running intent stops at its next isAllowSync
	 * check, drops the notification and stops the service; doCleanUp does not check the flag.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(SettingActivity.USER_LOGOUT.equals(action) || PlayerActivity.CLOSE_RADIO.equals(action)) {
            	mIsStop = true;
            	removeForeground();
            	stopSelf();
            }
        }

    };

}
