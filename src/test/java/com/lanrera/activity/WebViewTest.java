/*
 * Tests *showwebview: the activity starts GWebViewActivity for a result, and the page's outcome
 * reaches the engine under code 206. show issues the command, saves the started intent in i and
 * builds GWebViewActivity from it. result hands that activity's result back with i, so each result
 * call must follow the show that made its activity. show creates h only if the test has not
 * started it already.
 */
package com.lanrera.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
	AppHarness h;
	Intent i;

	GWebViewActivity show(String url) {
		// Reusing h keeps every show in one test inside the same harness and activity.
		if (h == null) h = AppHarness.start();
		h.set("*showwebview", url);
		i = shadowOf(h.activity).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(GWebViewActivity.class, i).setup().get();
	}

	void result(GWebViewActivity a) {
		shadowOf(h.activity).receiveResult(i, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
	}

	@Test
	public void pageResultAndBackReach206() {
		GWebViewActivity a = show("file:///android_asset/form.html");
		// appPath is handed over as the dbpath extra, and the web view's database path is set from
		// it.
		assertEquals(GoDBVMActivity.appPath, i.getStringExtra("dbpath"));
		assertEquals("file:///android_asset/form.html", shadowOf(a.webView).getLastLoadedUrl());
		assertEquals(GoDBVMActivity.appPath, a.webView.getSettings().getDatabasePath());
		((GWebViewActivity.GWebViewNotify) shadowOf(a.webView).getJavascriptInterface("GoDB")).postNotify("1", "done", "ok");
		result(a);
		assertEquals("ok", AppHarness.told(206, 1, "done"));
		a = show("file:///android_asset/form.html");
		a.onBackPressed();
		result(a);
		assertEquals("back_pressed", AppHarness.told(206, 2, "error"));
		a = show("file:///android_asset/form.html");
		// A load error is reported as status 2 under error, carrying the error's description.
		shadowOf(a.webView).getWebViewClient().onReceivedError(a.webView, -2, "net::ERR_FAILED", "x");
		result(a);
		assertEquals("net::ERR_FAILED", AppHarness.told(206, 2, "error"));
	}

	@Test
	public void zoomFollowsWebviewzoom() {
		h = AppHarness.start();
		// Zoom is applied when a web view opens. Setting 0 after w was built leaves w zoomable,
		// while the next web view gets no zoom controls.
		h.set("*webviewzoom", "1");
		WebView w = show("file:///android_asset/z.html").webView;
		h.set("*webviewzoom", "0");
		assertTrue(w.getSettings().getBuiltInZoomControls());
		assertFalse(show("file:///android_asset/z.html").webView.getSettings().getBuiltInZoomControls());
	}
}
