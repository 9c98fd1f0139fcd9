package com.lanrera.misc;

import com.lanrera.activity.GoDBVMActivity;
import com.lanrera.embedbrow.GoDBWrap;

public class GMosambee {
	public static void handleMopsambeeSetOsVarVal(String value, GoDBWrap gWrap, GoDBVMActivity activity) {
	}
}
