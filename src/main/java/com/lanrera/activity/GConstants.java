package com.lanrera.activity;

public class GConstants {
	public static String GCM_PROJECT_ID_TMPL = "";
}
