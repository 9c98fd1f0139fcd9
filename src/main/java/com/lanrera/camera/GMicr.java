/*
 * Both handlers share one pipeline: read decodes the source file, inkOf turns it into a mask of
 * stand-out pixels, and the handler picks a region from that mask. save then writes the crop and
 * posts the outcome. Each call is synchronous and holds the full image, its pixels and the mask in
 * memory at once.
 */
package com.lanrera.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.lanrera.activity.GoDBVMActivity;
import com.lanrera.embedbrow.GUtils;

import java.io.FileOutputStream;

/**
 * Image regions. A pixel "stands out" when its brightness differs by more than THRESHOLD from the
 * background, the mean brightness of the image's border.
 * handleclipRectImage writes the bounding box of the largest connected region of such pixels
 * (216); handleMicr writes the full-width strip of the lowest band of rows holding such pixels, the
 * MICR code line along the bottom of a cheque (217). Status 1 done (value: target), 2 error.
 */
public class GMicr {

	/**
	 * On the 0 to 255 brightness scale: with a border mean of 200, pixels at 135 or darker stand
	 * out, and none can be 65 brighter.
	 */
	static final int THRESHOLD = 64;

	public static void handleMicr(String source, String target) {
		Bitmap bitmap = read(source);
		if (bitmap == null) {
			post(217, 2, "detectocr", "couldnt read " + source);
			return;
		}
		boolean[] ink = inkOf(bitmap);
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int bottom = -1, top = -1;
		// Scans upward from the bottom row: the first marked row becomes bottom, marked rows above
		// it move top up, and the first unmarked row after that ends the band. With marks on rows
		// 90 to 95 and 40 to 50 of 100, the strip is rows 90 to 95.
		for (int y = h - 1; y >= 0; y--) {
			boolean marked = false;
			for (int x = 0; x < w && !marked; x++)
				marked = ink[y * w + x];
			if (marked && bottom < 0)
				bottom = y;
			if (marked)
				top = y;
			else if (bottom >= 0)
				break;
		}
		if (bottom < 0) {
			post(217, 2, "detectocr", "no code line found");
			return;
		}
		save(217, "detectocr", Bitmap.createBitmap(bitmap, 0, top, w, bottom - top + 1), target);
	}

	public static void handleclipRectImage(String source, String target) {
		Bitmap bitmap = read(source);
		if (bitmap == null) {
			post(216, 2, "imageclipmaxrect", "couldnt read " + source);
			return;
		}
		boolean[] ink = inkOf(bitmap);
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		// Sized to the pixel count, which is enough because each pixel is cleared when pushed and
		// so is pushed at most once.
		int[] stack = new int[ink.length];
		int[] best = null;
		int bestCount = 0;
		// flood fill of each region; ink is cleared as it is visited
		for (int start = 0; start < ink.length; start++) {
			if (!ink[start]) continue;
			int n = 0, count = 0;
			// Holds min x, min y, max x and max y, started beyond the image so the first pixel
			// sets all four.
			int[] box = { w, h, -1, -1 };
			stack[n++] = start;
			ink[start] = false;
			while (n > 0) {
				int p = stack[--n], x = p % w, y = p / w;
				count++;
				box[0] = Math.min(box[0], x);
				box[1] = Math.min(box[1], y);
				box[2] = Math.max(box[2], x);
				box[3] = Math.max(box[3], y);
				// Only the four side neighbours are linked, so diagonal pixels join a region only
				// through a shared side; -1 marks a neighbour off the image.
				int[] next = { x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, y > 0 ? p - w : -1, y < h - 1 ? p + w : -1 };
				for (int q : next) {
					if (q >= 0 && ink[q]) {
						ink[q] = false;
						stack[n++] = q;
					}
				}
			}
			// Strict > keeps the earlier region on a tie, the one whose first pixel comes first in
			// row order.
			if (count > bestCount) {
				bestCount = count;
				best = box;
			}
		}
		if (best == null) {
			post(216, 2, "imageclipmaxrect", "no rectangle found");
			return;
		}
		// The box's max values are inclusive, hence the +1: x 10 to 19 and y 5 to 9 crop 10 by 5
		// pixels.
		save(216, "imageclipmaxrect", Bitmap.createBitmap(bitmap, best[0], best[1], best[2] - best[0] + 1, best[3] - best[1] + 1), target);
	}

	static Bitmap read(String source) {
		byte[] data = GUtils.getFileContent(source);
		return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/** Marks the pixels that stand out from the background. */
	static boolean[] inkOf(Bitmap bitmap) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] px = new int[w * h];
		bitmap.getPixels(px, 0, w, 0, 0, w, h);
		long sum = 0;
		int n = 0;
		for (int i = 0; i < px.length; i++) {
			int x = i % w, y = i / w;
			// Brightness with weights 0.299, 0.587 and 0.114 in thousandths; pure white gives 255
			// * 1000 / 1000 = 255.
			px[i] = (((px[i] >> 16) & 0xff) * 299 + ((px[i] >> 8) & 0xff) * 587 + (px[i] & 0xff) * 114) / 1000;
			// Only border pixels feed the background mean; a 1 by 1 image counts its single pixel.
			if (x == 0 || y == 0 || x == w - 1 || y == h - 1) {
				sum += px[i];
				n++;
			}
		}
		int bg = (int) (sum / n);
		boolean[] ink = new boolean[px.length];
		for (int i = 0; i < px.length; i++)
			ink[i] = Math.abs(px[i] - bg) > THRESHOLD;
		return ink;
	}

	static void save(int code, String name, Bitmap out, String target) {
		try {
			FileOutputStream fos = new FileOutputStream(target);
			// A target ending in .png, in any case, is written as PNG; anything else as JPEG at
			// quality 100.
			out.compress(target.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
			post(code, 1, name, target);
		} catch (Exception e) {
			Log.e("GoDB", "couldnt save to file " + target);
			post(code, 2, name, "couldnt save to file " + target);
		}
	}

	static void post(int code, int status, String name, String value) {
		if (GoDBVMActivity.gWrap != null)
			GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc, code, status, name, value);
	}
}
