/*
 * A view laid over the camera preview. setParams loads the rectangle into the shared
 * GCameraActivity.orgRect, onDraw strokes it in green, and onTouchEvent edits that same Rect in
 * place, so GCameraActivity sees the dragged edges with no copy back.
 */
package com.lanrera.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONObject;

/**
 * Draws the overlay rectangle ("Rect": X, Y and the right and bottom edges W, H, in screen pixels)
 * over the camera preview and keeps GCameraActivity.orgRect equal to it. In configure mode a corner
 * whose number is in GCameraActivity.enableconfigpoints (0 top-left, 1 top-right, 2 bottom-right,
 * 3 bottom-left) can be dragged.
 */
public class DrawOnTop extends View {

	Paint paint = new Paint();
	int corner = -1;

	public DrawOnTop(Context context) {
		super(context);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
		paint.setColor(Color.GREEN);
	}

	public void setParams(int screenWidth, int screenHeight, JSONObject overlayRect) {
		// Cleared first, so a missing or malformed "Rect" leaves no rectangle, and then nothing is
		// drawn or dragged.
		GCameraActivity.orgRect = null;
		try {
			JSONObject rect = overlayRect.getJSONObject("Rect");
			// Rect takes left, top, right and bottom, so W and H are edge positions: X 10, Y 20, W
			// 110, H 70 is a 100 by 50 box.
			GCameraActivity.orgRect = new Rect(rect.getInt("X"), rect.getInt("Y"), rect.getInt("W"), rect.getInt("H"));
		} catch (Exception e) {
			Log.d("GoDB", "no overlay rectangle");
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (GCameraActivity.orgRect != null)
			canvas.drawRect(GCameraActivity.orgRect, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Rect r = GCameraActivity.orgRect;
		if (!GCameraActivity.rectconfigure || r == null || GCameraActivity.enableconfigpoints == null)
			return false;
		int x = (int) event.getX();
		int y = (int) event.getY();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// the nearest enabled corner within 60 pixels of the touch is grabbed
			corner = -1;
			// Squared distances are compared, so no square root is needed; a corner 36 px right
			// and 48 px down is at 1296 + 2304 = 3600 and still counts, since <= is used.
			int best = 60 * 60;
			int[][] pts = { { r.left, r.top }, { r.right, r.top }, { r.right, r.bottom }, { r.left, r.bottom } };
			for (int i = 0; i < GCameraActivity.enableconfigpoints.length(); i++) {
				int p = GCameraActivity.enableconfigpoints.optInt(i, -1);
				// Entries outside 0 to 3, and entries that are not numbers (optInt gives -1), are
				// skipped.
				if (p < 0 || p > 3) continue;
				int d = (pts[p][0] - x) * (pts[p][0] - x) + (pts[p][1] - y) * (pts[p][1] - y);
				if (d <= best) {
					best = d;
					corner = p;
				}
			}
			// Returning false on the down event when no corner is near means this view gets no
			// further events of that gesture.
			return corner >= 0;
		}
		if (corner < 0) return false;
		if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP) {
			// Corners 0 and 3 own the left edge and 1 and 2 the right; 0 and 1 own the top and 2
			// and 3 the bottom. Dragging corner 2 to (300, 400) sets right to 300 and bottom to
			// 400.
			if (corner == 0 || corner == 3) r.left = x; else r.right = x;
			if (corner == 0 || corner == 1) r.top = y; else r.bottom = y;
			invalidate();
		}
		return true;
	}
}
