package com.vellazo.sdk.payment.task;

final class ChannelNotifier implements Runnable {

	final ChannelWaiter waiter;

	ChannelNotifier(ChannelWaiter waiter) {
		this.waiter = waiter;
	}

	@Override
	public final void run() {
		waiter.task.execute();
	}

}
