/*
 * Drives the app under Robolectric and turns its log into answers. start() launches the launcher
 * activity and set() feeds os variables. told() and await() scan log lines of the form "postNotify
 * code=.. status=.. name=.. value=..". Everything runs on the test thread, so work the activity
 * posts runs only when idle() drains the main looper.
 */
package com.lanrera.activity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.openda.apps.qxmobilewarehouse.GMainActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts GMainActivity as Android would and reads what the engine stand-in was told (its log
 * under the tag GoDBEngine).
 */
public class AppHarness {
	public ActivityController<GMainActivity> controller;
	public GoDBVMActivity activity;

	public static AppHarness start() {
		ShadowLog.clear();
		// Clearing the static gWrap and the log keeps one test's state and notifies out of the
		// next.
		GoDBVMActivity.gWrap = null;
		AppHarness h = new AppHarness();
		h.controller = Robolectric.buildActivity(GMainActivity.class).setup();
		h.activity = h.controller.get();
		idle();
		return h;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sets an os variable as the app's program would, and runs what it posts to the main thread. */
	public void set(String name, String value) {
		activity.onGoDBSetOsVar(name, value.getBytes());
		idle();
	}

	public static List<String> log() {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoDBEngine"))
			lines.add(item.msg);
		return lines;
	}

	/** The value of the latest postNotify with that code, status and name, or null. */
	public static String told(int code, int status, String name) {
		// Matching by prefix returns the rest of the line whole; e.g. with head "...name=done
		// value=", the line "...name=done value=[1]" yields "[1]".
		String head = "postNotify code=" + code + " status=" + status + " name=" + name + " value=";
		String value = null;
		for (String line : log())
			if (line.startsWith(head)) value = line.substring(head.length());
		return value;
	}

	/** Waits up to ten seconds, running the main thread, for a postNotify from another thread. */
	public static String await(int code, int status, String name) throws InterruptedException {
		// 200 tries with a 50 ms sleep each give the ten-second bound.
		for (int i = 0; i < 200; i++) {
			idle();
			String value = told(code, status, name);
			if (value != null) return value;
			Thread.sleep(50);
		}
		return null;
	}
}
