/*
 * Drives the registration, login, third-party sign-in and service check screens under Robolectric
 * through a Host helper. The tests check toasts, the activity stack and the user profile kept in
 * Database. They talk to a server: they create users with TestUser, call LogInRequest directly and
 * read the sign-in page's redirect. setUp gives each test a fresh Host and Database.
 */
package fm.xiami.bmamba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import fm.xiami.api.request.LogInRequest;
import fm.xiami.bmamba.activity.LoginActivity;
import fm.xiami.bmamba.activity.OutOfServiceActivity;
import fm.xiami.bmamba.activity.PlayerActivity;
import fm.xiami.bmamba.activity.RegActivity;
import fm.xiami.bmamba.activity.TestArtistsActivity;
import fm.xiami.bmamba.activity.WebViewActivity;
import fm.xiami.bmamba.data.Database;
import fm.xiami.util.MD5;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private Host host;
	private Database db;

	@Before
	public void setUp() {
		host = new Host();
		// Uses the application's own helper, so reads here see what the activities wrote.
		db = new Database(((RadioApplication) host.app).getDbHelper());
	}

	private void fill(int emailId, String email, int pwdId, String pwd) {
		host.type(emailId, email);
		host.type(pwdId, pwd);
	}

	@Test
	public void registerRefusesBadInputThenMakesTheUserAndOpensThePlayer() throws Exception {
		host.start(new Intent(host.app, RegActivity.class));
		host.run(500);
		// An empty form must be refused before any field check runs.
		host.click(R.id.reg_button);
		assertEquals(host.app.getString(R.string.warning_empty_edittext), host.toast());
		host.type(R.id.nickname_reg, "Newcomer");
		fill(R.id.email_reg, "not-an-email", R.id.password_reg, "secret1");
		host.click(R.id.reg_button);
		assertEquals(host.app.getString(R.string.warning_wrong_email_address), host.toast());
		String email = TestUser.newEmail();
		// A valid email paired with a five-character password isolates the length check.
		fill(R.id.email_reg, email, R.id.password_reg, "12345");
		host.click(R.id.reg_button);
		assertEquals(host.app.getString(R.string.warning_password_length), host.toast());

		host.type(R.id.password_reg, "secret1");
		host.click(R.id.reg_button);
		// a new user's player asks for the artist test first
		host.await(TestArtistsActivity.class, 10000);
		// The player sits second from the top, so the artist test was opened over it.
		assertTrue(host.stack().get(host.stack().size() - 2) instanceof PlayerActivity);
		assertEquals(email, db.getUserProfile().getEmail());
		Map<String, String> login = new HashMap<String, String>();
		login.put("email", email);
		// Logs in with the MD5 of the password, which proves the account exists on the server with
		// that password.
		login.put("pwd", MD5.getMD5("secret1"));
		login.put("type", "android");
		assertTrue(new LogInRequest().doRequest(login));
	}

	@Test
	public void loginShowsTheServersRefusalThenOpensThePlayerWithAForcedSync() throws Exception {
		TestUser user = TestUser.register("secret1");
		host.start(new Intent(host.app, LoginActivity.class));
		host.run(500);
		fill(R.id.email_login, user.email, R.id.password_login, "wrong1");
		host.click(R.id.login_button);
		// The refusal arrives asynchronously, so the test polls for up to 5 seconds for the
		// server's message.
		host.until(5000, new java.util.concurrent.Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "Wrong email or password".equals(host.toast());
			}
		});
		// A failed login must leave no profile stored.
		assertTrue(db.getUserProfile() == null);

		host.type(R.id.password_login, "secret1");
		host.click(R.id.login_button);
		PlayerActivity player = host.await(PlayerActivity.class, 10000);
		// A login from this screen must ask the player to force a sync.
		assertTrue(player.getIntent().getBooleanExtra(PlayerActivity.EXTRA_FORCE_SYNC, false));
		assertEquals(user.profile.getUserId(), db.getUserProfile().getUserId());

		// After logout, the login screen must fill in the last email used.
		db.checkLogout();
		host.start(new Intent(host.app, LoginActivity.class));
		assertEquals(user.email, ((EditText) host.current().findViewById(R.id.email_login)).getText().toString());
	}

	@Test
	public void thirdPartySignInStoresTheTokensUserAndOpensThePlayer() throws Exception {
		host.start(new Intent(host.app, LoginActivity.class));
		host.run(500);
		host.click(R.id.weibo_login_button);
		WebViewActivity page = host.await(WebViewActivity.class, 5000);
		WebView web = (WebView) page.findViewById(R.id.webview_content);
		String signIn = shadowOf(web).getLastLoadedUrl();

		host.back();
		assertTrue(host.dialog() != null);
		// Choosing the negative button on the back-press dialog must keep the sign-in page open.
		host.answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(page.isFinishing());

		// the sign-in page sends the browser on to the success URL with a token
		HttpURLConnection site = (HttpURLConnection) new URL(signIn).openConnection();
		// Redirects are not followed, so the Location header yields the success URL.
		site.setInstanceFollowRedirects(false);
		String success = site.getHeaderField("Location");
		// a token the service does not know gives the page back
		shadowOf(web).getWebViewClient().onPageStarted(web, "https://login.musicsite.example/success/unknown", null);
		final View loading = page.findViewById(R.id.loading);
		host.until(10000, new java.util.concurrent.Callable<Boolean>() {
			@Override
			public Boolean call() {
				return loading.getVisibility() != View.VISIBLE;
			}
		});
		assertTrue(web.isEnabled());
		shadowOf(web).getWebViewClient().onPageStarted(web, success, null);
		// The real success URL must sign in a new user and open the artist test over the player.
		host.await(TestArtistsActivity.class, 10000);
		assertTrue(host.stack().get(host.stack().size() - 2) instanceof PlayerActivity);
		assertEquals("weibo-user@users.music.example", db.getUserProfile().getEmail());
	}

	@Test
	public void theServiceCheckOpensTheOutOfServiceScreenWhereTheServiceDoesNotReach() {
		// The property is cleared in finally, so later tests in the same JVM do not see it.
		System.setProperty("musicserver.out_of_reach", "127.0.0.1");
		try {
			host.start(new Intent(host.app, LoginActivity.class));
			host.await(OutOfServiceActivity.class, 10000);
		} finally {
			System.clearProperty("musicserver.out_of_reach");
		}
	}
}
