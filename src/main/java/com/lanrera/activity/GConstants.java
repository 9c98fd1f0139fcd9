/*
 * Both settings start empty and are read by the notification code.
 */
package com.lanrera.activity;

public class GConstants {
	public static String GCM_PROJECT_ID_TMPL = "";
	// the app's sync server, told of each notification registration; empty: none set
	public static String SYNC_SERVER_URL = "";
}
