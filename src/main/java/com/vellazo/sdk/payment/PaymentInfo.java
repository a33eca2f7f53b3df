/*
 * A Serializable value passed between screens. The constructor sets the amount, the names and the
 * filter, and the setters fill in the account and the identity afterwards. No setter or
 * constructor argument in this class sets extraData.
 */
package com.vellazo.sdk.payment;

import java.io.Serializable;

import com.vellazo.sdk.util.PaymentSettings;

/**
 * One purchase, handed to PaymentsActivity under the extra "com.mappn.sdk.paymentinfo": the
 * amount, the pay name and description, the app key, the CP id, the account's user name and
 * password, the pay-type filter ("all", "overage", "sms") and extraData, the caller's reference.
 */
public class PaymentInfo implements Serializable {
	/**
	 * Fixed at 1, so passed or stored instances stay readable while the field layout stays the
	 * same.
	 */
	private static final long serialVersionUID = 1L;

	private int amount;
	private String payName;
	private String payDesc;
	private String appKey;
	private String cpid;
	private String username;
	/**
	 * Sent with the pay, queryBalance and exchangeGCoin requests.
	 */
	private String password;
	private String payTypeFilter;
	private String extraData;

	/**
	 * amount is in coupons (10 to the yuan); 0 takes the amount that the pay server gave for this
	 * app's key.
	 */
	public PaymentInfo(String payName, String payDesc, String payTypeFilter, byte amount) {
		this.payName = payName;
		this.payDesc = payDesc;
		this.payTypeFilter = payTypeFilter;
		// A byte caps the amount given at 127. Zero or a negative value falls back to
		// PaymentSettings.getPaymentAmount(), read at construction time, so 0 with a stored 30
		// gives 30.
		this.amount = amount > 0 ? amount : PaymentSettings.getPaymentAmount();
	}

	public int getAmount() {
		return amount;
	}

	public String getPayName() {
		return payName;
	}

	public void setPayName(String payName) {
		this.payName = payName;
	}

	public String getPayDesc() {
		return payDesc;
	}

	public void setPayDesc(String payDesc) {
		this.payDesc = payDesc;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getCpid() {
		return cpid;
	}

	public void setCpid(String cpid) {
		this.cpid = cpid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPayTypeFilter() {
		return payTypeFilter;
	}

	public String getExtraData() {
		return extraData;
	}
}
