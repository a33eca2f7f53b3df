/*
 * Receives AlipayPayTask's message on the handler's thread. HANDED_OVER stamps the time and starts
 * the result query for activity.orderNo, answered to ChargeActivity as the PaymentListener; any
 * other what value swaps dialog 6 for dialog 9.
 */
package com.vellazo.sdk.charge;

import android.os.Handler;
import android.os.Message;

import com.vellazo.sdk.charge.alipay.AlipayPayTask;
import com.vellazo.sdk.net.PaymentApi;

/**
 * Hears from AlipayPayTask: once the order is with the Alipay client, the pay server is asked for
 * the result of the order; otherwise the top-up failed.
 */
final class AlipayResultHandler extends Handler {
	final ChargeActivity activity;

	AlipayResultHandler(ChargeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message message) {
		if (message.what == AlipayPayTask.HANDED_OVER) {
			// Stamped before the first query, so the time counts from the hand-over rather than
			// from any answer.
			activity.orderIssuedAt = System.currentTimeMillis();
			PaymentApi.queryAlipayResult(activity.getApplicationContext(), activity, activity.orderNo);
		} else {
			activity.removeDialog(6);
			activity.showDialog(9);
		}
	}
}
