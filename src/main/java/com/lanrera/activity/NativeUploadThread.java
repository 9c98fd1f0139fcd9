package com.lanrera.activity;

public class NativeUploadThread extends Thread {
	public NativeUploadThread(GoDBVMActivity activity, String url, String queryString, String localFile, String fileName, byte[] buffer, String requestHeaders) {
	}
}
