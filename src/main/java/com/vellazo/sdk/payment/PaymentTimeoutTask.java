/*
 * Swaps dialog 17, which SmsSentReceiver also removes when a send result arrives, for dialog 26;
 * because it touches dialogs, it must run on the main thread.
 */
package com.vellazo.sdk.payment;

/**
 * No result came for a sent SMS within a minute.
 */
final class PaymentTimeoutTask implements Runnable {
	final PaymentsActivity activity;

	PaymentTimeoutTask(PaymentsActivity activity) {
		this.activity = activity;
	}

	public void run() {
		activity.removeDialog(17);
		activity.showDialog(26);
	}
}
