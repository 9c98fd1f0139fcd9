/*
 * Checks push registration and message handling. The sync server is a local HttpServer that
 * records each POST body, and GConstants.SYNC_SERVER_URL points at it. Registration and messages
 * are handled in GCMIntentService, which deliver() builds from the next started service and waits
 * on until it stops itself. 0xe6 is 230, so registration and messages share one code and differ by
 * name.
 */
package com.lanrera.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lanrera.embedbrow.GUtils;
import com.openda.apps.qxmobilewarehouse.GCMIntentService;
import com.openda.apps.qxmobilewarehouse.GMainActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
	HttpServer srv;
	List<String> got = new CopyOnWriteArrayList<>();
	AppHarness app;
	Application ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		srv.createContext("/sync", x -> {
			got.add(new String(x.getRequestBody().readAllBytes()));
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		srv.start();
		// Set before the app starts, so registration uses the local URL.
		GConstants.SYNC_SERVER_URL = "http://127.0.0.1:" + srv.getAddress().getPort() + "/sync";
		app = AppHarness.start();
	}

	@After
	public void tearDown() {
		GConstants.SYNC_SERVER_URL = "";
		GoDBVMActivity.addToNotificationBar = GoDBVMActivity.launchOnNotification = false;
		srv.stop(0);
	}

	void deliver() throws InterruptedException {
		AppHarness.idle();
		// startCommand(0, 1) hands the intent to the service; polling isStoppedBySelf waits up to
		// ten seconds for the work to finish.
		ServiceController<GCMIntentService> s = Robolectric.buildService(GCMIntentService.class, shadowOf(ctx).getNextStartedService()).create().startCommand(0, 1);
		for (int i = 0; i < 200 && !shadowOf(s.get()).isStoppedBySelf(); i++) Thread.sleep(50);
	}

	void push(String text) throws InterruptedException {
		// A broadcast with the receive action leads to a service start, which deliver() then runs.
		ctx.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", text));
		deliver();
	}

	@Test
	public void registerAndUnregister() throws Exception {
		app.set("*devnotifications", "12345");
		deliver();
		// Registration posts "regid=...&register=1&projectid=..." to the sync server and reports
		// the registration id.
		assertEquals("regid-12345", AppHarness.await(230, 1, "notification_registered"));
		assertEquals("regid=regid-12345&register=1&projectid=12345", got.get(0));
		assertEquals("12345", app.activity.onGoDBGetOsVar("*gcmprojectid"));
		// An empty value unregisters with register=0; repeating it with nothing registered gives
		// status 4.
		app.set("*devnotifications", "");
		assertEquals("regid-12345", AppHarness.await(230, 2, "notification_unregistered"));
		assertEquals("regid=regid-12345&register=0&projectid=12345", got.get(1));
		app.set("*devnotifications", "");
		assertNotNull(AppHarness.told(230, 4, "notification_unregistration_error"));
		// With no sync server URL, registration fails with "no sync server set".
		GConstants.SYNC_SERVER_URL = "";
		app.set("*devnotifications", "12345");
		deliver();
		assertEquals("no sync server set", AppHarness.await(230, 4, "notification_registration_error"));
	}

	@Test
	public void messageWhileRunning() throws Exception {
		push("hi");
		assertEquals("hi", AppHarness.await(0xe6, 1, "notification_received"));
	}

	@Test
	public void messageWhileNotRunningIsKeptShownAndPostedAtInit() throws Exception {
		app.set("*addtonotificationbar", "1");
		app.set("*launchonnotification", "1");
		app.controller.pause().stop().destroy();
		push("m1");
		push("m2");
		assertEquals("m1\u00fem2", GUtils.getSharedPref(ctx, "pending_notifications"));
		Notification n = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("m2", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(GMainActivity.class.getName(), shadowOf(ctx).getNextStartedActivity().getComponent().getClassName());
		// start() clears the log, so the two notifies counted come from this launch alone: the
		// kept messages, in order with m2 last. The preference is then emptied.
		AppHarness.start();
		assertEquals("m2", AppHarness.told(0xe6, 1, "notification_received"));
		assertEquals(2, AppHarness.log().stream().filter(l -> l.contains("notification_received")).count());
		assertEquals("", GUtils.getSharedPref(ctx, "pending_notifications"));
	}

	@Test
	public void addToNotification() {
		app.set("*addtonotification", "hello");
		Notification n = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("hello", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Tapping the notification opens GMainActivity.
		assertEquals(GMainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
