/*
 * The engine is given an implementation through GoDBWrap.startGoDB and calls back through it for
 * screen updates, OS variables, dialogs, sounds, messages, location and HTTP transfers.
 */
package com.lanrera.embedbrow;

/**
 * The calls the GoDB engine makes into the Java side. GoDBVMActivity implements them.
 */
public interface GoDBIface {
	public void onGoDBInit();
	public void onGoDBPaint(int tbc, int x, int y, int w, int h);
	public void onGoDBExit();
	/**
	 * Values arrive as raw bytes, while onGoDBGetOsVar answers with a String.
	 */
	public void onGoDBSetOsVar(String name, byte[] rawVal);
	public String onGoDBGetOsVar(String name);
	public String onGetProperty(String key);
	public void onKeyboardHideShow(int i);
	public void onResizeScreen(int newWidth, int newHeight);
	public void onSendSmsMessage(String phone, String data, int messageClass);
	public void onGoDBPlaySound(String soundFile);
	public void onGoDBMessageBox(String title, String message, int isConfirmBox);
	public int onGPSListener(int type, String command);
	public void onNativeDialogUrlCB(String url, String data);
	public void onNativeUploadHTTPFileCB(String tPath, String QueryString, String LocalFile, String FileName, byte[] Buffer, String RequestHeaders);
	public void onNativeDownloadHTTPFileCB(String tPath, String QueryString, String LocalFile, String RequestHeaders);
}
