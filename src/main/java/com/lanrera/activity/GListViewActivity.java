/*
 * Runs an SQL query passed in the intent against a database opened through GDBHelper and shows the
 * result as a styled full-screen pick list, returning the tapped row's position and text. Static
 * setters parse styling strings with getIntVal into static fields that onCreate and
 * GDBCursorAdapter read, so they take effect only if set before the activity is created. The
 * static currentState flag makes onCreate skip setup while an earlier picker has not reset it.
 * Finishing, stopping and destroying the activity clear that flag. Errors end the activity with
 * RESULT_CANCELED and an "error" extra.
 */
package com.lanrera.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.lanrera.db.GDBHelper;
import com.lanrera.embedbrow.GUtils;
import com.openda.apps.qxmobilewarehouse.R;

public class GListViewActivity extends Activity {
	protected SQLiteDatabase db;
	protected ListView listView;
	protected TextView textView;
	protected ListAdapter adapter;
	protected Cursor cursor;
	protected String boundColumn = "";
	/**
	 * Default gradient for the divider and the highlight, also returned for any malformed color
	 * string. Both fields start out sharing this one array.
	 */
	protected static int[] def = { 0, 0xffff0000, 0 };
	GDBHelper gDb;

	public static int backGroundColor = 0;
	public static int foreGroundColor = 0xffffffff;
	public static int dividerWidth = 1;
	public static int textAlignment = Gravity.CENTER;
	public static int titleTextAlignment = Gravity.CENTER;
	/**
	 * A value of -1 means the layout's own value is kept for the title size, height and color.
	 */
	public static int titleTextSize = -1;
	public static int titleHeight = -1;
	public static int titleTextColor = -1;
	public static int[] dividerGradientColors = def;
	public static int[] highlightGradientColors = def;
	public static String title="";
	
	/**
	 * A "0x" prefix, in any case, is read as hex through a long and cast to int, so "0xffff0000"
	 * becomes the ARGB int -65536. Anything else goes through parseInt, and a parse failure
	 * returns defaultval. Spaces are not trimmed, so " 12" gives the default. A color of
	 * 0xffffffff parses to -1, which the title-color field treats as unset.
	 */
	public static int getIntVal(String str, int defaultval) {
		int rc = defaultval;
		if (str.toLowerCase().startsWith("0x")) {
			String hexDigits = str.substring(2);
			try {
				rc = (int) Long.valueOf(hexDigits, 16).longValue();
			} catch (Exception e) {
			}
		} else {
			try {
				rc = Integer.parseInt(str);
			} catch (Exception e) {
			}
		}
		return rc;
	}

	public static void setTitleHeight(String titleHeight) {
		GListViewActivity.titleHeight = getIntVal(titleHeight, -1);
	}

	public static void setDividerWidth(String dividerWidth) {
		GListViewActivity.dividerWidth = getIntVal(dividerWidth, 1);
	}

	public static void setBackGroundColor(String backGroundColor) {
		GListViewActivity.backGroundColor = getIntVal(backGroundColor, 0);
	}

	public static void setForeGroundColor(String foreGroundColor) {
		GListViewActivity.foreGroundColor = getIntVal(foreGroundColor, 0xffffffff);
	}

	public static void setListTextAlignment(String textAlignment) {
		GListViewActivity.textAlignment = getIntVal(textAlignment, Gravity.CENTER);
	}

	public static void setTitleTextAlignment(String textAlignment) {
		titleTextAlignment = getIntVal(textAlignment, Gravity.CENTER);
	}

	public static void setDividerGradientColors(String gradColorsStr) {
		dividerGradientColors = setColorsToArray(gradColorsStr);
	}

	public static void setHighlightGradientColors(String gradColorsStr) {
		highlightGradientColors = setColorsToArray(gradColorsStr);
	}

	public static void setTitleTextSize(String titleTextSize) {
		GListViewActivity.titleTextSize = getIntVal(titleTextSize, -1);
	}

	public static void setListTitleTextColor(String titleTextColor) {
		GListViewActivity.titleTextColor = getIntVal(titleTextColor, -1);
	}

	/**
	 * After the two GUtils.replace calls for "{" and "}", the string must split at commas into
	 * exactly three parts, or def is returned. Each part is parsed with default 0, so
	 * "0,0xffff0000,0" gives {0, -65536, 0}.
	 */
	private static int[] setColorsToArray(String gradColorsStr) {
		int[] rc = def;
		if (gradColorsStr == null)
			return rc;
		String str = GUtils.replace(gradColorsStr, "{", "");
		str = GUtils.replace(str, "}", "");
		String[] gradStr = str.split("\\,");
		if (gradStr == null)
			return rc;
		if (gradStr.length != 3)
			return rc;
		rc = new int[3];
		for (int i = 0; i < 3; i++) {
			rc[i] = getIntVal(gradStr[i], 0);
		}

		return rc;
	}

