/*
 * Polls rather than blocking in read: it checks available() and sleeps 50 ms when nothing is
 * waiting, so clearing shouldRun or an interrupt during the sleep ends the loop. Every exception,
 * InterruptedException included, falls to the single catch and is only logged.
 */
package com.lanrera.activity;

import android.util.Log;

import com.lanrera.embedbrow.GUtils;
import com.lanrera.embedbrow.GoDBWrap;

/**
 * Reads what the connected Bluetooth device sends (the activity's btInputStream) and hands each
 * chunk to the app's program as 220/5 "btdevdata", escaped by GUtils.escapeGoDBStringBin. It waits
 * with sleep, so cleanUpBT's interrupt ends it; a closed stream ends it too.
 */
public class BtThreadReader extends Thread {
	public volatile boolean shouldRun = true;

	@Override
	public void run() {
		GoDBVMActivity activity = GUtils.handleGoDBActivity(null);
		GoDBWrap gWrap = GoDBVMActivity.gWrap;
		byte[] buf = new byte[1024];
		try {
			while(shouldRun){
				if(activity.btInputStream.available() <= 0){
					Thread.sleep(50);
					continue;
				}
				int n = activity.btInputStream.read(buf);
				if(n < 0) break;
				// Only the n bytes read this time are escaped, so bytes left in buf from an
				// earlier, longer read are never sent.
				gWrap.postNotify(gWrap.tbc, 220, 5, "btdevdata", GUtils.escapeGoDBStringBin(buf, 0, n));
			}
		} catch (Exception e) {
			Log.d("GoDB", "BtThreadReader ended " + e.toString());
		}
	}
}
