/*
 * Every public call flattens its arguments into alternating name and value strings and hands them
 * to request. request posts them as a URL-encoded form to BASE_URL plus a per-call path, on a
 * fresh thread. A 200 answer is wrapped for the listener's parseResponse on that thread, and
 * anything else becomes an int code. The outcome goes back on the main thread to onSuccess or
 * onError, tagged so that one listener can serve many calls. Several calls read the session
 * account from PaymentManager.getPaymentInfo at call time.
 */
package com.vellazo.sdk.net;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;

import com.vellazo.sdk.charge.card.CardOrder;
import com.vellazo.sdk.charge.util.StreamUtils;
import com.vellazo.sdk.payment.PaymentInfo;
import com.vellazo.sdk.util.PaymentManager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The pay server's requests. Each runs on its own thread and reports to its listener on the main
 * thread, under its tag. HttpURLConnection honours the http.proxyHost and http.proxyPort settings;
 * the answer reaches parseResponse as an HttpResponse.
 */
public final class PaymentApi {
	public static final String BASE_URL = "http://pay.vellazo.example/sdk/";

	/**
	 * Tags only label a call for the listener and are never sent to the server, so they only need
	 * to stay distinct.
	 */
	public static final int TAG_LOGIN = 0;
	public static final int TAG_REGISTER = 1;
	public static final int TAG_CHECK_USERNAME = 2;
	public static final int TAG_PAY = 3;
	public static final int TAG_PRODUCT_NAME = 4;
	public static final int TAG_REPORT_PAYMENT = 5;
	public static final int TAG_PAY_CHANNELS = 6;
	public static final int TAG_PAYMENT_INFO = 7;
	public static final int TAG_SMS_PAYMENT = 8;
	public static final int TAG_SMS_INFO = 9;
	public static final int TAG_CARD_ORDER = 10;
	public static final int TAG_CARD_INFO = 11;
	public static final int TAG_CARD_RESULT = 12;
	public static final int TAG_EXCHANGE_G = 13;
	public static final int TAG_BALANCE = 14;
	public static final int TAG_ALIPAY_ORDER = 15;
	public static final int TAG_ALIPAY_RESULT = 16;

	/**
	 * Bound to the main looper when the class loads, so results reach listeners on the main thread
	 * whichever thread started the request.
	 */
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	private PaymentApi() {
	}

	/**
	 * context is not used by this call; most of the calls below likewise never touch it.
	 */
	public static void login(Context context, PaymentListener listener, String username, String password) {
		request(TAG_LOGIN, "login", listener, "username", username, "password", password);
	}

	public static void register(Context context, PaymentListener listener, String username, String password,
			String email) {
		request(TAG_REGISTER, "register", listener, "username", username, "password", password, "email", email);
	}

	/** Answers 214 when the name is taken. */
	public static void checkUsername(Context context, PaymentListener listener, String username) {
		request(TAG_CHECK_USERNAME, "checkusername", listener, "username", username);
	}

	/** Pays the purchase from the account's coupons; 219 when they are too few. */
	public static void pay(Context context, PaymentListener listener, PaymentInfo info) {
		request(TAG_PAY, "pay", listener, "username", info.getUsername(), "password", info.getPassword(),
				"amount", String.valueOf(info.getAmount()), "payname", info.getPayName(), "paydesc",
				info.getPayDesc(), "appkey", info.getAppKey(), "cpid", info.getCpid(), "extra", info.getExtraData());
	}

	public static void queryProductName(Context context, PaymentListener listener, String appKey) {
		request(TAG_PRODUCT_NAME, "productname", listener, "appkey", appKey);
	}

	public static void reportPayment(Context context, PaymentListener listener, String extraData, String appKey) {
		request(TAG_REPORT_PAYMENT, "report", listener, "extra", extraData, "appkey", appKey);
	}

	/** The session account's coupons and G-coins. */
	public static void queryBalance(Context context, PaymentListener listener) {
		// With no session, username and password go as empty values, because request encodes null
		// as the empty string.
		PaymentInfo info = PaymentManager.getPaymentInfo();
		request(TAG_BALANCE, "balance", listener, "username", info == null ? null : info.getUsername(),
				"password", info == null ? null : info.getPassword());
	}

	public static void requestCardInfo(Context context, PaymentListener listener) {
		request(TAG_CARD_INFO, "cardinfo", listener);
	}

	public static void submitPhoneCardOrder(Context context, PaymentListener listener, CardOrder order, String appKey,
			String cpid) {
		// A card order carries the user name but not the account password.
		PaymentInfo info = PaymentManager.getPaymentInfo();
		request(TAG_CARD_ORDER, "cardorder", listener, "username", info == null ? null : info.getUsername(),
				"type", String.valueOf(order.typeId), "number", order.cardNumber, "cardpassword", order.password,
				"amount", String.valueOf(order.amount), "appkey", appKey, "cpid", cpid);
	}

	public static void queryPhoneCardResult(Context context, PaymentListener listener, String orderNo) {
		request(TAG_CARD_RESULT, "cardresult", listener, "order", orderNo);
	}

