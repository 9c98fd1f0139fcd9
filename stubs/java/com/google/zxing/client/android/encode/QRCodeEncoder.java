/*
 * Stand-in for the QRCodeEncoder of ZXing's Android client that the project carried (no registry
 * serves it, and encodeQRCodeAsBitmap is in no published ZXing). Written from its caller
 * (*qrscan_encode): the QR code is made by com.google.zxing:core and written as a PNG.
 */
package com.google.zxing.client.android.encode;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;

public final class QRCodeEncoder {
	/**
	 * The size is fixed here, whereas the ZXing client's QRCodeEncoder takes its dimension as a
	 * constructor argument.
	 */
	private static final int SIZE = 400;

	public static void encodeQRCodeAsBitmap(String contents, File file) throws Exception {
		BitMatrix matrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, SIZE, SIZE);
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
		Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
