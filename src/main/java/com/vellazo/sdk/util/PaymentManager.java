package com.vellazo.sdk.util;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import com.vellazo.sdk.payment.sms.SmsInfo;

/**
 * The SDK's state for this process.
 */
public final class PaymentManager {
	private static SmsInfo smsInfo;

	private PaymentManager() {
	}

	/** The response body as text, or null when it cannot be read. */
	public static String readResponse(int tag, HttpResponse response) {
		try {
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	public static SmsInfo getSmsInfo() {
		return smsInfo;
	}

	public static void setSmsInfo(SmsInfo info) {
		smsInfo = info;
	}
}
