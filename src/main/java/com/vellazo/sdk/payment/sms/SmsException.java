/*
 * Checked exception thrown by the SMS checks, each carrying a ready-made Chinese message.
 */
package com.vellazo.sdk.payment.sms;

/**
 * SMS payment cannot go on; the message is shown to the user.
 */
public class SmsException extends Exception {
	private static final long serialVersionUID = 1L;

	public SmsException(String message) {
		super(message);
	}
}
