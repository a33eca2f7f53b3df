package com.vellazo.sdk.payment.task;

final class InfoWaiter implements Runnable {

	final InfoTask task;

	InfoWaiter(InfoTask task) {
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
		task.handler.post(new InfoNotifier(this));
	}

}
