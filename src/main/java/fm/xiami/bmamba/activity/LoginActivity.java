/*
 * Login screen that signs the user in with email and password, or sends them to web pages for
 * other sign-in options and password recovery, or to registration. A login click escapes and
 * hashes the password, checks the input and calls checkLogin. On success, its login request chains
 * into getUserProfile, which stores the received profile in the local database and opens the
 * player. The fields mMail and mPwd carry the credentials between these steps, and retry counts
 * profile attempts. Each resume while not logged in runs CheckServiceTask, which shows a progress
 * dialog and, if the service reports false, replaces this screen with the out-of-service one.
 */
package fm.xiami.bmamba.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import fm.xiami.api.User;
import fm.xiami.api.db.OpenHelper;
import fm.xiami.api.request.CheckIpRequest;
import fm.xiami.api.request.GetUserProfileRequest;
import fm.xiami.api.request.LogInRequest;
import fm.xiami.bmamba.R;
import fm.xiami.bmamba.RadioApplication;
import fm.xiami.bmamba.data.Database;
import fm.xiami.bmamba.util.FormatStrCheck;
import fm.xiami.exception.MissRequestAnnotationException;
import fm.xiami.exception.MissRequestParamsException;
import fm.xiami.exception.RequestNeedAuthException;
import fm.xiami.exception.ResponseFailException;
import fm.xiami.util.CharacterEscape;
import fm.xiami.util.Log;
import fm.xiami.util.MD5;
import fm.xiami.util.NetworkUtil;
import fm.xiami.util.XQuery;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

public class LoginActivity extends BaseActivity implements View.OnClickListener{
	EditText emailEditText;
	EditText passwordEditText;
	Button loginButton;
	XQuery mQuery;
	View loading;
	Database mDb;
	
	String mMail;
	String mPwd;
	
	/**
	 * Remaining repeats for the profile request after a failed attempt. Starting at 5, a profile
	 * request that keeps returning null is tried 6 times in all before the error is shown, and
	 * then the counter is reset to 5.
	 */
	private int retry = 5;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Asks the update library to check for a newer app version and to show its prompt
		// automatically.
		UmengUpdateAgent.setUpdateAutoPopup(true);
		UmengUpdateAgent.update(this);
		setContentView(R.layout.login);
		OpenHelper helper = ((RadioApplication)getApplication()).getDbHelper();
		mDb = new Database(helper);
		TextView title = (TextView)findViewById(R.id.title);
		title.setText(R.string.loginpage_textview_text_nav_bar_title);
		loading = findViewById(R.id.loading);
		
