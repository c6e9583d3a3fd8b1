/*
 * Collects string constants for remote pages, their success, fail and cancel addresses, bundled
 * asset pages, a contact email and a custom-scheme link.
 */
package fm.xiami.bmamba.util;

public class XiamiURL {

	/**
	 * The bind page comes first, followed by the addresses that mark its success or failure.
	 */
	public final static String SERVICE_BIND = "http://dev.musicapp.example/app/mobile/connect";
	public final static String SERVICE_BIND_SUCCESS = "http://bind.musicapp.example/success";
	public final static String SERVICE_BIND_FAILED = "http://bind.musicapp.example/fail/";

	/**
	 * The login page comes first, followed by separate addresses for success, failure and cancel.
	 */
	public final static String SERVICE_LOGIN = "https://www.musicapp.example/app/mobile/service-login";
	public final static String SERVICE_LOGIN_SUCCESS = "https://login.musicapp.example/success/";
	public final static String SERVICE_LOGIN_FAIL = "https://login.musicapp.example/fail";
	public final static String SERVICE_LOGIN_CANCEL = "https://login.musicapp.example/cancel";

	/**
	 * These are the login entry pages for the three third-party services.
	 */
	public final static String SERVICE_LOGIN_WEIBO = "https://www.musicapp.example/app/mobile/weibo";
	public final static String SERVICE_LOGIN_RENREN = "https://www.musicapp.example/app/mobile/renren";
	public final static String SERVICE_LOGIN_QQ = "https://www.musicapp.example/app/mobile/qzone";
	
	public final static String LOGINPAGE = "http://www.musicapp.example/app/mobile/login";
	public final static String REGPAGE = "http://www.musicapp.example/app/mobile/reg";
	public final static String GETPASSWORD = "http://www.musicapp.example/app/mobile/getpassword";
	
	/**
	 * The share and feedback pages each have a matching address that marks completion.
	 */
	public final static String SHARE = "http://www.musicapp.example/app/mobile/share";
	public final static String SHARE_SUCCESS = "http://www.musicapp.example/app/mobile/shareok";
	public final static String FEEDBACK = "http://www.musicapp.example/app/mobile/feedback";
	public final static String FEEDBACK_SUCCESS = "http://www.musicapp.example/app/mobile/feedbackok";
	public final static String AGREEMENT = "http://www.musicapp.example/agreement";
	public final static String EMAIL = "mobile.team@musicapp.example";
	
	/**
	 * This base ends with a path separator, and the next constant marks the success of this page.
	 */
	public final static String TESTARTISTS = "http://www.musicapp.example/app/mobile/test-artists/u/";
	public final static String TESTARTISTS_SUCCESS = "http://test-artists.musicapp.example/success";
	
	/**
	 * These are bundled HTML files read from the app's assets folder instead of the network.
	 */
	public final static String ACHIEVEMENT = "file:///android_asset/profile.html";
	public final static String ABOUT = "file:///android_asset/about.html";
	public final static String BD = "file:///android_asset/bd.html";
	/**
	 * Uses a custom scheme instead of http.
	 */
	public final static String SHARE_MANAGE = "xiami-radio://share/manage";
}
