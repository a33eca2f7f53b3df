package com.vellazo.sdk.payment.task;

/**
 * Waits on a background thread, so the handler thread is not blocked while a request is pending.
 */
final class CacheWaiter implements Runnable {

	final SmsCacheTask task;

	CacheWaiter(SmsCacheTask task) {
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
		// Return to the handler's thread before touching the chain.
		task.handler.post(new CacheNotifier(this));
	}

}
