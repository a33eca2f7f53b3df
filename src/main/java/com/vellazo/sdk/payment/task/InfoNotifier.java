package com.vellazo.sdk.payment.task;

final class InfoNotifier implements Runnable {

	final InfoWaiter waiter;

	InfoNotifier(InfoWaiter waiter) {
		this.waiter = waiter;
	}

	@Override
	public final void run() {
		waiter.task.execute();
	}

}
