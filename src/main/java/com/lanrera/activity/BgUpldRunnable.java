/*
 * A polling loop driven by GoDBVMActivity statics: each pass lists the monitored folder and sends
 * each regular file through NativeUploadThread.upload. It deletes the files the server answered
 * with 2xx and reports every outcome through gWrap.postNotify. Clearing shouldMonitorBgFolder
 * stops it after the current file or sleep.
 */
package com.lanrera.activity;

import java.io.ByteArrayOutputStream;
import java.io.File;

import android.util.Log;

/**
 * While GoDBVMActivity.shouldMonitorBgFolder, uploads each file of the folder to monitor to the
 * background upload url (the part named after the file), removes the files the server took (2xx),
 * posts 223 for each file (status 1 with its path, status 2 with "path|HTTP status or exception")
 * and sleeps bgMonitorIntervalMs. An interrupt ends it.
 */
public class BgUpldRunnable implements Runnable {
	/**
	 * Path of the file being sent, empty between files; this loop sets it before each upload and
	 * resets it after each file and when the loop ends.
	 */
	public static String currentUploadingFile = "";
	GoDBVMActivity activity;

	public BgUpldRunnable(GoDBVMActivity activity) {
		this.activity = activity;
	}

	public void run() {
		while(GoDBVMActivity.shouldMonitorBgFolder){
			// The folder is listed again on each pass, so files added during the sleep are picked
			// up; listFiles gives null for a missing folder, which the loop guard treats as no
			// files.
			File[] files = new File(GoDBVMActivity.backGroundFolderToMonitor).listFiles();
			for(int i = 0; files != null && i < files.length && GoDBVMActivity.shouldMonitorBgFolder; i++){
				if(!files[i].isFile()) continue;
				String path = files[i].getAbsolutePath();
				currentUploadingFile = path;
				String err;
				try{
					int status = NativeUploadThread.upload(GoDBVMActivity.backGroundUploadUrl, files[i].getName(), files[i], null, null, new ByteArrayOutputStream());
					// Only a 2xx answer deletes the file (201 / 100 is 2); any other file stays
					// and is tried again on the next pass.
					if(status / 100 == 2) files[i].delete();
					err = status / 100 == 2 ? null : String.valueOf(status);
				}catch (Exception e) {
					Log.e("GoDB", "background upload failed " + path + " " + e.toString());
					err = e.toString();
				}
				currentUploadingFile = "";
				if(GoDBVMActivity.gWrap != null) GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc, 223, err == null ? 1 : 2, err == null ? "bgupload_done" : "bgupload_error", err == null ? path : path + "|" + err);
			}
			try{
				Thread.sleep(GoDBVMActivity.bgMonitorIntervalMs);
			}catch (InterruptedException e) {
				break;
			}
		}
		currentUploadingFile = "";
	}
}
