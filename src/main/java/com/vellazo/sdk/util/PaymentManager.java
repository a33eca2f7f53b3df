/*
 * Holds the SDK's per-process session in static fields and offers helpers that the screens share:
 * the SMS amount and checks, server error texts, and built-in views and pictures. init must come
 * first with the application context, because isHighDensity and loadDrawable read it. clear ends a
 * purchase but keeps the context and the SMS info, so SMS details fetched once serve later
 * purchases.
 */
package com.vellazo.sdk.util;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.vellazo.sdk.charge.card.CardInfo;
import com.vellazo.sdk.payment.PaymentInfo;
import com.vellazo.sdk.payment.sms.SmsException;
import com.vellazo.sdk.payment.sms.SmsInfo;
import com.vellazo.sdk.statistics.CommentActivity;

/**
 * The SDK's session in this process: the purchase, the current screen, the card types and the SMS
 * info.
 */
public final class PaymentManager {
	/**
	 * The application context from init; no shown code ever clears it.
	 */
	private static Context context;
	private static Activity activity;
	private static PaymentInfo paymentInfo;
	private static CardInfo cardInfo;
	private static SmsInfo smsInfo;

	private PaymentManager() {
	}

	public static void init(Context applicationContext) {
		context = applicationContext;
	}

	/** The screen that the SDK shows now. */
	public static void setActivity(Activity current) {
		activity = current;
	}

	/** Ends the session. */
	public static void clear() {
		paymentInfo = null;
		cardInfo = null;
		activity = null;
	}

	public static PaymentInfo getPaymentInfo() {
		return paymentInfo;
	}

	public static void setPaymentInfo(PaymentInfo info) {
		paymentInfo = info;
	}

	public static CardInfo getCardInfo() {
		return cardInfo;
	}

	public static void setCardInfo(CardInfo info) {
		cardInfo = info;
	}

	/** The purchase's price in yuan, rounded up: SMS are paid in whole yuan. */
	public static int getSmsAmount() {
		// Divides by ten, rounding up: 25 gives 3, 30 gives 3, 31 gives 4. With no purchase the
		// result is 0.
		return paymentInfo == null ? 0 : (paymentInfo.getAmount() + 9) / 10;
	}

	public static SmsInfo getSmsInfo() {
		return smsInfo;
	}

	public static void setSmsInfo(SmsInfo info) {
		smsInfo = info;
	}

	/** SMS payment needs a ready SIM card and the operator's SMS info. */
	public static void checkSmsAvailable(Context context) throws SmsException {
		// The parameter shadows the stored context, so this check works even before init. The SIM
		// is checked first, so a phone without a ready SIM gets that message even when SMS info is
		// also missing.
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony == null || telephony.getSimState() != TelephonyManager.SIM_STATE_READY) {
			throw new SmsException("没有可用的SIM卡，无法使用短信支付。");
		}
		// An SmsInfo with no channels counts as none, since createSender could then never find a
		// price.
		if (smsInfo == null || smsInfo.channels.isEmpty()) {
			throw new SmsException("暂时无法获取短信支付信息，请稍后再试。");
		}
	}

	/** The response body as text, or null when it cannot be read. */
	public static String readResponse(int tag, HttpResponse response) {
		try {
			// Any exception, including a null response or entity, returns null instead of reaching
			// the caller.
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	/** The user's words for a pay server error code. */
	public static String getErrorMessage(int code) {
		// -1 stands for a network failure here. Any code without a case is shown as a number at
		// the end of the generic text.
		switch (code) {
		case -1:
			return "网络连接错误，请稍后再试。";
		case 212:
			return "用户名或密码错误。";
		case 214:
			return "用户名已存在。";
		case 426:
			return "无效的应用KEY。";
		case 500:
			return "服务器错误，请稍后再试。";
		default:
			return "操作失败，错误代码：" + code;
		}
	}

	/** The coloured title bar of an SDK screen. */
	public static TextView createTitle(Context context, String title) {
		TextView view = new TextView(context);
		view.setText(title);
		view.setTextSize(20);
		view.setTextColor(Color.WHITE);
		view.setBackgroundColor(0xFF2A7FC8);
		view.setPadding(10, 8, 10, 8);
		return view;
	}

	/** A one-pixel line. */
	public static TextView createDivider(Context context) {
		TextView view = new TextView(context);
		view.setBackgroundColor(0xFFCCCCCC);
		// The height is 1 pixel; the width is left to the parent layout.
		view.setHeight(1);
		return view;
	}

	/** The foot of a list: the service phone, and a tap opens the feedback screen. */
	public static View createFooter(final Activity activity) {
		TextView view = new TextView(activity);
		view.setText("客服电话：400-000-0000　意见反馈");
		view.setTextColor(0xFF646464);
		view.setPadding(10, 20, 10, 20);
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Started from the given activity, not the stored one, so the footer works on
				// whichever screen adds it.
				activity.startActivity(new Intent(activity, CommentActivity.class));
			}
		});
		return view;
	}

	public static boolean isHighDensity() {
		// False until init has run. 1.5 is the high-density (hdpi) scale, so hdpi and denser
		// screens count.
		return context != null && context.getResources().getDisplayMetrics().density >= 1.5f;
	}

	/** A picture bundled with the SDK, next to this class. */
	public static Drawable loadDrawable(String fileName) {
		// The name has no leading slash, so it is looked up in this class's package inside the
		// SDK's jar.
		java.io.InputStream in = PaymentManager.class.getResourceAsStream(fileName);
		if (in == null) {
			return null;
		}
		// Before init the resources are null, and the drawable then takes the bitmap's own
		// density.
		BitmapDrawable drawable = new BitmapDrawable(context == null ? null : context.getResources(),
				BitmapFactory.decodeStream(in));
		// Bounds are set to the bitmap's own size so the drawable can be drawn without further
		// sizing.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		return drawable;
	}
}