	/**
	 * amountYuan is sent unchanged in the amount field, in yuan, while PaymentInfo amounts are in
	 * coupons.
	 */
	public static void requestAlipayOrder(Context context, PaymentListener listener, int amountYuan, String subject,
			String description, String appKey, String cpid) {
		PaymentInfo info = PaymentManager.getPaymentInfo();
		request(TAG_ALIPAY_ORDER, "alipayorder", listener, "username", info == null ? null : info.getUsername(),
				"amount", String.valueOf(amountYuan), "subject", subject, "body", description, "appkey", appKey,
				"cpid", cpid);
	}

	public static void queryAlipayResult(Context context, PaymentListener listener, String orderNo) {
		request(TAG_ALIPAY_RESULT, "alipayresult", listener, "order", orderNo);
	}

	/** Exchanges G-coins (60 to the coupon) for coupons. */
	public static void exchangeGCoin(Context context, PaymentListener listener, int coupons, String appKey, String cpid) {
		PaymentInfo info = PaymentManager.getPaymentInfo();
		request(TAG_EXCHANGE_G, "exchange", listener, "username", info == null ? null : info.getUsername(),
				"password", info == null ? null : info.getPassword(), "coupons", String.valueOf(coupons),
				"appkey", appKey, "cpid", cpid);
	}

	public static void getPayChannels(Context context, PaymentListener listener) {
		request(TAG_PAY_CHANNELS, "channels", listener);
	}

	public static void getPaymentInfo(Context context, PaymentListener listener) {
		// The app key comes from the manifest at call time and is the empty string when it cannot
		// be read.
		request(TAG_PAYMENT_INFO, "paymentinfo", listener, "appkey", appKey(context));
	}

	public static void getSmsInfo(Context context, PaymentListener listener) {
		request(TAG_SMS_INFO, "smsinfo", listener);
	}

	/** Records one paid SMS with the pay server. */
	public static void postSmsPayment(Context context, PaymentListener listener, String appKey, String payName,
			int unitPrice, String channelCode, String cpid, int uid) {
		// uid goes as its decimal string; SmsSentReceiver passes -1 when nobody is logged in.
		request(TAG_SMS_PAYMENT, "smspayment", listener, "appkey", appKey, "payname", payName, "price",
				String.valueOf(unitPrice), "channel", channelCode, "cpid", cpid, "uid", String.valueOf(uid));
	}

	/** The app key of the game: meta-data gfan_pay_appkey. */
	static String appKey(Context context) {
		try {
			// A missing meta-data bundle or key ends in the catch as a NullPointerException, so
			// this method never throws.
			return context.getPackageManager().getApplicationInfo(context.getPackageName(),
					android.content.pm.PackageManager.GET_META_DATA).metaData.get("gfan_pay_appkey").toString();
		} catch (Exception e) {
			return "";
		}
	}

	/** Posts the name and value pairs to BASE_URL + path and hands the outcome to the listener. */
	static void request(final int tag, final String path, final PaymentListener listener, final String... params) {
		// Each call gets a new thread, with no queue and no limit on how many run at once.
		new Thread(new Runnable() {
			public void run() {
				Object value;
				int code = 0;
				try {
					StringBuilder form = new StringBuilder();
					// Reads the pairs two at a time. A trailing name without a value is dropped,
					// and a null value is sent as empty; for ("a", "x y", "b", null) the body is
					// a=x+y&b=.
					for (int i = 0; i + 1 < params.length; i += 2) {
						form.append(i > 0 ? "&" : "").append(params[i]).append('=')
								.append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
					}
					HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
					// 15 s to connect and 30 s per read; a timeout throws and is reported as -1.
					connection.setConnectTimeout(15000);
					connection.setReadTimeout(30000);
					// setDoOutput makes HttpURLConnection send a POST with the form as its body.
					connection.setDoOutput(true);
					OutputStream out = connection.getOutputStream();
					out.write(form.toString().getBytes("UTF-8"));
					out.close();
					code = connection.getResponseCode();
					// Only a 200 reads the body. The whole body is buffered as a UTF-8 string and
					// encoded again into the entity that parseResponse reads.
					if (code == 200) {
						InputStream in = connection.getInputStream();
						// The reason phrase is always "OK"; only the status code and the entity
						// come from the server.
						BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, code, "OK");
						response.setEntity(new ByteArrayEntity(StreamUtils.readString(in).getBytes("UTF-8")));
						value = listener.parseResponse(tag, response);
					} else {
						// Any other status goes to onError as that code, so a 404 gives
						// onError(tag, 404).
						value = Integer.valueOf(code);
					}
					connection.disconnect();
				} catch (Exception e) {
					// Any failure ends here and becomes -1, and the cause is discarded. This
					// covers network errors, encoding errors and exceptions thrown by
					// parseResponse.
					value = Integer.valueOf(-1);
				}
				// A null from parseResponse becomes the HTTP code, so a 200 with a null value
				// reaches onError(tag, 200).
				final Object result = value == null ? Integer.valueOf(code) : value;
				MAIN.post(new Runnable() {
					public void run() {
						// Integer marks an error, so a success value must never be an Integer; a
						// parseResponse that returns Integer.valueOf(219) gives onError(tag, 219).
						if (result instanceof Integer) {
							listener.onError(tag, ((Integer) result).intValue());
						} else {
							listener.onSuccess(tag, result);
						}
					}
				});
			}
		}).start();
	}
}
