/*
 * Walks one Bluetooth session through the os-variable commands: list bonded devices, connect by
 * address, send, receive, close, then a connect that fails. Each step is checked on a code 220
 * notify, whose status tells the event: 1 command done, 5 incoming data, 3 error.
 */
package com.lanrera.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.DataInputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
	@Test
	public void pairedConnectSendReceiveClose() throws Exception {
		AppHarness h = AppHarness.start();
		String a = "00:11:22:33:44:55", b = "00:11:22:33:44:66";
		BluetoothDevice d1 = ShadowBluetoothDevice.newInstance(a), d2 = ShadowBluetoothDevice.newInstance(b);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(d1, d2)));
		h.set("*btdevshowpaired", "");
		String js = AppHarness.await(220, 1, "btdevshowpaired");
		assertTrue(js, js.contains(a) && js.contains(b));
		h.set("*btdevconnectpaired", a);
		assertEquals(a, AppHarness.await(220, 1, "btdevconnectpaired"));
		ShadowBluetoothSocket s = shadowOf(h.activity.btSocket);
		// The /0D/0A escapes go out as the raw bytes 13 and 10, as reading exactly four bytes from
		// the socket sink checks.
		h.set("*btdevsenddata", "AT/0D/0A");
		byte[] got = new byte[4];
		new DataInputStream(s.getOutputStreamSink()).readFully(got);
		assertArrayEquals(new byte[] {'A', 'T', 13, 10}, got);
		s.getInputStreamFeeder().write(new byte[] {'x', 0, '/', (byte) 0xFF});
		s.getInputStreamFeeder().flush();
		// Printable bytes come back as themselves, while the zero byte, the slash and 0xFF are
		// written as /00, /2F and /FF.
		assertEquals("x/00/2F/FF", AppHarness.await(220, 5, "btdevdata"));
		// The reader is captured before close so the same thread can be checked afterwards;
		// isAlive being false right after the command means the reader has ended by then.
		BtThreadReader r = h.activity.btReader;
		h.set("*btdevclose", "");
		assertFalse(r.isAlive());
		// An empty address is refused with status 3 under the name BE301.
		h.set("*btdevconnectpaired", "");
		assertEquals("devaddress is null or empty", AppHarness.told(220, 3, "BE301"));
	}
}
