/*
 * Shows the signed-in user's achievement page by filling a bundled HTML page in a WebView through
 * a JavaScript init call, using values read from the local database. Once that page finishes
 * loading, the stored profile is shown at once. When a network is available, a refresh chain then
 * runs: fetch the user profile, then the listen chart, then the avatar bitmap, each step started
 * from the previous step's success callback. The shared ajaxRetryTimes counter is reset to 5
 * before the chart and avatar steps and counts their retries down. The last step saves the avatar
 * image and redraws the page from the database.
 */
package fm.xiami.bmamba.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import fm.xiami.api.Avatar;
import fm.xiami.api.User;
import fm.xiami.api.db.OpenHelper;
import fm.xiami.api.request.GetRadioListenChartRequest;
import fm.xiami.api.request.GetUserProfileRequest;
import fm.xiami.bmamba.R;
import fm.xiami.bmamba.RadioApplication;
import fm.xiami.bmamba.data.Database;
import fm.xiami.bmamba.data.UserProfile;
import fm.xiami.exception.ExteralStorageException;
import fm.xiami.exception.MissRequestAnnotationException;
import fm.xiami.exception.MissRequestParamsException;
import fm.xiami.file.ImageLoader;
import fm.xiami.util.ComponentJSStructStr;
import fm.xiami.util.FileUtil;
import fm.xiami.util.Log;
import fm.xiami.util.NetworkUtil;
import fm.xiami.util.XQuery;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 我的成就页
 *
 */
public class MyAchievementActivity extends BaseActivity {
	WebView web;
	View loading;
	Button closeButton;
	Database mDb;
	XQuery mQuery;
	Menu menu;
	/**
	 * Retries left for the chart and avatar requests. Each success callback resets it to 5 before
	 * starting the next step, so each step gets its own allowance.
	 */
	int ajaxRetryTimes = 0;
	
	/**
	 * Profile shared by the refresh chain. inflatePage and updataUserInfo reload it from the
	 * database, and the callbacks update and save this same object.
	 */
	UserProfile user = null;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		
		OpenHelper helper = ((RadioApplication)getApplication()).getDbHelper();
		mDb = new Database(helper);
		mQuery = new XQuery(this);
		
		((TextView) findViewById(R.id.title)).setText(R.string.myachievement_title);
		
		loading = findViewById(R.id.loading);
		loading.setVisibility(View.INVISIBLE);
		
		web = (WebView) findViewById(R.id.webview_content);
		web.getSettings().setJavaScriptEnabled(true);
		web.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// Passing false clears only the in-memory resource cache, not files on disk.
		web.clearCache(false);
		web.setBackgroundColor(Color.TRANSPARENT);
		// Returning true marks every long press as handled, so the WebView's default long-press
		// behaviour does not run.
		web.setOnLongClickListener(new View.OnLongClickListener() {
			@Override public boolean onLongClick(View v) {
				return true;
			}
		});

		web.loadUrl("file:///android_asset/profile.html");
		
