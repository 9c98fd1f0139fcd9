package com.lanrera.camera;

public class GMicr {
	public static void handleMicr(String source, String target) {
	}

	public static void handleclipRectImage(String source, String target) {
	}
}
