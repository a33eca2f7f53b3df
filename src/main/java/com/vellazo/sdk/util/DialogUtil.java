/*
 * Builds the SDK's alert and progress dialogs. The message, titled and choice dialogs route their
 * buttons through positive and negative, which turn a click into a listener call tagged with the
 * dialog id. They also pass through fresh, which removes the dialog from its activity once it is
 * dismissed. The id must therefore be the one the activity used to show the dialog.
 */
package com.vellazo.sdk.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

/**
 * The SDK's dialogs. The listener, when there is one, hears the buttons under the dialog's id.
 */
public final class DialogUtil {
	private DialogUtil() {
	}

	/**
	 * A null listener is allowed; the button then just closes the dialog.
	 */
	private static DialogInterface.OnClickListener positive(final int id, final DialogListener listener) {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) {
					listener.onDialogConfirm(id);
				}
			}
		};
	}

	private static DialogInterface.OnClickListener negative(final int id, final DialogListener listener) {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) {
					listener.onCancelled(id);
				}
			}
		};
	}

	/**
	 * A message dialog is made afresh each time it is shown: once closed it is removed from its
	 * activity's managed dialogs, so a message formatted at creation never goes stale.
	 */
	private static Dialog fresh(final Activity activity, final int id, AlertDialog.Builder builder) {
		// removeDialog only affects dialogs the activity manages under this id, so this matters
		// when they are shown with showDialog.
		return builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				activity.removeDialog(id);
			}
		}).create();
	}

	/** A message with one OK button. */
	public static Dialog createMessageDialog(Activity activity, int id, String message, DialogListener listener) {
		// Not cancelable, so the back key cannot close it; pressing OK, and so reaching the
		// listener, is the only way out.
		return fresh(activity, id, new AlertDialog.Builder(activity).setMessage(message)
				.setPositiveButton("确定", positive(id, listener)).setCancelable(false));
	}

	/** A titled help text whose links open. */
	public static Dialog createHtmlDialog(Activity activity, int id, String title, String html) {
		TextView text = new TextView(activity);
		text.setPadding(20, 10, 20, 10);
		text.setText(Html.fromHtml(html));
		text.setMovementMethod(LinkMovementMethod.getInstance());
		// Skips fresh, so a managed instance is kept after dismissal and shown again as it is. OK
		// has no listener and only closes.
		return new AlertDialog.Builder(activity).setTitle(title).setView(text).setPositiveButton("确定", null).create();
	}

	/** A message with two choices: the first is positive, the second negative. */
	public static Dialog createChoiceDialog(Activity activity, int id, CharSequence message, String positiveText,
			String negativeText, DialogListener listener) {
		// Also not cancelable, so the user can leave only through one of the two buttons and their
		// listener calls.
		return fresh(activity, id, new AlertDialog.Builder(activity).setMessage(message)
				.setPositiveButton(positiveText, positive(id, listener))
				.setNegativeButton(negativeText, negative(id, listener)).setCancelable(false));
	}

	public static Dialog createProgressDialog(Activity activity, int id, String message) {
		// Indeterminate and not cancelable, with no dismiss hook, so whoever shows it must dismiss
		// it.
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage(message);
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		return dialog;
	}

	/** A message with retry (positive) and cancel (negative). */
	public static Dialog createRetryDialog(Activity activity, int id, String message, DialogListener listener) {
		// Retry reaches onDialogConfirm and cancel reaches onCancelled, both under the same id.
		return createChoiceDialog(activity, id, message, "重试", "取消", listener);
	}

	public static Dialog createTitledDialog(Activity activity, int id, String title, CharSequence message,
			DialogListener listener) {
		// Works like the message dialog, with a title above the text.
		return fresh(activity, id, new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton("确定", positive(id, listener)).setCancelable(false));
	}

	/** A message with OK (positive) and cancel (negative). */
	public static Dialog createConfirmDialog(Activity activity, int id, CharSequence message, DialogListener listener) {
		return createChoiceDialog(activity, id, message, "确定", "取消", listener);
	}
}
