/*
 * Runs the web binding flow for one share service inside a WebView. onCreate configures the
 * WebView and, if a network is available, loads SERVICE_BIND with the type extra as its query. The
 * WebViewClient answers HTTP auth challenges from the two service hosts with the app's auth info,
 * and checks each page start for a result URL. SERVICE_BIND_SUCCESS shows a toast and finishes,
 * while a SERVICE_BIND_FAILED URL shows the decoded message and finishes. onResume reloads the
 * page, and onDestroy clears the cache, history, form data and all cookies.
 */
package fm.xiami.share;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import fm.xiami.api.IFApplication;
import fm.xiami.boas.R;
import fm.xiami.util.Log;
import fm.xiami.util.NetworkUtil;
import fm.xiami.util.XQuery;

import java.net.URLDecoder;
import java.util.regex.Pattern;

/**
 * 
 * 外网绑定界面
 * 
 * 
 */
public class WebViewActivity extends Activity
{

	public static final String TYPE = "type";

	/**
	 * The exact URL that signals a completed bind.
	 */
	public static final String SERVICE_BIND_SUCCESS = "http://bind.music.example/success";

	/**
	 * Prefix of failure URLs; the text after it is a URL-encoded message shown to the user.
	 */
	public static final String SERVICE_BIND_FAILED = "http://bind.music.example/fail/";
	
	/**
	 * Only this URL's host is used, as one of the hosts allowed to receive auth.
	 */
	public static final String SHARE = "http://www.music.example/app/mobile/share";
	
	public static final String SERVICE_LOGIN_WEIBO = "http://www.music.example/app/mobile/weibo";

	public static final String SERVICE_LOGIN_RENREN = "http://www.music.example/app/mobile/renren";

	public static final String SERVICE_LOGIN_QQ = "http://www.music.example/app/mobile/qzone";

	public static final String SERVICE_BIND = "http://dev.music.example/app/mobile/connect";

	
	public static final String SHARE_MANAGE = "music-radio://share/manage";
	
	IFApplication mStore;

	XQuery mQuery;

	WebView content;

	Button closeButton;

	TextView navBarTitle;
	
	boolean cancelLogin = false;
	
	/**
	 * While true, onPageFinished keeps the loading overlay visible.
	 */
	boolean doLogin = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_webview);
		Intent intent = getIntent();
		mQuery = new XQuery(this);
		mStore = (IFApplication) getApplication();
		this.content = (WebView) findViewById(R.id.webview_content);
		initWebview();
		if (checkNetwork())
		{
			String type = intent.getStringExtra(TYPE);
			// For example, a type of sina loads SERVICE_BIND?type=sina; a missing extra is
			// concatenated as type=null.
			content.loadUrl(SERVICE_BIND + "?type=" + type);
		}
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	
	@Override
	protected void onDestroy()
	{
		clearWebView();
		super.onDestroy();
	}
	
	private void clearWebView()
	{
		content.clearCache(true);
		content.clearHistory();
		content.clearFormData();
		// A CookieSyncManager instance must exist before CookieManager is used on older platform
		// versions.
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		// This removes every WebView cookie the app holds, not only the binding site's, so a later
		// bind starts with no stored session.
		cookieManager.removeAllCookie();
	}


	@SuppressLint("SetJavaScriptEnabled")
	private void initWebview()
	{
		final View loading = findViewById(R.id.loading);
		// swallow clicks so the page below the loading overlay is not touched
		loading.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

			}
		});
		WebSettings set = content.getSettings();
		set.setJavaScriptEnabled(true);

		set.setSupportZoom(true);
		set.setBuiltInZoomControls(true);

		set.setUseWideViewPort(true);
		set.setLoadWithOverviewMode(true);

		content.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		content.setBackgroundColor(0);

		content.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Returning false makes the WebView load every link itself instead of handing it
				// to another app.
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				Log.d("webview url:" + url);
				String[] pwds = view.getHttpAuthUsernamePassword("dev.music.example",
						"Xiami.com");
				if (pwds != null)
				{
					Log.d(pwds[0]);
				}
				
				// Checking at page start acts on a result URL before it renders; stopLoading and
				// clearHistory keep it from showing or being reached again with back.
				if (handleResult(url))
				{
					view.stopLoading();
					view.clearHistory();
				}

				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
					String host, String realm)
			{
				String[] auth = mStore.getAuthInfo();
				Log.d("realm:" + realm + " host:" + host);
				// Without auth info the flow cannot continue, so the activity closes without
				// answering the handler.
				if (auth == null)
				{
					finish();
				}
				else if (isServiceHost(host))
				{
					Log.d(auth[0]);
					// Credentials go only to the SERVICE_BIND and SHARE hosts, and every other
					// host's challenge is cancelled.
					handler.proceed(auth[0], auth[1]);
				}
				else
				{
					handler.cancel();
				}
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				if (!doLogin)
				{
					// The overlay is hidden once a page finishes, unless doLogin is set.
					loading.setVisibility(View.INVISIBLE);
				}
				super.onPageFinished(view, url);
			}
		});
		content.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				// Consuming long clicks suppresses the WebView's default long-press handling, such
				// as text selection.
				return true;
			}
		});

	}

	private static boolean isServiceHost(String host)
	{
		// The comparison ignores case and uses the hosts parsed from SERVICE_BIND and SHARE; a
		// null host never matches.
		return host != null
				&& (host.equalsIgnoreCase(Uri.parse(SERVICE_BIND).getHost())
						|| host.equalsIgnoreCase(Uri.parse(SHARE).getHost()));
	}

	private boolean checkNetwork()
	{
		boolean state = false;
		// With no network the WebView is hidden, and a non-cancelable dialog closes the activity
		// when confirmed; false tells onCreate not to load the page.
		if (NetworkUtil.getConnectState(this) == NetworkUtil.CONNECT_NONE)
		{
			content.stopLoading();
			content.setVisibility(View.GONE);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setMessage(R.string.warning_no_network);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					
					dialog.dismiss();
					finish();
				}
			}).show();
			state = false;
		}
		else
		{
			state = true;
		}
		return state;
	}

	
	@Override
	protected void onResume()
	{
		// The page reloads on every resume, so returning to this screen refreshes the bind page.
		content.reload();
		super.onResume();
	}

	
	private boolean handleResult(String url)
	{
		// Returns true when url is a final result, success or failure, which tells onPageStarted
		// to stop loading it.
		boolean handled = true;
		Pattern fail = Pattern.compile(SERVICE_BIND_FAILED);
		if (url.equals(SERVICE_BIND_SUCCESS))
		{
			Log.d("service bind:success");
			Toast.makeText(this, getString(R.string.share_bind_success), Toast.LENGTH_LONG).show();
			finish();
		}
		else
		{
			// For example, a URL of SERVICE_BIND_FAILED followed by bad%20token shows the toast
			// "bad token".
			if (fail.matcher(url).find())
			{
				String msg = URLDecoder.decode(url.substring(SERVICE_BIND_FAILED.length(), url.length()));
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				// The WebView is cleared before finishing so the failed attempt's cookies and
				// cache don't carry over.
				clearWebView();
				finish();
			}
			else
			{
				handled = false;
			}
		}
		return handled;
	}

}
