/*
 * GCM's client calls these hooks. onRegistered hands the id to a GRegisterToSyncServer thread.
 * onMessage forwards the text to the running engine, or, when the app isn't active, queues it in a
 * shared preference and lets the activity's static flags decide on the notification bar and on
 * launching.
 */
package com.openda.apps.qxmobilewarehouse;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.lanrera.activity.GoDBVMActivity;
import com.lanrera.embedbrow.GUtils;
import com.lanrera.notifications.GRegisterToSyncServer;

/**
 * The app's message service (the name GCM's client looks for). A registration id is told to the
 * sync server. A message's text (the extra "message") goes to the app's program as 0xe6/1 while
 * the app runs; otherwise it is kept in "pending_notifications" (posted by onGoDBInit), shown in
 * the notification bar with *addtonotificationbar 1, and the app brought up with
 * *launchonnotification or *bringtofgonnotification 1.
 */
public class GCMIntentService extends GCMBaseIntentService {
	@Override
	protected void onRegistered(Context context, String registrationId) {
		new GRegisterToSyncServer(context, registrationId, 1).start();
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		String message = intent.getStringExtra("message");
		// A message with no "message" extra is handled as empty text.
		if(message == null) message = "";
		if(GoDBVMActivity.isActive && GoDBVMActivity.gWrap != null){
			GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc, 0xe6, 1, "notification_received", message);
			return;
		}
		String pending = GUtils.getSharedPref(context, "pending_notifications");
		// Queued texts are joined with char 254 between them; the first one needs no separator.
		GUtils.handleSharedPref(context, "pending_notifications", pending.length() == 0 ? message : pending + (char)254 + message);
		if(GoDBVMActivity.addToNotificationBar){
			GUtils.gCreateNotification(context, context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString(), message);
		}
		if(GoDBVMActivity.launchOnNotification || GoDBVMActivity.bringApptoForeground){
			Intent it = new Intent(Intent.ACTION_MAIN);
			it.addCategory(Intent.CATEGORY_LAUNCHER);
			it.setClass(context, GMainActivity.class);
			// NEW_TASK is required to start an activity from a service context.
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(it);
		}
	}
}
