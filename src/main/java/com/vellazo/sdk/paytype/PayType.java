/*
 * Maps the server's pay type strings to display names and bundled icons. The type string is both
 * the lookup key and the base name of the icon file.
 */
package com.vellazo.sdk.paytype;

import android.graphics.drawable.Drawable;

import com.vellazo.sdk.util.PaymentManager;

/**
 * The top-up ways: Alipay, G-coin exchange and phone card, each with its name and icon.
 */
public enum PayType {
	ALIPAY("alipay", "支付宝"), G("g", "G币兑换"), PHONECARD("phonecard", "手机充值卡");

	private final String type;
	private final String name;

	PayType(String type, String name) {
		this.type = type;
		this.name = name;
	}

	/** The pay type of a type string; null when there is none. */
	public static PayType fromType(String type) {
		for (PayType payType : values()) {
			// equals is called on the constant's string, so a null type matches nothing and yields
			// null.
			if (payType.type.equals(type)) {
				return payType;
			}
		}
		return null;
	}

	public String getName() {
		return name;
	}

	public Drawable getIcon() {
		// ALIPAY loads alipay.png; the result is null when that picture is not bundled.
		return PaymentManager.loadDrawable(type + ".png");
	}
}
