package fm.xiami.api;

/**
 * Fixed urls compared against or loaded in the app's web views and login callbacks.
 */
public class Constants {
    /**Http 常量**/
    public static final String URL_CONNECT_SUCCESS = "http://bind.xiami.com/success";

    /**App常量**/
    /**
     * 已经登录 成功回调url
     */
    public static final String URL_LOGIN_SUCCESS = "http://login.xiami.com/success/";
    /**
     * 登录 失败回调url
     */
    public static final String URL_LOGIN_FAIL = "http://login.xiami.com/fail";
    /**
     * 打开webview登录第三方,然后返回手机后的回调
     */
    public static final String URL_WEBVIEW_SERVICE_LOGIN = "http://www.xiami.com/app/mobile/service-login";

    /**
     * Web page listing radio channels to explore.
     */
    public static final String URL_WEBVIEW_EXPLORE_RADIOS = "http://www.xiami.com/app/mobile/channel";
    
    /**
     * webview的url前缀
     */
    public static final String URL_WEBVIEW_CONNECT_PREFIX = "http://www.xiami.com/app/mobile/";
    
}
