/*
 * Tests the QR commands end to end against ZXing core. *qrscan_encode must write a PNG that
 * MultiFormatReader can read back. *qrscan_all must start CaptureActivity with request 2000 and
 * pass on either its result or its cancellation. scan issues the command and checks the started
 * intent; each scan case then builds CaptureActivity from that intent and hands its result back to
 * the harness activity with receiveResult.
 */
package com.lanrera.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;

import com.google.zxing.*;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class QrScanTest {
	@Test
	public void encodeWritesAReadableScanPng() throws Exception {
		AppHarness h = AppHarness.start();
		h.set("*qrscan_encode", "HELLO-123");
		// The encoded image is expected as _scan.png in the same directory as the file at appPath.
		byte[] png = Files.readAllBytes(new File(new File(GoDBVMActivity.appPath).getParent(), "_scan.png").toPath());
		Bitmap b = BitmapFactory.decodeByteArray(png, 0, png.length);
		int w = b.getWidth(), ht = b.getHeight();
		int[] px = new int[w * ht];
		b.getPixels(px, 0, w, 0, 0, w, ht);
		BinaryBitmap bb = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, ht, px)));
		assertEquals("HELLO-123", new MultiFormatReader().decode(bb).getText());
	}

	@Test
	public void scanReturnsTheFirstCodeSeenOrCancelled() throws Exception {
		AppHarness h = AppHarness.start();
		ShadowActivity.IntentForResult i = scan(h);
		CaptureActivity ca = Robolectric.buildActivity(CaptureActivity.class, i.intent).setup().get();
		Camera cam = Camera.open();
		Camera.Size s = cam.getParameters().getPreviewSize();
		// The QR code is drawn s.height pixels square into the left part of a luminance plane that
		// is the preview width wide, with dark modules as 0 and the rest as 255. The buffer is
		// sized width*height*3/2, and its chroma tail is left at 128, since only the first
		// width*height bytes are read as luminance.
		BitMatrix m = new QRCodeWriter().encode("text 42", BarcodeFormat.QR_CODE, s.height, s.height);
		byte[] f = new byte[s.width * s.height * 3 / 2];
		Arrays.fill(f, (byte) 128);
		for (int y = 0; y < s.height; y++)
			for (int x = 0; x < s.width; x++)
				f[y * s.width + x] = (byte) (x < m.getWidth() && m.get(x, y) ? 0 : 255);
		// The frame is fed straight to the preview callback. The activity decodes it and finishes
		// on the first frame it can read.
		ca.onPreviewFrame(f, cam);
		assertTrue(ca.isFinishing());
		shadowOf(h.activity).receiveResult(i.intent, shadowOf(ca).getResultCode(), shadowOf(ca).getResultIntent());
		// Success is reported as status 1, with the format and the text joined by |.
		assertEquals("QR_CODE|text 42", AppHarness.told(2000, 1, "qrscan_all"));

		i = scan(h);
		ca = Robolectric.buildActivity(CaptureActivity.class, i.intent).setup().get();
		// Back gives RESULT_CANCELED, which is reported as status 2 with the text "cancelled".
		ca.onBackPressed();
		shadowOf(h.activity).receiveResult(i.intent, shadowOf(ca).getResultCode(), shadowOf(ca).getResultIntent());
		assertEquals("cancelled", AppHarness.told(2000, 2, "qrscan_all"));
	}

	/**
	 * Sets *qrscan_all, checks that the started intent targets CaptureActivity with request code
	 * 2000, and returns it so the caller can build the activity.
	 */
	private static ShadowActivity.IntentForResult scan(AppHarness h) {
		h.set("*qrscan_all", "1");
		ShadowActivity.IntentForResult i = shadowOf(h.activity).getNextStartedActivityForResult();
		assertEquals(2000, i.requestCode);
		assertEquals(CaptureActivity.class.getName(), i.intent.getComponent().getClassName());
		return i;
	}
}
