package com.vellazo.sdk.payment.task;

/**
 * Called by the last task of a chain once it finishes, on success and on error alike.
 */
public interface Callback {
	void onComplete();
}
