package com.vellazo.sdk.payment.task;

import android.content.Context;
import android.os.Handler;

/**
 * Base of a singly linked chain of tasks. Each task decides for itself when to call
 * getNext().execute().
 */
public abstract class ChainTask {

	protected Context context;
	protected Handler handler;
	private ChainTask next;

	public ChainTask(Context context) {
		this.context = context;
		// The Handler binds to the looper of the constructing thread, so construct tasks on a
		// looper thread such as the main one. Waiters post back to that thread.
		handler = new Handler();
	}

	/**
	 * Returns this, not next, so chains nest: a.setNext(b.setNext(c)) gives a→b→c.
	 */
	public final ChainTask setNext(ChainTask next) {
		this.next = next;
		return this;
	}

	public abstract void execute();

	public final ChainTask getNext() {
		return next;
	}

}
