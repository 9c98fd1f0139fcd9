/*
 * Transfers over HttpURLConnection. run performs one request through the static http helper and
 * reports the outcome to the engine as code 221; http is also used by the upload and registration
 * code. The whole answer body is buffered in memory before it is written to the local file or
 * posted as text.
 */
package com.lanrera.activity;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.util.Log;

/**
 * Fetches url (a POST of the query string when isPost is 1, else a GET) and posts 221: status 1
 * with the local file, or with the body when there is none; status 2 with the HTTP status or
 * the exception.
 */
public class NativeDownThread extends Thread {
	GoDBVMActivity activity;
	String url;
	String localFile;
	String queryString;
	int isPost;
	String requestHeaders;

	/**
	 * A plain GET with no query string and no headers.
	 */
	public NativeDownThread(GoDBVMActivity activity, String url, String localFile) {
		this(activity, url, localFile, null, 0, null);
	}

	public NativeDownThread(GoDBVMActivity activity, String url, String localFile, String queryString, int isPost, String requestHeaders) {
		this.activity = activity;
		this.url = url;
		this.localFile = localFile;
		this.queryString = queryString;
		this.isPost = isPost;
		this.requestHeaders = requestHeaders;
	}

	public void run() {
		try{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// For a POST the query string becomes the body, sent with no Content-Type.
			int status = http(url, requestHeaders, null, isPost == 1 ? queryString.getBytes() : null, out);
			// Integer division picks the status class: 200 and 204 give 2, 404 gives 4; a non-2xx
			// answer leaves out empty.
			if(status / 100 != 2){
				post(2, "download_error", String.valueOf(status));
			}else if(localFile != null && localFile.length() > 0){
				FileOutputStream fos = new FileOutputStream(localFile);
				out.writeTo(fos);
				fos.close();
				post(1, "download_done", localFile);
			}else{
				// With no local file the body is posted as text, decoded by toString with the
				// platform's default charset.
				post(1, "download_done", out.toString());
			}
		}catch (Exception e) {
			Log.e("GoDB", "download failed " + url + " " + e.toString());
			post(2, "download_error", e.toString());
		}
	}

	void post(int status, String name, String value) {
		if(GoDBVMActivity.gWrap != null) GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc, 221, status, name, value);
	}

	/**
	 * The HTTP request of the transfers: a POST of body (with contentType when given) when body is
	 * not null, else a GET; requestHeaders holds one "Name: value" a line. A 2xx answer's body is
	 * copied to out. Returns the HTTP status.
	 */
	public static int http(String url, String requestHeaders, String contentType, byte[] body, OutputStream out) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try{
			if(requestHeaders != null){
				// Lines without a colon, or starting with one, are skipped; "Accept: text/html"
				// sets Accept to text/html, with the spaces trimmed.
				for(String line : requestHeaders.split("\n")){
					int i = line.indexOf(':');
					if(i > 0) con.setRequestProperty(line.substring(0, i).trim(), line.substring(i + 1).trim());
				}
			}
			if(body != null){
				// setDoOutput makes HttpURLConnection send a POST; the body is written before
				// getResponseCode, which sends the request.
				con.setDoOutput(true);
				if(contentType != null) con.setRequestProperty("Content-Type", contentType);
				OutputStream os = con.getOutputStream();
				os.write(body);
				os.close();
			}
			int status = con.getResponseCode();
			if(status / 100 == 2){
				InputStream is = con.getInputStream();
				byte[] buf = new byte[8192];
				int n;
				while((n = is.read(buf)) > 0) out.write(buf, 0, n);
				is.close();
			}
			return status;
		}finally{
			// disconnect runs on every path, including when the request throws.
			con.disconnect();
		}
	}
}
