/*
 * Pushes locally queued user actions to the server: pending favourite and unfavourite records,
 * play log entries, and the accumulated listening time. For each intent, init reloads the database
 * wrapper, the query helper and the cached user profile. If a profile exists, the three uploads
 * then run in a fixed order. Favourite records are sent one per recursive call and play logs one
 * per loop pass. Each of them stops when the network is down, when no record is left, or at the
 * first failed or throwing request, and leaves unsent records in the database for a later run.
 */
package fm.xiami.bmamba.sync;

import android.app.IntentService;
import android.content.Intent;

import fm.xiami.api.request.AddFavRequest;
import fm.xiami.api.request.AddPlayLogRequest;
import fm.xiami.api.request.AddRadioListenTimeRquest;
import fm.xiami.api.request.RemoveFavRequest;
import fm.xiami.bmamba.RadioApplication;
import fm.xiami.bmamba.data.Database;
import fm.xiami.bmamba.data.FavOperationRec;
import fm.xiami.bmamba.data.PlayLog;
import fm.xiami.bmamba.data.PrivateRadioSong;
import fm.xiami.bmamba.data.UserProfile;
import fm.xiami.exception.MissRequestAnnotationException;
import fm.xiami.exception.MissRequestParamsException;
import fm.xiami.exception.RequestNeedAuthException;
import fm.xiami.exception.ResponseFailException;
import fm.xiami.util.Log;
import fm.xiami.util.NetworkUtil;
import fm.xiami.util.XQuery;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class UserOperationSyncService extends IntentService {
	/**
	 * These three fields are replaced by init on every intent, so they never carry state over from
	 * an earlier intent.
	 */
	Database mDb;
	XQuery mQuery;
	/**
	 * Null when getUserProfile returns null, and then onHandleIntent skips every upload.
	 */
	UserProfile user;
	/**
	 * The no-argument form passes an empty worker-thread name, because Android creates services
	 * through a public no-argument constructor.
	 */
	public UserOperationSyncService() {
		super("");
	}

	public UserOperationSyncService(String name) {
		super(name);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only delegates, so IntentService still queues the intent and hands it to onHandleIntent
		// on its worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs before the null check so that the profile is read fresh from the database on each
		// intent.
		init();
		if(user != null){
			// 上传同步favOperation
			uploadingFavOperation();
			// 上传同步PlayLog
			uploadingPlayLog(); 
			//同步上传playTime
			uploadingPlayTime();
			Log.d("uploading operation success");
		}
	}
	
	private void init(){
		mDb = new Database(((RadioApplication)getApplication()).getDbHelper());
		mQuery = new XQuery(getApplicationContext());
		user = mDb.getUserProfile();
	}
	
	/**
	 * Sends the unsent local listening time, then stores the server's totals in the profile.
	 * Example: with a local total of 120, the request sends time=120, and on success the local
	 * total becomes 120 - 120 = 0.
	 */
	private void uploadingPlayTime(){
		if(NetworkUtil.getConnectState(getApplicationContext()) != NetworkUtil.CONNECT_NONE){
			// Zero or negative totals make no request.
			if(user.getLocalTotalTime() < 1 ) return;
			Log.d("start uploading play time");
			Map<String, String> params = new HashMap<String, String>();
			// This snapshot is the amount actually sent, and the same snapshot is later
			// subtracted.
			long localTotal = user.getLocalTotalTime();
			params.put("time", String.valueOf(localTotal));
			try{
				AddRadioListenTimeRquest request = new AddRadioListenTimeRquest(); 
				// The response is read as a map whose total_time and fav_count values fill the
				// profile.
				Map<String, Integer> object = (Map) request.doRequest(params, user.getEmail(), user.getAuthToken());
				// A null response leaves the local total unchanged, so the same time is sent again
				// on a later run.
				if(object == null){
					Log.d("AddRadioListenTimeRquest object null");
				}else{
					// Subtracts the sent snapshot instead of setting the total to zero.
					user.setLocalTotalTime( user.getLocalTotalTime() - localTotal);
					user.setServerTotalTime(object.get("total_time").intValue());
					user.setFav_count(object.get("fav_count").intValue());
					mDb.updateUserProfile(user);
					Log.d("uploading play time success");
				}
			}catch(MissRequestAnnotationException e){
				e.printStackTrace();
			}catch(IOException e){
				e.printStackTrace();
			}catch(MissRequestParamsException e){
				e.printStackTrace();
			}catch(JSONException e){
				e.printStackTrace();
			}catch(ResponseFailException e){
				e.printStackTrace();
			}catch(RequestNeedAuthException e){
				e.printStackTrace();
			}
		}
	}
	
	private void uploadingPlayLog(){
		// The network state is checked again before each record, so losing the connection ends the
		// loop.
		while(NetworkUtil.getConnectState(getApplicationContext()) != NetworkUtil.CONNECT_NONE){
			// Takes one pending log at a time; null means the queue is empty.
			PlayLog mLog = mDb.getAPlayLog();
			if(mLog == null){
				Log.d("no more play log");
				return;
			}
			Map<String, String> params = new HashMap<String, String>();
			params.put("id", String.valueOf(mLog.getSongId()));
			params.put("t", String.valueOf(mLog.getTimeStamp()));
			try{
				AddPlayLogRequest request = new AddPlayLogRequest(); 
				boolean isSuccess = request.doRequest(params, user.getEmail(), user.getAuthToken()).booleanValue();
				if(isSuccess){
					// The log is deleted only after the server confirms it, then the loop moves on
					// to the next one.
					mDb.removeAPlayLog(mLog);
					continue;
				}
			}catch(MissRequestAnnotationException e){
				e.printStackTrace();
			}catch(IOException e){
				e.printStackTrace();
			}catch(MissRequestParamsException e){
				e.printStackTrace();
			}catch(JSONException e){
				e.printStackTrace();
			}catch(ResponseFailException e){
				e.printStackTrace();
			}catch(RequestNeedAuthException e){
				e.printStackTrace();
			}
			// Reached on a false result or any caught exception; it ends the upload and keeps the
			// failed log for a later run.
			return;
		}
	}
	
	/**
	 * Sends one favourite record per call and recurses after each success, so the call depth grows
	 * by one for each record sent in a run.
	 */
	private void uploadingFavOperation(){
		if(NetworkUtil.getConnectState(getApplicationContext()) != NetworkUtil.CONNECT_NONE){
			FavOperationRec rec = mDb.getAFavOperation();
			if(rec == null){
				Log.d("no more favOperation record");
				return;
			}
			// Kept before the request because removeAFavOperation deletes the record by song id.
			int songId = rec.getSongId();
			Map<String, String>params = new HashMap<String, String>();
			params.put("id", String.valueOf(rec.getSongId()));
			try{
				boolean isSuccess;
				// 类型2为取消收藏
				if(rec.getSongType() == PrivateRadioSong.SONG_TYPE_FAV){
					// The remove request carries grade -1 and the add request carries grade 0.
					params.put("grade", "-1");
					RemoveFavRequest request = new RemoveFavRequest();
					isSuccess = request.doRequest(params, user.getEmail(), user.getAuthToken());
				}else{
					params.put("grade", "0");
					AddFavRequest request = new AddFavRequest();
					isSuccess = request.doRequest(params, user.getEmail(), user.getAuthToken());
				}
				if(isSuccess){
					mDb.removeAFavOperation(songId);
					// Handles the next record; recursion stops on no record, no network, a false
					// result or an exception.
					uploadingFavOperation();
				}
			}catch(MissRequestAnnotationException e){
				e.printStackTrace();
			}catch(IOException e){
				e.printStackTrace();
			}catch(MissRequestParamsException e){
				e.printStackTrace();
			}catch(JSONException e){
				e.printStackTrace();
			}catch(ResponseFailException e){
				e.printStackTrace();
			}catch(RequestNeedAuthException e){
				e.printStackTrace();
			}
		}
	}
}
