/*
 * A MenuItem subclass with no extra state; PaymentItemFactory makes it for the alipay, g and
 * phonecard types, so those entries can be told apart by class.
 */
package com.vellazo.sdk.model;

/**
 * A top-up way shown in a purchase list: choosing it opens the top-up screen.
 */
public class ChargeItem extends MenuItem {
	public ChargeItem(String type, String name, String description) {
		super(type, name, description);
	}
}
