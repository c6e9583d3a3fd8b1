/*
 * Extends AQuery to run API calls described by an AbstractRequest. The params are validated, the
 * URL is built, and the caller's typed callback is wrapped in a JSONObject callback that checks
 * the response status with BaseParser and parses it with the request's Parser. On any failure the
 * caller gets a null result. A stored basic-auth handle is applied to every prepared request, and
 * image URLs can have their size suffix rewritten.
 */
package fm.xiami.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.androidquery.AQuery;
import com.androidquery.auth.BasicHandle;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import fm.xiami.api.parser.BaseParser;
import fm.xiami.api.parser.Parser;
import fm.xiami.api.request.AbstractRequest;
import fm.xiami.exception.MissRequestParamsException;
import fm.xiami.exception.ResponseFailException;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class XQuery extends AQuery {

	/**
	 * Group 1 is an underscore, one digit and a dot placed before a 1 to 5 letter extension, as in
	 * "cover_2.jpg".
	 */
	private static final Pattern IMAGE_PATTERN = Pattern.compile(".*(_\\d{1}\\.)[a-zA-Z]{1,5}");

	public static int RESPONSE_ERROR;

	/**
	 * Null until auth(userName, pwd) is called.
	 */
	BasicHandle mAuth;

	public XQuery(Context act) {
		super(act);
	}

	/**
	 * Throws MissRequestParamsException when the request rejects params. With params null, the URL
	 * is sent without a query string.
	 */
	private <T> AjaxCallback<JSONObject> prepareGet(final AbstractRequest<T> req,
			Map<String, String> params, final AjaxCallback<T> cb) throws MissRequestParamsException {
		if (!req.testParams(params))
			throw new MissRequestParamsException();
		String url = params == null ? req.getUrl()
				: req.getUrl() + "?" + HttpUtil.buildQuery(params);
		final Parser<T> parser = req.getParser();
		AjaxCallback<JSONObject> ajc = new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject obj, AjaxStatus status) {
				if (obj != null) {
					try {
						if (BaseParser.checkStatus(obj)) {
							cb.callback(url, parser.parse(obj), status);
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (ResponseFailException e) {
						// The exception message is passed to the caller in the url slot, with a
						// null result.
						url = e.getMessage();
						e.printStackTrace();
					}
				}
				// Reached when obj is null, the status check fails, or parsing throws.
				cb.callback(url, null, status);
			}
		};
		ajc.header("User-Agent", HttpUtil.USER_AGENT);
		ajc.url(url);
		Log.d(url);
		// Applies the stored handle to this query before the callback is returned.
		auth(this.mAuth);
		return ajc;
	}

	/**
	 * Same wrapping as prepareGet, but the URL carries no query; ajaxPost sends params as the body
	 * instead.
	 */
	private <T> AjaxCallback<JSONObject> preparePost(final AbstractRequest<T> req,
			Map<String, String> params, final AjaxCallback<T> cb) throws MissRequestParamsException {
		if (!req.testParams(params))
			throw new MissRequestParamsException();
		String url = req.getUrl();
		final Parser<T> parser = req.getParser();
		AjaxCallback<JSONObject> ajc = new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject obj, AjaxStatus status) {
				if (obj != null) {
					try {
						if (BaseParser.checkStatus(obj)) {
							cb.callback(url, parser.parse(obj), status);
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch(ResponseFailException e) {
						url = e.getMessage();
						e.printStackTrace();
					}
				}
				cb.callback(url, null, status);
			}
		};
		ajc.header("User-Agent", HttpUtil.USER_AGENT);
		ajc.url(url);
		Log.d(url);
		auth(this.mAuth);
		return ajc;
	}

	public <T> AQuery syncGet(final AbstractRequest<T> req, Map<String, String> params,
			AjaxCallback<T> cb) throws MissRequestParamsException {
		// AQuery's sync blocks the calling thread until the request completes.
		return sync(prepareGet(req, params, cb));
	}

	public <T> void ajaxGet(final AbstractRequest<T> req, Map<String, String> params,
			final AjaxCallback<T> cb) throws MissRequestParamsException {
		AjaxCallback<JSONObject> icb = prepareGet(req, params, cb);
		ajax(icb.getUrl(), JSONObject.class, icb);
	}

	public <T> void ajaxPost(final AbstractRequest<T> req, Map<String, String> params,
			final AjaxCallback<T> cb) throws MissRequestParamsException {
		AjaxCallback<JSONObject> icb = preparePost(req, params, cb);
		// The method is set to POST, and params are passed to ajax as the form fields.
		icb.method(AQuery.METHOD_POST);
		ajax(icb.getUrl(), params, JSONObject.class, icb);
	}

	/**
	 * Request a image asynchronously. Resource is returned as a Bitmap in the
	 * callback method.
	 * 
	 * @param url
	 *            the url of the image
	 * @param suffix
	 *            size suffix put into the image url, 0 for none
	 * @param cb
	 *            callback handler
	 * 
	 */
	public void ajaxBitmap(String url, int suffix, final AjaxCallback<Bitmap> cb) {
		cb.header("User-Agent", HttpUtil.USER_AGENT);
		ajax(makeImageUrlBySuffix(url, suffix), Bitmap.class, cb);
	}

	/**
	 * Replaces the matched "_N." with "." when suffix is 0, otherwise with "_suffix.". For
	 * example, "a/b_1.jpg" becomes "a/b.jpg" or, with suffix 3, "a/b_3.jpg". String.replace
	 * changes every occurrence of that text, and a URL with no match is returned unchanged.
	 */
	public static String makeImageUrlBySuffix(String uri, int suffix) {
		Matcher m = IMAGE_PATTERN.matcher(uri);
		if (m.find()) {
			if (m.groupCount() == 1) {
				if (suffix == 0) {
					uri = uri.replace(m.group(1), ".");
				} else {
					uri = uri.replace(m.group(1), "_" + suffix + ".");
				}
			}
		}
		return uri;
	}

	/**
	 * Keeps the handle so later prepared requests reuse it.
	 */
	public AQuery auth(String userName, String pwd) {
		this.mAuth = new BasicHandle(userName, pwd);
		return auth(mAuth);
	}

}
