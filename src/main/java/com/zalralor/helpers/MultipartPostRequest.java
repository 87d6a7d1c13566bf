package com.zalralor.helpers;

import android.net.Uri;

import com.zalralor.framework.AbstractHome;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * POSTs a multipart/form-data request: each param as a text part and one local file in the
 * field fileFieldName. Used to post a comment with a picture, and a photo of a show.
 */
public class MultipartPostRequest {

	public static final String TAG = MultipartPostRequest.class.getName();

	private static final String ENCODING = "UTF-8";
	private static final String CRLF = "\r\n";
	private static final int CONNECT_TIMEOUT = 30000;
	/**
	 * Milliseconds. The read timeout bounds each wait for reply data.
	 */
	private static final int READ_TIMEOUT = 60000;

	private String url;
	private ArrayList<NameValuePair> params;
	private String fileUri;
	private String fileFieldName;

	/**
	 * @param fileUri a file path, a file:// URI or a content:// URI (what the gallery picker
	 *            returns), read through the application's content resolver.
	 */
	public MultipartPostRequest(String url, ArrayList<NameValuePair> params, String fileUri, String fileFieldName) {
		this.url = url;
		this.params = params;
		this.fileUri = fileUri;
		this.fileFieldName = fileFieldName;
	}

	/**
	 * Sends the request and blocks until the response is read.
	 *
	 * @return the response body as text, or "" if the file could not be read, the request failed
	 *         or the status was not 2xx.
	 */
	public String uploadPicture() {
		HttpURLConnection conn = null;
		InputStream fileIn = null;
		try {
			String fileName;
			if (fileUri.startsWith("content:")) {
				// Content URIs need AbstractHome.APPLICATION_CONTEXT to be set. If it is null, the
				// upload fails and returns "".
				fileIn = AbstractHome.APPLICATION_CONTEXT.getContentResolver().openInputStream(Uri.parse(fileUri));
				fileName = Uri.parse(fileUri).getLastPathSegment();
			} else {
				File file = new File(getFilePath());
				fileIn = new FileInputStream(file);
				fileName = file.getName();
			}
			// The whole file is read into memory first, because its size must be known before the
			// fixed-length body is sent.
			ByteArrayOutputStream picture = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = fileIn.read(buffer)) != -1) {
				picture.write(buffer, 0, n);
			}
			// The boundary must not occur inside any part. The time in hex makes it change on
			// every request.
			String boundary = "----MultipartBoundary" + Long.toHexString(System.currentTimeMillis());

			ByteArrayOutputStream head = new ByteArrayOutputStream();
			if (params != null) {
				for (NameValuePair param : params) {
					// Each part is a boundary line, its headers, a blank line, then the value. The
					// CRLF after a value ends that value.
					write(head, "--" + boundary + CRLF);
					write(head, "Content-Disposition: form-data; name=\"" + param.getName() + "\"" + CRLF);
					write(head, "Content-Type: text/plain; charset=" + ENCODING + CRLF + CRLF);
					write(head, (param.getValue() == null ? "" : param.getValue()) + CRLF);
				}
			}
			String contentType = URLConnection.guessContentTypeFromName(fileName);
			write(head, "--" + boundary + CRLF);
			// Field and file names go inside the quotes exactly as given.
			write(head, "Content-Disposition: form-data; name=\"" + fileFieldName + "\"; filename=\"" + fileName + "\"" + CRLF);
			write(head, "Content-Type: " + (contentType == null ? "application/octet-stream" : contentType) + CRLF + CRLF);
			ByteArrayOutputStream tail = new ByteArrayOutputStream();
			// The CRLF ends the file data. The boundary followed by "--" closes the body.
			write(tail, CRLF + "--" + boundary + "--" + CRLF);

			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			// The length counts bytes after UTF-8 encoding, not characters, which is why the text
			// is built in byte buffers. It must equal what is written exactly.
			conn.setFixedLengthStreamingMode(head.size() + picture.size() + tail.size());

			OutputStream out = conn.getOutputStream();
			// The order is head, file, then tail. Any other order breaks the part framing.
			head.writeTo(out);
			picture.writeTo(out);
			tail.writeTo(out);
			out.close();

			int status = conn.getResponseCode();
			if (status < 200 || status >= 300) {
				Logger.loge(TAG, StringHelper.buildString("upload to ", url, " failed: HTTP status ", String.valueOf(status)));
				return "";
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = conn.getInputStream();
			// buffer and n are reused from reading the file.
			while ((n = in.read(buffer)) != -1) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString(ENCODING);
		} catch (Exception e) {
			Logger.loge(TAG, StringHelper.buildString("upload of ", fileUri, " to ", url, " failed: ", String.valueOf(e)));
			return "";
		} finally {
			if (fileIn != null) {
				try {
					fileIn.close();
				} catch (Exception e) {
				}
			}
			// Runs on every path, including an error status, so the connection is always released.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * @return the local path of fileUri: the decoded path of a file:// URI, or the string itself.
	 */
	private String getFilePath() {
		if (fileUri.startsWith("file:")) {
			return Uri.parse(fileUri).getPath();
		}
		return fileUri;
	}

	private static void write(ByteArrayOutputStream out, String s) throws Exception {
		out.write(s.getBytes(ENCODING));
	}
}
