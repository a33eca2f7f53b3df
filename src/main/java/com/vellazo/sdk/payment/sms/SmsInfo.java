package com.vellazo.sdk.payment.sms;

import java.util.ArrayList;

/**
 * The operator billing settings: the version, the service phone and one channel per SMS price.
 */
public final class SmsInfo {
	public int version;
	public String servicePhone;
	/** Per channel: port, unit price in yuan, channel code, description, text. */
	public final ArrayList<String[]> channels = new ArrayList<String[]>();
}
