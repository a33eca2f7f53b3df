/*
 * Parses the product-name answer in one static call; a missing name key throws.
 */
package com.vellazo.sdk.net;

import org.json.JSONObject;

public final class ProductInfoParser {
	private ProductInfoParser() {
	}

	/** The product that an app key sells: JSON name. */
	public static String parseProductName(String body) throws Exception {
		return new JSONObject(body).getString("name");
	}
}
