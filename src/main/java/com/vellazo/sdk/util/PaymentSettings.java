package com.vellazo.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * What the SDK keeps between runs, in its own preferences file.
 */
public final class PaymentSettings {
	private static final String PREFS = "vellazo_sdk";

	private PaymentSettings() {
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** The pay channels that the server offers ("alipay", "g", "phonecard"); null slots are left out. */
	public static void setPayChannels(Context context, String[] channels) {
		StringBuilder joined = new StringBuilder();
		for (int i = 0; channels != null && i < channels.length; i++) {
			if (channels[i] != null) {
				joined.append(joined.length() > 0 ? "," : "").append(channels[i]);
			}
		}
		prefs(context).edit().putString("channels", joined.toString()).commit();
	}

	public static String[] getPayChannels(Context context) {
		String joined = prefs(context).getString("channels", "");
		return TextUtils.isEmpty(joined) ? new String[0] : joined.split(",");
	}

	/** The payment info of this app key, as the server sent it. */
	public static void setPaymentInfo(Context context, String info) {
		prefs(context).edit().putString("paymentinfo", info).commit();
	}

	public static String getPaymentInfo(Context context) {
		return prefs(context).getString("paymentinfo", null);
	}

	/** The last SMS info text that parsed. */
	public static void setSmsInfo(Context context, String text) {
		prefs(context).edit().putString("smsinfo", text).commit();
	}

	public static String getSmsInfo(Context context) {
		return prefs(context).getString("smsinfo", null);
	}

	public static void setSmsInfoVersion(Context context, int version) {
		prefs(context).edit().putInt("smsinfo.version", version).commit();
	}

	public static int getSmsInfoVersion(Context context) {
		return prefs(context).getInt("smsinfo.version", 0);
	}
}
