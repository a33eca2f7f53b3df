/*
 * Stores the position of the face value tapped in a single-choice list into
 * ChargeActivity.selectedIndex; the dialog itself is not closed here.
 */
package com.vellazo.sdk.charge;

import android.content.DialogInterface;

/**
 * A face value was chosen from the card form's list.
 */
final class AmountChoiceListener implements DialogInterface.OnClickListener {
	final ChargeActivity activity;

	AmountChoiceListener(ChargeActivity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		activity.selectedIndex = which;
	}
}
