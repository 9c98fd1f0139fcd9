/*
 * Robolectric tests that drive the activity's native commands and check what came out of them.
 * Each test starts a fresh AppHarness and issues a command in one of two ways: h.set with a
 * *-prefixed name, or a direct call to an activity callback followed by idle(). It then reads the
 * outcome back through told(code, status, name), the shadow activity's queue of started intents,
 * toasts, or shadow system services. The helpers click and handled are shared by several tests:
 * click answers the newest dialog, and handled makes an intent resolvable.
 */
package com.lanrera.activity;

import static com.lanrera.activity.AppHarness.idle;
import static com.lanrera.activity.AppHarness.told;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.webkit.MimeTypeMap;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OtherCommandsTest {
	/**
	 * Presses the given button (BUTTON_POSITIVE or BUTTON_NEGATIVE) on the most recently shown
	 * dialog, then idles so the button's listener has finished before the caller asserts. If the
	 * latest dialog is not an AlertDialog, this fails with a ClassCastException. If no dialog was
	 * shown, it fails with a NullPointerException.
	 */
	static void click(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		idle();
	}

	/**
	 * Makes the shadow package manager resolve i to a made-up activity, x.app/x.app.A, so code
	 * that looks for a handler before starting an intent finds one. The intent given should be
	 * built with the same action, data and type that the activity will query.
	 */
	static void handled(Intent i) {
		ResolveInfo r = new ResolveInfo();
		r.activityInfo = new ActivityInfo();
		r.activityInfo.packageName = "x.app";
		r.activityInfo.name = "x.app.A";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(i, r);
	}

	@Test
	public void pickersPostThePickedValueOrCancel() {
		AppHarness h = AppHarness.start();
		// sd and ed bound the picker and cd is its current date. Confirming posts 20240101
		// although cd is 20230315, so a current date before sd comes back as sd.
		h.set("*pickdate", "sd=20240101&ed=20241231&cd=20230315");
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("20240101", told(98, 1, "pickdate"));
		// The dialog callback reopens the picker with only cd. It matches #PickDate here and
		// #picktime below, so the tag's case does not matter. Cancelling posts status 99 with the
		// text "cancel pressed".
		h.activity.onNativeDialogUrlCB("#PickDate", "cd=20240315");
		idle();
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("cancel pressed", told(99, 1, "pickdate"));
		// The time picker takes HHMM, and 0930 is posted back unchanged when OK is pressed.
		h.set("*picktime", "0930");
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("0930", told(98, 1, "picktime"));
		h.activity.onNativeDialogUrlCB("#picktime", "");
		idle();
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("cancel pressed", told(99, 1, "picktime"));
	}

	@Test
	public void gpsStartsReportsAndStops() {
		AppHarness h = AppHarness.start();
		// The command has four colon-separated fields: the START_GPS_LISTENER action, the provider
		// and two numbers. The three-field form further down is rejected with status 5, "Empty
		// Parameters".
		h.activity.onGPSListener(1, "START_GPS_LISTENER:gps:1000:0");
		idle();
		assertEquals("Started Listener for provider gps", told(202, 6, "Status"));
		LocationManager lm = (LocationManager) h.activity.getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location("gps");
		l.setLatitude(12.5);
		l.setLongitude(77.25);
		shadowOf(lm).simulateLocation(l);
		idle();
		// The report is pipe-separated and puts longitude 77.25 before latitude 12.5. It is
		// preceded by two 0.0 fields, which the Location built here leaves at zero.
		assertTrue(told(202, 1, "location_changed").startsWith("1|0.0|0.0|77.25|12.5|"));
		// Mode 0 stops the listener before a second fix is simulated.
		h.activity.onGPSListener(0, "");
		idle();
		shadowOf(lm).simulateLocation(l);
		idle();
		assertTrue(told(202, 1, "location_changed").startsWith("1|"));
		h.activity.onGPSListener(1, "START_GPS_LISTENER:gps:1000");
		idle();
		assertTrue(told(202, 5, "Error").startsWith("Empty Parameters"));
	}

	@Test
	public void recordAudioStartsAndEndsOnTheButton() {
		AppHarness h = AppHarness.start();
		// The recording goes to a.3gp in the cache directory. Setting the command reports
		// recording_started at once, and the dialog's positive button ends the recording.
		h.set("*recordaudio", new File(h.activity.getCacheDir(), "a.3gp").getPath());
		assertEquals("recording started", told(204, 1, "recording_started"));
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("recording ended", told(204, 1, "recording_ended"));
	}

	@Test
	public void otherAppsAreStartedWithTheirIntents() throws Exception {
		AppHarness h = AppHarness.start();
		ShadowActivity a = shadowOf(h.activity);
		// Each row holds a command, its argument and the expected intent action. A tel: URI
		// becomes ACTION_CALL, while http and geo URIs become ACTION_VIEW, and the URI itself is
		// carried unchanged as the intent data.
		String[][] cases = {{"*launchintent", "http://127.0.0.1/x", Intent.ACTION_VIEW}, {"*launchintent", "tel:123", Intent.ACTION_CALL},
			{"*launchintent", "geo:1,2", Intent.ACTION_VIEW}};
		for (String[] c : cases) {
			h.set(c[0], c[1]);
			Intent i = a.getNextStartedActivity();
			assertEquals(c[2], i.getAction());
			assertEquals(c[1], i.getDataString());
		}
		// Mapping pdf in the MIME table lets the activity derive application/pdf from the file
		// extension. With no activity resolving that type, nothing starts and a toast names the
		// type.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
		h.set("*launchintent", "file:///sdcard/a.pdf");
		assertNull(a.getNextStartedActivity());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There is no application/activity to handle type application/pdf"));
		// Once a handler is registered for exactly this data and type, the same command starts it
		// with the type set.
		handled(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/a.pdf"), "application/pdf"));
		h.set("*launchintent", "file:///sdcard/a.pdf");
		assertEquals("application/pdf", a.getNextStartedActivity().getType());

		File f = new File(h.activity.getCacheDir(), "v.mp4");
		// launchmime takes path|mime. A path that does not exist yet only shows a toast made of
		// "File Not found " followed by the path.
		h.set("*launchmime", f + "|video/mp4");
		assertEquals("File Not found " + f, ShadowToast.getTextOfLatestToast());
		f.createNewFile();
		String[][] files = {{"*launchmime", f + "|video/mp4", "video/mp4"}, {"*playvideo", f.getPath(), "video/*"},
			{"*playaudio", f.getPath(), "audio/*"}, {"*installapk", f.getPath(), "application/vnd.android.package-archive"}};
		for (String[] c : files) {
			h.set(c[0], c[1]);
			Intent i = a.getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, i.getAction());
			assertEquals(Uri.fromFile(f), i.getData());
			assertEquals(c[2], i.getType());
		}
		// launchactivity takes package|class, and an optional third field becomes the intent's
		// action.
		h.set("*launchactivity", "x.app|x.app.A");
		assertEquals(new ComponentName("x.app", "x.app.A"), a.getNextStartedActivity().getComponent());
		h.set("*launchactivity", "x.app|x.app.A|x.DO");
		assertEquals("x.DO", a.getNextStartedActivity().getAction());
	}

	@Test
	public void systemCameraPostsItsResult() {
		AppHarness h = AppHarness.start();
		String f = new File(h.activity.getCacheDir(), "p/c.jpg").getPath();
		h.set("*showcamerapreview", f);
		// With nothing resolving ACTION_IMAGE_CAPTURE, the command reports status 2 with this
		// message, leading space included.
		assertEquals(" This device does not support this feature", told(200, 2, "picture_status"));
		handled(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
		// the device's media store: Intent asks it to scan a file:// EXTRA_OUTPUT
		ContentProvider m = new ContentProvider() {
			public Bundle call(String m, String a, Bundle e) {
				Bundle o = new Bundle();
				o.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(a)));
				return o;
			}
			public boolean onCreate() { return true; }
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
			public String getType(Uri u) { return null; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		};
		// Attaching m under the MediaStore authority and registering it with the shadow resolver
		// routes this test's content resolver calls for that authority to m.
		ProviderInfo i = new ProviderInfo();
		i.authority = MediaStore.AUTHORITY;
		m.attachInfo(h.activity, i);
		ShadowContentResolver.registerProviderInternal(i.authority, m);
		h.set("*showcamerapreview", f);
		ShadowActivity.IntentForResult r = shadowOf(h.activity).getNextStartedActivityForResult();
		assertEquals(Uri.fromFile(new File(f)), r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// -1 is Activity.RESULT_OK, which the activity turns into "success" with status 1 under
		// code 200.
		shadowOf(h.activity).receiveResult(r.intent, -1, null);
		assertEquals("success", told(200, 1, "picture_status"));
	}

	@Test
	public void activityForResultAndActivityFacts() {
		AppHarness h = AppHarness.start();
		// pkg and act name the target activity, rescode becomes the request code, and gdata is
		// passed through as a string extra.
		String d = "pkg=x.app&act=x.app.A&rescode=300&gdata=hi";
		h.activity.onNativeDialogUrlCB("#launchactivityforresult", d);
		idle();
		// While the package manager does not know the activity, the launch reports
		// activity_not_found with status -2 under rescode 300.
		assertTrue(told(300, -2, "activity_not_found").startsWith("Activity x.app.A"));
		// FINDACTIVITY accepts the package and class either after a space and joined by a comma,
		// or joined by pipes, and answers "0" or "1".
		assertEquals("0", h.activity.onGoDBGetOsVar("*FINDACTIVITY x.app,x.app.A"));
		shadowOf(h.activity.getPackageManager()).addActivityIfNotPresent(new ComponentName("x.app", "x.app.A"));
		assertEquals("1", h.activity.onGoDBGetOsVar("*FINDACTIVITY x.app,x.app.A"));
		assertEquals("1", h.activity.onGoDBGetOsVar("*FINDACTIVITY|x.app|x.app.A"));
		h.activity.onNativeDialogUrlCB("#launchactivityforresult", d);
		idle();
		ShadowActivity.IntentForResult r = shadowOf(h.activity).getNextStartedActivityForResult();
		assertEquals(300, r.requestCode);
		assertEquals("hi", r.intent.getStringExtra("gdata"));
		// Result code 5 and the returned gdata extra come back as status 5 with the value "back"
		// under request 300.
		shadowOf(h.activity).receiveResult(r.intent, 5, new Intent().putExtra("gdata", "back"));
		assertEquals("back", told(300, 5, "gdata"));
		String p = h.activity.getPackageName();
		// GETACTIVITYINFO answers with JSON that includes a packageName field for the package
		// asked about.
		assertTrue(h.activity.onGoDBGetOsVar("*GETACTIVITYINFO|" + p).contains("\"packageName\":\"" + p + "\""));
	}

	@Test
	public void sendEmailNeedsTo() {
		AppHarness h = AppHarness.start();
		ShadowActivity a = shadowOf(h.activity);
		// The launch field is filled in by String.format: it is empty for a direct send and
		// "choose" for a chooser.
		String j = "{to:['a@x.y'],cc:['c@x.y'],bcc:['b@x.y'],subject:'S',message:'M',type:'text/plain',files:['file:///f.txt'],launch:'%s'}";
		h.set("*sendemail", String.format(j, ""));
		// Each address list goes out as a String array extra, and the files go out as a Uri list
		// under EXTRA_STREAM.
		Intent i = a.getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, i.getAction());
		assertEquals("a@x.y", i.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("c@x.y", i.getStringArrayExtra(Intent.EXTRA_CC)[0]);
		assertEquals("b@x.y", i.getStringArrayExtra(Intent.EXTRA_BCC)[0]);
		assertEquals("S", i.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("M", i.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("text/plain", i.getType());
		assertEquals(Uri.parse("file:///f.txt"), i.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0));
		h.set("*sendemail", String.format(j, "choose"));
		assertEquals(Intent.ACTION_CHOOSER, a.getNextStartedActivity().getAction());
		// With the to list removed, nothing is started.
		h.set("*sendemail", String.format(j, "").replace("to:['a@x.y'],", ""));
		assertNull(a.getNextStartedActivity());
	}

	@Test
	public void smsIsSent() {
		AppHarness h = AppHarness.start();
		// Sent through the default SmsManager, whose shadow keeps the destination and text of the
		// last message.
		h.activity.onSendSmsMessage("5551234", "hello", 0);
		idle();
		ShadowSmsManager.TextSmsParams p = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("5551234", p.getDestinationAddress());
		assertEquals("hello", p.getText());
	}
}
