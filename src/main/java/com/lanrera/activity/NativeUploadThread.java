/*
 * Uploads as multipart/form-data. run builds the full URL and calls the static upload, which
 * assembles the whole request body in memory and sends it through NativeDownThread.http. The
 * background folder loop also calls upload directly, and run reports its answer to the engine as
 * code 222.
 */
package com.lanrera.activity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import android.util.Log;

/**
 * POSTs localFile (or buffer when there is no file) as the multipart/form-data part named
 * fileName to url with the query string, and posts 222: status 1 with the server's answer,
 * status 2 with the HTTP status or the exception.
 */
public class NativeUploadThread extends Thread {
	GoDBVMActivity activity;
	String url;
	String queryString;
	String localFile;
	String fileName;
	byte[] buffer;
	String requestHeaders;

	public NativeUploadThread(GoDBVMActivity activity, String url, String queryString, String localFile, String fileName, byte[] buffer, String requestHeaders) {
		this.activity = activity;
		this.url = url;
		this.queryString = queryString;
		this.localFile = localFile;
		this.fileName = fileName;
		this.buffer = buffer;
		this.requestHeaders = requestHeaders;
	}

	public void run() {
		// Starts at 0, so an exception before any answer reports status 2.
		int status = 0;
		String ret;
		try{
			// The query string is added with ? or & depending on whether url already has one: u
			// with a=1 gives u?a=1, and u?x=2 gives u?x=2&a=1.
			String fullUrl = (queryString == null || queryString.length() == 0) ? url : url + (url.indexOf('?') < 0 ? "?" : "&") + queryString;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// An empty or null local path sends the buffer instead.
			status = upload(fullUrl, fileName, (localFile == null || localFile.length() == 0) ? null : new File(localFile), buffer, requestHeaders, out);
			ret = status / 100 == 2 ? out.toString() : String.valueOf(status);
		}catch (Exception e) {
			Log.e("GoDB", "upload failed " + url + " " + e.toString());
			ret = e.toString();
		}
		if(GoDBVMActivity.gWrap != null) GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc, 222, status / 100 == 2 ? 1 : 2, status / 100 == 2 ? "upload_done" : "upload_error", ret);
	}

	/**
	 * POSTs file, or buffer when file is null, as the multipart/form-data part named partName;
	 * returns the HTTP status, the answer's body in out.
	 */
	static int upload(String url, String partName, File file, byte[] buffer, String requestHeaders, OutputStream out) throws IOException {
		// The boundary is built from the current time in milliseconds.
		String boundary = "----GoDB" + System.currentTimeMillis();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// There is one part only: its header names it partName and gives the file's own name as
		// filename, or partName when a buffer is sent.
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + partName + "\"; filename=\"" + (file != null ? file.getName() : partName) + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes());
		if(file != null){
			FileInputStream fis = new FileInputStream(file);
			byte[] buf = new byte[8192];
			int n;
			while((n = fis.read(buf)) > 0) body.write(buf, 0, n);
			fis.close();
		}else{
			body.write(buffer);
		}
		// The closing boundary ends with "--", which marks the end of the multipart body.
		body.write(("\r\n--" + boundary + "--\r\n").getBytes());
		return NativeDownThread.http(url, requestHeaders, "multipart/form-data; boundary=" + boundary, body.toByteArray(), out);
	}
}
