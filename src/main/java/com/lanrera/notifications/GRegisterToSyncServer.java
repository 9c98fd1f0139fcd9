/*
 * A one-shot thread: run sends a single form POST through NativeDownThread.http and turns the
 * outcome into an error string or null. That one value decides the unregistration, the log line
 * and the 230 notification, so each run posts exactly one notification when the engine exists.
 */
package com.lanrera.notifications;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.lanrera.activity.GConstants;
import com.lanrera.activity.GoDBVMActivity;
import com.lanrera.activity.NativeDownThread;

/**
 * Tells the sync server (GConstants.SYNC_SERVER_URL) of a registration (register 1) or of its
 * removal (0) by a form POST "regid=...&register=1|0&projectid=...", and posts 230/1 registered
 * or 230/2 unregistered with the id, 230/4 with the error. A removal the server took also
 * unregisters the device.
 */
public class GRegisterToSyncServer extends Thread {
	Context context;
	String regId;
	int register;

	public GRegisterToSyncServer(Context context, String regId, int register) {
		this.context = context;
		this.regId = regId;
		this.register = register;
	}

	public void run() {
		String err;
		try{
			// With no server set, nothing is sent and the result is an error.
			if(GConstants.SYNC_SERVER_URL.length() == 0){
				err = "no sync server set";
			}else{
				// Both values are URL-encoded as UTF-8 and register is a bare number, so an id "ab
				// c" is sent as regid=ab+c.
				String body = "regid=" + URLEncoder.encode(regId, "UTF-8") + "&register=" + register + "&projectid=" + URLEncoder.encode(GConstants.GCM_PROJECT_ID_TMPL, "UTF-8");
				int status = NativeDownThread.http(GConstants.SYNC_SERVER_URL, null, "application/x-www-form-urlencoded", body.getBytes(), new ByteArrayOutputStream());
				err = status / 100 == 2 ? null : String.valueOf(status);
			}
		}catch (Exception e) {
			err = e.toString();
		}
		// The device is unregistered only after the server took the removal, so a failed call
		// leaves it registered.
		if(err == null && register == 0) GCMRegistrar.unregister(context);
		if(err != null) Log.e("GoDB", "sync server registration failed " + err);
		if(GoDBVMActivity.gWrap != null){
			if(err != null) GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc, 230, 4, register == 1 ? "notification_registration_error" : "notification_unregistration_error", err);
			else GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc, 230, register == 1 ? 1 : 2, register == 1 ? "notification_registered" : "notification_unregistered", regId);
		}
	}
}
