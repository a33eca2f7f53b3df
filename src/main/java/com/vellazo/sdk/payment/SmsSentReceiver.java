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
		PaymentsActivity a = activity;
		if (a.handler != null) {
			a.handler.removeCallbacks(a.timeoutRunnable);
		}
		a.removeDialog(17);
		if (a.smsSender != null) {
			a.smsSender.setIdle(true);
		}
		if (getResultCode() != Activity.RESULT_OK) {
			a.showDialog(18);
			return;
		}
		if (a.state != 3) {
			PaymentSettings.addPaidSmsAmount(context, a.smsSender.unitPrice);
			if (a.smsCount > 0) {
				a.smsCount--;
			}
			PaymentInfo info = a.paymentInfo;
			PaymentApi.postSmsPayment(context, a, info.getSubject(), info.getProductId(), a.smsSender.unitPrice,
					a.smsSender.getChannelCode(), info.getUserId(),
					PaymentSettings.isLoggedIn(context) ? PaymentSettings.getUid(context) : -1);
			if (a.observer == null) {
				a.observer = new SmsReplyObserver(a);
				a.getContentResolver().registerContentObserver(Uri.parse("content://sms"), true, a.observer);
			}
		}
		if (PaymentSettings.getPaidSmsAmount(context) >= PaymentManager.getSmsAmount()) {
			try {
				a.unregisterReceiver(this);
			} catch (IllegalArgumentException e) {
				// Not registered any more.
			}
			a.errorMessage = String.format("您已成功购买【%s】。", a.paymentInfo.getProductId());
			a.removeDialog(20);
			a.showDialog(20);
		} else {
			a.showSmsPayment();
		}
	}
}