		web.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				loading.setVisibility(View.VISIBLE);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Only the bundled profile page triggers filling and refreshing. The page's init
				// function exists only once the page has loaded, so the data is injected here
				// rather than right after loadUrl.
				if (("file:///android_asset/profile.html").equals(url)) {
					inflatePage();
					if (NetworkUtil.getConnectState(MyAchievementActivity.this) != NetworkUtil.CONNECT_NONE) {
						updataUserInfo();
					}
				}
				super.onPageFinished(view, url);
			}

		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.myachievement, menu);
		this.menu = menu;
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.achievement_refresh) {
			// menu is stored by onCreateOptionsMenu, which runs before any item can be selected.
			menu.close();
			updataUserInfo();
		}
		return super.onOptionsItemSelected(item);
	}

	public void goBack(View v) {
		onBackPressed();
	}
	
	public void updataUserInfo() {
		loading.setVisibility(View.VISIBLE);
		user = mDb.getUserProfile();
		// Without a stored profile there is nothing to authenticate with, so the user is sent to
		// login and this page closes.
		if (user == null) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			loading.setVisibility(View.INVISIBLE);
			finish();
		} else {
			try {
				if (NetworkUtil.getConnectState(this) == NetworkUtil.CONNECT_NONE) {
					Toast.makeText(this, R.string.warning_no_network, Toast.LENGTH_SHORT).show();
					loading.setVisibility(View.INVISIBLE);
				} else {
					// Authenticates the profile request with the stored email and auth token.
					mQuery.auth(user.getEmail(), user.getAuthToken());
					mQuery.ajaxGet(new GetUserProfileRequest(), null, new AjaxCallback<User>() {

						@Override
						public void callback(String url, User object, AjaxStatus status) {
							if (object == null) {
								Toast.makeText(MyAchievementActivity.this, R.string.warning_update_failed, Toast.LENGTH_SHORT).show();
								loading.setVisibility(View.INVISIBLE);
							} else {
								// Only these server-provided fields are copied, so the listen
								// totals and favourite count already on this object are left as
								// they were when it is saved.
								user.setEmail(object.getEmail());
								user.setAuthToken(object.getAuthToken());
								user.setAvatarUrl(object.getAvatarUrl());
								user.setLocation(object.getLocation());
								user.setNickName(object.getNickName());
								user.setPassInitial(object.getPassInitial());
								user.setRegisterTime(object.getRegisterTime());
								user.setUserId(object.getUserId());
								
								mDb.saveUser(user);
								
								// Gives the chart request its retries. If it keeps returning null,
								// it is tried with the counter at 5, 4, 3, 2, 1 and 0, six
								// attempts in all, before it gives up.
								ajaxRetryTimes = 5;
								getRadioListenChart();
								
								super.callback(url, object, status);
							}
						}
						
					});
				}
			} catch (MissRequestParamsException e) {
				e.printStackTrace();
			} catch (MissRequestAnnotationException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void inflatePage() {
		// Rereads the profile so the page reflects whatever the refresh chain last saved.
		user = mDb.getUserProfile();
		
		if(user == null) {
			finish();
		}else {
			String avatarUrl = user.getAvatarUrl();
			File avatar = null;
			try {
				ImageLoader mLoader = new ImageLoader(
						FileUtil.getImageDir(MyAchievementActivity.this)
						.getAbsolutePath());
				avatar = mLoader.getImageFile(new Avatar(user.getAvatarUrl()));
			} catch (ExteralStorageException e) {
				e.printStackTrace();
			}
			// A cached avatar file is preferred; otherwise the page gets the remote avatar URL.
			if (avatar != null && avatar.exists()) {
				avatarUrl = avatar.getAbsolutePath();
			}
			
			Map<String, String> params = new HashMap<String, String>();
			params.put("name", user.getNickName());
			params.put("avatar", avatarUrl);
			params.put("adress", user.getLocation());
			//parse from second to day
			long hh = 60 * 60; 
	        long dd = hh * 24;
	        // joinTime is whole days since registration: elapsed seconds divided by 86400, so
	        // 200000 seconds gives 2. audition is the summed server and local listen seconds
	        // divided by 3600, so integer totals of 7200 and 1800 give 9000 / 3600 = 2.
	        params.put("joinTime", String.valueOf(
	        		(System.currentTimeMillis() / 1000 - user.getRegisterTime()) / dd));
			//parse from second to hour
	        params.put("audition", String.valueOf((user.getServerTotalTime() + user.getLocalTotalTime()) / hh));
	        params.put("collect", String.valueOf(user.getFav_count()));
	        
			// The parameter map is turned into a script argument and passed to the page's init
			// function.
			web.loadUrl("javascript:init(" + ComponentJSStructStr.getStr(params) + ")");
			loading.setVisibility(View.INVISIBLE);
		}
	}
	
	private void getRadioListenChart() {
		mQuery.auth(user.getEmail(), user.getAuthToken());
		try {
			// A retry is a fresh request issued from inside the callback, so ajaxRetryTimes is the
			// only bound on the chain.
			mQuery.ajaxGet(new GetRadioListenChartRequest(), null, new AjaxCallback<Map<String, Integer>>() {
				
				@Override
				public void callback(String url, Map<String, Integer> object, AjaxStatus status) {
					if (object == null) {
						if (ajaxRetryTimes == 0) {
							Log.d("GetRadioListenChartRequest: ajax callback object is null");
							loading.setVisibility(View.INVISIBLE);
							Toast.makeText(MyAchievementActivity.this, R.string.warning_update_failed, Toast.LENGTH_SHORT).show();
						} else {
							ajaxRetryTimes--;
							getRadioListenChart();
						}
					} else {
						
						// Values are read by the keys fav_count and total_time. They replace the
						// favourite count and server listen time before the profile is updated in
						// the database.
						user.setFav_count(object.get("fav_count"));
						user.setServerTotalTime(object.get("total_time"));
						
						mDb.updateUserProfile(user);
						
						// Resets the allowance so the avatar download also gets six attempts.
						ajaxRetryTimes = 5;
						getAvatar();
						
						super.callback(url, object, status);
					}
				}
			});
		} catch (MissRequestParamsException e) {
			e.printStackTrace();
		} catch (MissRequestAnnotationException e) {
			e.printStackTrace();
		}
	}
	
	private void getAvatar() {
		// Downloads the avatar bitmap. A null result retries under the same counter rules as the
		// chart request.
		mQuery.ajaxBitmap(user.getAvatarUrl(), 1, new AjaxCallback<Bitmap>() {
			
			@Override
			public void callback(String url, Bitmap object, AjaxStatus status) {
				if (object == null) {
					if (ajaxRetryTimes == 0) {
						Log.d("getAvatar: failed");
						Toast.makeText(MyAchievementActivity.this, R.string.warning_update_failed, Toast.LENGTH_SHORT).show();
						loading.setVisibility(View.INVISIBLE);
					} else {
						Log.d("getAvatar: retry");
						ajaxRetryTimes--;
						getAvatar();
					}
				} else {
					try {
						ImageLoader mLoader = new ImageLoader(
								FileUtil.getImageDir(MyAchievementActivity.this)
								.getAbsolutePath());
						// Stores the bitmap under the avatar's key in the image directory, so the
						// following inflatePage finds the local file and uses its path.
						mLoader.saveImgFile(object, new Avatar(user.getAvatarUrl()));
						
						inflatePage();
						Toast.makeText(MyAchievementActivity.this, "更新成功", Toast.LENGTH_SHORT).show();
					} catch (ExteralStorageException e) {
						e.printStackTrace();
						// If storage is unavailable, the page is still redrawn; inflatePage then
						// hits the same exception and falls back to the remote avatar URL.
						inflatePage();
					}
				}
			}
			
		});
	}

}
