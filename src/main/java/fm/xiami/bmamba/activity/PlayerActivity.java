/*
 * Runs the main player screen: it starts and binds PlayService, mirrors the service's state in the
 * on-screen views, and routes user actions back to it. Service broadcasts arrive in mReceiver,
 * which updates PlayerViews directly or posts a message to mHandler. Button taps are debounced the
 * same way: each removes any pending message of its kind and posts a delayed one, so the handler
 * runs the action once on the main thread. Work that needs the service before binding finishes is
 * queued in mJobsOnServiceConnected and run once the connection arrives. The sliding menu has a
 * left panel with app links and a right panel whose knob sets the private radio's favourite share
 * in Database.
 */
package fm.xiami.bmamba.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.slidingmenu.lib.SlidingMenu;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import fm.xiami.api.ArtistPhoto;
import fm.xiami.api.Avatar;
import fm.xiami.api.db.OpenHelper;
import fm.xiami.api.request.GetArtistPhotosRequest;
import fm.xiami.asynctasks.MultiImageTask;
import fm.xiami.asynctasks.OnImageLoadListener;
import fm.xiami.bmamba.PlayService;
import fm.xiami.bmamba.PrivateRadioSource;
import fm.xiami.bmamba.R;
import fm.xiami.bmamba.RadioApplication;
import fm.xiami.bmamba.data.Database;
import fm.xiami.bmamba.data.PrivateRadioSong;
import fm.xiami.bmamba.data.UserProfile;
import fm.xiami.bmamba.sync.RadioSyncService;
import fm.xiami.bmamba.widget.KnobBar;
import fm.xiami.bmamba.widget.Tooltip;
import fm.xiami.exception.ExteralStorageException;
import fm.xiami.exception.MissRequestAnnotationException;
import fm.xiami.exception.MissRequestParamsException;
import fm.xiami.file.ImageLoader;
import fm.xiami.file.ImageSource;
import fm.xiami.graphic.CircleDrawable;
import fm.xiami.graphic.CrossFadeDrawable;
import fm.xiami.media.MusicPlayer;
import fm.xiami.share.ShareActivity;
import fm.xiami.util.FileUtil;
import fm.xiami.util.Log;
import fm.xiami.util.NetworkUtil;
import fm.xiami.util.TimeUtil;
import fm.xiami.util.UIUtil;
import fm.xiami.util.XQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayerActivity extends BaseSlidingActivity 
								   implements
								   	   View.OnClickListener, 
								   	   KnobBar.OnKnobConfirmListener,
								   	   KnobBar.OnKnobReleasedListener,
								   	   KnobBar.OnKnobPressedListener{
	/**
	 * Broadcast action sent when the user exits from the options menu, when a play failure alert
	 * is confirmed, and when external storage is found unmounted in onResume.
	 */
	public final static String CLOSE_RADIO = "fm.xiami.close_radio";
	
	/**
	 * Boolean extra read from the launch intent in onResume and passed to PlayService.startSync;
	 * it is false when absent.
	 */
	public final static String EXTRA_FORCE_SYNC = "FORCE_SYNC";
	
	/**
	 * Codes for mHandler messages. Click listeners remove a pending copy before posting a delayed
	 * one, so a burst of taps inside the delay collapses into one action.
	 */
	private final static int MSG_PLAYNEXT = 2;
	private final static int MSG_CHECKTIME = 3;
	private final static int MSG_PLAYPAUSE = 4;
	private final static int MSG_WAIT_SYNC = 5;
	private final static int MSG_WAIT_SYNC_RECEIVED = 6;
	private final static int MSG_CHECK_OFFLINE = 7;
	private final static int MSG_GO_LEFT = 8;
	private final static int MSG_GO_RIGHT = 9;
	private final static int MSG_TOGGLE_FAV = 10;
	private final static int MSG_WAIT_SYNC_FAILED = 11;
	private final static int MSG_KNOB_RELEASED = 12;
	/**
	 * Cleared by the meta-changed broadcast and set again by changeBackgroundImage; onResume
	 * reloads the background only while it is false, that is, when a new song arrived but its
	 * background was never loaded.
	 */
	private boolean isBackgroundChanged = true;
	/**
	 * Set once the first-run tooltip has been scheduled, so later resumes do not schedule it again
	 * before the database marks it as shown.
	 */
	private boolean isPostTooltip = false;
	/**
	 * True between onPause and onResume; the player_prepared broadcast skips loading artist images
	 * while it is set.
	 */
	private boolean isRunInBackground = false;
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MSG_TOGGLE_FAV:
				mPlayerViews.changeSongType();
				break;
			case MSG_WAIT_SYNC_FAILED:
				showSyncFailedAlert();
				break;
			// Commits a knob change: closes the side panel, then stores the new favourite share
			// and reloads the queue through changePlayList.
			case MSG_KNOB_RELEASED:
				getSlidingMenu().showAbove();
				changePlayList();
				break;
			case MSG_GO_LEFT:
				// Side value 256 is the one onCreate pairs with the left shadow drawable; 4096
				// below is paired with the right one.
				mMenu.showBehind(256);
				MobclickAgent.onEvent(PlayerActivity.this, "click_to_slide", "setting");
				break;
			case MSG_GO_RIGHT:
				mMenu.showBehind(4096); 
				MobclickAgent.onEvent(PlayerActivity.this, "click_to_slide", "knob");
				break;
			case MSG_PLAYPAUSE:
				// Pause or resume is chosen from the service's state when the message is handled,
				// not when the tap happened. The manual-stop flag tells onServiceConnected whether
				// to start playback on its own.
				if(mService != null){
					if(mService.isPlaying()){
						mService.setManualStop(true);
						mService.pause();
					}else{
						mService.setManualStop(false);
						mService.resume();
					}
				}
				break;
			case MSG_PLAYNEXT:
				if(mService != null){
					mService.playNextByUser();
				}
				// Drops any copy queued while this one was handled, so one burst of taps skips
				// only one song.
				removeMessages(MSG_PLAYNEXT);
				break;
			case MSG_CHECK_OFFLINE:
				if(mService != null){
					mPlayerViews.setOffline(mService.isRadioOffline());
					
					// getMilltimes fills a two-slot array; slot 1 is shown as the played time and
					// slot 0 as the total.
					long[] times = new long[2];
					mService.getMilltimes(times);
					mPlayerViews.setTime(times[1], times[0]);
				}
				break;
			case MSG_CHECKTIME:
				if(mService != null){
					long[] times = new long[2];
					mService.getMilltimes(times);
					mPlayerViews.setTime(times[1], times[0]);
				}
				// Reschedules itself every second. The loop stops only when MSG_CHECKTIME is
				// removed, which happens in onPause and when playback stops; senders remove it
				// first so only one chain runs.
				sendEmptyMessageDelayed(MSG_CHECKTIME, 1000);
				break;
			}
		}
	};
	private float mKnobProgress = 0;
	private float mMinKnobProgress = 0;
	
	/**
	 * Handles the service broadcasts listed in onCreate's filter; it is registered in onCreate and
	 * unregistered in onDestroy.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if(MusicPlayer.META_CHANGED.equals(action)){
				// Marks the background as stale so onResume reloads it if the activity was in the
				// background when the song changed.
				isBackgroundChanged = false;
				if(mService != null){
					mPlayerViews.setMeta(mService.getCurrentArtist(), 
							 mService.getCurrentSongName(), 
							 mService.getCurrentSongType());
					mPlayerViews.setPlayState(mService.isPlaying());
					// Drops the previous artist's images now; the new artist's images are loaded
					// when player_prepared arrives.
					mPlayerViews.clearBitmap();
				}
			}else if(MusicPlayer.PLAY_STATE_CHANGED.equals(action)){
				if(mService != null){
					boolean playing = mService.isPlaying();
					if(playing){
						// Removing before sending keeps a single once-per-second timer chain even
						// if this broadcast repeats.
						mHandler.removeMessages(MSG_CHECKTIME);					
						mHandler.sendEmptyMessage(MSG_CHECKTIME);					
					}else{
						mHandler.removeMessages(MSG_CHECKTIME);
					}
					mPlayerViews.setPlayState(playing);
				}
			}else if(MusicPlayer.PLAYER_PREPARED.equals(action)){
				if(mService != null){
					if(!isRunInBackground)
					{
						Log.d("start a task id:"+ mService.getCurrentArtistId());
						mPlayerViews.changeBackgroundImage();
					}
					// Once a track is ready, pending user operations such as favourite toggles are
					// pushed through the service.
					mService.startUserOperationSync();
				}
			}else if(MusicPlayer.NEW_SESSION.equals(action) ||
					PlayService.ACTION_WAIT_TO_SYNC.equals(action)
					){
				// nothing to do
			}else if(PlayService.ACTION_WAIT_TO_SYNC_RECEIVED.equals(action)){
				if(mSyncingDialog != null){
					if(mSyncingDialog.isShowing()){
						mSyncingDialog.dismiss();
					}
					mSyncingDialog = null;
				}
			}else if(PlayService.RADIO_STATE_CHANGED.equals(action)){
				// Refreshes the offline logo and the time, then rechecks the network, which may
				// raise the mobile or offline dialogs.
				mHandler.sendEmptyMessage(MSG_CHECK_OFFLINE);
				confirmNetwork(null);
			}else if(PlayService.ACTION_WAIT_TO_SYNC_FAILED.equals(action)){
				mHandler.sendEmptyMessage(MSG_WAIT_SYNC_FAILED);
			}else if(PlayService.NO_ENOUGH_SONGS.equals(action)){
				confirmNetwork(null);
				mKnobProgress = 1 - mDb.getPrivateRadioFavPercent();
			}else if(PrivateRadioSource.OFFLINE_PLAY_FAILED.equals(action)){
				showPlayFailedAlert(R.string.offline_play_failed_msg);
			}else if(PrivateRadioSource.ONLINE_PLAY_FAILED.equals(action)){
				//ignore
			}else if(RadioSyncService.FAV_SONGS_COUNT_CHANGED.equals(action)){
				// Lowest knob position allowed without a warning: a maximum favourite percent of
				// 0.3 gives 0.7, and any maximum above 1 is clamped to 0.
				mMinKnobProgress = Math.max(0, 1 - mDb.getMaxPrivateRadioFavPercent());
			}    
		}
		
	};

	Animation fadeIn,fadeOut;
	
	PlayerViews mPlayerViews;
	
	private SlidingMenu mMenu;
	/**
	 * left menu handler 
	 * ********************/
	public void gotoFeedBack(){
		mMenu.showAbove();
		runDelay(new Runnable(){
			public void run(){
				Intent intent = new Intent(PlayerActivity.this, WebViewActivity.class);
				intent.putExtra("titleStr", getString(R.string.feedback_title));
		        intent.putExtra("url","http://www.musicsite.example/app/mobile/feedback");
		        startActivity(intent);
			}
		});
	}
	public void gotoMyAchive(){
		MobclickAgent.onEvent(this, "click_go_archivment");
		mMenu.showAbove();
		runDelay(new Runnable(){
			public void run(){
				Intent intent = new Intent(PlayerActivity.this, MyAchievementActivity.class);
				startActivity(intent);
			}
		});
	}
	public void gotoSetting(){
		MobclickAgent.onEvent(this, "click_to_setting");
		mMenu.showAbove();
		runDelay(new Runnable(){
			public void run(){
				Intent intent = new Intent(PlayerActivity.this, SettingActivity.class);
				startActivity(intent);
			}
		});
	}
	/**
	 * The sleep screen opens only while music is playing; with no bound service the user is asked
	 * to retry later.
	 */
	public void gotoSleepMode(){
		mMenu.showAbove();
		runDelay(new Runnable(){
			public void run(){
				if(mService!= null){
					if(mService.isPlaying()){
						startActivity(new Intent(PlayerActivity.this, SleepActivity.class));
					}else{
						Toast.makeText(PlayerActivity.this, R.string.cant_set_sleep_countdown_stop, Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(PlayerActivity.this, R.string.retry_later, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	@Override
	public void onBackPressed(){
		if(mMenu.isBehindShowing()){
			mMenu.showAbove();
		}else{
			moveTaskToBack(true);
		}
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.sleep_mode_item){
			gotoSleepMode();
		}else if(id == R.id.feed_back_item){
			gotoFeedBack();
		}else if(id == R.id.setting_item){
			gotoSetting();
		}else if(id == R.id.go_archive){
			gotoMyAchive();
		}
	}
	/**
	 * Order matters here: views and the database must exist before the service binds, because
	 * onServiceConnected is delivered later on the main thread and uses mPlayerViews and mDb.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setBehindLeftContentView(R.layout.left_menu);
        setBehindRightContentView(R.layout.adjust_panel);
        setContentView(R.layout.player_root);
        SlidingMenu menu = getSlidingMenu();
        Resources res = getResources();
        
        Drawable sl = res.getDrawable(R.drawable.shadow_l);
       
        menu.setShadowWidth(sl.getIntrinsicWidth());
        // Each side of the sliding menu gets its own shadow, and both sides share one offset.
        menu.setShadowDrawable(R.drawable.shadow_l,256);
        menu.setShadowDrawable(R.drawable.shadow_r,4096);
        menu.setBehindOffsetRes(R.dimen.sliding_menu_offset, 4096|256);
        menu.setTouchModeAbove(1);
        
        mMenu = menu;
        
		mQuery = new XQuery(this);
		
		OpenHelper helper = ((RadioApplication)getApplication()).getDbHelper();
		
		mDb = new Database(helper);
		mUser = mDb.getUserProfile();
		
		// The service is started as well as bound, so it keeps running after onDestroy unbinds it
		// until stopService is called from the exit menu item.
		startService(new Intent(this, PlayService.class));
		bindService(new Intent(this, PlayService.class), mConnection, BIND_AUTO_CREATE);
		mDb.setLogin();
		
		//receiver register
		IntentFilter filter = new IntentFilter();
		filter.addAction(MusicPlayer.META_CHANGED);
		filter.addAction(MusicPlayer.PLAY_STATE_CHANGED);
		filter.addAction(MusicPlayer.NEW_SESSION);
		filter.addAction(MusicPlayer.PLAYER_PREPARED);
		filter.addAction(PlayService.ACTION_WAIT_TO_SYNC);
		filter.addAction(PlayService.ACTION_WAIT_TO_SYNC_RECEIVED);
		filter.addAction(PlayService.RADIO_STATE_CHANGED);
		filter.addAction(PlayService.ACTION_WAIT_TO_SYNC_FAILED);
		filter.addAction(PlayService.NO_ENOUGH_SONGS);
		filter.addAction(PrivateRadioSource.OFFLINE_PLAY_FAILED);
		filter.addAction(PrivateRadioSource.ONLINE_PLAY_FAILED);
		filter.addAction(RadioSyncService.FAV_SONGS_COUNT_CHANGED);
		// Only the actions added above reach mReceiver; an action handled in onReceive but missing
		// from this filter is never delivered.
		registerReceiver(mReceiver, filter);
		
		// initFrontView creates mPlayerViews, which initRightView's knob setup and every later
		// callback rely on.
		initFrontView();
		initLeftView();
		initRightView();
		initUserAvatarButton();
		setupGestureListener();
		// The update check is delayed by 50 seconds after creation.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				UmengUpdateAgent.setUpdateAutoPopup(true);
				UmengUpdateAgent.update(PlayerActivity.this);	
			}
		}, 50000);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 1, R.string.set_title).setIcon(
				android.R.drawable.ic_menu_preferences);
		menu.add(0, 2, 2, R.string.exit).setIcon(
				android.R.drawable.ic_menu_close_clear_cancel);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public void onKnobConfirm(KnobBar knob, float progress) {
		mKnobProgress = knob.getProgress();
		mHandler.sendEmptyMessage(MSG_KNOB_RELEASED);
	}
	@Override
	public void onKnobPressed(){
		if(mHandler.hasMessages(MSG_KNOB_RELEASED))
		{
			mHandler.removeMessages(MSG_KNOB_RELEASED);
		}
	}
	@Override
	public void onKnobReleased(KnobBar knob, float progress) {
		mKnobProgress = knob.getProgress();
		MobclickAgent.onEvent(this, "roll_knob", (int)((1-mKnobProgress) * 10) );
		if(mHandler.hasMessages(MSG_KNOB_RELEASED))
		{
			mHandler.removeMessages(MSG_KNOB_RELEASED);
		}
		// Below the minimum only a tip is shown; the position is still committed when the timer
		// fires.
		if(progress < mMinKnobProgress)
		{
			UIUtil.showToastCenter(this, R.string.knob_needfav_tip, Toast.LENGTH_SHORT);
		}
		mHandler.sendEmptyMessageDelayed(MSG_KNOB_RELEASED, 1500);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			gotoSetting();
			break;
		case 2:
			// Exit tells listeners to close, stops the service and finishes this screen.
			sendBroadcast(new Intent(CLOSE_RADIO));
			stopService(new Intent(this, PlayService.class));
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * The stored favourite percent is the complement of the knob progress: a knob at 0.3 stores
	 * 0.7. Only the songs after the current one are reloaded, and the toast appears only when the
	 * service is bound.
	 */
	private void changePlayList() {
		mDb.setPrivateRadioFavPercent(1 - mKnobProgress);
		if(mService != null){
			mService.reloadSongsAfterCurrent();
			UIUtil.showToastCenter(this, R.string.knob_changed_toast, Toast.LENGTH_LONG);
		}
	}
	/**
	 * Re-reads the profile. With none it marks the logout, frees the background, clears the
	 * activities above login and finishes; a true result tells onResume to stop there.
	 */
	private boolean checkLogout(){
		mUser = mDb.getUserProfile();
		if(mUser == null){
			Intent intent = new Intent(this, LoginActivity.class);
			mDb.setLogout();
			mPlayerViews.freeDrawable();
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return false;
	}
	/**
	 * Downloads the avatar. A null bitmap triggers another call while retryTimes, which is shared
	 * across calls, is above zero. On success it draws a circle sized to the avatar button's
	 * minimum width and saves the bitmap to the image directory, where initUserAvatarButton can
	 * find it next time.
	 */
	private void getAvatar() {
		
		mQuery.ajaxBitmap(mUser.getAvatarUrl(), 1, new AjaxCallback<Bitmap>() {
			@Override
			public void callback(String url, Bitmap object, AjaxStatus status) {
				if(object == null){
					if(retryTimes > 0){
						Log.d("getAvatar: retry");
						retryTimes --;
						getAvatar();
					}else{
						Log.d("getAvatar: ajax callback object is null");
					}
					return;
				}
				Drawable avatar = new CircleDrawable(object, getResources().getDisplayMetrics().densityDpi, 
						getResources().getDrawable(R.drawable.avatar_button).getMinimumWidth());
				avatarBtn.setBackgroundDrawable(avatar);
				try {
					ImageLoader mLoader = new ImageLoader(FileUtil.getImageDir(PlayerActivity.this).getAbsolutePath());
					mLoader.saveImgFile(object, new Avatar(mUser.getAvatarUrl()));
				} catch (ExteralStorageException e) {
					e.printStackTrace();
				}
			}
	
			
		});
		
	}
	
	/**
	 * @return true: start a new Activity
	 */
	private boolean needArtistTest(){
		if(!mDb.getPassInitial()){ 
			Intent intent = new Intent(this, TestArtistsActivity.class);
			intent.putExtra("userId", String.valueOf(mDb.getUserProfile().getUserId()));
			startActivityForResult(intent, 1);
			return true;
		}
		return false;
	}
	/**
	 * Runs once binding completes. The sync progress dialog opens only when the service waits for
	 * sync and no network dialog is showing. A playing service gets its state shown and the timer
	 * started; an idle one starts playing unless the user stopped it, and its background then
	 * loads on player_prepared. Queued jobs run in order and are then cleared.
	 */
	private void onServiceConnected()
	{
		boolean isOfflineAlertDialogShowed = false;
		
		if((offlineNoNetworkAlertDialog != null && offlineNoNetworkAlertDialog.isShowing())
			||(mobileNetworkConfirmDialog != null && mobileNetworkConfirmDialog.isShowing()) )
		{
			isOfflineAlertDialogShowed = true;
		}
		
		if(mService==null)
		{
			return;
		}
		if((mService.isWaitForSync()  && !isOfflineAlertDialogShowed))
		{
			String msg = getString(R.string.wait_for_sync);
			mSyncingDialog = new ProgressDialog(this);
			mSyncingDialog.setMessage(msg);
			mSyncingDialog.setCancelable(false);
			mSyncingDialog.show();
		}
		
		mPlayerViews.setOffline(mService.isRadioOffline());
		mPlayerViews.setMeta(mService.getCurrentArtist(), 
				 mService.getCurrentSongName(), 
				 mService.getCurrentSongType());
		if(mService.isPlaying()){
			mPlayerViews.setPlayState(mService.isPlaying());
			mHandler.sendEmptyMessage(MSG_CHECKTIME);	
			mPlayerViews.changeBackgroundImage();
		}else if(!mService.isManualStop()) {
			mService.play();
		}else{
			mPlayerViews.changeBackgroundImage();
		}
		
		if(mService.isSleepCountingDown())
		{
			startActivity(new Intent(this, SleepActivity.class));
		}
		
		// The jobs were queued by onResume and the network dialogs while mService was null;
		// clearing the list keeps them from running a second time.
		int len = mJobsOnServiceConnected.size();
		for (int i=0; i<len; i++) {
			mJobsOnServiceConnected.get(i).run();
		}
		mJobsOnServiceConnected.clear();
	}
	/**
	 * Every left-menu action goes through this 100 ms delay on the main-thread handler.
	 */
	private void runDelay(final Runnable runnable) {
		mHandler.postDelayed(runnable, 100);
	}
	XQuery mQuery;
	UserProfile mUser;
	ImageView avatarBtn;
	Dialog offlineNoNetworkAlertDialog;
	Dialog mobileNetworkConfirmDialog;
	/**
	 * canOffline is true when synced songs exist. "Continue" starts mobile playback, and "play
	 * offline" switches to offline, both at once or after binding; runAfterConfirm runs after
	 * either choice. Without offline songs the negative button only finishes the screen, and
	 * runAfterConfirm never runs.
	 */
	private void showConfirmMobileAlert(boolean canOffline, final Runnable runAfterConfirm){
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle(R.string.app_name).setCancelable(false).setMessage(getString(R.string.confirm_keep_use_mobile)).
			setPositiveButton(getString(R.string.keep_continue), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					Runnable playOnMobile = new Runnable(){
						public void run(){
							mService.startPlayOnMobileNetwork();
						}
					};
					if(mService != null){
						playOnMobile.run();
					}else{
						mJobsOnServiceConnected.add(playOnMobile);
					}
					
					if(runAfterConfirm != null){
						runAfterConfirm.run();
					}
				}
			});
		if(canOffline){
			
			ab.setNegativeButton(getString(R.string.play_offline), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					Runnable playOffline = new Runnable(){
						public void run(){
							mService.startPlayOnOffline();
						}
					};
					if(mService != null){
						playOffline.run();
					}else{
						mJobsOnServiceConnected.add(playOffline);
					}
					
					if(runAfterConfirm != null){
						runAfterConfirm.run();
					}
				}
			});
		}else{
			ab.setNegativeButton(getString(R.string.off), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
		}
		mobileNetworkConfirmDialog = ab.create();
		mobileNetworkConfirmDialog.show();
	}
	
	/**
	 * Shown when there is no usable network and no synced songs; the only button finishes the
	 * screen.
	 */
	private void showOfflineAlert(){
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle(R.string.offline_not_userable).setMessage(getString(R.string.offline_not_userable_msg)).
			setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			}).setCancelable(false);
		offlineNoNetworkAlertDialog = ab.create();
		offlineNoNetworkAlertDialog.show();
	}
	
	Dialog mPlayFailedAlert = null;
	/**
	 * Dismisses a visible alert first, so repeated failures leave one dialog; confirming tells
	 * listeners to close the radio and finishes.
	 */
	private void showPlayFailedAlert(int resId){
		if(mPlayFailedAlert != null && mPlayFailedAlert.isShowing()){
			mPlayFailedAlert.dismiss();
			mPlayFailedAlert = null;
		}
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle(R.string.error).setCancelable(false).setMessage(getString(resId)).
			setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					sendBroadcast(new Intent(CLOSE_RADIO));
					finish();
				}
			});
		mPlayFailedAlert = ab.create();
		mPlayFailedAlert.show();
	}
	/**
	 * Shown after CLOSE_RADIO when external storage is not mounted; both the button and a cancel
	 * finish the screen.
	 */
	private void showExternalStorageAlert(){
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle(R.string.error).setCancelable(false).setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				finish();
			}
		}).setMessage(getString(R.string.sd_card_error)).
			setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
		ab.create().show();
	}
	
	private void showSyncFailedAlert(){
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle(R.string.error).setCancelable(false).setMessage(getString(R.string.sync_wait_failed)).
			setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
		ab.create().show();
	}
	/**
	 * Set only by onDestroy, so dismissing the tooltip there does not open the menu or start the
	 * second tooltip.
	 */
	boolean forceDismiss = false;
	
	/**
	 * Two-step first-run tour. Dismissing the favourite-button tooltip opens the right panel and
	 * points at the knob, and dismissing that one closes the panel and records in the database
	 * that the tour was shown.
	 */
	private void showTooltip(){
		final View root = getWindow().getDecorView().findViewById(android.R.id.content);
		favTooltip = new Tooltip(this, findViewById(R.id.play_fav), root, Tooltip.TooltipType.FAV_BTN);
		favTooltip.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				if(!forceDismiss){
					mMenu.showBehind(4096);
					Tooltip tip = new Tooltip(PlayerActivity.this, findViewById(R.id.knob), root, Tooltip.TooltipType.KNOB_BTN);
					tip.setOnDismissListener(new PopupWindow.OnDismissListener() {
						
						@Override
						public void onDismiss() {
							mMenu.showAbove();
							mDb.markTooltipShowed();
						}
					});
					tip.show();
				}
			}
		});
		favTooltip.show();
	}
	Tooltip favTooltip;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Log.d("on result");
		if(requestCode == 1 && needArtistTest()){	
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		Log.d("main destroy");
		if(favTooltip != null && favTooltip.isShowing()){
			forceDismiss = true;
			favTooltip.dismiss();
		}
		
		unbindService(mConnection);
		unregisterReceiver(mReceiver);
		mPlayerViews.freeDrawable();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		isRunInBackground = true;
		mHandler.removeMessages(MSG_CHECKTIME);
		mPlayerViews.stopAnimation();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		boolean isForceSync = false;
		super.onResume();
		mPlayerViews.resumeAnimation();
		isRunInBackground = false;
		if(!isBackgroundChanged){
			mPlayerViews.changeBackgroundImage();
		}
		
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			isForceSync = bundle.getBoolean(EXTRA_FORCE_SYNC, false);
		}
		Log.d("force sync:"+isForceSync);
		if(!checkLogout() && !needArtistTest() ){
			if(!FileUtil.isExternalStorageMounted()){
				sendBroadcast(new Intent(CLOSE_RADIO));
				showExternalStorageAlert();
			}else{
				mHandler.sendEmptyMessage(MSG_CHECKTIME);
				mHandler.sendEmptyMessage(MSG_CHECK_OFFLINE);
				Runnable runAfterConfirm = null;
				// The first-run tooltip waits until the network has been confirmed and the menu's
				// next layout pass is done; the listener removes itself so the tour starts only
				// once.
				if(!mDb.isTooltipShowed() && !isPostTooltip){
					runAfterConfirm = new Runnable() {
						@Override
						public void run() {
							isPostTooltip = true;
							mMenu.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
								@Override
								public void onGlobalLayout() {
									mMenu.getViewTreeObserver().removeGlobalOnLayoutListener(this);
									showTooltip();
								}
							});
						}
					};
				}
				confirmNetwork(runAfterConfirm);
				// Copied into a final local so the job can read it when it runs later.
				final boolean isSync = isForceSync;
				Runnable job = new Runnable(){
					public void run(){
						mService.startSync(isSync);
						if(mService.isSleepCountingDown()){
							startActivity(new Intent(PlayerActivity.this, SleepActivity.class));
						}
						mService.restartRemoteControler();
					}
				};
				// Before binding the job is queued and runs at the end of onServiceConnected.
				if(mService != null){
					job.run();
				}else{
					mJobsOnServiceConnected.add(job);
				}					
			}
			// Runs even when storage is missing, so the knob always shows the stored value after a
			// resume.
			refreshKnob();
		}
	}

	/**
	 * Creates the player views and starts the once-per-second time display; the title stays unset
	 * when there is no profile.
	 */
	void initFrontView(){
		mPlayerViews = new PlayerViews();
		if(mUser != null){
			mPlayerViews.setRadioTitle(mUser.getNickName());
		}
		mHandler.removeMessages(MSG_CHECKTIME);
		mHandler.sendEmptyMessage(MSG_CHECKTIME);
	}
	void initLeftView(){
		findViewById(R.id.sleep_mode_item).setOnClickListener(this);
		findViewById(R.id.feed_back_item).setOnClickListener(this);
		findViewById(R.id.setting_item).setOnClickListener(this);
	}
	
	void initRightView(){
		findViewById(R.id.go_archive).setOnClickListener(this);
		KnobBar knob = (KnobBar)findViewById(R.id.knob);
		knob.setOnKnobconfirmListener(this);
		knob.setOnKnobPressedListener(this);
		knob.setOnKnobReleasedListener(this);
		refreshKnob();
	}
	/**
	 * Shows the inverse of the stored favourite share (stored 0.6 puts the knob at 0.4) and
	 * recomputes the minimum position, using the same formula as the favourite-count broadcast.
	 */
	void refreshKnob()
	{
		KnobBar knob = (KnobBar)findViewById(R.id.knob);
		mKnobProgress =  1 - mDb.getPrivateRadioFavPercent();
		mMinKnobProgress = Math.max(0, 1 - mDb.getMaxPrivateRadioFavPercent());
		Log.d("knob:"+ mKnobProgress);
		knob.setProgress(mKnobProgress);
	}
	/**
	 * Uses the cached avatar when present. On a cache miss or a storage error it falls through to
	 * getAvatar, and it does nothing without a profile or avatar URL.
	 */
	void initUserAvatarButton(){
		mUser = mDb.getUserProfile();
		avatarBtn = (ImageView) findViewById(R.id.button_right);
		
		ImageLoader mLoader;
		
		if(mUser != null && mUser.getAvatarUrl() != null){
			try {
				mLoader = new ImageLoader(FileUtil.getImageDir(this).getAbsolutePath());
				Bitmap bitmap = mLoader.getCache(new Avatar(mUser.getAvatarUrl()));
				if(bitmap != null){
					Drawable avatar = new CircleDrawable(bitmap, getResources().getDisplayMetrics().densityDpi, 
							getResources().getDrawable(R.drawable.avatar_button).getMinimumWidth());
					avatarBtn.setBackgroundDrawable(avatar);
					return;
				}
			} catch (ExteralStorageException e) {
				e.printStackTrace();
			}
			getAvatar();
		}
	}
	
	
	/**
	 * Dismisses every network and sync dialog first, so at most one decision dialog is visible.
	 * Connect state 1, stored in isWifi, runs runAfterConfirm directly. On mobile without a prior
	 * confirmation, the 3G setting either runs it directly or shows the mobile dialog. With no
	 * mobile network and zero synced songs, only the offline alert shows. Otherwise nothing opens
	 * and runAfterConfirm is not run.
	 */
	private void confirmNetwork(final Runnable runAfterConfirm){
		boolean isWifi = (NetworkUtil.getConnectState(this) == NetworkUtil.CONNECT_WIFI);
		boolean is3G;
		
		if(offlineNoNetworkAlertDialog != null && offlineNoNetworkAlertDialog.isShowing()){
			offlineNoNetworkAlertDialog.dismiss();
			offlineNoNetworkAlertDialog = null;
		}
		
		if(mobileNetworkConfirmDialog != null && mobileNetworkConfirmDialog.isShowing()){
			mobileNetworkConfirmDialog.dismiss();
			mobileNetworkConfirmDialog = null;
		}
		
		if(mSyncingDialog != null && mSyncingDialog.isShowing()){
			mSyncingDialog.dismiss();
			mSyncingDialog = null;
		}
		
		if(offlineNoNetworkAlertDialog != null && offlineNoNetworkAlertDialog.isShowing()){
			offlineNoNetworkAlertDialog.dismiss();
			offlineNoNetworkAlertDialog = null;
		}
		
		if(isWifi){
			if(runAfterConfirm != null){
				runAfterConfirm.run();
			}
		} else {
			is3G = NetworkUtil.isConnectMobileNetwork(PlayerActivity.this);
		
			int count = mDb.countSyncedSongs();
			// With no bound service this is false, so on mobile the user is asked even if they
			// confirmed earlier.
			boolean isConfirmed = mService!=null && (mService.isPlayableOnMobileNetwork() || mService.isConfirmPlayOffline());
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			boolean isAllow3G = settings.getBoolean(getString(R.string.setting_key_3G), false);
			
			if(is3G  && !isConfirmed){
				if(isAllow3G){
					if(runAfterConfirm != null){
						runAfterConfirm.run();
					}
				}else{
					showConfirmMobileAlert(count>0, runAfterConfirm);
				}
			}else if(!is3G && count < 1){
				showOfflineAlert();
			}
		}
	}
	/**
	 * The connection callback stores the service and hands over to the activity's
	 * onServiceConnected; a disconnect resets mService to null.
	 */
	ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ((PlayService.PlayBinder)service).getService();
			PlayerActivity.this.onServiceConnected();
			Log.d("service connected");
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			
			mService = null;
		}
		
	};
	/**
	 * Holds the player screen's widgets, the cross-fading background drawable and the current
	 * artist-photo download task.
	 */
	class PlayerViews{

		ImageView mBtnPlayPause;
		ImageView mBtnFav;
		
		TextView mTitle,mArtist,mTime, mRadioTitle;
		ImageView mLogo;
		
		static final String TIME_FORMAT = "mm:ss";

		int widthPixels;
		int heightPixels;
		MultiImageTask<ArtistPhoto> mMultiTask;
		
		public PlayerViews(){
			mBtnFav = (ImageView) findViewById(R.id.play_fav);
			mTitle = (TextView) findViewById(R.id.info_title);
			mTitle.setSelected(true);
			mArtist = (TextView)findViewById(R.id.info_artist);				
			
			mTime = (TextView) findViewById(R.id.info_time);

			mRadioTitle = (TextView)findViewById(R.id.title);
			mLogo = (ImageView) findViewById(R.id.logo);
			
			// Screen width decides later which image size index is requested.
			widthPixels = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
			heightPixels = getApplicationContext().getResources().getDisplayMetrics().heightPixels;
			
			findViewById(R.id.play_share).setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if(mService == null || mService.getCurrentSongId().length() == 0)
					{
						 Toast.makeText(PlayerActivity.this, getString(R.string.retry_later), Toast.LENGTH_LONG).show();
						return;
					}
					
					Intent intent= new Intent(PlayerActivity.this, ShareActivity.class);
					// The extras sent are a fixed "id" of 2, the current song id as "id2", and the
					// type "radio".
					int id = Integer.parseInt(mService.getCurrentSongId());
					intent.putExtra("id", 2);
					intent.putExtra("id2", id);
					intent.putExtra("type", "radio");
					startActivity(intent);
				}
			});
			findViewById(R.id.play_next).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(PlayerActivity.this, "click_play_next", "main");
					mHandler.removeMessages(MSG_PLAYNEXT);
					// A 500 ms debounce: each tap restarts the wait, so only the last tap in a
					// burst skips a song.
					mHandler.sendEmptyMessageDelayed(MSG_PLAYNEXT, 500);
					Log.d("click play next");
				}
			});
			mBtnPlayPause = (ImageView) findViewById(R.id.play_pause);
			mBtnPlayPause.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(PlayerActivity.this, "click_play_resume", "main");
					mHandler.removeMessages(MSG_PLAYPAUSE);
					mHandler.sendEmptyMessageDelayed(MSG_PLAYPAUSE, 300);
				}
			});
			
			findViewById(R.id.btn_setting).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mHandler.removeMessages(MSG_GO_LEFT);
					mHandler.sendEmptyMessageDelayed(MSG_GO_LEFT, 300);
				}
			});

			findViewById(R.id.button_right).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mHandler.removeMessages(MSG_GO_RIGHT);
					mHandler.sendEmptyMessageDelayed(MSG_GO_RIGHT, 300);
				}
			});
			mBtnFav.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mHandler.removeMessages(MSG_TOGGLE_FAV);
					mHandler.sendEmptyMessageDelayed(MSG_TOGGLE_FAV, 300);
				}
			});
			final ImageView fadingBg = (ImageView)findViewById(R.id.fadingBg);
			fadingBg.setScaleType(ImageView.ScaleType.CENTER_CROP);
			final Resources res = getResources();
			
			mKBdrawable = new CrossFadeDrawable(PlayerActivity.this);
			
			synchronized(mKBdrawable){
				// The five default backgrounds are decoded on a worker thread, then handed to the
				// main thread through mHandler so the ImageView is only touched there.
				new Thread(new Runnable() {
					@Override
					public void run() {
						final Drawable[] defaults = {
								res.getDrawable(R.drawable.bg_1),
								res.getDrawable(R.drawable.bg_2),
								res.getDrawable(R.drawable.bg_3),
								res.getDrawable(R.drawable.bg_4),
								res.getDrawable(R.drawable.bg_5)
						};
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mKBdrawable.setDefaultDrawables(defaults);
								fadingBg.setImageDrawable(mKBdrawable);
							}
						});
					}
				}).start();
			}
		}
		/**
		 * Replaces the background for the current artist. It cancels the previous download and
		 * clears the images, then uses stored offline photos when any are accepted. Otherwise it
		 * needs connect state 1 with a bound service, or a mobile network with the 3G setting on.
		 * It then requests photo URLs and feeds them to a MultiImageTask.
		 */
		public void changeBackgroundImage(){
			if (mMultiTask != null && !mMultiTask.isCancelled()) {
				mMultiTask.cancel(true);
				mMultiTask = null;
			}
			isBackgroundChanged = true;
			
			mKBdrawable.clearBitmap();
			
			/**
			 * prefer offline images
			 */
			
			if(offlineBackgroundChange())
			{
				Log.d("get offline image");
				return;
			}
			else
			{
				// Any state other than Wi-Fi continues only on a mobile network with the 3G setting
				// enabled.
				if(NetworkUtil.getConnectState(PlayerActivity.this) != NetworkUtil.CONNECT_WIFI)
				{
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(PlayerActivity.this);
					if( !NetworkUtil.isConnectMobileNetwork(PlayerActivity.this)
						|| ! settings.getBoolean(getString(R.string.setting_key_3G), false) )
					{
						return;
					}
				}
				else if(mService == null)
				{
						return;
				}
			}
			
			Map<String, String> params = new HashMap<String, String>();
			// An artist id of 0 is treated as having no artist, and no request is made.
			final int mArtistId = mService == null ? 0 : mService.getCurrentArtistId(); 
			if( mArtistId  == 0)
			{
				return;
			}
			params.put("id", String.valueOf(mArtistId));
			OnImageLoadListener mLoadListener = new OnImageLoadListener() {
				
				// Counts accepted images down from 5; when it reaches 0 the task is cancelled, so
				// at most five new photos are added per artist.
				int images= 5;
				@Override
				public void onLoad(ImageSource source) {
					/**
					 * ignore images once the service is gone
					 */
					if(mService == null)
					{
						return;
					}
					// Images from a previous artist's request are ignored; accepted images are
					// also stored for later offline use.
					if(source.getGroupId() ==  mService.getCurrentArtistId() )
					{
						if(mKBdrawable.filterThenAddBitmap(source))
						{
							mDb.addOffineImage(source);
							images --;	
						}
					}
					
					if(images == 0 && mMultiTask != null && !mMultiTask.isCancelled()){
						mMultiTask.cancel(true);
						mMultiTask = null;
					}
				}
			};
			try {
				mMultiTask = new MultiImageTask<ArtistPhoto>(mArtistId,PlayerActivity.this, mLoadListener);
			} catch (ExteralStorageException e1) {
				e1.printStackTrace();
			}
			
			try {
				mQuery.ajaxGet(new GetArtistPhotosRequest(), params, new AjaxCallback<String[]>(){
					// Remembers which artist this request was for; if the song changed before the
					// reply, the URLs are dropped.
					private int lastArtistId = mArtistId;
					@Override
					public void callback(String url, String[] imageUrls, AjaxStatus status) {
						if(imageUrls == null){
							Log.d("GetArtistPhotosRequest: ajax callback object is null");
							// fall back to offline images
							offlineBackgroundChange();
						}else{
							if(lastArtistId != mService.getCurrentArtistId()){
								Log.d("download images: jump to next group");
								return;
							}
							List<ArtistPhoto> mPhotos = new ArrayList<ArtistPhoto>();
							for(int i = 0; i < imageUrls.length; ++i){
								mPhotos.add(new ArtistPhoto(lastArtistId, imageUrls[i]));
							}
							int sizeNum;
							// Size index 0 is requested when the screen is wider than 600 px, and
							// 4 otherwise.
							if (widthPixels >600) {
								sizeNum = 0;
							}
							else{
								sizeNum = 4;
							}	
							if (mMultiTask != null) {
								Log.d("mMultiTask new:"+lastArtistId);
								mMultiTask.setImageList(mPhotos, sizeNum);
								// An AsyncTask can run only once, so the task starts only while
								// still pending and only when it belongs to this request's artist.
								if (mMultiTask.getStatus().equals(AsyncTask.Status.PENDING) &&
										mMultiTask.getTaskId() == mArtistId) {
									mMultiTask.execute();
								} else {
									Log.d("skip multiTask start:"+mMultiTask.getTaskId());
								}
							}
							super.callback(url, imageUrls, status);
						}
					}
				});
			} catch (MissRequestParamsException e) {
				e.printStackTrace();
			} catch (MissRequestAnnotationException e) {
				e.printStackTrace();
			}
		}
		
		CrossFadeDrawable mKBdrawable;
		
		public void clearBitmap(){
			mKBdrawable.clearBitmap();
		}
		
		public void freeDrawable(){
			if(mMultiTask != null && !mMultiTask.isCancelled()){
				mMultiTask.cancel(true);
				mMultiTask = null;
			}
			mKBdrawable.freeDrawableContext();
		}
		
		/**
		 * Adds each stored photo of the current artist to the background; photos the drawable
		 * rejects are deleted from the database. Returns true when at least one was added, and
		 * false when no service is bound.
		 */
		public boolean offlineBackgroundChange(){
			boolean isImageExist = false;
			
			if(mService!= null){
				List<ArtistPhoto> photos = mDb.getOffineArtistPhoto(mService.getCurrentArtistId());
				for(int i = 0; i < photos.size(); ++i){
					if(mKBdrawable.filterThenAddBitmap(photos.get(i))){
						isImageExist = true;
						Log.d("add image:"+photos.get(i).getImageName());
					}else{
						mDb.removeOffineImage(photos.get(i));
					}
				}
				
			}
			return isImageExist;
		}
		public void resumeAnimation(){
			mKBdrawable.resumeAnimation();
		}
		public void stopAnimation(){
			
			mKBdrawable.stopAnimation();
			
			if(mMultiTask != null && !mMultiTask.isCancelled()){
				mMultiTask.cancel(true);
				mMultiTask = null;
			}
		}
		/**
		 * Toggles between song types 1 and 2, updating the button level and the service. The
		 * operation is recorded and a sync is started before the switch, so other types are
		 * recorded without any change on screen. An empty song id does nothing.
		 */
		void changeSongType(){
			if(mService != null){					
				String songIdStr = mService.getCurrentSongId();
				
				if(songIdStr.length() == 0 ) return;
				
				int songId = Integer.valueOf(songIdStr);
				int type = mService.getCurrentSongType();
				mDb.addFavOperation(songId, type);
				mService.startUserOperationSync();
				switch (type) {
				case PrivateRadioSong.SONG_TYPE_RECOMMEND:
					MobclickAgent.onEvent(PlayerActivity.this, "toggle_fav", "unfav");
					
					mBtnFav.setImageLevel(2);
					mService.changeCurrentSongType(songId, PrivateRadioSong.SONG_TYPE_FAV);
					break;
				case PrivateRadioSong.SONG_TYPE_FAV:
					MobclickAgent.onEvent(PlayerActivity.this, "toggle_fav", "fav");
					
					mBtnFav.setImageLevel(1);
					mService.changeCurrentSongType(songId, PrivateRadioSong.SONG_TYPE_RECOMMEND);
					break;
				default:
					break;
				}
			}
		}
		/**
		 * The favourite button's image level follows the song type directly, and a new song always
		 * enables the button.
		 */
		void setMeta(String artist, String title, int songType){
			mTitle.setText(title);
			mArtist.setText(artist);
			mBtnFav.setImageLevel(songType);
			mBtnFav.setEnabled(true);
		}
		void setOffline(boolean isOffline){
			if(isOffline){
				mLogo.setImageResource(R.drawable.logo_offline);
			}else{
				mLogo.setImageResource(R.drawable.logo);
			}
		}
		/**
		 * Image level 1 shows the playing state and level 0 the paused state.
		 */
		void setPlayState(boolean playing){
			if(playing){
				mBtnPlayPause.setImageLevel(1);
			}else{
				mBtnPlayPause.setImageLevel(0);
			}
		}
		void setRadioTitle(String title){
			mRadioTitle.setText(title);
		}
		void setTime(long playing, long total){
			// A total of 0, as before a track is ready, shows the loading text; otherwise the text
			// reads "played/total".
			if(total == 0){
				mTime.setText(R.string.loading);
			}else{
				mTime.setText(String.format("%s/%s", TimeUtil.formatToPlayTime(playing), TimeUtil.formatToPlayTime(total)));
			}
		}
	}
	/**
	 * Null until binding completes and again after a disconnect; callers check it before use or
	 * queue their work.
	 */
	PlayService mService = null;
	ProgressDialog mSyncingDialog = null;
	/**
	 * Runnables waiting for the service; onServiceConnected runs each once in insertion order and
	 * then clears the list.
	 */
	List<Runnable> mJobsOnServiceConnected = new ArrayList<Runnable>();
	Database mDb;
	
	/**
	 * When the side panel closes while a knob commit is still pending, the commit runs at once
	 * instead of waiting out the 1.5 s delay.
	 */
	void setupGestureListener(){
		mMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
			
			@Override
			public void onOpened(int side) {
			}
		});
		mMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
			
			@Override
			public void onClosed() {
				if(mHandler.hasMessages(MSG_KNOB_RELEASED)){
					mHandler.removeMessages(MSG_KNOB_RELEASED);
					changePlayList();
				}
			}
		});
	}
	/**
	 * Retry budget that all getAvatar calls share; it starts at 5 and is decremented only on
	 * failed downloads.
	 */
	private int retryTimes = 5;
}
