package com.zalralor.helpers;

import android.content.Context;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

/**
 * The app's single HTTP client: GETs for feeds and images, form-encoded POSTs for user actions,
 * and URL connections for streamed downloads. No method throws: a failed request is logged and
 * reported by the return value.
 *
 * Requests go through HttpURLConnection; the form body is encoded with httpclient's
 * URLEncodedUtils. httpclient's own connection classes are not used, because the Android platform
 * jar comes first on the classpath and replaces some of their org.apache.http.conn classes with
 * older, incompatible ones (https and connect timeouts fail with linkage errors).
 */
public class HttpClient {

	public static final String TAG = HttpClient.class.getName();

	private static final String ENCODING = "UTF-8";
	/**
	 * Both timeouts are in milliseconds. The read timeout bounds each wait for data, not the whole
	 * body.
	 */
	private static final int CONNECT_TIMEOUT = 30000;
	private static final int READ_TIMEOUT = 30000;

	private static HttpClient instance;

	private HttpClient() {
	}

	/**
	 * The context is not kept. All callers share one instance, which holds no per-request state.
	 */
	public static synchronized HttpClient getInstance(Context context) {
		if (instance == null) {
			instance = new HttpClient();
		}
		return instance;
	}

	/**
	 * GETs the URL.
	 *
	 * @return the body, or null if the request failed or the status was not 2xx.
	 */
	public byte[] getBinaryBytes(String url) {
		try {
			return execute(url, null);
		} catch (Exception e) {
			Logger.loge(TAG, StringHelper.buildString("GET ", url, " failed: ", String.valueOf(e)));
			return null;
		}
	}

	/**
	 * GETs the URL.
	 *
	 * @return the body as UTF-8 text, or null if the request failed or the status was not 2xx.
	 */
	public String makeHttpGetRequestGetString(String url) {
		byte[] body = getBinaryBytes(url);
		// Failure gives null here, while postRequest gives "". Callers test each one differently.
		return body == null ? null : toString(body);
	}

	/**
	 * POSTs the params form-encoded.
	 *
	 * @return the body as UTF-8 text, or "" if the request failed or the status was not 2xx.
	 */
	public String postRequest(String url, List<NameValuePair> params) {
		byte[] body = post(url, params);
		return body == null ? "" : toString(body);
	}

	/**
	 * POSTs the params form-encoded.
	 *
	 * @return the body as a stream, or null if the request failed or the status was not 2xx.
	 */
	public InputStream postRequestGetInputStream(String url, List<NameValuePair> params) {
		byte[] body = post(url, params);
		// The whole body is already in memory and the connection closed. The stream reads a byte
		// copy.
		return body == null ? null : new ByteArrayInputStream(body);
	}

	/**
	 * @return a connection to the URL that is not yet connected, or null if the URL is invalid.
	 */
	public URLConnection makeUrlConnection(String url) {
		try {
			// openConnection does not connect. The timeouts set in execute are not applied here,
			// so the caller sets its own.
			return new URL(url).openConnection();
		} catch (Exception e) {
			Logger.loge(TAG, StringHelper.buildString("bad URL ", url, ": ", String.valueOf(e)));
			return null;
		}
	}

	private byte[] post(String url, List<NameValuePair> params) {
		try {
			// The params are sent form-encoded in UTF-8, with spaces as "+": a name "a b" becomes
			// "a+b".
			return execute(url, URLEncodedUtils.format(params, ENCODING).getBytes(ENCODING));
		} catch (Exception e) {
			Logger.loge(TAG, StringHelper.buildString("POST ", url, " failed: ", String.valueOf(e)));
			return null;
		}
	}

	/**
	 * GETs the URL, or POSTs the form body when it is not null, and reads the whole response.
	 */
	private byte[] execute(String url, byte[] form) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			if (form != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + ENCODING);
				// Content-Length is fixed to the body size, so exactly form.length bytes must be
				// written. Any other count makes the request fail.
				conn.setFixedLengthStreamingMode(form.length);
				OutputStream out = conn.getOutputStream();
				out.write(form);
				out.close();
			}
			// This sends the request and blocks until the status line arrives. HttpURLConnection
			// follows redirects itself, except between http and https, so those come back as 3xx.
			int status = conn.getResponseCode();
			// An error status is thrown, so the caller reports failure. The error body is not
			// read.
			if (status < 200 || status >= 300) {
				throw new Exception(StringHelper.buildString("HTTP status ", String.valueOf(status)));
			}
			return readAll(conn.getInputStream());
		} finally {
			// disconnect runs even when reading fails, so the socket is not left open.
			conn.disconnect();
		}
	}

	/**
	 * Reads to the end of the stream and holds the whole body in memory.
	 */
	private static byte[] readAll(InputStream in) throws Exception {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static String toString(byte[] body) {
		try {
			return new String(body, ENCODING);
		} catch (Exception e) {
			return new String(body);
		}
	}
}
