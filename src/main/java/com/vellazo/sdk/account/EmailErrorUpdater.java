/*
 * Runnable that shows one fixed message on the UsernameChecker's activity, as text in usernameHint
 * and as an error on usernameError, skipping either view while it is still null.
 */
package com.vellazo.sdk.account;

import android.view.View;

final class EmailErrorUpdater implements Runnable {
	final UsernameChecker checker;

	EmailErrorUpdater(UsernameChecker checker) {
		this.checker = checker;
	}

	@Override
	public final void run() {
		if (checker.activity.usernameHint != null) {
			checker.activity.usernameHint.setText("用户名不能使用邮箱");
			checker.activity.usernameHint.setVisibility(View.VISIBLE);
		}

		if (checker.activity.usernameError != null) {
			checker.activity.usernameError.setError("用户名不能使用邮箱");
			checker.activity.usernameError.setVisibility(View.VISIBLE);
		}
	}
}
