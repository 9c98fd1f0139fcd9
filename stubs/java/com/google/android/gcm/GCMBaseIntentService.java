/*
 * Stand-in for GCMBaseIntentService of Google's retired GCM client library: the base of the app's
 * message service. A registration id is kept (GCMRegistrar.getRegistrationId) and passed to
 * onRegistered; a message is passed to onMessage.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	protected GCMBaseIntentService() {
		super("GCMIntentService");
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	@Override
	protected final void onHandleIntent(Intent intent) {
		// Unlike the library, error and unregistration replies are not passed on to onError or
		// onUnregistered.
		if(GCMBroadcastReceiver.REGISTRATION.equals(intent.getAction())){
			String regId = intent.getStringExtra("registration_id");
			GCMRegistrar.setRegistrationId(this, regId);
			onRegistered(this, regId);
		}else if(GCMBroadcastReceiver.RECEIVE.equals(intent.getAction())){
			onMessage(this, intent);
		}
	}
}
