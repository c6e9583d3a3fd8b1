/*
 * Opens an HttpURLConnection with the fixed user agent and optional Basic auth. GET parameters go
 * in the url and POST parameters go in a form body, both built by buildQuery. The whole response
 * is read into memory, then the stream is closed and the connection disconnected. The string
 * methods return the error body for statuses of 400 and above instead of throwing.
 */
package fm.xiami.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Blocking HTTP calls that return the response body as a string.
 */
public class HttpUtil {

	public static final String USER_AGENT = "bmamba-android-radio";

	private static final String CHARSET = "UTF-8";

	public static String buildQuery(Map<String, String> params) {
		StringBuilder query = new StringBuilder();
		// A null map gives an empty query, and doGet then adds no '?'.
		if (params == null) {
			return "";
		}
		try {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (query.length() > 0) {
					query.append('&');
				}
				// Uses form encoding, so a space becomes + and UTF-8 bytes become %XX. For
				// example, q = "a b" gives q=a+b.
				query.append(URLEncoder.encode(e.getKey(), CHARSET)).append('=');
				// A null value still sends its key with an empty value, as in key=.
				if (e.getValue() != null) {
					query.append(URLEncoder.encode(e.getValue(), CHARSET));
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return query.toString();
	}

	public static String doGet(String url, Map<String, String> params) throws IOException {
		return doGet(url, params, null, null);
	}

	public static String doGet(String url, Map<String, String> params, String user, String password)
			throws IOException {
		String query = buildQuery(params);
		// A '?' is appended only when the parameters produced some text.
		HttpURLConnection conn = open(new URL(query.length() == 0 ? url : url + "?" + query), user,
				password);
		return read(conn);
	}

	public static String doPost(String url, Map<String, String> params) throws IOException {
		return doPost(url, params, null, null);
	}

	public static String doPost(String url, Map<String, String> params, String user, String password)
			throws IOException {
		HttpURLConnection conn = open(new URL(url), user, password);
		// The method and doOutput must be set before getOutputStream, because that call starts the
		// request.
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = conn.getOutputStream();
		try {
			// The full body is written and closed before read asks for the response.
			out.write(buildQuery(params).getBytes(CHARSET));
		} finally {
			out.close();
		}
		return read(conn);
	}

	/**
	 * The whole body, read before returning, so that available() gives its length. An error
	 * status throws, as the connection's own stream does.
	 */
	public static InputStream doGetStream(URL url) throws IOException {
		HttpURLConnection conn = open(url, null, null);
		return new ByteArrayInputStream(bytes(conn, conn.getInputStream()));
	}

	private static HttpURLConnection open(URL url, String user, String password) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestProperty("User-Agent", USER_AGENT);
		// The Authorization header is sent only when both user and password are non-null.
		if (user != null && password != null) {
			// NO_WRAP keeps the Base64 on one line, because a line break would split the header.
			String token = Base64.encodeToString((user + ":" + password).getBytes(CHARSET), Base64.NO_WRAP);
			conn.setRequestProperty("Authorization", "Basic " + token);
		}
		return conn;
	}

	private static String read(HttpURLConnection conn) throws IOException {
		// getInputStream throws for error statuses, so those are read from getErrorStream. That
		// stream can be null, and bytes then returns an empty body.
		InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
		// The body is always decoded as UTF-8, whatever charset the response declares.
		return new String(bytes(conn, in), CHARSET);
	}

	/**
	 * Reads the stream to its end, then closes it and the connection.
	 */
	private static byte[] bytes(HttpURLConnection conn, InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[1024];
			int n;
			// A null stream ends the loop at once, which gives an empty array.
			while (in != null && (n = in.read(buf)) != -1) {
				body.write(buf, 0, n);
			}
		} finally {
			if (in != null) {
				in.close();
			}
			// Disconnecting in finally releases the connection even when reading fails.
			conn.disconnect();
		}
		return body.toByteArray();
	}
}
