package com.lanrera.activity;

public class BgUpldRunnable implements Runnable {
	public static String currentUploadingFile = "";
	GoDBVMActivity activity;

	public BgUpldRunnable(GoDBVMActivity activity) {
		this.activity = activity;
	}

	public void run() {
	}
}
