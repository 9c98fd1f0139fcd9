package com.lanrera.activity;

import android.app.Activity;

public class GWebViewActivity extends Activity {
}
