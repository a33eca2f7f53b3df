/*
 * SmsSentReceiver registers this observer on the SMS content tree. On each change it reads the
 * newest inbox message from the current SmsSender's port and takes the ASCII letters and digits
 * right after 回复 as the reply code. It then opens PaymentsActivity's confirm view with the sender,
 * the code and the service phone. smsId keeps the last message handled, so repeated change events
 * for one message open the view only once.
 */
package com.vellazo.sdk.payment;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.vellazo.sdk.util.PaymentManager;

/**
 * Watches the SMS inbox for the operator's confirmation request ("...回复X..." from the port that
 * was paid) and opens the screen that sends the reply.
 */
final class SmsReplyObserver extends ContentObserver {
	final PaymentsActivity activity;

	SmsReplyObserver(PaymentsActivity activity) {
		// The handler is on the main looper, so onChange, and with it the query, runs on the main
		// thread.
		super(new Handler(Looper.getMainLooper()));
		this.activity = activity;
	}

	@Override
	public void onChange(boolean selfChange) {
		// With no active sender there is no port to match.
		if (activity.smsSender == null) {
			return;
		}
		// Selects only messages whose address equals the port, newest _id first, so the first row
		// is the latest.
		Cursor cursor = activity.getContentResolver().query(Uri.parse("content://sms/inbox"),
				new String[] { "_id", "address", "body" }, "address = ?", new String[] { activity.smsSender.getPort() },
				"_id DESC");
		if (cursor == null) {
			return;
		}
		try {
			if (cursor.moveToFirst()) {
				String body = cursor.getString(2);
				int at = body == null ? -1 : body.indexOf("回复");
				if (at >= 0) {
					// Scans from just past the two-character marker over ASCII letters and digits;
					// "回复Y确认" gives the code "Y", while "回复 Y" gives none.
					int end = at + 2;
					while (end < body.length() && Character.isLetterOrDigit(body.charAt(end)) && body.charAt(end) < 128) {
						end++;
					}
					// Needs a non-empty code and a message id not handled yet; smsId lives on
					// PaymentsActivity, so it is kept across change events.
					if (end > at + 2 && activity.smsId != cursor.getInt(0)) {
						activity.smsId = cursor.getInt(0);
						PaymentsActivity.showSmsConfirmView(activity, cursor.getString(1), body.substring(at + 2, end),
								PaymentManager.getSmsInfo().servicePhone);
					}
				}
			}
		} finally {
			// Closed on every way out of the try.
			cursor.close();
		}
	}
}
