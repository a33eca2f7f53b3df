package com.vellazo.sdk.net;

import java.io.StringReader;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import android.util.Xml;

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
		if (json.getInt("resultCode") != 1) {
			throw new Exception("payment info refused: " + json.getInt("resultCode"));
		}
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
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			if (parser.getName().equals("smsinfo")) {
				info = new SmsInfo();
				info.version = Integer.parseInt(parser.getAttributeValue(null, "version"));
			} else if (parser.getName().equals("service")) {
				info.servicePhone = parser.getAttributeValue(null, "phone");
			} else if (parser.getName().equals("channel")) {
				info.channels.add(new String[] { parser.getAttributeValue(null, "port"),
						parser.getAttributeValue(null, "price"), parser.getAttributeValue(null, "code"),
						parser.getAttributeValue(null, "description"), parser.getAttributeValue(null, "text") });
			}
		}
		if (info == null) {
			throw new Exception("no smsinfo element");
		}
		return info;
	}
}
