/*
 * A callback for keyboard show and hide changes, with an estimate of the keyboard's size.
 */
package com.lanrera.activity;

public interface OnGKeyboardVisibilityListener {
	public void onGVisibilityChanged(boolean visible, int estimatedKeyboardSize);
}
