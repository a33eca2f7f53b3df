/*
 * A plain holder that ResponseParser.parseCardInfo fills from one JSON entry of cardTypes.
 */
package com.vellazo.sdk.charge.card;

/**
 * A kind of phone card: its id, its name, its face values in yuan ("10,20,50") and the lengths of
 * its number and password.
 */
public class CardType {
	public int id;
	public String name;
	public String amounts;
	public int cardNumberLength;
	public int passwordLength;
}
