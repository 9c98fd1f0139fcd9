/*
 * Only keeps the activity; no renderer is set here.
 */
package com.lanrera.activity;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The engine's OpenGL screen. GUtils.detectOpenGLES20 answers false, so it is never built.
 */
public class GLView extends GLSurfaceView {
	GoDBVMActivity activity;

	public GLView(Context context, GoDBVMActivity activity) {
		super(context);
		this.activity = activity;
	}
}
