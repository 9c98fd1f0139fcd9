/*
 * Checks *mosambeepay reporting on code 224. A request that is not paid gives status 2 "not paid",
 * and one without an amount gives status 2 starting "*ERROR:". Only after
 * MosambeeClient.setAnswer(true) does it report status 1 with the reference.
 */
package com.lanrera.activity;

import static org.junit.Assert.*;

import mosambee.MosambeeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MosambeeTest {
	@Test
	public void paysOnlyWhenTheServiceSaysSo() {
		AppHarness h = AppHarness.start();
		String r = "{\"amount\":12.5,\"reference\":\"INV-1\"}";
		h.set("*mosambeepay", r);
		assertEquals("not paid", AppHarness.told(224, 2, "mosambeepay"));
		h.set("*mosambeepay", "{\"reference\":\"INV-2\"}");
		assertTrue(AppHarness.told(224, 2, "mosambeepay").startsWith("*ERROR:"));
		assertNull(AppHarness.told(224, 1, "mosambeepay"));
		MosambeeClient.setAnswer(true);
		try {
			h.set("*mosambeepay", r);
		} finally {
			MosambeeClient.setAnswer(false);
		}
		assertEquals("INV-1", AppHarness.told(224, 1, "mosambeepay"));
	}
}
