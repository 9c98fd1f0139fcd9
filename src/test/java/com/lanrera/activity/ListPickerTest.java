/*
 * Checks the list screen opened by *showlist. show() fills table t in the database at appPath +
 * ".db", sends the SQL and builds GListViewActivity from the started intent. result() hands that
 * screen's result back to the main activity, which reports code 205: status 1 with the chosen
 * name, status 2 with an error.
 */
package com.lanrera.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.GradientDrawable;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ListPickerTest {
	AppHarness h;
	Intent i;
	ActivityController<GListViewActivity> c;

	/**
	 * Names default to apple, pear and plum, and the harness is started once per test.
	 */
	GListViewActivity show(String sql, String... names) {
		if (h == null) h = AppHarness.start();
		SQLiteDatabase d = SQLiteDatabase.openOrCreateDatabase(GoDBVMActivity.appPath + ".db", null);
		d.execSQL("create table if not exists t(_id integer primary key, name text)");
		// Rows are cleared first because the database file can remain from an earlier show.
		d.execSQL("delete from t");
		for (String n : names.length > 0 ? names : new String[] { "apple", "pear", "plum" })
			d.execSQL("insert into t(name) values(?)", new Object[] { n });
		d.close();
		h.set("*showlist", sql);
		i = shadowOf(h.activity).getNextStartedActivityForResult().intent;
		c = Robolectric.buildActivity(GListViewActivity.class, i).setup();
		return c.get();
	}

	void result(Activity a) {
		shadowOf(h.activity).receiveResult(i, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
	}

	@Test
	public void tapReturnsSelItem() {
		GListViewActivity a = show("select _id, name from t order by _id");
		assertEquals(GListViewActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(GoDBVMActivity.appPath + ".db", i.getStringExtra("db"));
		ListView l = a.findViewById(com.openda.apps.qxmobilewarehouse.R.id.list);
		assertEquals(3, l.getCount());
		shadowOf(l).populateItems();
		assertEquals("pear", ((TextView) l.getChildAt(1)).getText().toString());
		// Position 1 is the second row, pear, and tapping it finishes the screen.
		shadowOf(l).performItemClick(1);
		assertTrue(a.isFinishing());
		result(a);
		assertEquals("pear", AppHarness.told(205, 1, "sel_item"));
	}

	@Test
	public void rowsStillReadAfterLeavingAndComingBack() {
		// 2000 rows of 1100 characters, about 2.2 million in all, make a large result; the last
		// row must still be readable after the screen is stopped and resumed.
		String[] rows = new String[2000];
		Arrays.fill(rows, "x".repeat(1100));
		rows[1999] = "last";
		GListViewActivity a = show("select _id, name from t order by _id", rows);
		c.pause().stop().restart().resume();
		assertEquals("last", ((TextView) a.listView.getAdapter().getView(1999, null, a.listView)).getText().toString());
	}

	@Test
	public void errorsReturn205Status2() {
		// Three columns are refused with a message starting "Only two columns", and a missing
		// table passes on the SQLite error text.
		result(show("select _id, name, name from t"));
		assertTrue(AppHarness.told(205, 2, "error").startsWith("Only two columns"));
		result(show("select _id, name from nosuch"));
		assertTrue(AppHarness.told(205, 2, "error").contains("no such table"));
		GListViewActivity a = show("select _id, name from t");
		a.onBackPressed();
		result(a);
		assertEquals("back_pressed", AppHarness.told(205, 2, "error"));
	}

	@Test
	public void titleColourAndGradientReachTheScreen() {
		h = AppHarness.start();
		h.set("*listtitle", "Fruit");
		h.set("*listtitletextcolor", "0xff102030");
		// Gradient colours are a brace list of ints, here three, which end up on the list's
		// selector.
		h.set("*listhighlightergradientcolors", "{1,0xff00ff00,3}");
		GListViewActivity a = show("select _id, name from t");
		assertEquals(0xff102030, a.textView.getCurrentTextColor());
		assertArrayEquals(new int[] { 1, 0xff00ff00, 3 }, ((GradientDrawable) a.listView.getSelector()).getColors());
		a.onBackPressed();
		// These statics carry over between tests, so they are restored to their defaults.
		GListViewActivity.title = "";
		GListViewActivity.titleTextColor = -1;
		GListViewActivity.highlightGradientColors = GListViewActivity.def;
	}
}
