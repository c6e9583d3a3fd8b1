/*
 * Android service base that binds a MusicPlayer to an AudioSource and reacts to phone calls,
 * headset plugging and hook clicks, storage and network broadcasts, screen-off and remote-control
 * actions. Subclasses supply the foreground notification, the shake setting, the media-button
 * component and the reactions to network and storage changes. The service keeps its own playing
 * flag and pushes it to the source through setPlaying, rather than asking the player. The phone
 * listener, the receiver, the shake detector and the media-button receiver are set up in onCreate
 * and torn down in onDestroy. play, resume, getVolume and setVolume dereference mSource or mPlayer
 * without a null check, so setSource must run before them.
 */
package fm.xiami.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.ViewConfiguration;

import fm.xiami.media.AudioSource;
import fm.xiami.media.MusicPlayer;
import fm.xiami.util.FileUtil;
import fm.xiami.util.Log;
import fm.xiami.widget.RemoteControler;
import fm.xiami.widget.ShakeDetector;

public abstract class AbstractMusicService extends Service implements 
		ShakeDetector.OnShakeListener {

	public static final String ACTION_SERVICE_STATE = "android.intent.action.SERVICE_STATE"; 

	private static final int MSG_NETWORK_CHANGED = 1;
	private static final int MSG_PLAYER_HEADSETHOOK_ONECLICK = 2;
	private static final int MSG_PLAYER_HEADSETHOOK_DOUBLEECLICK = 3;

	/**
	 * How long a headset hook click waits for a further click: the system long-press timeout plus
	 * 100 ms, so a 500 ms timeout gives a 600 ms window.
	 */
	private static final int LONG_PRESS_TIMEOUT = ViewConfiguration
			.getLongPressTimeout() + 100;

	/**
	 * ACTION_HEADSET_PLUG is a sticky broadcast, so the first one arrives right after registering
	 * and reports the current state rather than an unplug; this flag lets the receiver skip it.
	 */
	private boolean headsetPlugReceiverdAfterRegister = false;

	private MusicPlayer mPlayer;
	private AudioSource mSource;
	private ShakeDetector mShakeDetector;
	private ComponentName remoteControler;

	/**
	 * Created without a looper argument, so it runs on the thread that creates the service; it
	 * carries the debounced network message and the delayed headset click messages.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_NETWORK_CHANGED:
				onNetworkStateChanged();
				break;
			case MSG_PLAYER_HEADSETHOOK_ONECLICK:
				if (isPlaying()) {
					// A hook click that pauses is recorded as a manual stop, and one that resumes
					// clears it.
					mManualStop = true;
					pause();
				} else {
					mManualStop = false;
					resume();
				}
				break;
			case MSG_PLAYER_HEADSETHOOK_DOUBLEECLICK:
				// A double click only skips while playing; when paused it does nothing.
				if(isPlaying()){
					playNextByUser();
				}
				break;
			}
		}
	};

	/**
	 * Fills the caller's array, which needs at least two slots: index 0 gets the duration and
	 * index 1 the position, both 0 when there is no player yet.
	 */
	public void getMilltimes(long[] times) {
		if (mPlayer != null) {
			times[0] = mPlayer.duration();
			times[1] = mPlayer.position();
		} else {
			times[0] = 0;
			times[1] = 0;
		}
	}

	public MediaPlayer getPlayer() {
		return mPlayer == null ? null : mPlayer.getMediaPlayer();
	}

	public float getVolume() {
		return mPlayer.getOverrideVolume();
	}

	/**
	 * Set only by hook clicks and setManualStop; pause and pauseNow leave it unchanged.
	 */
	private boolean mManualStop = false;
	/**
	 * The state isPlaying reports; it is changed only through setPlaying, so it can differ from
	 * the player's own state while a fade or load is in progress.
	 */
	private boolean mOverridePlaying = false;

	public boolean isManualStop() {
		return mManualStop;
	}

	private void setPlaying(boolean isPlaying) {
		mOverridePlaying = isPlaying;
		if (mSource != null) {
			mSource.setPlaying(isPlaying);
		}
	}

	public boolean isPlaying() {
		return mOverridePlaying;
	}
	
	public boolean isSourceWaiting(){
		// Counts as waiting when no source has been set yet.
		return mSource == null || mSource.isWaiting();
	}

	public void loadAudioData() {
		mPlayer.loadCurrent();
	}

	@Override
	public void onCreate() {

		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		filter.addAction(MusicPlayer.META_CHANGED);
		filter.addAction(MusicPlayer.PLAY_STATE_CHANGED);
		filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_SHARED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(ACTION_SERVICE_STATE);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		
		filter.addAction(RemoteControler.MUSIC_PLAYER_PLAYPAUSE);
		filter.addAction(RemoteControler.MUSIC_PLAYER_PLAYNEXT);
		filter.addAction(RemoteControler.MUSIC_PLAYER_HEADSETHOOK);

		
		registerReceiver(mReceiver, filter);
		// Android sends the storage card actions with a file: URI, which only a filter with that
		// scheme matches.
		IntentFilter storage = new IntentFilter(filter);
		storage.addDataScheme("file");
		registerReceiver(mReceiver, storage);
		// The detector is always created but only started when the subclass enables shaking;
		// onDestroy checks the same setting before stopping it.
		mShakeDetector = new ShakeDetector(this);
		if(isShakeDetectON()){
			startShakeDetector();
		}
		
		// Must be read before startRemoteControler, which registers this component.
		remoteControler = getRemoteControlerComponent();
		startRemoteControler();

		super.onCreate();
	}

	@Override
	public void onDestroy() {

		if (mSource != null) {
			mSource.reset();
		}
		if (mPlayer != null) {
			// Play time is recorded before the player is released.
			mPlayer.upDatePlayTime();
			mPlayer.release();
		}
		
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);

		unregisterReceiver(mReceiver);
		
		if (isShakeDetectON()) {
			stopShakeDetector();
		}

		stopRemoteControler();
		stopForeground(true);

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system does not recreate this service after killing it.
		return START_NOT_STICKY;
	}

	protected abstract Notification getForgroundNotification();
	
	public abstract int getForegoundNotificationId();

	public void pause() {
		Log.d("pause");
		
		// Leaving foreground removes the notification; refreshNotification brings it back once
		// playing again.
		stopForeground(true);
		setPlaying(false);
		if (mPlayer != null) {
			// A fade-out is only used once the player is initialized; otherwise it pauses at once.
			if (mPlayer.isInitialized()) {
				mPlayer.fadeoutPause();
			} else {
				mPlayer.pause();
			}
		}
	}

	/**
	 * Pauses without fading; used for incoming calls, headset unplug and resetPlayer.
	 */
	public void pauseNow() {
		stopForeground(true);
		setPlaying(false);
		if (mPlayer != null) {
			mPlayer.pause();
		}
	}

	public void play() {
		Log.d("play");
		// An empty source starts an asynchronous load, while playback proceeds straight away.
		if(mSource.isEmpty()){
			mSource.loadMoreAsync(false);
		}
		if (mPlayer != null) {
			setPlaying(true);
			// A player that is not already playing starts the current track; otherwise start is
			// called on it directly.
			if (!mPlayer.isPlaying()) {
				mPlayer.startPlayCurrent();
			} else {
				mPlayer.start();
			}
		}
	}

	public void playNextByUser() {

		if (mPlayer != null) {
			if(mSource.isEmpty()){
				mSource.loadMoreAsync(true);
			}
			// The flag is set only after the cross-fade has been started.
			mPlayer.crossFadePlayNext();
			setPlaying(true);
		}
	}

	public void refreshNotification() {
		// Runs on every PLAY_STATE_CHANGED broadcast, but only moves to the foreground while the
		// service flag says playing.
		if(isPlaying()){
			Notification notification = getForgroundNotification();
			if (notification != null) {
				startForeground(getForegoundNotificationId(), notification);
			}
		}
	}
	
	public void resetPlayer(){
		this.pauseNow();
		mPlayer.release();
		// The new player is bound to the same source; the old one is released after pauseNow has
		// stopped it.
		mPlayer = new MusicPlayer(this, mSource);
	}

	public void restartRemoteControler() {
		stopRemoteControler();
		startRemoteControler();
	}

	public void restartShakeDetector() {
		stopShakeDetector();
		startShakeDetector();
	}

	public void resume() {
		Log.d("resume");
		if(mSource.isEmpty()){
			mSource.loadMoreAsync(false);
		}
		if (mPlayer != null) {
			setPlaying(true);
			mPlayer.start();
		}
	}

	public void setManualStop(boolean isStop) {
		mManualStop = isStop;
	}

	public void setVolume(float volume) {
		mPlayer.setOverrideVolume(volume);
	}

	public abstract boolean isShakeDetectON();
	
	public void startRemoteControler() {
		// Only on SDK levels above 8; below that, neither registration nor unregistration happens.
		if (sdk > 8) {
			AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
			am.registerMediaButtonEventReceiver(remoteControler);
		}
	}

	public void startShakeDetector() {
		mShakeDetector.registerOnShakeListener(this);
		try {
			mShakeDetector.start();
		} catch (UnsupportedOperationException e) {
			e.printStackTrace();
		}
	}

	public void stopRemoteControler() {
		if (sdk > 8) {
			AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
			try {
				am.unregisterMediaButtonEventReceiver(remoteControler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void stopShakeDetector() {
		mShakeDetector.unregisterOnShakeListener(this);

		try {
			mShakeDetector.stop();
		} catch (UnsupportedOperationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set only when a call interrupts playback, so onCallEnded resumes only in that case; a
	 * headset unplug clears it so music stays paused after the call.
	 */
	private boolean mPausedByIncomingCall = false;

	protected abstract void onNetworkStateChanged();

	protected abstract void onExternalStorageStateChanged(boolean isAvaliable);

	protected void onCallEnded() {
		if (mPausedByIncomingCall) {
			mPausedByIncomingCall = false;
			resume();
		}
		// Re-registers the media-button receiver that onCallIncoming removed.
		startRemoteControler();
	}

	protected void onCallIncoming() {
		if (isPlaying()) {
			mPausedByIncomingCall = true;
			pauseNow();
		}
		stopRemoteControler();
	}

	protected void onHeadsetPlugout() {
		if (isPlaying()) {
			pauseNow();
		}
		mPausedByIncomingCall = false;
	}

	/**
	 * The old source is reset and the old player stopped and released before a new player is built
	 * for the new source; the playing flag is left as it was.
	 */
	protected void setSource(AudioSource source) {
		if (mSource != null) {
			mSource.reset();
		}
		mSource = source;
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
		}
		mPlayer = new MusicPlayer(this, source);
	}

	private PhoneStateListener mPhoneListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Any non-idle state counts as a call. Ringing followed by off-hook calls
			// onCallIncoming twice; the second time isPlaying is already false, so the flag set
			// the first time stays true.
			if (state != TelephonyManager.CALL_STATE_IDLE) {
				onCallIncoming();
			} else if (state == TelephonyManager.CALL_STATE_IDLE) {
				onCallEnded();
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	};

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		// Per-kind flags that skip the first network broadcast of each kind after registering;
		// they are never reset.
		boolean actionServiceStateFirst = true;
		boolean connectivityFirst = true;
		boolean wifiStateFirst = true;

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(Intent.ACTION_HEADSET_PLUG.equals(action)){
				if(!headsetPlugReceiverdAfterRegister){
					headsetPlugReceiverdAfterRegister = true;
				} else {
					// The default of 1 keeps a broadcast without the extra from counting as an
					// unplug; only 0 pauses.
					int state = intent.getIntExtra("state", 1);
					if(state == 0){
						onHeadsetPlugout();
					}
				}
			} else if(MusicPlayer.PLAY_STATE_CHANGED.equals(action)){
				refreshNotification();
			} else if (Intent.ACTION_MEDIA_BAD_REMOVAL.equals(action)
					|| Intent.ACTION_MEDIA_EJECT.equals(action)
					|| Intent.ACTION_MEDIA_REMOVED.equals(action)
					|| Intent.ACTION_MEDIA_SHARED.equals(action)
					|| Intent.ACTION_MEDIA_UNMOUNTED.equals(action)
					|| Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
				Log.d(">>>>>>sdcard:" + action);
				// Subclasses get the current mount state, not the action that triggered it.
				onExternalStorageStateChanged(FileUtil.isExternalStorageMounted());
			} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)
					|| WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)
					|| ACTION_SERVICE_STATE.equals(action)) {
				// The first broadcast of each kind after registering is ignored
				if(actionServiceStateFirst && ACTION_SERVICE_STATE.equals(action)){
					actionServiceStateFirst = false;
				} else if(connectivityFirst && ConnectivityManager.CONNECTIVITY_ACTION.equals(action)){
					connectivityFirst = false;
				} else if(wifiStateFirst && WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)){
					wifiStateFirst = false;
				} else {
					// Debounce: each network broadcast cancels the pending message and reschedules
					// it, so a burst of broadcasts gives one onNetworkStateChanged call one second
					// after the last.
					mHandler.removeMessages(MSG_NETWORK_CHANGED);
					mHandler.sendEmptyMessageDelayed(MSG_NETWORK_CHANGED, 1000);
				}
			}  else if(Intent.ACTION_SCREEN_OFF.equals(action)){
				if(isShakeDetectON()){
					restartShakeDetector();
				}
			} else if(RemoteControler.MUSIC_PLAYER_PLAYPAUSE.equals(action)){
				if(isPlaying()){
					pause();
				}else{
					resume();
				}
			} else if(RemoteControler.MUSIC_PLAYER_PLAYNEXT.equals(action)){
				if(isPlaying()){
					playNextByUser();
				}
			} else if(RemoteControler.MUSIC_PLAYER_HEADSETHOOK.equals(action)){
				// Clicks are handled after a delay so a second click can turn them into a double click
				if(mHandler.hasMessages(MSG_PLAYER_HEADSETHOOK_DOUBLEECLICK)){
					mHandler.removeMessages(MSG_PLAYER_HEADSETHOOK_DOUBLEECLICK);
					mHandler.sendEmptyMessageDelayed(MSG_PLAYER_HEADSETHOOK_DOUBLEECLICK, LONG_PRESS_TIMEOUT);
				} else if(mHandler.hasMessages(MSG_PLAYER_HEADSETHOOK_ONECLICK)){
					mHandler.removeMessages(MSG_PLAYER_HEADSETHOOK_ONECLICK);
					mHandler.sendEmptyMessageDelayed(MSG_PLAYER_HEADSETHOOK_DOUBLEECLICK, LONG_PRESS_TIMEOUT);
				} else {
					mHandler.sendEmptyMessageDelayed(MSG_PLAYER_HEADSETHOOK_ONECLICK, LONG_PRESS_TIMEOUT);
				}
			}
		}
	};

	/**
	 * Set in an instance initializer, so it holds the device SDK level before onCreate runs.
	 */
	private int sdk;

	{
		sdk = Build.VERSION.SDK_INT;
	}
	
	public abstract ComponentName getRemoteControlerComponent();

}
