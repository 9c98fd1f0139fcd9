/*
 * Intercepts only the delete key and passes every other key to the normal EditText handling.
 */
package com.lanrera.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * The hidden text box: typed text reaches the engine through GoDBVMActivity.gTextWatcher, and a
 * delete key press goes to the engine as key 8.
 */
public class GEditText extends EditText {
	GoDBVMActivity activity;

	public GEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGActivity(GoDBVMActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Delete is consumed here by returning true, so the box's own text is left unchanged;
		// before the engine exists it falls through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_DEL && GoDBVMActivity.gWrap != null) {
			GoDBVMActivity.gWrap.onGoDBKeyDown(8);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
