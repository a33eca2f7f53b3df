package com.vellazo.sdk.payment.task;

final class SmsInfoWaiter implements Runnable {

	final SmsInfoTask task;

	SmsInfoWaiter(SmsInfoTask task) {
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
		task.handler.post(new SmsInfoNotifier(this));
	}

}
