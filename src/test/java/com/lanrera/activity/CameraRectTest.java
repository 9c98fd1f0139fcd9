/*
 * Checks the camera screen opened by the rectangle, preview and OCR commands. open() issues the
 * command, builds GCameraActivity from the intent the main activity started, and creates its
 * surface so the camera is opened. shoot() hands a 1280x960 JPEG to the picture callback as the
 * hardware would. Results come back as code 200 notifies: status 1 success, 2 failure, 4 a
 * configured rectangle. Statics on GCameraActivity and GoDBVMActivity.flashEnable outlive an
 * activity, so down() resets them.
 */
package com.lanrera.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.MotionEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraRectTest {
	AppHarness h;
	String f;

	@Before
	public void up() {
		h = AppHarness.start();
		f = new File(h.activity.getCacheDir(), "c.jpg").getPath();
		// The activity later opens the camera and sees these sizes. Both preview sizes are 4:3,
		// and among the picture sizes only 1280x960 shares that ratio.
		Camera c = Camera.open();
		c.getParameters().set("preview-size-values", "320x240,640x480");
		c.getParameters().set("picture-size-values", "800x480,1280x960");
		c.release();
	}

	@After
	public void down() {
		GCameraActivity.rectconfigure = GCameraActivity.need_autofocus = false;
		GCameraActivity.enableconfigpoints = null;
		GCameraActivity.orgRect = null;
		ShadowCamera.clearCameraInfo();
		GoDBVMActivity.flashEnable = false;
	}

	GCameraActivity open(String cmd, String val) {
		h.set(cmd, val);
		IntentForResult r = shadowOf(h.activity).getNextStartedActivityForResult();
		GCameraActivity cam = Robolectric.buildActivity(GCameraActivity.class, r.intent).setup().get();
		cam.surfaceCreated(cam.surfaceHolder);
		return cam;
	}

	void shoot(GCameraActivity cam) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
		cam.myPictureCallback_JPG.onPictureTaken(o.toByteArray(), cam.camera);
	}

	/**
	 * Builds the rectangle JSON at X 10, Y 20 with H 70; more adds keys inside Rect, e.g.
	 * rect(110, "") gives {"Rect":{"X":10,"Y":20,"W":110,"H":70}}.
	 */
	static String rect(int w, String more) {
		return "{\"Rect\":{\"X\":10,\"Y\":20,\"W\":" + w + ",\"H\":70" + more + "}}";
	}

	@Test
	public void launchCropsToTheRectangle() throws Exception {
		// A W of 5000 lies past the screen, so the picture is refused with "Camera border
		// Parameter Mismatch" and no file is written.
		GCameraActivity cam = open("*launchcamerawithrect", f + "|" + rect(5000, ""));
		shoot(cam);
		assertFalse(new File(f).exists());
		assertNull(AppHarness.told(200, 1, "picture_status"));
		assertEquals("Camera border Parameter Mismatch", AppHarness.told(200, 2, "picture_status"));
		assertTrue(cam.isFinishing());
		h.set("*flashenable", "1");
		cam = open("*launchcamerawithrect", f + "|" + rect(110, ""));
		assertEquals(rect(110, ""), cam.getIntent().getStringExtra("OVERLAY_RECT"));
		assertEquals("on", cam.camera.getParameters().getFlashMode());
		// The picture size of the preview's 4:3 ratio, 1280x960, is chosen over 800x480.
		assertEquals(1280, cam.mResolutionSize.width);
		shoot(cam);
		Bitmap b = ImageRegionTest.read(f);
		// W and H act as right and bottom edges: X 10 to W 110 gives 100, Y 20 to H 70 gives 50.
		// These are scaled from screen to picture pixels; e.g. on a 480-wide screen the width
		// would be (int)(100*1280/480) = 266.
		assertEquals((int) (100 * 1280f / cam.deviceScrWidth), b.getWidth());
		assertEquals((int) (50 * 960f / cam.deviceScrHeight), b.getHeight());
		assertEquals("success", AppHarness.told(200, 1, "picture_status"));
		assertTrue(cam.isFinishing());
	}

	@Test
	public void configureDragsEnabledCorners() {
		// Only corner 2 is enabled. The drag from (10,20) leaves that corner where it is, while
		// the drag from (110,70) to (150,90) moves the bottom-right corner, as the resulting Rect
		// shows.
		GCameraActivity cam = open("*launchcamerawithrect", f + "|" + rect(110, ",\"rectconfigure\":true,\"enableconfigpoints\":[2]"));
		assertEquals("Save Configure", cam.buttonTakePicture.getText());
		int[][] drag = { { 10, 20, 40, 40 }, { 110, 70, 150, 90 } };
		for (int[] d : drag) {
			touch(cam, MotionEvent.ACTION_DOWN, d[0], d[1]);
			touch(cam, MotionEvent.ACTION_MOVE, d[2], d[3]);
			touch(cam, MotionEvent.ACTION_UP, d[2], d[3]);
		}
		assertEquals("Rect(10, 20 - 150, 90)", GCameraActivity.orgRect.toString());
		// In configure mode the button saves instead of shooting, and the rectangle is reported
		// with status 4.
		cam.buttonTakePicture.performClick();
		assertEquals("Rect(10, 20 - 150, 90)", AppHarness.told(200, 4, "Rectangle"));
	}

	@Test
	public void withNoPictureSizeOfThePreviewRatioTheLargestIsUsed() {
		Camera c = Camera.open();
		// Neither picture size here is 4:3, so the widest, 1000x560, is used.
		c.getParameters().set("picture-size-values", "800x480,1000x560");
		c.release();
		assertEquals(1000, open("*startocr", "eng|" + f).mResolutionSize.width);
	}

	static void touch(GCameraActivity cam, int a, int x, int y) {
		// Dispatching through the decor view routes the event to whatever view is at that point,
		// as a real touch would.
		cam.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, a, x, y, 0));
	}

	@Test
	public void withNoRectangleTheWholePictureIsSaved() throws Exception {
		// Without a rectangle the whole 960-pixel-high picture is kept. Success is reported only
		// once the main activity receives the camera's result.
		GCameraActivity cam = open("*showcamerapreviewint", f);
		Intent i = cam.getIntent();
		assertEquals(f, i.getStringExtra("CAPT_FILE"));
		shoot(cam);
		assertEquals(960, ImageRegionTest.read(f).getHeight());
		// Robolectric does not pass results between activities, so the camera's result code and
		// intent are handed back here.
		shadowOf(h.activity).receiveResult(i, shadowOf(cam).getResultCode(), shadowOf(cam).getResultIntent());
		assertEquals("success", AppHarness.told(200, 1, "picture_status"));
		assertNull(AppHarness.told(200, 2, "picture_status"));
		cam = open("*startocr", "eng|" + f);
		// Flash is off because down() reset flashEnable and this test never sets *flashenable.
		assertEquals("off", cam.camera.getParameters().getFlashMode());
	}
}
