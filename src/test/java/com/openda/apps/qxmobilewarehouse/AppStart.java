/*
 * Draws the started app's decor view into an ARGB_8888 bitmap of the view's current size, saves it
 * as a PNG and prints each engine log line with a "GoDBEngine: " prefix. It asserts nothing, so it
 * fails only if start-up, drawing or writing the file throws.
 */
package com.openda.apps.qxmobilewarehouse;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lanrera.activity.AppHarness;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: starts the app as Android would (mvn test -Dtest=AppStart), writes its window to
 * target/app-start.png and prints what the engine stand-in logged.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		AppHarness app = AppHarness.start();
		View root = app.activity.getWindow().getDecorView();
		// createBitmap throws if the decor view has not been laid out and its width or height is
		// 0.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The path is relative to the working directory, which must contain a target folder, or
		// FileOutputStream throws.
		try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Window written to target/app-start.png");
		for (String line : AppHarness.log())
			System.out.println("GoDBEngine: " + line);
	}
}
