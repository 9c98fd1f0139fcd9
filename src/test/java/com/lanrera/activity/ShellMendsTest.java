/*
 * Covers the smaller shell commands, one per test: launching an activity with JSON extras, setting
 * the hidden text field, reading back a ** property, reading SMS from the content provider,
 * unzipping an archive that has directory entries, and suppressing back reports. Each test goes
 * through AppHarness and checks the activity's state, its started intents, its dialogs or the told
 * values.
 */
package com.lanrera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.lanrera.embedbrow.GUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ShellMendsTest {
	@Test
	public void launchActivityWithParams() {
		AppHarness h = AppHarness.start();
		String cls = GWebViewActivity.class.getName();
		// The argument is package|class|JSON object, and each JSON key becomes a string extra.
		// Malformed JSON instead shows an alert whose message contains "Invalid JSON" once the
		// looper has been idled.
		h.set("*launchactivitywithparams", h.activity.getPackageName() + "|" + cls + "|{\"a\":\"1\"}");
		Intent i = shadowOf(h.activity).getNextStartedActivity();
		assertEquals(cls, i.getComponent().getClassName());
		assertEquals("1", i.getStringExtra("a"));
		h.set("*launchactivitywithparams", h.activity.getPackageName() + "|" + cls + "|{a:");
		AppHarness.idle();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Invalid JSON"));
	}

	@Test
	public void setTextNative() {
		AppHarness h = AppHarness.start();
		h.set("*settextnative", "abc");
		assertEquals("abc", h.activity.hiddenText.getText().toString());
	}

	@Test
	public void propertyIsReadBack() {
		AppHarness h = AppHarness.start();
		h.set("**colour", "red");
		assertEquals("red", h.activity.onGetProperty("**colour"));
	}

	@Test
	public void smsFromStoreIsOneBased() {
		AppHarness h = AppHarness.start();
		RoboCursor c = new RoboCursor();
		c.setColumnNames(Arrays.asList("_id", "address", "date", "body"));
		// The rows come newest first. Index 1 returns the first row (+3, new) and index 3 the last
		// (old), so the indexes are one-based. The count for the inbox is the number of rows, 3.
		c.setResults(new Object[][] {{3, "+3", "3000", "new"}, {2, "+2", "2000", "mid"}, {1, "+1", "1000", "old"}});
		shadowOf(h.activity.getContentResolver()).setCursor(Uri.parse("content://sms/inbox"), c);
		assertEquals("3", h.activity.onGoDBGetOsVar("*GETSMSCOUNT|inbox|0"));
		// A message is reported as id|address|formatted date|body, with the date passed through
		// GUtils.convertDateTimeLongStr.
		assertEquals("3|+3|" + GUtils.convertDateTimeLongStr("3000") + "|new", h.activity.onGoDBGetOsVar("*GETSMSFROMSTORE|1"));
		assertTrue(h.activity.onGoDBGetOsVar("*GETSMSFROMSTORE|3").endsWith("|old"));
	}

	@Test
	public void unzipMakesDirectoryEntries() throws Exception {
		File dir = Files.createTempDirectory("zip").toFile();
		File zip = new File(dir, "a.zip");
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip));
		// The directory entry d/ comes first and has no data, yet extraction must still leave
		// d/f.txt as a regular file.
		z.putNextEntry(new ZipEntry("d/"));
		z.putNextEntry(new ZipEntry("d/f.txt"));
		z.write('x');
		z.close();
		assertTrue(GUtils.unZipFile1(zip.getPath(), dir.getPath()));
		assertTrue(new File(dir, "d/f.txt").isFile());
	}

	@Test
	public void disabledBackIsNotPassedOn() {
		AppHarness h = AppHarness.start();
		h.set("*disablebkntotification", "1");
		// As in StartTest's back test, the clock moves one second before the press. There the same
		// press does report skey, so here only the command accounts for the null.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		h.activity.onBackPressed();
		assertNull(AppHarness.told(210, 1, "skey"));
	}
}
