/*
 * Runs the app's HTTP download, upload and background folder upload against a local HttpServer on
 * a free port. The handler records each request in got as "method uri X-T body". It serves the
 * bytes 0..255 at /f, 404 at /missing, 500 at /err and "ok" elsewhere, and holds /bg requests
 * until gate opens. Transfers run on their own threads, so join() waits for them before the log is
 * read.
 */
package com.lanrera.activity;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpTransferTest {
	HttpServer srv;
	String url;
	List<String> got = new CopyOnWriteArrayList<>();
	/**
	 * One count, so the first countDown releases every waiting /bg request.
	 */
	CountDownLatch gate = new CountDownLatch(1);
	byte[] data = new byte[256];
	AppHarness app;
	File dir;

	@Before
	public void setUp() throws Exception {
		for (int i = 0; i < 256; i++) data[i] = (byte) i;
		srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		srv.createContext("/", x -> {
			String p = x.getRequestURI().getPath();
			// ISO-8859-1 maps each byte to one char, so binary bodies can be compared exactly with
			// data.
			got.add(x.getRequestMethod() + " " + x.getRequestURI() + " " + x.getRequestHeaders().getFirst("X-T") + " " + new String(x.getRequestBody().readAllBytes(), "ISO-8859-1"));
			try {
				if (p.equals("/bg")) gate.await();
			} catch (InterruptedException e) {
			}
			byte[] b = p.equals("/f") ? data : "ok".getBytes();
			x.sendResponseHeaders(p.equals("/missing") ? 404 : p.equals("/err") ? 500 : 200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		srv.start();
		url = "http://127.0.0.1:" + srv.getAddress().getPort();
		app = AppHarness.start();
		dir = Files.createTempDirectory("up").toFile();
	}

	@After
	public void tearDown() {
		// shouldMonitorBgFolder is static, so it is cleared for later tests.
		GoDBVMActivity.shouldMonitorBgFolder = false;
		srv.stop(0);
	}

	/**
	 * Only live threads are listed, so a worker that has already ended is skipped, and the join
	 * waits out any still running.
	 */
	static void join() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof NativeDownThread || t instanceof NativeUploadThread) t.join();
	}

	@Test
	public void download() throws Exception {
		String f = dir + "/d.bin";
		// The value is the URL and the target file separated by a space; success reports the file
		// path.
		app.set("*httpdnldthread", url + "/f " + f);
		join();
		assertEquals(f, AppHarness.told(221, 1, "download_done"));
		assertArrayEquals(data, Files.readAllBytes(new File(f).toPath()));
		// A post body with no file reports the response text "ok" instead of a path. The header
		// line "X-T: v" reaches the server, as the second recorded request shows.
		app.activity.onNativeDownloadHTTPFileCB(url + "/p", "a=1&b=2", "", "X-T: v\nX-U: w");
		join();
		assertEquals("ok", AppHarness.told(221, 1, "download_done"));
		assertEquals("POST /p v a=1&b=2", got.get(1));
		// An HTTP error is reported as status 2 with the code as text.
		app.set("*httpdnldthread", url + "/missing");
		join();
		assertEquals("404", AppHarness.told(221, 2, "download_error"));
	}

	@Test
	public void upload() throws Exception {
		File f = new File(dir, "a.txt");
		Files.write(f.toPath(), data);
		// The query is appended to the URL, and the file goes as a multipart part named doc,
		// carrying its file name.
		app.activity.onNativeUploadHTTPFileCB(url + "/u", "k=v", f.getPath(), "doc", null, "X-T: v");
		join();
		assertEquals("ok", AppHarness.told(222, 1, "upload_done"));
		String r = got.get(0);
		assertTrue(r.startsWith("POST /u?k=v v "));
		assertTrue(r.contains("name=\"doc\"; filename=\"a.txt\""));
		assertTrue(r.contains(new String(data, "ISO-8859-1")));
		// With no path, the byte array is sent as the part body, between a blank line and CRLF.
		app.activity.onNativeUploadHTTPFileCB(url + "/u", "", null, "buf", "xyz".getBytes(), null);
		join();
		assertTrue(got.get(1).matches("(?s).*name=\"buf\".*\r\n\r\nxyz\r\n.*"));
		app.activity.onNativeUploadHTTPFileCB(url + "/err", "", null, "buf", "xyz".getBytes(), null);
		join();
		assertEquals("500", AppHarness.told(222, 2, "upload_error"));
	}

	static boolean bgRunning() {
		return Thread.getAllStackTraces().values().stream().anyMatch(s -> Arrays.toString(s).contains("BgUpldRunnable.run"));
	}

	@Test
	public void backgroundFolderUpload() throws Exception {
		Files.write(new File(dir, "a.txt").toPath(), "A".getBytes());
		Files.write(new File(dir, "b.txt").toPath(), "B".getBytes());
		// The folder, URL and interval are all set before the start command.
		app.set("*bgfoldertomonitor", dir.getPath());
		app.set("*bgupldurl", url + "/bg");
		app.set("*bgfoldermonitorintervalms", "100");
		app.set("*bgupldstart", "");
		String cur = "";
		// Polling until the value is non-empty catches an upload in flight, held there by the /bg
		// gate.
		for (int i = 0; i < 200 && cur.isEmpty(); i++, Thread.sleep(50))
			cur = app.activity.onGoDBGetOsVar("*bgcurrentupldfile");
		assertTrue(cur.startsWith(dir.getPath() + "/"));
		gate.countDown();
		// Uploaded files are removed, so an empty folder means both are done.
		for (int i = 0; i < 200 && dir.list().length > 0; i++) Thread.sleep(50);
		assertEquals(0, dir.list().length);
		assertEquals(2, got.size());
		// Exactly one of the two requests names a.txt, so each file was sent once.
		assertTrue(got.get(0).contains("name=\"a.txt\"") != got.get(1).contains("name=\"a.txt\""));
		assertNotNull(AppHarness.told(223, 1, "bgupload_done"));
		assertEquals("", app.activity.onGoDBGetOsVar("*bgcurrentupldfile"));
		app.set("*bgupldurl", url + "/err");
		File c = new File(dir, "c.txt");
		Files.write(c.toPath(), "C".getBytes());
		// After the switch to /err, the new file fails with "path|500" and stays in the folder.
		assertEquals(c.getPath() + "|500", AppHarness.await(223, 2, "bgupload_error"));
		assertTrue(c.exists());
		app.set("*bgupldstop", "");
		// The worker is found by its run method on a live stack.
		for (int i = 0; i < 100 && bgRunning(); i++) Thread.sleep(50);
		assertFalse(bgRunning());
	}
}
