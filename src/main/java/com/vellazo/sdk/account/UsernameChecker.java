/*
 * Runs on a worker thread to sort a typed user name. A name that matches the e-mail pattern gets
 * an error update on the main thread, and any other name is handed to UsernameVerifier there. The
 * check holds LoginActivity.LOCK, so it waits while other code holds that lock.
 */
package com.vellazo.sdk.account;

import java.util.regex.Pattern;

/**
 * Checks a user name off the main thread: an e-mail address is refused at once, any other name
 * is asked of the pay server (from the main thread).
 */
final class UsernameChecker implements Runnable {
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	final LoginActivity activity;
	final String username;

	UsernameChecker(LoginActivity activity, String username) {
		this.activity = activity;
		this.username = username;
	}

	public void run() {
		synchronized (LoginActivity.LOCK) {
			if (EMAIL.matcher(username).matches()) {
				activity.runOnUiThread(new EmailErrorUpdater(this));
			} else {
				activity.runOnUiThread(new UsernameVerifier(this));
			}
		}
	}
}
