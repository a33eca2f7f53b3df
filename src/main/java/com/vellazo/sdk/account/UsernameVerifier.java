/*
 * Runnable that asks PaymentApi.checkUsername about the checker's username, passing the checker's
 * activity, a PaymentListener, to receive the reply.
 */
package com.vellazo.sdk.account;

import com.vellazo.sdk.net.PaymentApi;

final class UsernameVerifier implements Runnable {
	final UsernameChecker checker;

	UsernameVerifier(UsernameChecker checker) {
		this.checker = checker;
	}

	@Override
	public final void run() {
		PaymentApi.checkUsername(checker.activity.getApplicationContext(),
				checker.activity, checker.username);
	}
}
