/*
 * Checks start-up and the input path into the engine, whose calls AppHarness.log() records. The
 * program must be extracted to app.bdb and the engine started with it before init is called. Back
 * is passed on once, and touches, typed keys and pause/resume must each reach the engine as the
 * calls shown.
 */
package com.lanrera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startExtractsTheProgramAndStartsTheEngine() {
		AppHarness app = AppHarness.start();
		assertTrue(GoDBVMActivity.appPath.endsWith("/app.bdb"));
		assertTrue(new File(GoDBVMActivity.appPath).isFile());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(View.VISIBLE, app.activity.findViewById(com.openda.apps.qxmobilewarehouse.R.id.gview).getVisibility());
		// The first logged call is startGoDB, which receives the extracted path and
		// device=Android.
		assertTrue(AppHarness.log().get(0).startsWith("startGoDB app=" + GoDBVMActivity.appPath + " device=Android"));
		assertTrue(AppHarness.log().contains("onGoDBInit called"));
	}

	@Test
	public void backIsPassedOnOnceWithin300ms() {
		AppHarness app = AppHarness.start();
		// After the clock moves a second, the two presses come with no time between them. Only the
		// first is passed on, so the log has exactly one skey line.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		app.activity.onBackPressed();
		app.activity.onBackPressed();
		assertEquals("back", AppHarness.told(210, 1, "skey"));
		assertEquals(1, AppHarness.log().stream().filter(l -> l.contains("name=skey")).count());
	}

	@Test
	public void touchesKeysAndStateReachTheEngine() {
		AppHarness app = AppHarness.start();
		// Halving the size makes a touch at 100,60 reach the engine as 50,30, because device
		// coordinates are scaled by the ratio of engine size to device size.
		app.activity.onResizeScreen(app.activity.deviceScrWidth / 2, app.activity.deviceScrHeight / 2);
		app.activity.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 100, 60, 0));
		assertTrue(AppHarness.log().contains("onGoDBTouch x=50 y=30 type=0"));
		// Typed a and b are sent as key codes 97 and 98, and KEYCODE_DEL is sent as 8.
		app.activity.hiddenText.append("ab");
		assertTrue(AppHarness.log().containsAll(java.util.Arrays.asList("onGoDBKeyDown key=97", "onGoDBKeyDown key=98")));
		app.activity.hiddenText.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		assertTrue(AppHarness.log().contains("onGoDBKeyDown key=8"));
		// Pause reports "bg" with status 1 and resume reports "fg" with status 2, both under code
		// 250.
		app.controller.pause();
		assertEquals("bg", AppHarness.told(250, 1, "app"));
		app.controller.resume();
		assertEquals("fg", AppHarness.told(250, 2, "app"));
	}
}
