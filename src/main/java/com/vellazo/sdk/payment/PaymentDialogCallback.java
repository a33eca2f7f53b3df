/*
 * Keeps the SMS pay view's widgets and amount until the SMS info fetch ends. onComplete then
 * closes dialog 19, marks the info as loaded on PaymentsActivity and builds the view with those
 * same widgets.
 */
package com.vellazo.sdk.payment;

import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellazo.sdk.payment.task.Callback;

/**
 * The SMS info has been fetched: the SMS payment screen can be shown.
 */
final class PaymentDialogCallback implements Callback {
	final PaymentsActivity activity;
	private final TextView tips;
	private final TextView smsName;
	private final int amount;
	private final Button cancelButton;
	private final Button nextButton;
	private final RelativeLayout layout;

	PaymentDialogCallback(PaymentsActivity activity, TextView tips, TextView smsName, int amount, Button cancelButton,
			Button nextButton, RelativeLayout layout) {
		this.activity = activity;
		this.tips = tips;
		this.smsName = smsName;
		this.amount = amount;
		this.cancelButton = cancelButton;
		this.nextButton = nextButton;
		this.layout = layout;
	}

	/**
	 * Dialog 19 closes and the loaded flag is set before showSmsPayView runs.
	 */
	public void onComplete() {
		activity.removeDialog(19);
		PaymentsActivity.markSmsInfoLoaded(activity);
		activity.showSmsPayView(tips, smsName, amount, cancelButton, nextButton, layout);
	}
}
