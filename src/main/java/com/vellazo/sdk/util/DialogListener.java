package com.vellazo.sdk.util;

/**
 * Hears a dialog's buttons, by the dialog's id.
 */
public interface DialogListener {
	/** The positive button: OK, retry, or the first choice. */
	void onDialogConfirm(int id);

	/** The negative button: cancel, or the second choice. */
	void onCancelled(int id);
}
