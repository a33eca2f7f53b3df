package com.vellazo.sdk.payment.task;

final class SmsInfoNotifier implements Runnable {

	final SmsInfoWaiter waiter;

	SmsInfoNotifier(SmsInfoWaiter waiter) {
		this.waiter = waiter;
	}

	@Override
	public final void run() {
		waiter.task.execute();
	}

}
