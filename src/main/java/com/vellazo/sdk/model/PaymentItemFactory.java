/*
 * Caches one MenuItem per known type string in a static map, so repeated calls return the same
 * instance until clear() empties the map. Both methods lock the class, so concurrent callers never
 * build two items for one type.
 */
package com.vellazo.sdk.model;

import java.util.HashMap;

/**
 * Makes the list entries by type, once each until clear().
 */
public final class PaymentItemFactory {
	private static final HashMap<String, MenuItem> items = new HashMap<String, MenuItem>();

	private PaymentItemFactory() {
	}

	public static synchronized MenuItem create(String type) {
		MenuItem item = items.get(type);
		if (item == null) {
			if ("jifengquan".equals(type)) {
				item = new MenuItem(type, "乐游券支付", "使用账户中的乐游券购买");
			} else if ("sms".equals(type)) {
				item = new MenuItem(type, "短信支付", "发送短信购买，费用由运营商收取");
			} else if ("alipay".equals(type)) {
				item = new ChargeItem(type, "支付宝充值", "使用支付宝充值乐游券");
			} else if ("g".equals(type)) {
				item = new ChargeItem(type, "G币兑换", "使用G币兑换乐游券");
			} else if ("phonecard".equals(type)) {
				item = new ChargeItem(type, "手机充值卡", "使用手机充值卡充值乐游券");
			} else {
				// Unknown types, null included, return null and are never cached.
				return null;
			}
			items.put(type, item);
		}
		return item;
	}

	public static synchronized void clear() {
		items.clear();
	}
}