	/**
	 * 0 means no picker is set up. onCreate sets it to 1, and finding 1 makes it skip all setup.
	 */
	private static int currentState = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (currentState != 0)
			return;
		currentState = 1;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		setContentView(R.layout.listview);
		listView = findViewById(R.id.list);
		textView = findViewById(R.id.text);
		// An empty title hides the view with GONE, so it takes no space above the list.
		if (title != null && title.length() > 0) {
			textView.setVisibility(View.VISIBLE);
			textView.setText(title);
			textView.setEnabled(true);
		} else {
			textView.setText("");
			textView.setEnabled(false);
			textView.setVisibility(View.GONE);
		}
		if (titleTextSize != -1)
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);

		textView.setGravity(titleTextAlignment);
		if (titleHeight != -1)
			textView.setHeight(titleHeight);

		if (titleTextColor != -1) {
			textView.setTextColor(titleTextColor);
		}

		LinearLayout listLayout = findViewById(R.id.listlayout);
		String dbName;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String sql = extras.getString("sql");
			// A missing or empty query ends the activity with an error. The query runs with no
			// bind arguments.
			if (sql == null || sql.length() == 0) {
				finishWithError("sql is empty");
			} else {
				dbName = extras.getString("db");
				gDb = new GDBHelper(this, dbName);
				try {
					this.db = gDb.getDatabase();
				} catch (Exception e) {
					finishWithError(e.toString());
					return;
				}
				try {
					cursor = this.db.rawQuery(sql, new String[] {});
				} catch (Exception e) {
					finishWithError(e.toString());
					return;
				}
				String[] cols = cursor.getColumnNames();
				// SimpleCursorAdapter needs an _id column, so the query must return _id and
				// exactly one shown column. The column not named _id (case-insensitive) becomes
				// boundColumn. If neither is _id, the second column wins and the adapter
				// constructor throws into the error path.
				if (cols.length != 2) {
					finishWithError("Only two columns should be in the query.Note : One column has to be named _id.");
					return;
				} else {
					for (int i = 0; i < cols.length; i++) {
						if (cols[i].toLowerCase().equals("_id") == false) {
							boundColumn = cols[i];
						}
					}
				}
				try{
					adapter = new GDBCursorAdapter(this, android.R.layout.simple_list_item_1, cursor, new String[] { boundColumn }, new int[] { android.R.id.text1 });
				}catch(Exception e){
					finishWithError(e.toString());
					return;
				}
				listView.setAdapter(adapter);
				listView.setCacheColorHint(backGroundColor);
				listView.setBackgroundColor(backGroundColor);
				listLayout.setBackgroundColor(backGroundColor);
				textView.setBackgroundColor(backGroundColor);
				// The selector and the divider are three-color right-to-left gradients built from
				// the static arrays.
				listView.setSelector(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, highlightGradientColors));
				listView.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, dividerGradientColors));
				listView.setDividerHeight(dividerWidth);
				listView.setClickable(true);
				listView.setOnItemClickListener(new ListView.OnItemClickListener() {
					// Returns the position as a string in "index" and the row's shown text in
					// "name", then clears the guard before finishing.
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						String t;
						try {
							t = ((TextView) view).getText().toString();
							Intent intent = new Intent();
							intent.putExtra("index", position + "");
							intent.putExtra("name", t);
							GListViewActivity.this.db.close();
							GListViewActivity.this.setResult(RESULT_OK, intent);
							currentState=0;
							finish();
						} catch (Exception e) {
							System.out.println(e.toString());
						}
					}
				});
			}
		} else{
			
			// Without extras only the guard is cleared, and no content view is set.
			currentState = 0;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Closes the database if it is open, returns RESULT_CANCELED with the message (for example
	 * "back_pressed"), and clears the guard so the next picker can start.
	 */
	protected void finishWithError(String error) {
		if (db != null) {
			try {
				db.close();
			} catch (Exception e) {
			}
		}
		Intent intent = new Intent();
		intent.putExtra("error", error);
		setResult(RESULT_CANCELED, intent);
		currentState = 0;
		finish();
	}

	@Override
	public void onBackPressed() {
		finishWithError("back_pressed");
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// The cursor is closed before the database it reads from.
		if (cursor != null)
			cursor.close();
		if (db != null) {
			try {
				db.close();
			} catch (Exception e) {
			}
		}
		currentState = 0;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		// The list's cursor reads from the database, so it stays open until the picker finishes.
		if (db != null && isFinishing()) {
			try {
				db.close();
			} catch (Exception e) {
			}
		}
		currentState = 0;
		super.onStop();
	}
	
	class GDBCursorAdapter extends SimpleCursorAdapter{
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return super.newView(context, cursor, parent);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			((TextView) view).setTextColor(foreGroundColor);
			((TextView) view).setGravity(textAlignment);
			super.bindView(view, context, cursor);
		}

		public GDBCursorAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
		}
	}

}
