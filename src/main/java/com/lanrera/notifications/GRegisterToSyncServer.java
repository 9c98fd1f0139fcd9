package com.lanrera.notifications;

import android.content.Context;

public class GRegisterToSyncServer extends Thread {
	public GRegisterToSyncServer(Context context, String regId, int register) {
	}
}
