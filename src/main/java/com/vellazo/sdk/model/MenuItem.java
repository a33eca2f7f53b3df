/*
 * An immutable value for one list entry. ItemAdapter passes the type string to PayType.fromType to
 * choose the icon, and the name and description fill the row's two lines.
 */
package com.vellazo.sdk.model;

/**
 * One entry of a purchase or top-up list: its type ("jifengquan", "sms", "alipay", "g",
 * "phonecard"), its name and a line that describes it.
 */
public class MenuItem {
	private final String type;
	private final String name;
	private final String description;

	public MenuItem(String type, String name, String description) {
		this.type = type;
		this.name = name;
		this.description = description;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
}
