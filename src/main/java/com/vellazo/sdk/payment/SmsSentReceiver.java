/*
 * Handles one sent-SMS broadcast, working on shared PaymentsActivity state. It cancels the pending
 * timeout and dialog 17 and releases the sender, then either reports a failed send or books the
 * paid unit. The paid total kept by PaymentSettings, compared with PaymentManager.getSmsAmount(),
 * decides between finishing the purchase and offering the next SMS.
 */
package com.vellazo.sdk.payment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.vellazo.sdk.net.PaymentApi;
import com.vellazo.sdk.util.PaymentManager;
import com.vellazo.sdk.util.PaymentSettings;

/**
 * Hears the result of each SMS sent for a purchase. A paid SMS goes into the ledger and is
 * recorded with the pay server (or cached by PaymentsActivity when that fails); then the next SMS
 * is offered, or the purchase is complete. A failed SMS is reported.
 */
final class SmsSentReceiver extends BroadcastReceiver {
	final PaymentsActivity activity;

	SmsSentReceiver(PaymentsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Cancelled before anything else, so the timeout cannot fire after this result has
		// arrived.
		if (activity.handler != null) {
			activity.handler.removeCallbacks(activity.timeoutRunnable);
		}
		activity.removeDialog(17);
		if (activity.smsSender != null) {
			// The sender is released before the result check, so this happens on both the failure
			// and the success path.
			activity.smsSender.setIdle(true);
		}
		// Any code other than RESULT_OK shows dialog 18 and books nothing.
		if (getResultCode() != Activity.RESULT_OK) {
			activity.showDialog(18);
			return;
		}
		// In state 3 the unit is neither booked nor posted, but the completion check below still
		// runs.
		if (activity.state != 3) {
			// The ledger grows by the sender's unitPrice before the server is told, so the local
			// count does not depend on the post succeeding.
			PaymentSettings.addPaidSmsAmount(context, activity.smsSender.unitPrice);
			// smsCount never goes below 0.
			if (activity.smsCount > 0) {
				activity.smsCount--;
			}
			PaymentInfo info = activity.paymentInfo;
			PaymentApi.postSmsPayment(context, activity, info.getAppKey(), info.getPayName(), activity.smsSender.unitPrice,
					activity.smsSender.getChannelCode(), info.getCpid(),
					PaymentSettings.isLoggedIn(context) ? PaymentSettings.getUid(context) : -1);
			if (activity.observer == null) {
				activity.observer = new SmsReplyObserver(activity);
				activity.getContentResolver().registerContentObserver(Uri.parse("content://sms"), true, activity.observer);
			}
		}
		// The purchase is done once the local paid total reaches the SMS amount, for example after
		// two 10-unit messages against an amount of 20.
		if (PaymentSettings.getPaidSmsAmount(context) >= PaymentManager.getSmsAmount()) {
			try {
				// Unregistered before the success dialog, so later broadcasts are not handled;
				// IllegalArgumentException means it was already unregistered.
				activity.unregisterReceiver(this);
			} catch (IllegalArgumentException e) {
				// Not registered any more.
			}
			activity.errorMessage = String.format("您已成功购买【%s】。", activity.paymentInfo.getPayName());
			// Removed before being shown, so the managed dialog is built again with the new
			// errorMessage instead of being reused.
			activity.removeDialog(20);
			activity.showDialog(20);
		} else {
			// Below the amount, PaymentsActivity offers the next SMS.
			activity.showSmsPayment();
		}
	}
}
