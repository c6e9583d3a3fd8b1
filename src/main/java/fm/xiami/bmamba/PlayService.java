/*
 * Runs a bound radio playback service that owns one PrivateRadioSource, created in onCreate and
 * handed to the base player through setSource. Load results come back through onRadioLoaded and
 * onRadioLoadFail. The source is switched between online and offline whenever the network, the
 * mobile-data setting or the user's choice changes, and each switch is announced with a broadcast.
 * A Handler runs a sleep countdown that lowers the volume in steps and then pauses playback.
 * Alarms start the two sync services on a repeating schedule.
 */
package fm.xiami.bmamba;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.Toast;

import fm.xiami.api.Song;
import fm.xiami.bmamba.activity.PlayerActivity;
import fm.xiami.bmamba.activity.SettingActivity;
import fm.xiami.bmamba.activity.SleepActivity;
import fm.xiami.bmamba.sync.RadioSyncService;
import fm.xiami.bmamba.sync.UserOperationSyncService;
import fm.xiami.bmamba.widget.MyRemoteControler;
import fm.xiami.media.RadioSource;
import fm.xiami.service.AbstractMusicService;
import fm.xiami.util.CommonUtil;
import fm.xiami.util.Log;
import fm.xiami.util.NetworkUtil;

public class PlayService extends AbstractMusicService implements RadioSource.OnRadioLoadedListener  {
	public static final String RADIO_META_CHANGED = "fm.xiami.bc.radio_meta_changed";
	public static final String RADIO_STATE_CHANGED = "fm.xiami.bc.radio_state_changed";
	public static final String ACTION_WAIT_TO_SYNC = "fm.xiami.bc.wait_to_sync";
	public static final String ACTION_WAIT_TO_SYNC_RECEIVED = "fm.xiami.bc.wait_to_sync_received";
	public static final String ACTION_WAIT_TO_SYNC_FAILED = "fm.xiami.bc.wait_to_sync_failed";
	public static final String ACTION_SD_CARD_STATE_CHANGED = "fm.xiami.bc.sd_card_state_changed";
	public static final String NO_ENOUGH_SONGS ="fm.xiami.bc.no_enough_songs";
	
	public static final int FORGROUND_NOTIFICATION_ID = 1;
	public static final int NOTIFICATION_SD_ERROR_ID = 2;
	

	private IBinder mBinder = new PlayBinder();
    
    private PrivateRadioSource mCurrentSource;


	/**
	 * Set only to true, and only by startPlayOnMobileNetwork. allowNetwork reads it together with
	 * the stored mobile-data setting, so the choice lasts as long as this service instance.
	 */
	private boolean  mPlayableOnMobileNetwork = false;

	public boolean isPlayableOnMobileNetwork() {
		return mPlayableOnMobileNetwork;
	}
	/**
	 * Requires onCreate to have run. setOffline(false) already starts a reload, and loadMoreAsync
	 * ignores calls while a load is running. So the later loadMoreAsync(true) starts a load only
	 * if that reload has already finished. The sync is forced when the source is waiting for sync
	 * data.
	 */
	public void startPlayOnMobileNetwork() {
		mPlayableOnMobileNetwork = true;
		if(mCurrentSource.isOffline()){
			mayStartSync(mCurrentSource.isWaitForSync());
			mCurrentSource.setOffline(false);
			sendBroadcast(new Intent(RADIO_STATE_CHANGED));
			mCurrentSource.loadMoreAsync(true);
		}
	} 
	
	/**
	 * Set by startPlayOnOffline and only read through its getter.
	 */
	private boolean  mConfirmPlayOffline = false;
	public boolean isConfirmPlayOffline() {
		return mConfirmPlayOffline;
	}
	
	public void startPlayOnOffline() {
		mConfirmPlayOffline = true;
		// When the source is already offline, only the flag changes.
		if(!mCurrentSource.isOffline()){
			// turn to offline
			mCurrentSource.setOffline(true);
			mCurrentSource.loadMoreAsync(true);
		}
	}

