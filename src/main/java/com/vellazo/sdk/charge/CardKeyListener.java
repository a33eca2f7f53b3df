/*
 * Limits card-number and password fields to the ten digits and asks for the numeric keyboard
 * through TYPE_CLASS_NUMBER; NumberKeyListener drops any other character that is entered.
 */
package com.vellazo.sdk.charge;

import android.text.InputType;
import android.text.method.NumberKeyListener;

/**
 * Card numbers and passwords take digits only.
 */
final class CardKeyListener extends NumberKeyListener {
	private static final char[] DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
	final ChargeActivity activity;

	CardKeyListener(ChargeActivity activity) {
		this.activity = activity;
	}

	@Override
	protected char[] getAcceptedChars() {
		return DIGITS;
	}

	public int getInputType() {
		return InputType.TYPE_CLASS_NUMBER;
	}
}
