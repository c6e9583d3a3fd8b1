/*
 * Replacement for AQuery's BasicHandle, which the served AQuery 0.25.9 lacks: it signs every
 * request of the AQuery it is set on with HTTP Basic authorization.
 */
package com.androidquery.auth;

import android.util.Base64;

import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.callback.AjaxStatus;

import org.apache.http.HttpRequest;

import java.net.HttpURLConnection;

public class BasicHandle extends AccountHandle {

	private final String mHeader;

	public BasicHandle(String user, String password) {
		mHeader = "Basic " + Base64.encodeToString((user + ":" + password).getBytes(), Base64.NO_WRAP);
	}

	@Override
	public boolean authenticated() {
		return true;
	}

	@Override
	protected void auth() {
	}

	@Override
	public boolean expired(AbstractAjaxCallback<?, ?> cb, AjaxStatus status) {
		return false;
	}

	@Override
	public boolean reauth(AbstractAjaxCallback<?, ?> cb) {
		return false;
	}

	@Override
	public void applyToken(AbstractAjaxCallback<?, ?> cb, HttpRequest request) {
		request.addHeader("Authorization", mHeader);
	}

	@Override
	public void applyToken(AbstractAjaxCallback<?, ?> cb, HttpURLConnection conn) {
		conn.setRequestProperty("Authorization", mHeader);
	}
}
