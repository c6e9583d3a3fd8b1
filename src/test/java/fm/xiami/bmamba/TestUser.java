package fm.xiami.bmamba;

import fm.xiami.api.User;
import fm.xiami.api.request.AddFavRequest;
import fm.xiami.api.request.GetUserProfileRequest;
import fm.xiami.api.request.RegisterRequest;
import fm.xiami.bmamba.data.Database;
import fm.xiami.bmamba.util.XiamiURL;
import fm.xiami.util.HttpUtil;
import fm.xiami.util.MD5;

import java.util.HashMap;
import java.util.Map;

/**
 * A user made on the stand-in server through the app's own requests, for tests that begin after
 * sign-up.
 */
public class TestUser {

	private static int sCount = 0;

	public final String email;
	public final String md5;
	public final User profile;

	private TestUser(String email, String md5, User profile) {
		this.email = email;
		this.md5 = md5;
		this.profile = profile;
	}

	public static synchronized String newEmail() {
		return "listener" + System.nanoTime() + "x" + (++sCount) + "@test.example";
	}

	public static TestUser register(String password) throws Exception {
		String email = newEmail();
		String md5 = MD5.getMD5(password);
		Map<String, String> params = new HashMap<String, String>();
		params.put("email", email);
		params.put("pwd", md5);
		params.put("type", "android");
		params.put("nickname", "Tester");
		new RegisterRequest().doRequest(params);
		User user = new GetUserProfileRequest().doRequest(new HashMap<String, String>(), email, md5);
		// the artist test page marks it passed on the server
		HttpUtil.doGet(XiamiURL.TESTARTISTS + user.getUserId(), null);
		return new TestUser(email, md5, new GetUserProfileRequest().doRequest(new HashMap<String, String>(), email, md5));
	}

	public void fav(int... songIds) throws Exception {
		for (int id : songIds) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("id", String.valueOf(id));
			params.put("grade", "0");
			new AddFavRequest().doRequest(params, email, md5);
		}
	}

	/**
	 * Stores the user as a finished sign-in does, past the intro, the artist test and the tooltips.
	 */
	public Database signIn(Host host) {
		Database db = new Database(((RadioApplication) host.app).getDbHelper());
		db.saveUser(profile);
		db.markReadInterduction();
		db.setPassInitial(true);
		db.markTooltipShowed();
		return db;
	}
}
