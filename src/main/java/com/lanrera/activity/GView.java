/*
 * The engine is started lazily from the first non-zero size, so its starting size equals the
 * view's. Each draw has the engine fill the pixel buffer, which is then copied into a bitmap of
 * the same size.
 */
package com.lanrera.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.lanrera.embedbrow.GoDBWrap;

/**
 * The engine's screen: starts the engine once its size is known and draws the engine's frame.
 * Touches are left to the activity's onTouchEvent, which scales them.
 */
public class GView extends View {
	GoDBVMActivity activity;
	Bitmap frame;
	int[] pixels;

	public GView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGActivity(GoDBVMActivity activity) {
		this.activity = activity;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A zero size, as happens before layout, is skipped because createBitmap rejects it.
		if (w <= 0 || h <= 0) return;
		frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		pixels = new int[w * h];
		// Only the first sizing starts the engine; later size changes replace only the bitmap and
		// buffer, and the engine keeps the size it started with.
		if (GoDBVMActivity.gWrap == null && activity != null) {
			GoDBVMActivity.gWrap = new GoDBWrap();
			GoDBVMActivity.gWrap.startGoDB(activity, GoDBVMActivity.appPath, activity.deviceStr, w, h);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		GoDBWrap gWrap = GoDBVMActivity.gWrap;
		if (gWrap == null || frame == null) return;
		gWrap.paintGoDB(gWrap.tbc, pixels, frame.getWidth(), frame.getHeight());
		frame.setPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
		canvas.drawBitmap(frame, 0, 0, null);
	}
}
