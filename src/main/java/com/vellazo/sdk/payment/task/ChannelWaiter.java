package com.vellazo.sdk.payment.task;

final class ChannelWaiter implements Runnable {

	final ChannelTask task;

	ChannelWaiter(ChannelTask task) {
		this.task = task;
	}

	@Override
	public final void run() {
		synchronized (task.lock) {
			try {
				task.lock.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		task.handler.post(new ChannelNotifier(this));
	}

}
