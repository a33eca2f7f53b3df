/*
 * A plain holder that the card form fills and PaymentApi.submitPhoneCardOrder sends field by
 * field.
 */
package com.vellazo.sdk.charge.card;

/**
 * A phone-card top-up: the card type, number and password, and the face value in fen.
 */
public class CardOrder {
	public int typeId;
	public String cardNumber;
	public String password;
	public int amount;
}
