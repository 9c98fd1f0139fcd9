/*
 * Exercises device-level os variables and callbacks of GoDBVMActivity, from contact and image
 * picking to USB, keyboard, power and device facts. onGoDBGetOsVar answers some commands directly,
 * while AppHarness.set runs others along with their posted work. Outcomes are read back from
 * notifies in the log. P serves fixed rows under the contacts and media authorities so that
 * lookups find data.
 */
package com.lanrera.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Rect;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore.Images;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceCommandsTest {
	/**
	 * Answers every query from the URI path alone. Images give one _data path, phones one number
	 * and emails one address. Any other path gives one contact with id 1, named Ann, who has a
	 * phone.
	 */
	public static class P extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			String path = u.getPath();
			MatrixCursor c;
			if (path.contains("images")) (c = new MatrixCursor(new String[] {"_data"})).addRow(new Object[] {"/sdcard/x.jpg"});
			else if (path.contains("phones")) (c = new MatrixCursor(new String[] {"data1"})).addRow(new Object[] {"555"});
			else if (path.contains("emails")) (c = new MatrixCursor(new String[] {"data1"})).addRow(new Object[] {"a@b.c"});
			else (c = new MatrixCursor(new String[] {"_id", "display_name", "has_phone_number"})).addRow(new Object[] {"1", "Ann", "1"});
			return c;
		}
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * The providers are set up after start, so only lookups made after launch reach P.
	 */
	static AppHarness startWithData() {
		AppHarness h = AppHarness.start();
		Robolectric.setupContentProvider(P.class, "com.android.contacts");
		Robolectric.setupContentProvider(P.class, "media");
		return h;
	}

	/**
	 * Checks that the last started activity was a pick of the expected content at that request
	 * code. It then feeds back the result and runs what the activity posts.
	 */
	static void picked(AppHarness h, Uri from, int code, int result, Intent data) {
		IntentForResult i = shadowOf(h.activity).getNextStartedActivityForResult();
		assertEquals(code, i.requestCode);
		assertEquals(Intent.ACTION_PICK, i.intent.getAction());
		assertEquals(from, i.intent.getData());
		shadowOf(h.activity).receiveResult(i.intent, result, data);
		AppHarness.idle();
	}

	@Test
	public void fetchContacts() throws Exception {
		AppHarness h = startWithData();
		// The fetch returns an empty string at once. The JSON arrives later from another thread as
		// code 0xcf status 2 "done", joining P's contact, phone and email rows into one record, so
		// await polls for it.
		assertEquals("", h.activity.onGoDBGetOsVar("*fetchcontacts"));
		assertEquals("[{\"ID\":\"1\",\"DISPLAY_NAME\":\"Ann\",\"PHONE_NUMBERS\":[\"555\"],\"EMAILS\":[\"a@b.c\"]}]", AppHarness.await(0xcf, 2, "done"));
	}

	@Test
	public void pickSingleContactAndCancel() {
		AppHarness h = startWithData();
		// The command returns "1" when the picker is launched. The chosen contact is reported like
		// the full fetch, and 0xcf is 207, the same code as the request; a cancel is reported as
		// 207 status 3.
		assertEquals("1", h.activity.onGoDBGetOsVar("*picksinglecontact"));
		picked(h, Contacts.CONTENT_URI, 207, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/1")));
		assertTrue(AppHarness.told(0xcf, 2, "done").contains("\"DISPLAY_NAME\":\"Ann\",\"PHONE_NUMBERS\":[\"555\"]"));
		h.activity.onGoDBGetOsVar("*picksinglecontact");
		picked(h, Contacts.CONTENT_URI, 207, Activity.RESULT_CANCELED, null);
		assertEquals("cancelled", AppHarness.told(207, 3, "pick_single_contact"));
	}

	@Test
	public void pickImage() {
		AppHarness h = startWithData();
		assertEquals("1", h.activity.onGoDBGetOsVar("*pickimage"));
		// The picked URI is resolved through the provider's _data column, and that file path is
		// reported as code 214.
		picked(h, Images.Media.EXTERNAL_CONTENT_URI, 214, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/5")));
		assertEquals("/sdcard/x.jpg", AppHarness.told(214, 1, "picture_path"));
	}

	@Test
	public void usbEvents() throws Exception {
		AppHarness h = AppHarness.start();
		// Once registered, attach and detach broadcasts become code 215 notifies with status 1 and
		// 2.
		h.set("*registerforusbevents", "");
		h.activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
		assertNotNull(AppHarness.await(215, 1, "ACTION_USB_DEVICE_ATTACHED"));
		// A device with vendor 1, product 2 and no configurations, carried in EXTRA_DEVICE of the
		// detach broadcast.
		UsbDevice d = new UsbDevice.Builder("/dev/bus/usb/001/002", 1, 2, 0, 0, 0, null, null, "1", new UsbConfiguration[0], "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
		h.activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, d));
		assertNotNull(AppHarness.await(215, 2, "ACTION_USB_DEVICE_DETACHED"));
	}

	@Test
	public void messageBox() {
		AppHarness h = AppHarness.start();
		h.activity.onGoDBMessageBox("T", "M", 0);
		// Idling runs any posted work before the latest dialog is looked up.
		AppHarness.idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals("T", shadowOf(d).getTitle());
		assertEquals("M", shadowOf(d).getMessage());
	}

	@Test
	public void playSound() {
		AppHarness h = AppHarness.start();
		// Giving every data source an empty MediaInfo lets the shadow player prepare beep.wav, so
		// it can reach STARTED.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
		h.activity.onGoDBPlaySound("beep.wav");
		AppHarness.idle();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(h.activity.player).getState());
	}

	@Test
	public void statusBar() {
		AppHarness h = AppHarness.start();
		// The status bar reports hidden ("0") at launch, and each *showstatusbar value is then
		// reflected back.
		assertEquals("0", h.activity.onGoDBGetOsVar("*statusbarstatus"));
		h.set("*showstatusbar", "1");
		assertEquals("1", h.activity.onGoDBGetOsVar("*statusbarstatus"));
		h.set("*showstatusbar", "0");
		assertEquals("0", h.activity.onGoDBGetOsVar("*statusbarstatus"));
	}

	@Test
	public void keyboard() {
		AppHarness h = AppHarness.start();
		// Showing the keyboard makes the hidden text field visible; *setnativekeyboardtype then
		// changes only its input class.
		h.activity.onKeyboardHideShow(1);
		AppHarness.idle();
		assertEquals(View.VISIBLE, h.activity.hiddenText.getVisibility());
		h.set("*setnativekeyboardtype", "NUMBERPAD");
		assertEquals(InputType.TYPE_CLASS_NUMBER, h.activity.hiddenText.getInputType() & InputType.TYPE_MASK_CLASS);
		h.set("*setnativekeyboardtype", "TEXT");
		assertEquals(InputType.TYPE_CLASS_TEXT, h.activity.hiddenText.getInputType() & InputType.TYPE_MASK_CLASS);
		h.activity.onKeyboardHideShow(0);
		AppHarness.idle();
		assertEquals(View.GONE, h.activity.hiddenText.getVisibility());
		View root = h.activity.findViewById(android.R.id.content).getRootView();
		Rect r = new Rect();
		root.getWindowVisibleDisplayFrame(r);
		int height = root.getHeight();
		// Making the root 300 pixels taller than the visible frame is read as a keyboard of that
		// height: open (211/1) and height 300 (211/2). Restoring the height reports closed
		// (211/3).
		root.layout(0, 0, root.getWidth(), r.bottom + 300);
		root.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals("1", AppHarness.told(211, 1, "keyboard_open"));
		assertEquals("300", AppHarness.told(211, 2, "keyboard_height"));
		root.layout(0, 0, root.getWidth(), height);
		root.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals("1", AppHarness.told(211, 3, "keyboard_closed"));
	}

	@Test
	public void wakeLock() {
		AppHarness h = AppHarness.start();
		h.set("*wakelock", "1");
		// Two acquires followed by one release leave the lock free, so a repeated acquire does not
		// stack.
		h.set("*wakelock", "1");
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		h.set("*wakelock", "0");
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void longPress() {
		AppHarness h = AppHarness.start();
		h.set("*detectlp", "1");
		h.activity.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 40, 20, 0));
		// Advancing the looper 1100 ms with the finger still down passes the long-press delay. The
		// press is then reported as a touch of type 3 at (40,20).
		ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertTrue(AppHarness.log().contains("onGoDBTouch x=40 y=20 type=3"));
	}

	@Test
	public void deviceFacts() {
		AppHarness h = AppHarness.start();
		GoDBVMActivity a = h.activity;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
		TelephonyManager tm = a.getSystemService(TelephonyManager.class);
		shadowOf(tm).setDeviceId("42");
		shadowOf(tm).setDataEnabled(true);
		// Registering tm for the default data subscription makes lookups by that id return this
		// manager with data enabled, giving *GET3GSTATE 1.
		shadowOf(tm).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), tm);
		String[] q = {"*PLATFORM", "*EXEDIR", "*externalstoragedirectory", "*networkstate", "*SCREENDENSITY", "*ANDROIDBUILDINT", "*ANDROIDBUILDSTR", "*isrunningonemulator", "*isdevicerooted", "*iscameraautofocus", "*devppi", "*IMEI", "*GET3GSTATE", "*issoftkeyboardopen"};
		StringBuilder sb = new StringBuilder();
		for (String s : q) sb.append(a.onGoDBGetOsVar(s)).append('|');
		String dir = GoDBVMActivity.appPath.substring(0, GoDBVMActivity.appPath.lastIndexOf('/') + 1);
		// Answers are joined with "|" in query order. *PLATFORM is "Android" plus width "X"
		// height, and *EXEDIR is the app path up to its last slash. IMEI 42 comes from setDeviceId
		// and autofocus 1 from the system feature; the two build values come from the SDK
		// Robolectric runs.
		assertEquals("Android" + a.deviceScrWidth + "X" + a.deviceScrHeight + "|" + dir + "|" + Environment.getExternalStorageDirectory().getAbsolutePath() + "|1|1.0|35|15|0|0|1|160|42|1|0|", sb.toString());
		// *deviceresolution replaces what *PLATFORM reports.
		h.set("*deviceresolution", "Android320X480");
		assertEquals("Android320X480", a.onGoDBGetOsVar("*PLATFORM"));
	}
}
