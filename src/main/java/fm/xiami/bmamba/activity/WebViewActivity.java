/*
 * Shows a web page chosen by the URL, query-parameter and title extras, and turns certain
 * navigations into app actions. initURLFilter classifies the start URL before loading, and its
 * flags drive the offline check, the back button and a binding check. The WebViewClient sends
 * custom-scheme and mailto links through redirect and checks every page start in getResultURL. A
 * login success URL there has its token exchanged for a user by doLoginSuccess, which saves the
 * user and opens the player. cancelLogin, set from the confirmation dialog, keeps a late login
 * reply from being saved. On destroy the WebView's cache, history and form data and all WebView
 * cookies are cleared.
 */
package fm.xiami.bmamba.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.MailTo;
import android.os.AsyncTask;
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

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import fm.xiami.api.User;
import fm.xiami.api.db.OpenHelper;
import fm.xiami.api.request.GetServiceLoginAuthRequest;
import fm.xiami.api.request.GetUserProfileRequest;
import fm.xiami.bmamba.R;
import fm.xiami.bmamba.RadioApplication;
import fm.xiami.bmamba.data.Database;
import fm.xiami.bmamba.data.UserProfile;
import fm.xiami.exception.MissRequestAnnotationException;
import fm.xiami.exception.MissRequestParamsException;
import fm.xiami.exception.RequestNeedAuthException;
import fm.xiami.exception.ResponseFailException;
import fm.xiami.share.ShareManageActivity;
import fm.xiami.util.Log;
import fm.xiami.util.NetworkUtil;
import fm.xiami.util.XQuery;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;

public class WebViewActivity extends BaseActivity {
    /**
     * Intent extra keys read in onCreate and loadURL: the start URL, an optional Bundle of query
     * parameters and an optional title.
     */
    public static final String URL = "url";
    public static final String PARAMS = "params";
    public static final String TITLE = "titleStr";

    WebView       content;
    TextView      navBarTitle;
    Button        closeButton;
    AlertDialog   ad;
    Database      mDb;
    XQuery        mQuery;

    /**
     * Set when the user confirms leaving during a third-party login; a token exchange reply
     * arriving afterwards is then dropped.
     */
    boolean       cancelLogin     = false;
    /**
     * True only for the three third-party login start URLs; it makes back ask for confirmation
     * instead of leaving.
     */
    boolean       isServiceLogin  = false;
    /**
     * True while a login token is being exchanged; it keeps the loading overlay visible even as
     * pages finish.
     */
    boolean       doLogin         = false;
    /**
     * True for the two bundled asset pages, which load without a network connection.
     */
    boolean       isLocalPage     = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        Intent intent = getIntent();
        
        mQuery = new XQuery(this);

        OpenHelper helper = ((RadioApplication) getApplication()).getDbHelper();
        mDb = new Database(helper);

        content = (WebView) findViewById(R.id.webview_content);

