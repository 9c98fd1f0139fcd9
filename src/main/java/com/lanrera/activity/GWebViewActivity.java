/*
 * Shows a page in a full-screen WebView and turns its outcome into this activity's result. The
 * JavaScript bridge returns RESULT_OK with three extras; a load error or the back key returns
 * RESULT_CANCELED with "error". The caller supplies the "url" and "dbpath" extras.
 */
package com.lanrera.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Full-screen web view of the "url" extra. The page returns its result by calling
 * GoDB.postNotify(notifydata, msgType, message) from JavaScript.
 */
public class GWebViewActivity extends Activity {
	protected WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		webView = new WebView(this);
		setContentView(webView);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		// Zoom follows the shared GoDBVMActivity.webViewZoomEnable, read once when the page opens.
		settings.setSupportZoom(GoDBVMActivity.webViewZoomEnable);
		settings.setBuiltInZoomControls(GoDBVMActivity.webViewZoomEnable);
		settings.setDatabaseEnabled(true);
		// The page's web databases are kept under the caller's "dbpath" extra.
		settings.setDatabasePath(getIntent().getStringExtra("dbpath"));
		// Exposed to the page as window.GoDB; only methods marked @JavascriptInterface can be
		// called from it.
		webView.addJavascriptInterface(new GWebViewNotify(), "GoDB");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Any load error ends the activity with the error's description.
				finishWithError(description);
			}
		});
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	/**
	 * Returns RESULT_CANCELED with the message under "error".
	 */
	protected void finishWithError(String error) {
		Intent intent = new Intent();
		intent.putExtra("error", error);
		setResult(RESULT_CANCELED, intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		// The error result is set before the default back handling closes the activity.
		finishWithError("back_pressed");
		super.onBackPressed();
	}

	class GWebViewNotify {
		@JavascriptInterface
		public void postNotify(String notifydata, String msgType, String message) {
			Intent intent = new Intent();
			intent.putExtra("notifydata", notifydata);
			intent.putExtra("msgType", msgType);
			intent.putExtra("message", message);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
