/*
 * Holds the card types parsed from the pay server and lists their names in the same order, so a
 * list position maps back to cardTypes.get(position).
 */
package com.vellazo.sdk.charge.card;

import java.util.ArrayList;

/**
 * The phone cards that the pay server takes.
 */
public class CardInfo {
	public ArrayList<CardType> cardTypes = new ArrayList<CardType>();

	public String[] getTypeNames() {
		String[] names = new String[cardTypes.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = cardTypes.get(i).name;
		}
		return names;
	}
}