	/**
	 * Returned from onBind so that clients in the same process can call the service's public
	 * methods directly.
	 */
	public class PlayBinder extends Binder{
		public PlayService getService(){
			return PlayService.this;
		}
	}

	/**
	 * Returns null while there is no current song. Tapping the notification opens SleepActivity
	 * while a countdown has time left, otherwise PlayerActivity. CLEAR_TOP and SINGLE_TOP reuse an
	 * activity that is already open. FLAG_NO_CLEAR keeps the notification from being dismissed by
	 * the user.
	 */
	@Override
	protected Notification getForgroundNotification() {
		if (null == getCurrentSong()) {
			return null;
		}
		// sticky
		Notification notification = new Notification(
				R.drawable.ic_status_bar_play,
		        String.format("%s - %s", getCurrentSongName(), getCurrentArtist())
				, System.currentTimeMillis());
		
		boolean inSleepMode = getSleepCountDownLeftMill() > 0;
		
		Intent notificationIntent = new Intent(this, inSleepMode ? SleepActivity.class : PlayerActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this,
					0, notificationIntent, 0);
		notification.setLatestEventInfo(this,
						getString(R.string.app_name), String.format("%s: \"%s - %s\"", getString(R.string.playing) ,getCurrentSongName(), getCurrentArtist()), contentIntent);
		
		notification.flags |= Notification.FLAG_NO_CLEAR;
		
		return notification;
	}
	
	/**
	 * Absolute deadline on the SystemClock.uptimeMillis clock, the same clock Handler uses for
	 * message times. The value 0 means no countdown.
	 */
	private long mCountdownTimeMill = 0L;
	private static final int MSG_COUNTDOWN_FINISHED = 0;
	private static final int MSG_REDUCE_VOLUME = 1;
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            int what = msg.what;

