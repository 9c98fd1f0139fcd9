/*
 * Extraction runs before super.onCreate, so the bundle handed to the parent activity already holds
 * the path under "bdbname".
 */
package com.openda.apps.qxmobilewarehouse;

import android.os.Bundle;

import com.lanrera.activity.GoDBVMActivity;
import com.lanrera.embedbrow.GUtils;

/**
 * The launcher: extracts the app's assets into its files folder and starts the engine on the
 * extracted .bdb.
 */
public class GMainActivity extends GoDBVMActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		String folder = getFilesDir().getAbsolutePath() + "/";
		String bdbName = GUtils.extractResourcesNew(this, getAssets(), folder);
		Bundle b = savedInstanceState == null ? new Bundle() : savedInstanceState;
		// A null name from extraction is stored as null rather than as the bare folder path.
		b.putString("bdbname", bdbName == null ? null : folder + bdbName);
		super.onCreate(b);
	}
}
