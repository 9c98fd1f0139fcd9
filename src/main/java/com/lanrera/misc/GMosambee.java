/*
 * Handles one payment request synchronously: it parses the JSON, calls the payment client with the
 * amount and reference, and posts exactly one 224 notification on every path.
 */
package com.lanrera.misc;

import android.util.Log;

import com.lanrera.activity.GoDBVMActivity;
import com.lanrera.embedbrow.GoDBWrap;

import org.json.JSONObject;

import mosambee.MosambeeClient;

/**
 * *mosambeepay: the request is a JSON object {"amount":12.50,"reference":"INV-1"}. The outcome is
 * posted as 224: status 1 "mosambeepay" reference when paid, status 2 "not paid" or "*ERROR:...".
 */
public class GMosambee {
	public static void handleMopsambeeSetOsVarVal(String value, GoDBWrap gWrap, GoDBVMActivity activity) {
		double amount;
		String reference;
		try {
			JSONObject req = new JSONObject(value);
			amount = req.getDouble("amount");
			reference = req.getString("reference");
		} catch (Exception e) {
			Log.e("GoDB", "mosambeepay: malformed request " + value);
			gWrap.postNotify(gWrap.tbc, 224, 2, "mosambeepay", "*ERROR:malformed request " + e.toString());
			return;
		}
		if (MosambeeClient.pay(activity, amount, reference)) {
			gWrap.postNotify(gWrap.tbc, 224, 1, "mosambeepay", reference);
		} else {
			gWrap.postNotify(gWrap.tbc, 224, 2, "mosambeepay", "not paid");
		}
	}
}
