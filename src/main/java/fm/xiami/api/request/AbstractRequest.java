/*
 * Base for API calls whose endpoint is declared by an Http annotation on the concrete subclass.
 * The constructor reads the URL, the required parameter names, the auth flag and the method from
 * that annotation. doRequest checks the parameters, then sends GET or POST, with or without two
 * auth values, through HttpUtil. It hands the response body to the subclass's parser.
 */
package fm.xiami.api.request;

import fm.xiami.annotation.Http;
import fm.xiami.api.parser.Parser;
import fm.xiami.exception.MissRequestAnnotationException;
import fm.xiami.exception.MissRequestParamsException;
import fm.xiami.exception.RequestNeedAuthException;
import fm.xiami.exception.ResponseFailException;
import fm.xiami.util.HttpUtil;

import java.io.IOException;
import java.lang.annotation.AnnotationFormatError;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

/**
 * 虾米API抽象请求
 * @param <T> API结果类型
 *
 */
public abstract class AbstractRequest<T>{

	private final String mUrl;
	private final String[] mParamNames;
	private final boolean mNeedAuth;
	private final Http.Method mMethod;
	
	public String getUrl() {
		return mUrl;
	}

	public String[] getParamNames() {
		return mParamNames;
	}

	public boolean isNeedAuth() {
		return mNeedAuth;
	}

	public Http.Method getMethod() {
		return mMethod;
	}

	public AbstractRequest() throws MissRequestAnnotationException{
		// getClass() is the runtime subclass, so its own annotation is read; the annotation must
		// be retained at runtime or this always throws.
		if (!getClass().isAnnotationPresent(Http.class)) {
			throw new MissRequestAnnotationException();
		}
		Http req = getClass().getAnnotation(Http.class);
		String url = req.url();
		// A null, empty or blank url throws AnnotationFormatError, an Error rather than a declared
		// exception.
		if (StringUtils.isBlank(url)) {
			throw new AnnotationFormatError("url missed");
		}
		mUrl = url;
		mParamNames = req.params();
		mNeedAuth = req.needAuth();
		mMethod = req.method();
	}
	
	/**
	 * 判断是否含有抽象请求需要的参数
	 * 
	 * @param params 将填入请求的参数
	 * @return 是否通过测试
	 */
	public boolean testParams(Map<String, String> params){
		// Only key presence is checked, so a key mapped to null or an empty string passes; an
		// empty name list always passes.
		if (mParamNames != null) {
			for (String name : mParamNames) {
				if(!params.containsKey(name))
					return false;
			}
		}
		return true;
	}
	
	/**
	 * 请求API
	 * @param params 请求的参数
	 * @return 经过解析后的API结果
	 * @throws IOException
	 * @throws MissRequestParamsException
	 * @throws JSONException
	 * @throws ResponseFailException
	 * @throws RequestNeedAuthException
	 */
	public T doRequest(Map<String, String> params, String... auths) throws IOException, MissRequestParamsException, JSONException, ResponseFailException, RequestNeedAuthException {
		if (!testParams(params)) {
			throw new MissRequestParamsException();
		}
		Parser<T> parser = getParser();
		T result;
		// Any method other than GET is sent as POST.
		if(mMethod == Http.Method.GET){
			if(!mNeedAuth){
				result = parser.parse(HttpUtil.doGet(mUrl, params));
			}else{
				// Fewer than two auth values fail before any network call; values past the second
				// are ignored.
				if(auths.length < 2)
					throw new RequestNeedAuthException();
				result = parser.parse(HttpUtil.doGet(mUrl, params, auths[0], auths[1]));
			}
		}else{
			if(!mNeedAuth){
				result = parser.parse(HttpUtil.doPost(mUrl, params));
			}else{
				if(auths.length < 2)
					throw new RequestNeedAuthException();
				result = parser.parse(HttpUtil.doPost(mUrl, params, auths[0], auths[1]));
			}	
		}
		return result;	
	}
	
	public abstract Parser<T> getParser();

}
