/*
 * Every method is native, so calling one before the engine library is loaded fails with
 * UnsatisfiedLinkError.
 */
package com.lanrera.embedbrow;

/**
 * The Java side of the GoDB engine (libggodb): each method is one of the engine's native entry
 * points. tbc is the engine's handle, set by startGoDB and passed back on every call.
 */
public class GoDBWrap {
	/**
	 * Public and set on the native side; Java code passes it back as the first argument of the
	 * calls that take it.
	 */
	public int tbc;

	public native void startGoDB(GoDBIface iface, String appPath, String deviceStr, int w, int h);
	public native void paintGoDB(int tbc, int[] pixels, int w, int h);
	public native void postNotify(int tbc, int code, int status, String name, String value);
	public native void onGoDBTouch(int x, int y, int type);
	public native void onGoDBKeyDown(int key);
	public native void handleActivityState(int tbc, int state);
	public native void stopGoDB();
}
