/*
 * Registration screen: the form is validated locally, the password is escaped and MD5-hashed, and
 * a register request is sent. On success, the same email and hash authenticate a profile request,
 * the returned user is saved, and the player is opened with FORCE_SYNC set. On every resume, a
 * background task checks service availability and switches to the out-of-service screen only when
 * that check returns false. The retry field bounds the profile-request retries and is shared by
 * every call on this instance.
 */
package fm.xiami.bmamba.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.umeng.analytics.MobclickAgent;

import fm.xiami.api.User;
import fm.xiami.api.db.OpenHelper;
import fm.xiami.api.request.CheckIpRequest;
import fm.xiami.api.request.GetUserProfileRequest;
import fm.xiami.api.request.RegisterRequest;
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

import org.json.JSONException;

/**
 * 注册页
 * 成功注册后, 获取用户信息, 成功获取后跳转播放器
 *
 */
public class RegActivity extends BaseActivity {
	EditText emailEditText;
	EditText nicknameEditText;
	EditText pwdEditText;
	Button regButton;
	View loading;
	Database mDb;
	XQuery mQuery;
	String email;
	/**
	 * Hashed password kept between the register call and the later profile request, which
	 * authenticates with it.
	 */
	String pwdEncrypted;
	/**
	 * Profile-request retries left. It is decremented on each null response and never reset.
	 */
	private int retry = 5;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reg);
		
		OpenHelper helper = ((RadioApplication)getApplication()).getDbHelper();
		mDb = new Database(helper);
		mQuery = new XQuery(this);
		
		emailEditText = (EditText) findViewById(R.id.email_reg);
		emailEditText.setSingleLine();
		nicknameEditText = (EditText) findViewById(R.id.nickname_reg);
		pwdEditText = (EditText) findViewById(R.id.password_reg);
		regButton = (Button) findViewById(R.id.reg_button);
		loading = findViewById(R.id.loading);
		loading.setVisibility(View.INVISIBLE);
		// The empty listener consumes taps on the loading overlay, so views underneath cannot be
		// pressed while a request runs.
		loading.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// consume event
			}
		});
		
		((TextView)findViewById(R.id.title)).setText(R.string.regpage_textview_text_nav_bar_title);
		findViewById(R.id.reg_textview).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				gotoLogin();
			}
		});
		
		regButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				MobclickAgent.onEvent(RegActivity.this, "click_register");
				checkReg();
			}
		});
	}
	
	private void gotoLogin() {
		// Opens WebViewActivity with a fixed address and the protocol title as its extras.
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("url", "http://www.radio-service.example/agreement");
		intent.putExtra("titleStr", getString(R.string.protocol_title));
		startActivity(intent);
	}
	
	private void gotoOutOfService() {
		Intent intent = new Intent(this, OutOfServiceActivity.class);
		startActivity(intent);
		// Finishes so that going back does not return to the registration form.
		finish();
	}
	
	public void goBack(View v) {
		onBackPressed();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so returning to this screen repeats the service check.
		new CheckServiceTask().execute();
	}
	
	private void checkReg() {
		email = emailEditText.getText().toString();
		String pwd = pwdEditText.getText().toString();
		String nickname = nicknameEditText.getText().toString();

		// check input
		if (email.length() == 0 || pwd.length() == 0 || nickname.length() == 0) {
			Toast.makeText(this, getString(R.string.warning_empty_edittext), Toast.LENGTH_SHORT).show();
			return;
		}
		if(!FormatStrCheck.checkEmail(email)) {
			Toast.makeText(this, getString(R.string.warning_wrong_email_address), Toast.LENGTH_SHORT).show();
			return;
		}
		// Checks run in order and stop at the first failure, each with its own message. The
		// password must be 6 to 16 characters inclusive: 5 is rejected, 16 is accepted.
		if (pwd.length() < 6 || pwd.length() > 16) {
			Toast.makeText(this, getString(R.string.warning_password_length), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The request carries only the MD5 of the escaped password, not the typed text.
		pwdEncrypted = MD5.getMD5(CharacterEscape.escapeStr(pwd));
		Map<String, String> params = new HashMap<String, String>();
		params.put("email", this.email);
		params.put("nickname", nickname);
		params.put("pwd", pwdEncrypted);
		params.put("type", "android");
		
		try {
			if (NetworkUtil.getConnectState(this) == NetworkUtil.CONNECT_NONE) {
				Toast.makeText(this, R.string.warning_no_network, Toast.LENGTH_SHORT).show();
			} else {
				// Disabling the button blocks a second submission until a callback re-enables it.
				regButton.setEnabled(false);
				loading.setVisibility(View.VISIBLE);
				
				mQuery.ajaxGet(new RegisterRequest(), params, new AjaxCallback<Boolean>() {
					
					@Override
					public void callback(String url, Boolean object, AjaxStatus status) {
						if (object == null) {
							regButton.setEnabled(true);
							// When the url does not start with http, the url string itself is
							// shown as the toast text; otherwise a generic request error is shown.
							if (!url.startsWith("http")) {
								Toast.makeText(RegActivity.this, url, Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(RegActivity.this, R.string.warning_request_error, Toast.LENGTH_SHORT).show();
							}
							loading.setVisibility(View.INVISIBLE);
						} else {
							// true moves on to fetching the profile, keeping the form disabled.
							// false re-enables the form.
							if (object) {
								Toast.makeText(RegActivity.this, R.string.warning_reg_success, Toast.LENGTH_SHORT).show();
								getUserProfile();
							} else {
								Toast.makeText(RegActivity.this, R.string.warning_request_error, Toast.LENGTH_SHORT).show();
								regButton.setEnabled(true);
								loading.setVisibility(View.INVISIBLE);
							}
							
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
	
	private void getUserProfile() {
		try {
			// Authenticates with the email and hashed password saved by checkReg.
			mQuery.auth(email, pwdEncrypted);
			mQuery.ajaxGet(new GetUserProfileRequest(), null, new AjaxCallback<User>() {

				@Override
				public void callback(String url, User object, AjaxStatus status) {
					regButton.setEnabled(true);
					if (object == null) {
						Log.d("GetUserProfileRequest: ajax callback object is null");
						// Starting from 5, a profile that keeps coming back null is requested six
						// times in all before the screen gives up and closes.
						if (retry == 0) {
							Toast.makeText(RegActivity.this, R.string.warning_reg_login_error, Toast.LENGTH_SHORT).show();
							loading.setVisibility(View.INVISIBLE);
							finish();
						} else {
							retry--;
							getUserProfile();
						}
					} else {
						// checkLogout runs before saveUser. The introduction is then marked read
						// and the passInitial flag stored, all before the player starts.
						mDb.checkLogout();
						mDb.saveUser(object);
						mDb.markReadInterduction();
						mDb.setPassInitial(object.getPassInitial());
						
						Intent intentM = new Intent(RegActivity.this, PlayerActivity.class);
						// The player is started with FORCE_SYNC set to true, and this screen
						// finishes so back does not return here.
						intentM.putExtra("FORCE_SYNC", true);
						startActivity(intentM);
						finish();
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
	
	/**
	 * Checks service availability off the main thread while a progress dialog is shown.
	 */
	class CheckServiceTask extends AsyncTask<Void, Void, Boolean> {

		Dialog mDialog;
		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(RegActivity.this);
			mDialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			if (NetworkUtil.getConnectState(RegActivity.this) != NetworkUtil.CONNECT_NONE) {
				Boolean retBoolean = null;
				// Up to five attempts; a null result or any of the caught exceptions moves on to
				// the next attempt.
				int retryTimes = 5;
				while (retryTimes > 0) {
					retryTimes--;
					try {
						CheckIpRequest request = new CheckIpRequest();
						retBoolean = request.doRequest(null, "", "");
						if (retBoolean != null) {
							return retBoolean;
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
					}
				}
			} else {
				// No network counts as available, so the out-of-service screen is not shown while
				// offline.
				return true;
			}
			
			// Five failed attempts also count as available. Only an explicit false from the
			// request leads to the out-of-service screen.
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				// Any exception from dismissing the dialog is ignored, so the result is still
				// handled.
				mDialog.dismiss();
			} catch (Exception e) {}
			if (!result) {
				gotoOutOfService();
			}
			super.onPostExecute(result);
		}
	}

}
