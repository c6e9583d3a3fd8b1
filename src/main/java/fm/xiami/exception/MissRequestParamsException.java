package fm.xiami.exception;

/**
 * 用于提示缺少请求参数的异常
 * @ClassName: MissRequestParamsException 
 *
 */
public class MissRequestParamsException extends Exception {

}
