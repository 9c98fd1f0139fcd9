/*
 * Checks two image commands on PNGs drawn here. image() paints dark rectangles on a light
 * background and saves the result to src. A command then reads src and writes the chosen region to
 * dst, reporting dst with status 1 or a failure with status 2.
 */
package com.lanrera.activity;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageRegionTest {
	/**
	 * JUnit makes a new instance per test, so these initialisers give every test its own started
	 * app and paths.
	 */
	AppHarness h = AppHarness.start();
	String src = new File(h.activity.getCacheDir(), "s.png").getPath();
	String dst = new File(h.activity.getCacheDir(), "d.png").getPath();

	void image(int w, int h, int[]... rects) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(Color.rgb(230, 225, 210));
		Paint p = new Paint();
		p.setColor(Color.rgb(30, 30, 40));
		for (int[] r : rects)
			c.drawRect(r[0], r[1], r[2], r[3], p);
		FileOutputStream o = new FileOutputStream(src);
		b.compress(Bitmap.CompressFormat.PNG, 100, o);
		o.close();
	}

	static Bitmap read(String f) throws Exception {
		try (FileInputStream i = new FileInputStream(f)) {
			return BitmapFactory.decodeStream(i);
		}
	}

	@Test
	public void clipKeepsTheLargestRegion() throws Exception {
		// The 80x60 block at (40,30)-(120,90) outweighs the 10x10 one, and the crop is exactly its
		// size.
		image(200, 150, new int[] { 150, 110, 160, 120 }, new int[] { 40, 30, 120, 90 });
		h.set("*imageclipmaxrect", src + "|" + dst);
		assertEquals(dst, AppHarness.told(216, 1, "imageclipmaxrect"));
		Bitmap b = read(dst);
		assertEquals(80, b.getWidth());
		assertEquals(60, b.getHeight());
		// A source name with an extra x points at no file, so the clip fails.
		h.set("*imageclipmaxrect", src + "x|" + dst);
		assertNotNull(AppHarness.told(216, 2, "imageclipmaxrect"));
	}

	@Test
	public void micrIsTheLowestBand() throws Exception {
		// The three small marks span y 90 to 102 and form the lowest band. The crop keeps the full
		// width of 300 and a height of 12.
		image(300, 120, new int[] { 20, 20, 200, 40 }, new int[] { 20, 90, 30, 100 }, new int[] { 60, 92, 70, 102 }, new int[] { 250, 91, 260, 99 });
		h.set("*detectocr", src + "|" + dst);
		assertEquals(dst, AppHarness.told(217, 1, "detectocr"));
		Bitmap b = read(dst);
		assertEquals(300, b.getWidth());
		assertEquals(12, b.getHeight());
		// A blank image has no band, so detection fails.
		image(300, 120);
		h.set("*detectocr", src + "|" + dst);
		assertNotNull(AppHarness.told(217, 2, "detectocr"));
	}
}
