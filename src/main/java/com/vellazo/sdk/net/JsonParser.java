/*
 * Parses the balance answer in one static call; a missing or non-numeric coupons or gcoins key
 * throws JSONException to the caller.
 */
package com.vellazo.sdk.net;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonParser {
	private JsonParser() {
	}

	/** The balance: [coupons, G-coins]. */
	public static ArrayList<Integer> parseBalance(String body) throws JSONException {
		JSONObject json = new JSONObject(body);
		ArrayList<Integer> balance = new ArrayList<Integer>(2);
		balance.add(json.getInt("coupons"));
		balance.add(json.getInt("gcoins"));
		return balance;
	}
}
