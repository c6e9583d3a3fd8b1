package fm.xiami.api;

/**
 * 需要实现AndroidSDK接口的应用程序都需要实现这个接口
 */
public interface IFApplication {
    /**
     * 返回apiKey,apiSecret的String数组
     * 
     * @return 包含2个元素的数组， index 0为apiKey，index 1为apiSecret
     */
    public String[] getAuthInfo();

    /**
     * 返回应用程序名称
     * 
     * @return 返回应用程序名称
     */
    public String getAppName();
}
