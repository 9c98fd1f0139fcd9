/*
 * Stand-in for GCMRegistrar of Google's retired GCM client library (gcm.jar), which no registry
 * serves. It plays the push service too: register hands the app's message service
 * (<package>.GCMIntentService, through GCMBroadcastReceiver) a registration id made from the
 * sender id; unregister clears it.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

public final class GCMRegistrar {
	static final String PREFS = "com.google.android.gcm";

	// the stand-in's push service is always there
	public static void checkDevice(Context context) {
	}

	/**
	 * This stub does nothing, whereas the library's checkManifest throws when the manifest lacks
	 * what GCM requires.
	 */
	public static void checkManifest(Context context) {
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(GCMBroadcastReceiver.REGISTRATION);
		intent.setPackage(context.getPackageName());
		intent.putExtra("registration_id", "regid-" + senderIds[0]);
		context.sendBroadcast(intent);
	}

	public static void unregister(Context context) {
		setRegistrationId(context, "");
	}

	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("regId", "");
	}

	static void setRegistrationId(Context context, String regId) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("regId", regId).commit();
	}
}
