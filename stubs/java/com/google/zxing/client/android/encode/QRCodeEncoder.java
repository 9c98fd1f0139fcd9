package com.google.zxing.client.android.encode;

import java.io.File;

public final class QRCodeEncoder {
	public static void encodeQRCodeAsBitmap(String contents, File file) throws Exception {
	}
}
