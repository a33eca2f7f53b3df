/*
 * Runs on a worker thread: it sleeps PhoneCardResultPoller.INTERVAL, which is 5 s, then queries
 * the Alipay result for activity.orderNo on the main thread. An interrupt during the sleep ends it
 * with no query.
 */
package com.vellazo.sdk.charge;

import com.vellazo.sdk.net.PaymentApi;

/**
 * Waits, then asks again for the result of a pending Alipay order.
 */
final class ChargeResultPoller implements Runnable {
	final ChargeActivity activity;

	ChargeResultPoller(ChargeActivity activity) {
		this.activity = activity;
	}

	public void run() {
		try {
			Thread.sleep(PhoneCardResultPoller.INTERVAL);
		} catch (InterruptedException e) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// orderNo is read when the query runs, not when the poller was built.
				PaymentApi.queryAlipayResult(activity.getApplicationContext(), activity, activity.orderNo);
			}
		});
	}
}
