/*
 * Hosts a web page for the user identified by the "userId" extra, where they pick artists. The
 * screen closes with RESULT_OK once the page navigates to the success address. It marks the
 * initial step as passed as soon as it opens. On success, if a profile is stored, it also fires a
 * recommend-songs request that is retried on null replies while the retry counter lasts. Back
 * presses show a toast instead of closing the screen.
 */
package fm.xiami.bmamba.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import fm.xiami.api.Song;
import fm.xiami.api.db.OpenHelper;
import fm.xiami.api.request.GetRecommendSongsRequest;
import fm.xiami.bmamba.R;
import fm.xiami.bmamba.RadioApplication;
import fm.xiami.bmamba.data.Database;
import fm.xiami.bmamba.data.UserProfile;
import fm.xiami.exception.MissRequestAnnotationException;
import fm.xiami.exception.MissRequestParamsException;
import fm.xiami.util.Log;
import fm.xiami.util.XQuery;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestArtistsActivity extends BaseActivity {
	TextView navBarTitle;
	Button closeButton;
	WebView web;
	XQuery mQuery;
	UserProfile user;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_artists);
		OpenHelper helper = ((RadioApplication) getApplication()).getDbHelper();
		Database mDb = new Database(helper);
		// Set before the user finishes the page, so the flag is already stored even if the page
		// never reaches the success address.
		mDb.setPassInitial(true);
		mQuery = new XQuery(this);
		user = mDb.getUserProfile();

		web = (WebView) findViewById(R.id.webview_content);
		WebSettings set = web.getSettings();
		set.setJavaScriptEnabled(true);
		web.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        web.clearCache(false);
		web.setBackgroundColor(Color.TRANSPARENT);
		// The extra is appended to the URL as is; a missing extra produces a path ending in
		// "/u/null".
		String userId = getIntent().getStringExtra("userId");

		ViewGroup.LayoutParams params = web.getLayoutParams();

		// The page height is the screen height minus twice the background drawable's minimum
		// height. For example, 1920 - 2 * 96 = 1728 pixels. It is written into the view's existing
		// layout params.
		params.height = getResources().getDisplayMetrics().heightPixels
				- getResources().getDrawable(R.drawable.test_artists_bg).getMinimumHeight()*2;
		web.loadUrl("http://www.musicsite.example/app/mobile/test-artists/u/" + userId);
		web.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Every page start is checked against the success address; the boolean returned is
				// not used here.
				processUrl(url);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				super.onPageFinished(view, url);
			}

		});
		web.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				// Consuming the long press keeps the WebView from starting its own long-press
				// handling, such as text selection.
				return true;
			}
		});
	}

	@Override
	public void onBackPressed() {
		// super is not called, so back never closes this screen; only the success address in
		// processUrl does.
		Toast.makeText(this, getString(R.string.test_artist_back_toast), Toast.LENGTH_LONG).show();

	}

	boolean processUrl(String url) {
		// An exact match is required, so the same address with a query string or trailing slash
		// does not count as success.
		if (url.equals("http://test-artists.musicsite.example/success")) {
		    web.stopLoading();
			if (user != null) {
				getRecommend();
			}
			// The result is set before finish so the caller receives RESULT_OK. The recommend
			// request is asynchronous, and its callback can run after the activity has finished.
			this.setResult(RESULT_OK);
			finish();
		}

		return false;
	}

	/**
	 * Shared across calls and never reset. Starting at 5, the chain sends at most five requests:
	 * each null reply lowers it by one, and at 0 getRecommend returns without a request.
	 */
	private int retry = 5;

	/**
	 * Requests a single recommended song; any non-null list ends the chain, and the songs
	 * themselves are not used here.
	 */
	public void getRecommend() {
	    if(retry != 0){
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("count", "1");
            mQuery.auth(user.getEmail(), user.getAuthToken());
            mQuery.ajaxGet(new GetRecommendSongsRequest(), params,
                    new AjaxCallback<java.util.List<fm.xiami.api.Song>>() {
                        @Override
                        public void callback(String url, List<Song> object, AjaxStatus status) {
                            if (object == null) {
                                Log.d("GetRecommendSongsRequest: ajax callback object is null");
                                retry--;
                                getRecommend();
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

}
