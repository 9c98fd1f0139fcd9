package com.lanrera.activity;

public class NativeDownThread extends Thread {
	public NativeDownThread(GoDBVMActivity activity, String url, String localFile) {
	}

	public NativeDownThread(GoDBVMActivity activity, String url, String localFile, String queryString, int isPost, String requestHeaders) {
	}
}