            // When the countdown ends, volume is restored to 1.0 after pausing, so the next play
            // does not start faded.
            if (what == MSG_COUNTDOWN_FINISHED) {
            	Log.d("countdown,stop music");
            	pauseNow();
            	setVolume(1.0f);
            } else if (what == MSG_REDUCE_VOLUME) {
            	
            	float v = getVolume();
            	// Each step multiplies the current volume, so three steps give 1.0 → 0.6 → 0.36 →
            	// 0.216.
            	setVolume(v*0.6f);
            }

        }
        
    };
    
    public void setSleepCountDownMill(long cdMill) {
    	mCountdownTimeMill = SystemClock.uptimeMillis() + cdMill;
    	
    	// An earlier countdown's messages are cleared and its volume steps undone, as
    	// cancelSleepCountdown does, so the new steps start from full volume.
    	mHandler.removeMessages(MSG_COUNTDOWN_FINISHED);
    	mHandler.removeMessages(MSG_REDUCE_VOLUME);
    	setVolume(1.0f);
    	
    	// Messages go out at the deadline and at 5, 3 and 1 minutes before it. A time already in
    	// the past is delivered at once. Example: with cdMill of 2 minutes, the 5- and 3-minute
    	// steps both run immediately (volume 0.36), and the 1-minute step brings it to 0.216.
    	// Uptime does not advance during deep sleep, so the countdown stretches while the device
    	// sleeps.
    	mHandler.sendEmptyMessageAtTime(MSG_COUNTDOWN_FINISHED, mCountdownTimeMill);
    	mHandler.sendEmptyMessageAtTime(MSG_REDUCE_VOLUME, mCountdownTimeMill - 5 * 60000);
    	mHandler.sendEmptyMessageAtTime(MSG_REDUCE_VOLUME, mCountdownTimeMill - 3 * 60000);
    	mHandler.sendEmptyMessageAtTime(MSG_REDUCE_VOLUME, mCountdownTimeMill - 1 * 60000);
    	
    	// Rebuilds the notification so that its tap target switches to SleepActivity.
    	refreshNotification();
    }
    
    public void cancelSleepCountdown() {
    	mCountdownTimeMill = 0;
    	
    	mHandler.removeMessages(MSG_COUNTDOWN_FINISHED);
    	mHandler.removeMessages(MSG_REDUCE_VOLUME);
    	setVolume(1.0f);
    	refreshNotification();
    }
    
    public long getSleepCountDownLeftMill() {
    	// Clamped at 0, so a passed deadline or a cancelled one (0) never gives a negative value.
    	// After a cancel, for example, 0 minus the current uptime is negative, so the method
    	// returns 0.
    	long leftMill = mCountdownTimeMill - SystemClock.uptimeMillis();
    	return Math.max(0, leftMill);
    }
    
    public boolean isSleepCountingDown() {
    	long current = SystemClock.uptimeMillis();
    	
    	return mCountdownTimeMill > 0 && mCountdownTimeMill > current;
    }

    public Song getCurrentSong() {
    	return mCurrentSource == null ? null : mCurrentSource.getCurrentSong();
    }
    
    /**
     * Returns "" instead of null when there is no source, no song or no artist name; any name
     * found is trimmed.
     */
    public String getCurrentArtist() {
    	String artist = "";
    	if (mCurrentSource != null) {
        	Song song = mCurrentSource.getCurrentSong();
        	if (null != song) {
        		artist = song.getArtistName();
        		if (null != artist) {
        			artist = artist.trim();
        		} else {
        			artist = "";
            	}
        	}
    	}
    	return artist;
    }
    
    public int getCurrentArtistId() {
    	int id = 0;
    	if (mCurrentSource != null) {
        	Song song = mCurrentSource.getCurrentSong();
        	id = song == null ? 0 : song.getArtistId();
    	}
    	return id;
    }
    
    public String getCurrentSongName() {
    	String name = "";
    	if (mCurrentSource != null) {
        	Song song = mCurrentSource.getCurrentSong();
        	if (null != song) {
        		name = song.getName();
        		if (null != name) {
        			name = name.trim();
        		} else {
        			name = "";
        		}
        	} else {
        		// With no current song, the fixed loading text is shown only while the source
        		// reports it is waiting; otherwise the result is "".
        		if (mCurrentSource.isWaiting()) {
        			name = "加载电台数据中";
        		}
        	}
    	}
    	
    	return name;
    }
    
    public String getCurrentSongId() {
    	String id = "";
    	if (mCurrentSource != null) {
        	Song song = mCurrentSource.getCurrentSong();
        	if (null != song) {
        		id = song.getSongIdString();
        	}
    	}
    	return id;
    }
    
    /**
     * Replaces the songs after the current one. The call does nothing while another load is
     * running, and it requires onCreate to have run.
     */
    public void reloadSongsAfterCurrent() {
    	mCurrentSource.loadNewSongsAfterThis();
    }


    public void startSync(boolean forceSync) {
		Log.d("start sync " + (forceSync ? "force" : ""));
    	if (allowNetwork()) {
    		mayStartSync(forceSync);
    	}
    }

    /**
     * Both methods dereference the source without a null check, so they must run after onCreate.
     */
    public int getCurrentSongType() {
    	return mCurrentSource.getSongType();
    }
    
    public void changeCurrentSongType(int songId, int type) {
    	mCurrentSource.changeSongType(songId, type);
    }
    
    public String getRadioTitle() {
    	return mCurrentSource == null ? "" : mCurrentSource.getTitle();
    }

	/**
	 * Under 5 songs, the favourite percentage is reset to 0.5, and NO_ENOUGH_SONGS goes out only
	 * on a refresh. Example: songCount 3 with refresh false resets the percentage but sends no
	 * broadcast. If playback is already running it continues with play(); otherwise only the audio
	 * is preloaded.
	 */
	@Override
	public void onRadioLoaded(int songCount, boolean refresh) {
		sendBroadcast(new Intent(RADIO_META_CHANGED));
		if (songCount < 5) {
			mCurrentSource.resetPrivatePercent();
			if (refresh) {
				sendBroadcast(new Intent(NO_ENOUGH_SONGS));
			}
		}
		if(isPlaying()) {
			play();
		} else {
			loadAudioData();
		}
		
	}

	@Override
	public void onRadioLoadFail(boolean refresh) {
		mCurrentSource.resetPrivatePercent();
		if (refresh) {
			sendBroadcast(new Intent(NO_ENOUGH_SONGS));
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}
	
	/**
	 * The force extra is added only when forcing; otherwise RadioSyncService is started without
	 * it.
	 */
	private void mayStartSync(boolean forceSync) {
		Intent intent = new Intent(this, RadioSyncService.class);
		if (forceSync)
			intent.putExtra(RadioSyncService.FORCE_SYNC_NAME, true);
		startService(intent);
	}
	
    /**
     * The receiver is registered before the source exists. The source starts online, so setOffline
     * reloads in either mode. Its result is posted to the main thread and can only run after
     * onCreate returns, by which time the listener and setSource are in place.
     */
    @Override
	public void onCreate() {
		super.onCreate();
		Log.d("service oncreate");
		rescheduleSync();
		IntentFilter filter = new IntentFilter();
		filter.addAction(SettingActivity.USER_LOGOUT);
		filter.addAction(PlayerActivity.CLOSE_RADIO);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		 registerReceiver(mReceiver, filter);
		 
		 mCurrentSource = new PrivateRadioSource(this);
		 mCurrentSource.setOffline(!allowNetwork());
		 mCurrentSource.setOnRadioLoadedListener(this);
		 
		 setSource(mCurrentSource);
	}
    /**
     * Cancelling first removes any alarm left by an earlier instance, since an equal intent yields
     * a matching PendingIntent. Radio sync first fires 2 hours from now and then about every 6
     * hours. ELAPSED_REALTIME alarms do not wake the device.
     */
    private void rescheduleSync() {
		Intent i = new Intent(this, RadioSyncService.class);
		PendingIntent p = PendingIntent.getService(this, 0, i, 0);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.cancel(p);
		am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + 2 * 60 * 60 * 1000L,
				6 * 60 * 60 * 1000L, p);
		// per half hour
		p = PendingIntent.getService(this, 0,
				new Intent(this, UserOperationSyncService.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		// A trigger time of 0 on the elapsed clock has already passed, so the first user-operation
		// sync fires soon after scheduling, then about every 30 minutes. Both alarms use request
		// code 0, but their target components differ, so they do not replace each other.
		am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 
				0,
				 30 * 60 * 1000, p);
	}
    
    public void startUserOperationSync() {
    	boolean started = CommonUtil.isServiceRunning(UserOperationSyncService.class, this);
    	if (!started) {
    		startService(new Intent(this, UserOperationSyncService.class));
    	}
    }
    
    @Override
	public void onDestroy() {
    	Log.d("service on destroy");
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
    
	private boolean allowNetwork() {
		SharedPreferences mPreference = PreferenceManager.getDefaultSharedPreferences(this);
		boolean isAllow3G = mPreference.getBoolean(getString(R.string.setting_key_3G), false);
		// Wi-Fi always allows network. Mobile data needs either the setting or
		// the user's choice for this run.
		return NetworkUtil.getConnectState(PlayService.this) == NetworkUtil.CONNECT_WIFI || ((isAllow3G || mPlayableOnMobileNetwork) && NetworkUtil.isConnectMobileNetwork(PlayService.this));
	}
	
	  public boolean isWaitForSync() {
		  return mCurrentSource.isWaitForSync();
	  }

	public boolean isRadioOffline() {
		return mCurrentSource.isOffline();
	}
	
	@Override
	protected void onNetworkStateChanged() {
		final boolean allow = allowNetwork();
		Log.d("network:" + allow);
		// Only a real mode change acts. When the source is already in the mode the network allows,
		// only the broadcast at the end is sent.
		if (mCurrentSource.isOffline() && allow) {
			// turn from offline -> online
			mayStartSync(mCurrentSource.isWaitForSync());
			mCurrentSource.setOffline(false);

		} else if (!mCurrentSource.isOffline() && !allow) {
			// turn from online -> offline
			
			// just refresh current view
			boolean isPlaying = isPlaying();
			
			// Whether music was playing is read before resetPlayer, so playback can resume from
			// the local songs once the source is offline.
			resetPlayer();
			mCurrentSource.setOffline(true);
			
			if (isPlaying) {
				Toast toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
				SharedPreferences mPreference = PreferenceManager.getDefaultSharedPreferences(this);
				boolean isAllow3G = mPreference.getBoolean(getString(R.string.setting_key_3G), false);
				boolean is3G = NetworkUtil.isConnectMobileNetwork(this);
				// The "no Wi-Fi" message applies when mobile data is connected but the stored
				// setting forbids it. Any other loss gives the general no-network message.
				if (is3G && !isAllow3G) {
					toast.setText(R.string.offline_by_no_wifi);
				} else {
					toast.setText(R.string.offline_by_no_network);
				}
				toast.show();
				play();
			}

		}
		// Sent on every network change, even when the mode stays the same.
		sendBroadcast(new Intent(RADIO_STATE_CHANGED));
	}
    
    /**
     * A shake skips to the next song only while music is playing; otherwise it is ignored.
     */
    @Override
	public void onShake() {
		// should play next
    	if (isPlaying()) {
    		playNextByUser();
    	}
	}
	@Override
	public boolean isShakeDetectON() {
		SharedPreferences mPreference = PreferenceManager.getDefaultSharedPreferences(this);
		// Shake detection is off unless the setting has been turned on.
		return mPreference.getBoolean(getString(R.string.setting_key_shake), false);
	}
	
	@Override
	public ComponentName getRemoteControlerComponent() {
		return new ComponentName(getPackageName(), 
				MyRemoteControler.class.getName());
	}

	/**
	 * The mount broadcast goes out on every change. Playback is stopped only when storage is
	 * unmounted while playing. The error uses its own notification id (2), so it does not replace
	 * the foreground one (1).
	 */
	@Override
	protected void onExternalStorageStateChanged(boolean mounted) {
		Intent i = new Intent(ACTION_SD_CARD_STATE_CHANGED);
		i.putExtra("mounted", mounted);
		sendBroadcast(i);
		if (!mounted)
			if (isPlaying()) {
				resetPlayer();
				mCurrentSource.reset();
				String text = getString(R.string.sd_card_error);
		        Notification notification = new Notification(R.drawable.ic_status_bar_error,
		        		text, 
		                System.currentTimeMillis());
		        
		        Intent notificationIntent = new Intent(PlayService.this, PlayerActivity.class);
		        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP 
		        				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		        PendingIntent contentIntent = PendingIntent.getActivity(PlayService.this,
		                0, notificationIntent, 0);
		        notification.setLatestEventInfo(PlayService.this, PlayService.this.getString(R.string.app_name),
		        		text, 
		                contentIntent);
		        
		        notification.flags |= Notification.FLAG_NO_CLEAR;
		        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		        notificationManager.notify(NOTIFICATION_SD_ERROR_ID, notification);
			}
	}
	
    BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context ctx, Intent intent) {
			final String action = intent.getAction();
			// Logout and close-radio both reset the player and stop the service. Other registered
			// actions are ignored.
			if (SettingActivity.USER_LOGOUT.equals(action)
					|| PlayerActivity.CLOSE_RADIO.equals(action) ) {
				resetPlayer();
				stopSelf();
				return;
			}
		}

    };
    
    static final long SCREEN_OFF_RECEIVER_DELAY = 500;

	@Override
	public int getForegoundNotificationId() {
		return FORGROUND_NOTIFICATION_ID;
	}

	enum RadioState {
		playing,
		loading
	}
   
}
