/*
 * Persists SDK state in one preferences file, each value under its own key. Every write is
 * committed at once, so it has reached disk when the call returns. The payment info is also held
 * in a static field: setPaymentInfo fills both, and loadPaymentConfig refills the field from disk.
 * getPaymentAmount reads only the field, while getPaymentItems falls back to disk.
 */
package com.vellazo.sdk.util;

import java.util.ArrayList;

import org.json.JSONObject;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.vellazo.sdk.model.MenuItem;
import com.vellazo.sdk.model.PaymentItemFactory;
import com.vellazo.sdk.payment.PaymentInfo;

/**
 * What the SDK keeps between runs, in its own preferences file: the account, the pay server's
 * channels, payment info and SMS info, the paid-SMS ledger and the default pay type.
 */
public final class PaymentSettings {
	private static final String PREFS = "vellazo_sdk";
	/**
	 * The order here is the order of the top-up menu that getChargeItems builds.
	 */
	private static final String[] CHARGE_TYPES = { "alipay", "g", "phonecard" };
	/** The payment info of this process, as the server last sent it. */
	private static String paymentInfo;

	private PaymentSettings() {
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static String getSavedUsername(Context context) {
		return prefs(context).getString("username", "");
	}

	public static void saveUsername(Context context, String username) {
		// commit writes synchronously and blocks the calling thread until the file is written.
		prefs(context).edit().putString("username", username).commit();
	}

	public static void saveUid(Context context, int uid) {
		prefs(context).edit().putInt("uid", uid).commit();
	}

	public static int getUid(Context context) {
		// Returns 0 when no uid was ever saved.
		return prefs(context).getInt("uid", 0);
	}

	/** A login has succeeded; its password is kept by clearPendingLogin. */
	public static void markLoggedIn(Context context) {
		// Both flags are set in one commit; pending stays true until clearPendingLogin runs.
		prefs(context).edit().putBoolean("loggedin", true).putBoolean("pending", true).commit();
	}

	public static boolean isLoggedIn(Context context) {
		return prefs(context).getBoolean("loggedin", false);
	}

	/** Ends the login: the session's password is kept, so pay and the balance work after a restart. */
	public static void clearPendingLogin(Context context) {
		PaymentInfo info = PaymentManager.getPaymentInfo();
		// The password comes from the current session's PaymentInfo. With no purchase running or
		// no password set, only the pending flag changes and any stored password is kept.
		SharedPreferences.Editor editor = prefs(context).edit().putBoolean("pending", false);
		if (info != null && info.getPassword() != null) {
			editor.putString("password", info.getPassword());
		}
		editor.commit();
	}

	/** Puts the logged-in account into the session's PaymentInfo. */
	public static void loadUser(Context context) {
		PaymentInfo info = PaymentManager.getPaymentInfo();
		// Does nothing with no session or when not logged in. A login never finished by
		// clearPendingLogin may have no stored password, which gives null.
		if (info != null && isLoggedIn(context)) {
			info.setUsername(getSavedUsername(context));
			info.setPassword(prefs(context).getString("password", null));
		}
	}

	/** Takes the payment info that the start-up chain saved into this process. */
	public static void loadPaymentConfig(Context context) {
		paymentInfo = getPaymentInfo(context);
	}

	/** Frees the screen's pay items; the payment info stays, for every purchase of the run. */
	public static void release(Context context) {
		PaymentItemFactory.clear();
	}

	/** The pay channels that the server offers ("alipay", "g", "phonecard"); null slots are left out. */
	public static void setPayChannels(Context context, String[] channels) {
		// Example: alipay, null, g is stored as alipay,g. A null array stores an empty string,
		// which getPayChannels reads back as no channels.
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
		// The empty check is needed because splitting an empty string yields one empty element,
		// not none.
		return TextUtils.isEmpty(joined) ? new String[0] : joined.split(",");
	}

	public static boolean isPayTypeAvailable(Context context, String type) {
		for (String channel : getPayChannels(context)) {
			if (channel.equals(type)) {
				return true;
			}
		}
		return false;
	}

	/** The top-up ways: every one the SDK knows with all, else those the server offers. */
	public static MenuItem[] getChargeItems(Context context, boolean all) {
		ArrayList<MenuItem> items = new ArrayList<MenuItem>();
		for (String type : CHARGE_TYPES) {
			// With all false, a type shows only if the server listed it. The order always follows
			// CHARGE_TYPES, not the server's list.
			if (all || isPayTypeAvailable(context, type)) {
				items.add(PaymentItemFactory.create(type));
			}
		}
		return items.toArray(new MenuItem[items.size()]);
	}

	/**
	 * The ways to pay that the payment info offers, as the filter allows: "overage" the balance
	 * only, "sms" SMS only, else both.
	 */
	public static ArrayList<MenuItem> getPaymentItems(Context context, String filter) {
		ArrayList<MenuItem> items = new ArrayList<MenuItem>();
		// The static copy wins; the stored text is read only when this process has no copy yet.
		String info = paymentInfo != null ? paymentInfo : getPaymentInfo(context);
		try {
			for (String type : new JSONObject(info).getString("payTypes").split(",")) {
				// overage keeps only jifengquan, sms keeps only sms, and any other filter keeps
				// everything. For payTypes jifengquan,sms,alipay and filter sms, only the sms item
				// is built.
				if (("overage".equals(filter) && !"jifengquan".equals(type)) || ("sms".equals(filter) && !"sms".equals(type))) {
					continue;
				}
				// Types the factory cannot build give null and are left out.
				if (PaymentItemFactory.create(type) != null) {
					items.add(PaymentItemFactory.create(type));
				}
			}
		} catch (Exception e) {
			// No payment info yet: nothing to pay with but the top-up ways.
		}
		return items;
	}

	/** The payment info of this app key, as the server sent it. */
	public static void setPaymentInfo(Context context, String info) {
		// The cache and the disk are set together so both readers agree.
		paymentInfo = info;
		prefs(context).edit().putString("paymentinfo", info).commit();
	}

	public static String getPaymentInfo(Context context) {
		return prefs(context).getString("paymentinfo", null);
	}

	/** The price, in coupons, that the server gave for this app key; 0 when there is none. */
	public static int getPaymentAmount() {
		try {
			// Reads only the static copy. Before setPaymentInfo or loadPaymentConfig has run in
			// this process, or when the amount key is missing, the exception is caught and 0 is
			// returned.
			return new JSONObject(paymentInfo).getInt("amount");
		} catch (Exception e) {
			return 0;
		}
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

	/** Yuan paid by SMS that no purchase has used yet. */
	public static int getPaidSmsAmount(Context context) {
		return prefs(context).getInt("paidsms", 0);
	}

	public static void addPaidSmsAmount(Context context, int yuan) {
		// Adds to the stored total: adding 2 and then 3 leaves 5 until clearPaidSmsAmount runs.
		prefs(context).edit().putInt("paidsms", getPaidSmsAmount(context) + yuan).commit();
	}

	public static void clearPaidSmsAmount(Context context) {
		prefs(context).edit().putInt("paidsms", 0).commit();
	}

	public static String getDefaultPayType(Context context) {
		return prefs(context).getString("paytype", null);
	}

	public static void setDefaultPayType(Context context, String type) {
		prefs(context).edit().putString("paytype", type).commit();
	}

	public static void markCardInfoLoaded(Context context) {
		prefs(context).edit().putBoolean("cardinfo", true).commit();
	}
}
