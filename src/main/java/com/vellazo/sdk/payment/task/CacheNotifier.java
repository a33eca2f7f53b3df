/*
 * Runs, on the task's handler thread, the execute() of the SmsCacheTask that a CacheWaiter was
 * blocked on.
 */
package com.vellazo.sdk.payment.task;

final class CacheNotifier implements Runnable {

	final CacheWaiter waiter;

	CacheNotifier(CacheWaiter waiter) {
		this.waiter = waiter;
	}

	@Override
	public final void run() {
		waiter.task.execute();
	}

}
