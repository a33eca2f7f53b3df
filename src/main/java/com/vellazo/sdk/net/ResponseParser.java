/*
 * Static parsers that turn pay-server bodies into values. The payment info, accounts, orders, card
 * types and charge results are JSON; the SMS info is XML, read with Android's pull parser. Each
 * parser throws on a malformed body or a missing required field and returns nothing partial.
 */
package com.vellazo.sdk.net;

import java.io.StringReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import android.util.Xml;

import com.vellazo.sdk.charge.card.CardInfo;
import com.vellazo.sdk.charge.card.CardType;
import com.vellazo.sdk.payment.sms.SmsInfo;

/**
 * Reads the pay server's answers.
 */
public final class ResponseParser {
	private ResponseParser() {
	}

	/**
	 * The payment info of the app key: JSON with resultCode 1, the pay types and the amount in
	 * coupons. Returned as sent, once it checks out.
	 */
	public static String parsePaymentInfo(String body) throws Exception {
		JSONObject json = new JSONObject(body);
		// Any resultCode other than 1 is refused, and the code goes into the exception message.
		if (json.getInt("resultCode") != 1) {
			throw new Exception("payment info refused: " + json.getInt("resultCode"));
		}
		// Read only so that a missing or non-numeric amount throws; the original body text is what
		// gets returned.
		json.getInt("amount");
		return body;
	}

	/**
	 * The SMS info: &lt;smsinfo version="n"&gt; with a &lt;service phone="..."/&gt; and one
	 * &lt;channel port="..." price="..." code="..." description="..." text="..."/&gt; per price.
	 */
	public static SmsInfo parseSmsInfo(String body) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(body));
		SmsInfo info = null;
		// Only start tags matter; text, end tags and other events are skipped.
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			if (parser.getName().equals("smsinfo")) {
				info = new SmsInfo();
				// A missing or non-numeric version throws NumberFormatException.
				info.version = Integer.parseInt(parser.getAttributeValue(null, "version"));
			} else if (parser.getName().equals("service")) {
				// service and channel must come after the opening smsinfo tag, because info is
				// still null before it.
				info.servicePhone = parser.getAttributeValue(null, "phone");
			} else if (parser.getName().equals("channel")) {
				// Each channel becomes a five-string array in the order port, price, code,
				// description, text; absent attributes are stored as null.
				info.channels.add(new String[] { parser.getAttributeValue(null, "port"),
						parser.getAttributeValue(null, "price"), parser.getAttributeValue(null, "code"),
						parser.getAttributeValue(null, "description"), parser.getAttributeValue(null, "text") });
			}
		}
		// A body with no smsinfo element, such as one whose root has another name, is refused.
		if (info == null) {
			throw new Exception("no smsinfo element");
		}
		return info;
	}

	/** An account: JSON username, uid and email, as [username, uid, email]. */
	public static ArrayList<String> parse(String body) throws Exception {
		JSONObject json = new JSONObject(body);
		ArrayList<String> account = new ArrayList<String>(3);
		account.add(json.getString("username"));
		// uid must be an int and is kept as its decimal string at index 1.
		account.add(String.valueOf(json.getInt("uid")));
		// email is optional; when it is absent, the third entry is an empty string.
		account.add(json.optString("email", ""));
		return account;
	}

	/** A new top-up order: JSON resultCode 1 and orderNo. */
	public static String parseOrderNo(String body) throws Exception {
		JSONObject json = new JSONObject(body);
		if (json.getInt("resultCode") != 1) {
			throw new Exception("order refused: " + json.getInt("resultCode"));
		}
		return json.getString("orderNo");
	}

	/** The phone cards taken: JSON cardTypes, each id, name, amounts, numberLength, passwordLength. */
	public static CardInfo parseCardInfo(String body) throws Exception {
		// A missing cardTypes array throws, and an empty one gives a CardInfo with no types.
		JSONArray types = new JSONObject(body).getJSONArray("cardTypes");
		CardInfo info = new CardInfo();
		for (int i = 0; i < types.length(); i++) {
			JSONObject json = types.getJSONObject(i);
			CardType type = new CardType();
			type.id = json.getInt("id");
			type.name = json.getString("name");
			// amounts stays as the raw comma-separated string.
			type.amounts = json.getString("amounts");
			type.cardNumberLength = json.getInt("numberLength");
			type.passwordLength = json.getInt("passwordLength");
			info.cardTypes.add(type);
		}
		return info;
	}

	/** A phone-card top-up's state: 200 done, 224 pending, else why it failed. */
	public static int parseChargeResult(String body) throws Exception {
		// A missing or non-numeric resultCode throws.
		return new JSONObject(body).getInt("resultCode");
	}
}
