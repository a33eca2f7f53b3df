/*
 * Length caps for amount input fields, held as constants in a class with no instances.
 */
package com.vellazo.sdk.util;

public final class Constants {
	/** Most digits of a G-coin exchange, in coupons. */
	public static final int G_AMOUNT_LENGTH = 4;
	/** Most digits of an Alipay top-up, in yuan. */
	public static final int ALIPAY_AMOUNT_LENGTH = 4;

	private Constants() {
	}
}