		// A click listener that does nothing makes the loading overlay consume taps, so the
		// buttons underneath cannot be pressed while it is visible.
		loading.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// do nothing
			}
		});
		
		emailEditText = (EditText) findViewById(R.id.email_login);
		emailEditText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		// Keeps mMail equal to the field's text on every edit, so onPause can save what was typed
		// even if login was never pressed.
		emailEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mMail = s.toString();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		passwordEditText = (EditText) findViewById(R.id.password_login);
		loginButton = (Button) findViewById(R.id.login_button);
		mQuery = new XQuery(this);

		loginButton.setOnClickListener(this);
		findViewById(R.id.weibo_login_button).setOnClickListener(this);
		findViewById(R.id.qq_login_button).setOnClickListener(this);
		findViewById(R.id.renren_login_button).setOnClickListener(this);
		findViewById(R.id.goto_reg_button).setOnClickListener(this);
		findViewById(R.id.login_textview).setOnClickListener(this);
		
		loading.setVisibility(View.INVISIBLE);
		// A stored profile means the user signed in earlier, so the form is skipped. gotoPlayer
		// only starts the player and finishes, so setLogin still runs after it.
		if (mDb.getUserProfile() != null) {
			gotoPlayer();
			mDb.setLogin();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Finishing here covers coming back to this screen after a login already succeeded.
		// Otherwise the service check runs on every resume, and the last used email fills the
		// field only when it is empty, so typed text is not overwritten.
		if (mDb.getLoginStatus()) {
			finish();
		} else {
			new CheckServiceTask().execute();
			String mail = emailEditText.getText().toString();
			if (StringUtils.isEmpty(mail)) {
				String username = mDb.getLastLoginMail();
				emailEditText.setText(username);
			}
		}
		
	}
	
	@Override
	protected void onPause() {
		// An empty or null email is not saved, so an address stored earlier is kept.
		if (!StringUtils.isEmpty(mMail)) {
			mDb.setLastLoginMail(mMail);
		}
		super.onPause();
	}
	
	
	
	public void goBack(View v){
		
	}
	
	@SuppressWarnings("deprecation")
	void checkLogin(){
		if (NetworkUtil.getConnectState(this) == NetworkUtil.CONNECT_NONE) {
			
			Toast.makeText(this, R.string.warning_no_network, Toast.LENGTH_SHORT).show();
			
		}
		else if (!FormatStrCheck.checkEmail(mMail)) {
			
			Toast.makeText(this, getString(R.string.warning_wrong_email_address), Toast.LENGTH_SHORT).show();
			
		} else {
			loading.setVisibility(View.VISIBLE);
			
			String type = "android";
			
			Map<String, String> params = new HashMap<String, String>();
			params.put("email", mMail);
			params.put("pwd", mPwd);
			params.put("type", type);
			
			try {
				loginButton.setEnabled(false);
				mQuery.ajaxGet(new LogInRequest(), params, new AjaxCallback<Boolean>(){
					@Override
					public void callback(String url, Boolean object,AjaxStatus status) {
						if (object == null) {
							// When the result is null and the url string does not start with http,
							// that string is shown to the user as the message itself; other null
							// results get the generic request error.
							if (!url.startsWith("http")) {
								Toast.makeText(LoginActivity.this, url, Toast.LENGTH_LONG).show();
							}else{
								Toast.makeText(LoginActivity.this, R.string.warning_request_error, Toast.LENGTH_SHORT).show();
							}
							Log.d("LogInRequest: ajax callback object is null");
							loginButton.setEnabled(true);
							loading.setVisibility(View.INVISIBLE);
						}else{
							// true means the credentials were accepted, so the overlay stays
							// visible while the profile is fetched.
							if (object == true) {
								getUserProfile();
							}else{
								loading.setVisibility(View.INVISIBLE);
								loginButton.setEnabled(true);
								Toast.makeText(LoginActivity.this, R.string.warning_request_error, Toast.LENGTH_SHORT).show();
							}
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
		
	}
	
	@SuppressWarnings("deprecation")
	private void getUserProfile(){
		try {
			mQuery.auth(mMail,mPwd);
			mQuery.ajaxGet(new GetUserProfileRequest(), null, new AjaxCallback<User>(){
				@Override
				public void callback(String url, User object, AjaxStatus status) {
					if (object == null) {
						if (retry == 0) {
							Log.d("GetUserProfileRequest: ajax callback object is null");
							Toast.makeText(LoginActivity.this,R.string.warning_request_error,Toast.LENGTH_SHORT).show();
							retry = 5;
							loginButton.setEnabled(true);
							loading.setVisibility(View.INVISIBLE);
						} else {
							retry--;
							getUserProfile();
						}
					} else {
						mDb.checkLogout();
						mDb.saveUser(object);
						mDb.setPassInitial(object.getPassInitial());
						mDb.markReadInterduction();
						gotoPlayer();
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
	
	private void gotoPlayer(){
		Intent intent = new Intent(LoginActivity.this, PlayerActivity.class);
		// FORCE_SYNC true is passed to the player on every path through this method.
		intent.putExtra("FORCE_SYNC", true);
		startActivity(intent);
		finish();
	}
	
	private void gotoOutOfService() {
		Intent io = new Intent(LoginActivity.this, OutOfServiceActivity.class);
		startActivity(io);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_button:
			MobclickAgent.onEvent(this, "click_login");
			mMail = emailEditText.getText().toString();
			String email = mMail;
			String pwd = passwordEditText.getText().toString();
			// The typed password is escaped and then hashed. The emptiness test below uses the
			// escaped text, not the hash, and mPwd is set even when that test fails.
			pwd = CharacterEscape.escapeStr(pwd);
			mPwd =  MD5.getMD5(pwd);
			if (email.length() == 0 || pwd.length() == 0) {
				Toast.makeText(this, getString(R.string.warning_empty_edittext), Toast.LENGTH_SHORT).show();
			}
			else if (NetworkUtil.getConnectState(LoginActivity.this) == NetworkUtil.CONNECT_NONE) {
				Toast.makeText(this, R.string.warning_no_network, Toast.LENGTH_SHORT).show();
			}else{
				checkLogin();
			}
			break;
		case R.id.login_textview:
			Intent it = new Intent(LoginActivity.this, WebViewActivity.class);
			it.putExtra("url", "http://www.radio-vendor.example/app/mobile/getpassword");
			it.putExtra("titleStr", getString(R.string.getpassword_title));
			startActivity(it);
			break;
		case R.id.weibo_login_button:
			MobclickAgent.onEvent(this, "click_login_sina");
			Intent i = new Intent(LoginActivity.this, WebViewActivity.class);
			i.putExtra("url", "https://www.musicsite.example/app/mobile/weibo");
			i.putExtra("titleStr", getString(R.string.weibologin_title));
			startActivity(i);
			break;
		case R.id.qq_login_button:
			MobclickAgent.onEvent(this, "click_login_qq");
			Intent m = new Intent(LoginActivity.this, WebViewActivity.class);
			m.putExtra("url", "https://www.musicsite.example/app/mobile/qzone");
			m.putExtra("titleStr", getString(R.string.qq_title));
			startActivity(m);
			break;
		case R.id.renren_login_button:
			MobclickAgent.onEvent(this, "click_login_renren");
			Intent intent1 = new Intent(LoginActivity.this, WebViewActivity.class);
			intent1.putExtra("url", "https://www.musicsite.example/app/mobile/renren");
			intent1.putExtra("titleStr", getString(R.string.renren_title));
			startActivity(intent1);
			break;
		case R.id.goto_reg_button:
			Intent intent2 = new Intent(LoginActivity.this, RegActivity.class);
			startActivity(intent2);
			break;
		}
	}
	
	/**
	 * Returns true when there is no network or when all checks fail, so only an explicit false
	 * from the service leads to the out-of-service screen. Up to 5 attempts are made; a null
	 * status or any of the listed exceptions moves on to the next attempt.
	 */
	class CheckServiceTask extends AsyncTask<Void, Void, Boolean> {
		Dialog mDialog;

		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(LoginActivity.this);
			mDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if (NetworkUtil.getConnectState(LoginActivity.this) == NetworkUtil.CONNECT_NONE) {
				return true;
			}
			int times = 5;
			while (times > 0) {
				--times;
				try {
					CheckIpRequest request = new CheckIpRequest();
					Boolean status = request.doRequest(null,"","");
					if (status == null) {
						continue;
					}
					return status;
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
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Any exception from dismissing the dialog is ignored, so the result is still acted
			// on.
			try {
				mDialog.dismiss();
			} catch (Exception e) {
				
			}
			if (result == false) {
				gotoOutOfService();
			}
			super.onPostExecute(result);
		}
	}
}
