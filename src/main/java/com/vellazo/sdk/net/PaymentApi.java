package com.vellazo.sdk.net;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;

import com.vellazo.sdk.charge.util.StreamUtils;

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

	public static final int TAG_PAY_CHANNELS = 6;
	public static final int TAG_PAYMENT_INFO = 7;
	public static final int TAG_SMS_PAYMENT = 8;
	public static final int TAG_SMS_INFO = 9;

	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	private PaymentApi() {
	}

	public static void getPayChannels(Context context, PaymentListener listener) {
		request(TAG_PAY_CHANNELS, "channels", listener);
	}

	public static void getPaymentInfo(Context context, PaymentListener listener) {
		request(TAG_PAYMENT_INFO, "paymentinfo", listener, "appkey", appKey(context));
	}

	public static void getSmsInfo(Context context, PaymentListener listener) {
		request(TAG_SMS_INFO, "smsinfo", listener);
	}

	public static void postSmsPayment(Context context, PaymentListener listener, String appKey, String payName,
			int unitPrice, String channelCode, String cpid, int uid) {
		request(TAG_SMS_PAYMENT, "smspayment", listener, "appkey", appKey, "payname", payName, "price",
				String.valueOf(unitPrice), "channel", channelCode, "cpid", cpid, "uid", String.valueOf(uid));
	}

	/** The app key of the game: meta-data gfan_pay_appkey. */
	static String appKey(Context context) {
		try {
			return context.getPackageManager().getApplicationInfo(context.getPackageName(),
					android.content.pm.PackageManager.GET_META_DATA).metaData.get("gfan_pay_appkey").toString();
		} catch (Exception e) {
			return "";
		}
	}

	/** Posts the name and value pairs to BASE_URL + path and hands the outcome to the listener. */
	static void request(final int tag, final String path, final PaymentListener listener, final String... params) {
		new Thread(new Runnable() {
			public void run() {
				Object value;
				int code = 0;
				try {
					StringBuilder form = new StringBuilder();
					for (int i = 0; i + 1 < params.length; i += 2) {
						form.append(i > 0 ? "&" : "").append(params[i]).append('=')
								.append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
					}
					HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
					connection.setConnectTimeout(15000);
					connection.setReadTimeout(30000);
					connection.setDoOutput(true);
					OutputStream out = connection.getOutputStream();
					out.write(form.toString().getBytes("UTF-8"));
					out.close();
					code = connection.getResponseCode();
					if (code == 200) {
						InputStream in = connection.getInputStream();
						BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, code, "OK");
						response.setEntity(new ByteArrayEntity(StreamUtils.readString(in).getBytes("UTF-8")));
						value = listener.parseResponse(tag, response);
					} else {
						value = Integer.valueOf(code);
					}
					connection.disconnect();
				} catch (Exception e) {
					value = Integer.valueOf(-1);
				}
				final Object result = value == null ? Integer.valueOf(code) : value;
				MAIN.post(new Runnable() {
					public void run() {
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
