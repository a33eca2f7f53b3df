/*
 * Wraps one billing channel row. setup must run before send, because send uses the text that setup
 * builds. send marks the sender busy and hands the text to the platform SMS manager. The outcome
 * comes back only as a broadcast, some time later.
 */
package com.vellazo.sdk.payment.sms;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import com.vellazo.sdk.payment.PaymentInfo;

/**
 * Sends the SMS of one channel: each costs unitPrice yuan, goes to the port, and its result comes
 * back as the broadcast SMS_SENT_ACTION.
 */
public class SmsSender {
	public static final String SMS_SENT_ACTION = "com.vellazo.sdk.SMS_SENT_ACTION";
	public int unitPrice;
	private final String port;
	private final String channelCode;
	private final String description;
	private final String command;
	private String text;
	private boolean idle = true;

	/**
	 * A non-numeric price in slot 1 throws NumberFormatException here, as it already would have in
	 * SmsInfo.createSender.
	 */
	SmsSender(String[] channel) {
		port = channel[0];
		unitPrice = Integer.parseInt(channel[1]);
		channelCode = channel[2];
		description = channel[3];
		command = channel[4];
	}

	/** No SMS of this sender is waiting for its result. */
	public boolean isIdle() {
		return idle;
	}

	public void setIdle(boolean idle) {
		this.idle = idle;
	}

	public String getPort() {
		return port;
	}

	public String getDescription() {
		return description;
	}

	public String getChannelCode() {
		return channelCode;
	}

	/** The text names the channel's command, the app key and the pay name. */
	public void setup(Context context, PaymentInfo info) throws SmsException {
		if (info.getAppKey() == null) {
			throw new SmsException("支付KEY无效，无法使用短信支付。");
		}
		// For example, command C, key K and pay name N give the text C#K#N. A null pay name is
		// written as the word null.
		text = command + "#" + info.getAppKey() + "#" + info.getPayName();
	}

	/** Sends the next SMS. */
	public void send(Context context) {
		// Cleared before sending and never set back here, so it stays false until setIdle(true) is
		// called.
		idle = false;
		sendText(context, port, text);
	}

	/** Sends a text whose result comes back as SMS_SENT_ACTION. */
	public static void sendText(Context context, String number, String text) {
		// The request code is 0 and the action is the same each time, so every send shares one
		// PendingIntent. setPackage keeps the result broadcast inside this app.
		PendingIntent sent = PendingIntent.getBroadcast(context, 0,
				new Intent(SMS_SENT_ACTION).setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
		// No delivery intent is passed, so only the sent result is reported, never delivery.
		SmsManager.getDefault().sendTextMessage(number, null, text, sent, null);
	}
}
