package com.vellazo.sdk.payment;

import java.io.Serializable;

import com.vellazo.sdk.util.PaymentSettings;

/**
 * One purchase, handed to PaymentsActivity under the extra "com.mappn.sdk.paymentinfo". The
 * names are the SDK's own: productId is the pay name, orderId the pay description, subject the
 * app key, userId the CP id, callbackUrl the account's user name and merchantName its password,
 * price the pay-method filter ("all", "overage", "sms") and extraData the caller's reference.
 */
public class PaymentInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private int amount;
	private String productId;
	private String orderId;
	private String subject;
	private String userId;
	private String callbackUrl;
	private String merchantName;
	private String price;
	private String extraData;

	/**
	 * amount is in coupons (10 to the yuan); 0 takes the amount that the pay server gave for this
	 * app's key.
	 */
	public PaymentInfo(String payName, String payDesc, String priceFilter, byte amount) {
		this.productId = payName;
		this.orderId = payDesc;
		this.price = priceFilter;
		this.amount = amount > 0 ? amount : PaymentSettings.getPaymentAmount();
	}

	public int getAmount() {
		return amount;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getCallbackUrl() {
		return callbackUrl;
	}

	public void setCallbackUrl(String callbackUrl) {
		this.callbackUrl = callbackUrl;
	}

	public String getMerchantName() {
		return merchantName;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public String getPrice() {
		return price;
	}

	public String getExtraData() {
		return extraData;
	}
}
