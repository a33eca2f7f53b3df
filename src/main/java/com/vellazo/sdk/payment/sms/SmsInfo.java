/*
 * Keeps the operator billing channels as string arrays and picks one of them for an amount in
 * yuan.
 */
package com.vellazo.sdk.payment.sms;

import java.util.ArrayList;

import android.content.Context;

/**
 * The operator billing settings: the version, the service phone and one channel per SMS price.
 */
public final class SmsInfo {
	public int version;
	public String servicePhone;
	/** Per channel: port, unit price in yuan, channel code, description, text. */
	public final ArrayList<String[]> channels = new ArrayList<String[]>();

	/**
	 * The sender for an amount in yuan: the channel with the highest price that divides it.
	 */
	public SmsSender createSender(Context context, int amount) throws SmsException {
		String[] best = null;
		for (String[] channel : channels) {
			int price = Integer.parseInt(channel[1]);
			// Prices of 0 or less are skipped before the modulo, which would otherwise divide by
			// zero. With prices 1, 2 and 5 and an amount of 10, all three divide it and 5 wins; an
			// amount of 3 leaves only 1.
			if (price > 0 && amount % price == 0 && (best == null || price > Integer.parseInt(best[1]))) {
				best = channel;
			}
		}
		if (best == null) {
			throw new SmsException("没有适合" + amount + "元的短信支付方式。");
		}
		return new SmsSender(best);
	}
}
