package com.lanrera.activity;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

public class DrawOnTop extends View {
	public DrawOnTop(Context context) {
		super(context);
	}

	public void setParams(int screenWidth, int screenHeight, JSONObject overlayRect) {
	}
}
