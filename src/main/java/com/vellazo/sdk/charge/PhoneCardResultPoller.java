/*
 * Has the same wait-then-query shape as ChargeResultPoller, but for phone-card orders, and its
 * INTERVAL sets the pause for both pollers.
 */
package com.vellazo.sdk.charge;

import com.vellazo.sdk.net.PaymentApi;

/**
 * Waits, then asks again for the result of a pending phone-card order.
 */
final class PhoneCardResultPoller implements Runnable {
	/**
	 * In milliseconds; ChargeResultPoller reuses it, so changing it changes both poll rates.
	 */
	static final long INTERVAL = 5000L;
	final ChargeActivity activity;

	PhoneCardResultPoller(ChargeActivity activity) {
		this.activity = activity;
	}

	public void run() {
		try {
			Thread.sleep(INTERVAL);
		} catch (InterruptedException e) {
			// An interrupt cancels this round, so no query is made and nothing schedules another
			// one.
			return;
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {
				PaymentApi.queryPhoneCardResult(activity.getApplicationContext(), activity, activity.orderNo);
			}
		});
	}
}
