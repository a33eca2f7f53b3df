/*
 * Checks the amount field again after every edit and drives three ChargeActivity widgets from one
 * error string: the message, its visibility and whether the pay button is enabled.
 */
package com.vellazo.sdk.charge;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * Checks the amount as it is typed: a positive number, and for a G-coin exchange no more than the
 * G-coins cover (60 to the coupon). Only a good amount enables the pay button.
 */
final class AmountWatcher implements TextWatcher {
	final ChargeActivity activity;

	AmountWatcher(ChargeActivity activity) {
		this.activity = activity;
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void afterTextChanged(Editable s) {
		// Empty text, non-numeric text and numbers beyond int range all parse as 0, so they fall
		// into the must-be-positive error.
		int amount = 0;
		try {
			amount = Integer.parseInt(s.toString());
		} catch (NumberFormatException e) {
			amount = 0;
		}
		String error = null;
		if (amount <= 0) {
			error = "请输入大于0的" + activity.unitLabel.getText();
		} else if ("g".equals(activity.payType) && amount * 60 > activity.gBalance) {
			error = "G币不足，最多可兑换" + activity.gBalance / 60 + "星橙券";
		}
		// A null error clears the text, hides it and enables the button.
		activity.errorText.setText(error);
		activity.errorText.setVisibility(error == null ? View.GONE : View.VISIBLE);
		activity.payButton.setEnabled(error == null);
	}
}