        // Built once and reused by both the back button and the login cancel page. "Yes" stops
        // loading and finishes; "No" only closes the dialog.
        ad = new AlertDialog.Builder(this).setMessage(R.string.warning_login_in_progress)
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        cancelLogin = true;
                        content.stopLoading();
                        finish();
                    }
                }).create();

        initTitle(intent.getStringExtra(TITLE));
        initWebview();
        // Must run before checkNetwork, because isLocalPage decides whether being offline blocks
        // the page. It also sets isServiceLogin before the first back press.
        initURLFilter(intent.getStringExtra(URL));
        // The page is loaded only when the check passes; otherwise the dialog shown there finishes
        // the activity.
        if (checkNetwork()) {
            loadURL(getIntent());
        }
    }


    @Override
    public void onBackPressed() {
        if (isServiceLogin) {
            ad.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a still-showing confirmation dialog from outliving the activity's
        // window.
        ad.dismiss();
        clearWebView();
        super.onDestroy();
    }

    /**
     * CookieManager is shared by the whole app, so removeAllCookie also clears cookies set by any
     * other WebView. CookieSyncManager.createInstance is called first because older Android
     * releases require it before CookieManager is used.
     */
    private void clearWebView() {
        content.clearCache(true);
        content.clearHistory();
        content.clearFormData();
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

    private void initTitle(final String titleStr) {
        // With a null title the view keeps the text from the layout.
        if (titleStr != null) {
            navBarTitle = (TextView) findViewById(R.id.title);
            navBarTitle.setText(titleStr);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebview() {
        final View loading = findViewById(R.id.loading);
        // The empty listener makes the loading overlay clickable, so taps on it are consumed
        // instead of reaching the page underneath.
        loading.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        WebSettings set = content.getSettings();
        set.setJavaScriptEnabled(true);
        set.setSupportZoom(true);
        set.setBuiltInZoomControls(true);
        set.setUseWideViewPort(true);
        set.setLoadWithOverviewMode(true);
        content.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        content.setBackgroundColor(Color.TRANSPARENT);

        content.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the URL itself; any URL that
                // redirect does not recognise loads normally.
                return redirect(url);
            }
            
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d("webview url:" + url);
                String pwds[] = view.getHttpAuthUsernamePassword("dev.musicsite.example", "Musicsite.example");
                if(pwds != null)Log.d(pwds[0]);
                // Handled result URLs are stopped and dropped from history. The cancel and
                // bind-failure cases return false because they have already started a fresh load
                // of the start URL, which stopping here would cancel.
                if (getResultURL(url)) {
                    view.stopLoading();
                    view.clearHistory();

                }
                super.onPageStarted(view, url, favicon);

            }
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
                    String host, String realm) {
                Log.d("realm:" + realm + " host:" + host);
                // Only the service's own host or its subdomains receive the stored credentials.
                // Other hosts get the default handling, which cancels the request.
                if (!isServiceHost(host)) {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                    return;
                }
                UserProfile user = mDb.getUserProfile();
                // Without a stored profile there are no credentials to send, so the user is sent
                // to the login screen and this page closes.
                if (user == null) {
                    Intent intent = new Intent(WebViewActivity.this, LoginActivity.class);
                    startActivity(intent);
                    view.cancelLongPress();
                    finish();
                } else {
                    Log.d(user.getEmail());
                    // The stored email and auth token answer the HTTP authentication challenge as
                    // username and password.
                    handler.proceed(user.getEmail(), user.getAuthToken());
                }
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // During a token exchange the overlay stays up, so pages finishing in the meantime
                // do not reveal the WebView.
                if (!doLogin) {
                    loading.setVisibility(View.INVISIBLE);
                }

                super.onPageFinished(view, url);
            }

        });

        content.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Consuming the long press keeps the WebView from starting its own long-press
                // handling.
                return true;
            }
        });
    }

    /**
     * Comparison is case-insensitive and requires a dot before the suffix. For example,
     * "Dev.Musicsite.Example" matches, while "othermusicsite.example" does not.
     */
    private boolean isServiceHost(String host) {
        if (host == null) {
            return false;
        }
        String h = host.toLowerCase(java.util.Locale.US);
        return h.equals("musicsite.example") || h.endsWith(".musicsite.example");
    }

    /**
     * Uses exact string matches, so a start URL with extra query text sets no flag. The share URL
     * starts the binding check at once, in parallel with the page load.
     */
    private void initURLFilter(String url) {
        if (url != null) {
            if ("file:///android_asset/about.html".equals(url)
                    || "file:///android_asset/bd.html".equals(url)
                    ) {
                isLocalPage = true;
            } else if (
                    "https://www.musicsite.example/app/mobile/qzone".equals(url)
                    || "https://www.musicsite.example/app/mobile/renren".equals(url)
                    || "https://www.musicsite.example/app/mobile/weibo".equals(url)
                    ) {
                isServiceLogin = true;
            }else if("http://www.musicsite.example/app/mobile/share".equals(url)){
                new CheckIsBind().execute();
            }
        }
    }

    /**
     * Appends each Bundle entry as key=value followed by "&", then drops the last character. For
     * example, {a:"1", b:"x"} becomes "?a=1&b=x". An empty Bundle yields "?", which the substring
     * removes, leaving the URL unchanged. Entry order follows the Bundle's key set.
     */
    private void loadURL(Intent intent) {
        String url = intent.getStringExtra(URL);
        Bundle params = intent.getBundleExtra(PARAMS);
        if (params != null) {
            String temp = "?";
            for (String key : params.keySet()) {
                temp = temp + key + "=" + params.getString(key) + "&";
            }
            temp = temp.substring(0, temp.length() - 1);
            url += temp;
        }
        content.loadUrl(url);

    }

    /**
     * When offline on a non-local page, hides the WebView and shows a non-cancelable dialog whose
     * only button finishes the activity, then returns false.
     */
    private boolean checkNetwork() {
        boolean networkOk = true;
        if (!isLocalPage && NetworkUtil.getConnectState(this) == NetworkUtil.CONNECT_NONE) {
            content.stopLoading();
            content.setVisibility(View.GONE);
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setMessage(R.string.warning_no_network);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    WebViewActivity.this.finish();
                }
            }).show();
            networkOk = false;
        }
        return networkOk;
    }

    /**
     * Takes the same path as the back button, including the confirmation during a third-party
     * login.
     */
    public void goBack(View v) {
        onBackPressed();

    }

    /**
     * The token is everything after the success prefix; for example, ".../success/abc123" gives
     * "abc123". The WebView is disabled and the overlay shown until the reply arrives. A null
     * reply restores both and shows a toast. A non-null reply is saved only if the user has not
     * confirmed cancelling, and then the player opens with FORCE_SYNC.
     */
    private void doLoginSuccess(String url) {
        findViewById(R.id.loading).setVisibility(View.VISIBLE);
        doLogin = true;
        content.stopLoading();
        String token = url.substring("https://login.musicsite.example/success/".length());
        try {

            Map<String, String> params = new HashMap<String, String>();
            params.put("t", token);

            content.setEnabled(false);
            mQuery.ajaxGet(new GetServiceLoginAuthRequest(), params,
                    new AjaxCallback<User>() {
                        @Override
                        public void callback(String url, User object, AjaxStatus status) {

                            if (object == null) {

                                Log.d("GetServiceLoginAuthRequest: ajax callback object is null");
                                doLogin = false;
                                content.setEnabled(true);
                                findViewById(R.id.loading).setVisibility(View.INVISIBLE);
                                Toast.makeText(WebViewActivity.this, "Login failed", Toast.LENGTH_SHORT).show();
                            } else {
                                // Once the user has confirmed leaving, the reply is ignored and
                                // nothing is saved.
                                if (!cancelLogin) {
                                    mDb.saveUser(object);
                                    mDb.setPassInitial(object.getPassInitial());
                                    content.setEnabled(true);
                                    mDb.setLogin();
                                    Intent intentM = new Intent(WebViewActivity.this,
                                            PlayerActivity.class);
                                    intentM.putExtra("FORCE_SYNC", true);
                                    startActivity(intentM);
                                    finish();
                                    super.callback(url, object, status);
                                }
                            }
                        }
                    });
        } catch (MissRequestParamsException e) {
            e.printStackTrace();
        } catch (MissRequestAnnotationException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        // Reloads on every resume, including the first one right after onCreate has started
        // loading, and when returning from another activity.
        content.reload();
        super.onResume();
    }

    private boolean redirect(String url){
        boolean handled = true;
        if(url.equals("xiami-radio://share/manage")){
            gotoShareManage();
        }else if(url.startsWith("mailto:")){
            mailTo(url);
        }else {
            handled = false;
        }
        
        return handled;
    }
    /**
     * Returns true when the page should be stopped and its history cleared. Returns false for URLs
     * that are not result pages, and for the cancel and bind-failure pages, which reload the start
     * URL themselves.
     */
    private boolean getResultURL(String url) {
        boolean handled = true;
        Pattern loginSuccess = Pattern.compile("https://login.musicsite.example/success/");
        loginSuccess.matcher(url).find();
        Pattern bindFailed = Pattern.compile("http://bind.musicsite.example/fail/");
        if (loginSuccess.matcher(url).find()) {
            Log.d("service login:success");
            doLoginSuccess(url);
        } else if (url.equals("https://login.musicsite.example/cancel")) {
            Log.d("service login:cancel");
            content.stopLoading();
            content.clearHistory();
            loadURL(getIntent());
            ad.show();
            handled = false;
        } else if (url.equals("http://www.musicsite.example/app/mobile/feedbackok")) {
            Toast.makeText(this, getString(R.string.feedback_success), Toast.LENGTH_LONG).show();
            finish();
        } else if (url.equals("https://login.musicsite.example/fail")) {
            Log.d("service login:failed");
            Toast.makeText(this, "Login failed", Toast.LENGTH_SHORT).show();
        } else if (url.equals("http://bind.musicsite.example/success")) {
            Log.d("service bind:success");
            Toast.makeText(this, getString(R.string.share_bind_success), Toast.LENGTH_LONG).show();
            finish();
        } else if (url.equals("http://www.musicsite.example/app/mobile/shareok")) {
            Log.d("share:success");
            Toast.makeText(this, getString(R.string.share_success), Toast.LENGTH_LONG).show();
            finish();
        } else if (bindFailed.matcher(url).find()) {
            String msg = java.net.URLDecoder.decode(url.substring(
                    "http://bind.musicsite.example/fail/".length(), url.length()));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            clearWebView();
            loadURL(getIntent());
            handled = false;
        } else {
            return false;
        }
        return handled;
    }

    public void gotoShareManage(){
        startActivity(new Intent(this, ShareManageActivity.class));
    }

    private void mailTo(String url) {
        // The mailto fields are copied into an ACTION_SEND intent as plain text, with recipient
        // and CC each wrapped in a one-element array.
        MailTo mt = MailTo.parse(url);
        Intent intent = new Intent(
                android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(
                android.content.Intent.EXTRA_EMAIL,
                new String[] { mt.getTo() });
        intent.putExtra(
                android.content.Intent.EXTRA_SUBJECT,
                mt.getSubject());
        intent.putExtra(
                android.content.Intent.EXTRA_CC,
                new String[] { mt.getCc() });
        intent.putExtra(
                android.content.Intent.EXTRA_TEXT,
                mt.getBody());
        startActivity(intent);
    }

    /**
     * Asks the server on a background thread whether the stored user is bound. The result is null
     * when no profile is stored, when the request throws or when it returns no user. Only an
     * explicit false opens share management and closes this screen. True or null leaves the share
     * page open.
     */
    class CheckIsBind extends AsyncTask<Void, Void, Boolean> {

        Dialog mDialog;

        @Override
        protected void onPreExecute() {
            mDialog = new ProgressDialog(WebViewActivity.this);
            mDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            UserProfile user = mDb.getUserProfile();
            User aUser;
            if (user == null) {
                return null;
            }
            try {
                GetUserProfileRequest request = new GetUserProfileRequest();
                Map<String, String> p = new HashMap<String, String>();
                // Runs synchronously, which is why it sits in doInBackground rather than using the
                // asynchronous XQuery calls.
                aUser = request.doRequest(p, user.getEmail(), user.getAuthToken());
                if (aUser != null) {
                    return aUser.isBind();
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
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                // Any exception from dismissing, such as when the activity's window is already
                // gone, is ignored so the result is still handled.
                mDialog.dismiss();
            } catch (Exception e) {
            }
            // Boolean.FALSE.equals treats null as not false, so a failed check never redirects.
            if (Boolean.FALSE.equals(result)) {
                gotoShareManage();
                finish();
            }
            super.onPostExecute(result);
        }
    }
}
