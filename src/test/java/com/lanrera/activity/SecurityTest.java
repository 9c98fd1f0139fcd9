/*
 * Checks the *sec commands. Salt, IV and key come back as 32 or 64 uppercase hex digits and differ
 * on every call. A string encrypted with a password, salt, IV and iteration count decrypts back
 * only with the same password. A non-numeric iteration count gives an *ERROR: reply, and a
 * 20000-byte file survives encryption and decryption unchanged.
 */
package com.lanrera.activity;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
	@Test
	public void generatesEncryptsAndDecrypts() throws Exception {
		GoDBVMActivity a = AppHarness.start().activity;
		for (String n : new String[] {"*secgensalt", "*secgeniv", "*secgenkey"}) {
			String v = a.onGoDBGetOsVar(n);
			assertTrue(n + " " + v, v.matches("([0-9A-F]{32}){1,2}"));
			assertNotEquals(v, a.onGoDBGetOsVar(n));
		}
		int it = Integer.parseInt(a.onGoDBGetOsVar("*secgenranditer"));
		// The parameters are laid out as |password|salt|iv|iterations|, and the plaintext or the
		// hex ciphertext follows the last pipe.
		String k = "|pw|" + a.onGoDBGetOsVar("*secgensalt") + "|" + a.onGoDBGetOsVar("*secgeniv") + "|" + it + "|";
		String c = a.onGoDBGetOsVar("*secencryptstr" + k + "Hello, world");
		assertTrue(c, c.matches("([0-9A-F]{32})+"));
		assertEquals("Hello, world", a.onGoDBGetOsVar("*secdecryptstr" + k + c));
		assertNotEquals("Hello, world", a.onGoDBGetOsVar("*secdecryptstr" + k.replace("|pw|", "|px|") + c));
		assertTrue(a.onGoDBGetOsVar("*secencryptstr|pw|00|00|x|y").startsWith("*ERROR:"));

		File d = Files.createTempDirectory("sec").toFile(), p = new File(d, "p"), e = new File(d, "e"), o = new File(d, "o");
		byte[] b = new byte[20000];
		new java.util.Random(1).nextBytes(b);
		Files.write(p.toPath(), b);
		// Both file commands take source|destination after the parameters and answer with the
		// destination's absolute path.
		assertEquals(e.getAbsolutePath(), a.onGoDBGetOsVar("*secencryptfile" + k + p + "|" + e));
		assertEquals(o.getAbsolutePath(), a.onGoDBGetOsVar("*secdecryptfile" + k + e + "|" + o));
		assertArrayEquals(b, Files.readAllBytes(o.toPath()));
		assertFalse(java.util.Arrays.equals(b, Files.readAllBytes(e.toPath())));
	}
}
