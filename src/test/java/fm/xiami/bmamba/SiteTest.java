package fm.xiami.bmamba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import fm.xiami.api.ShareService;
import fm.xiami.api.request.AddRadioListenTimeRquest;
import fm.xiami.bmamba.activity.MyAchievementActivity;
import fm.xiami.bmamba.activity.PlayerActivity;
import fm.xiami.bmamba.activity.TestArtistsActivity;
import fm.xiami.bmamba.data.Database;
import fm.xiami.bmamba.data.UserProfile;
import fm.xiami.bmamba.util.XiamiURL;
import fm.xiami.share.ShareActivity;
import fm.xiami.share.ShareManageActivity;
import fm.xiami.util.HttpUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The screens that work with the service's web site and its share services.
 */
@RunWith(RobolectricTestRunner.class)
public class SiteTest {

	/**
	 * Set fresh in setUp before every test; db is the Database that signIn returns for the user.
	 */
	private Host host;
	private TestUser user;
	private Database db;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		user = TestUser.register("secret1");
		// These two favourites are the fav_count of 2 and the "collect" value of 2 checked in the
		// achievement test.
		user.fav(1001, 1002);
		db = user.signIn(host);
	}

	/**
	 * Where the site sends the browser from the given page, signed in as the user.
	 */
	private String siteRedirect(String page) throws Exception {
		HttpURLConnection site = (HttpURLConnection) new URL(page).openConnection();
		// With redirects off, the Location header of the first answer is read rather than
		// followed; getHeaderField sends the request, and the result is null when the page does
		// not redirect.
		site.setInstanceFollowRedirects(false);
		site.setRequestProperty("Authorization", "Basic "
				+ android.util.Base64.encodeToString((user.email + ":" + user.md5).getBytes(), android.util.Base64.NO_WRAP));
		return site.getHeaderField("Location");
	}

	private WebView web(Activity a) {
		return (WebView) a.findViewById(R.id.webview_content);
	}

	private void bind(String service) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", service);
		// Marks the share service as bound to this user on the server, before any screen asks for
		// the list.
		HttpUtil.doGet(XiamiURL.SERVICE_BIND, params, user.email, user.md5);
	}

	@Test
	public void achievementRefreshStoresTheServersTotalsAndFillsThePage() throws Exception {
		Map<String, String> time = new HashMap<String, String>();
		time.put("time", "7200");
		// Puts 7200 seconds of listening on the server only, so the stored total can reach 7200
		// only through the refresh.
		new AddRadioListenTimeRquest().doRequest(time, user.email, user.md5);
		MyAchievementActivity page = (MyAchievementActivity) host.start(new Intent(host.app,
				MyAchievementActivity.class));
		host.clickMenu(R.id.achievement_refresh);
		// Polls the stored profile until the refreshed server total has been written to it.
		host.until(10000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return db.getUserProfile().getServerTotalTime() == 7200;
			}
		});
		UserProfile stored = db.getUserProfile();
		assertEquals(2, stored.getFav_count());
		final WebView web = web(page);
		// Returns the first loaded URL that calls the page's init script; its values appear as
		// quoted strings, for example "audition":"2".
		String init = host.until(10000, new Callable<String>() {
			@Override
			public String call() {
				String url = shadowOf(web).getLastLoadedUrl();
				return url.startsWith("javascript:init(") ? url : null;
			}
		});
		assertTrue(init, init.contains("\"audition\":\"2\""));
		assertTrue(init, init.contains("\"collect\":\"2\""));
		assertTrue(init, init.contains("\"name\":\"Tester\""));
	}

	@Test
	public void artistTestSuccessReturnsToThePlayerWithResultOk() throws Exception {
		// With the initial test not passed, opening the player is expected to lead on to
		// TestArtistsActivity.
		db.setPassInitial(false);
		host.start(new Intent(host.app, PlayerActivity.class));
		TestArtistsActivity test = host.await(TestArtistsActivity.class, 10000);
		String success = siteRedirect(shadowOf(web(test)).getLastLoadedUrl());
		// The site's answer equals the success URL with "musicapp" replaced by "musicsite".
		assertEquals(XiamiURL.TESTARTISTS_SUCCESS.replace("musicapp", "musicsite"), success);
		shadowOf(web(test)).getWebViewClient().onPageStarted(web(test), success, null);
		assertEquals(Activity.RESULT_OK, shadowOf(test).getResultCode());
		// Host.step destroys the finishing test screen, passes its result code to the player
		// through receiveResult and resumes the player.
		host.await(PlayerActivity.class, 5000);
		assertTrue(db.getPassInitial());
	}

	/**
	 * Opens the share screen for song 1003, as the player's share button does, once it has loaded.
	 */
	private ShareActivity shareSong1003() {
		Intent intent = new Intent(host.app, ShareActivity.class);
		// Sent as ID 2, with the song 1003 as ID2 and the type "radio".
		intent.putExtra(ShareActivity.ID, 2);
		intent.putExtra(ShareActivity.ID2, 1003);
		intent.putExtra(ShareActivity.TYPE, "radio");
		final ShareActivity share = (ShareActivity) host.start(intent);
		host.until(10000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// A non-empty hint marks the share screen as loaded.
				return ((TextView) share.findViewById(R.id.share_hint)).getText().length() > 0;
			}
		});
		return share;
	}

	@Test
	public void sharingTheCurrentSongToABoundServicePostsIt() throws Exception {
		bind("sina");
		ShareActivity share = shareSong1003();
		// The weibo toggle is checked because the "sina" service was bound in the first step.
		assertTrue(((ToggleButton) share.findViewById(R.id.share_to_weibo)).isChecked());
		host.type(R.id.share_content, "A song for the morning");
		host.click(R.id.submit);
		host.until(10000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return host.app.getString(R.string.share_success).equals(host.toast());
			}
		});
		assertTrue(share.isFinishing());
	}

	@Test
	public void aShareToggleForAServiceTheServerDidNotListOpensItsBindPage() throws Exception {
		ShareActivity share = shareSong1003();
		// An empty map lists no service, so checking the weibo toggle afterwards has to open the
		// bind page.
		share.showService(new HashMap<String, ShareService>());
		((ToggleButton) share.findViewById(R.id.share_to_weibo)).setChecked(true);
		host.await(fm.xiami.share.WebViewActivity.class, 5000);
	}

	@Test
	public void unbindingAsksThenListsTheServiceUnboundAndTheBindPageReportsSuccess() throws Exception {
		bind("renren");
		final ShareManageActivity manage = (ShareManageActivity) host.start(new Intent(host.app,
				ShareManageActivity.class));
		final ListView list = (ListView) manage.findViewById(R.id.share_set_list);
		host.until(10000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The list is expected to show three rows once the server's answer has arrived.
				return list.getChildCount() == 3;
			}
		});
		// The status "Tester@Renren" shows that row 1 holds the Renren service bound above.
		TextView status = (TextView) list.getChildAt(1).findViewById(R.id.share_set_item_status);
		assertEquals("Tester@Renren", status.getText().toString());
		list.performItemClick(list.getChildAt(1), 1, 1);
		host.run(300);
		assertEquals("Unbind Renren", ((TextView) host.dialog().findViewById(android.R.id.message)).getText()
				.toString());
		host.answer(DialogInterface.BUTTON_POSITIVE);
		host.until(10000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				TextView s = (TextView) list.getChildAt(1).findViewById(R.id.share_set_item_status);
				return host.app.getString(R.string.not_binded).equals(s.getText().toString());
			}
		});

		// The same row, now unbound, is expected to open the bind page rather than the unbind
		// dialog.
		list.performItemClick(list.getChildAt(1), 1, 1);
		host.run(300);
		fm.xiami.share.WebViewActivity bindPage = host.await(fm.xiami.share.WebViewActivity.class, 5000);
		String success = siteRedirect(shadowOf(web(bindPage)).getLastLoadedUrl());
		// Handing the success redirect to the client as a page start is expected to toast the bind
		// success and finish the page.
		shadowOf(web(bindPage)).getWebViewClient().onPageStarted(web(bindPage), success, null);
		assertEquals(host.app.getString(R.string.share_bind_success), host.toast());
		assertTrue(bindPage.isFinishing());
	}
}
