/*
 * Sends user feedback to the pay server's comment endpoint as a form post and reports back on the
 * main thread. postComment prefixes the app's package name and starts a new thread. send makes the
 * blocking request on whatever thread calls it.
 */
package com.vellazo.sdk.statistics;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vellazo.sdk.net.PaymentApi;

/**
 * Posts feedback to the pay server. The callback is always called, on the main thread.
 */
public final class OccupiedTiles {
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	private OccupiedTiles() {
	}

	/** Sends the text, with the app's package, on a thread of its own. */
	public static void postComment(Context context, String text, ResponseCallback callback) {
		// The body is the package, a colon, then the text: package a.b with text hi sends a.b:hi.
		new Thread(new MessageSender(context.getPackageName() + ":" + text, callback)).start();
	}

	/** Posts the content and reports to the callback on the main thread. */
	public static void send(String content, final ResponseCallback callback) {
		int code;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(PaymentApi.BASE_URL + "comment").openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			// Form-encoded as content=value, with the value URL-encoded in UTF-8 so spaces and
			// Chinese text survive.
			out.write(("content=" + URLEncoder.encode(content, "UTF-8")).getBytes("UTF-8"));
			out.close();
			code = connection.getResponseCode();
			connection.disconnect();
		} catch (Exception e) {
			// Any failure, from opening the connection to reading the status, becomes -1 and
			// therefore a failure callback.
			code = -1;
		}
		final int status = code;
		MAIN.post(new Runnable() {
			public void run() {
				// Integer division keeps only 200 to 299: 204 gives 2, 302 gives 3, and -1 gives
				// 0.
				if (status / 100 == 2) {
					callback.onSuccess(new BasicHttpResponse(HttpVersion.HTTP_1_1, status, "OK"));
				} else {
					callback.onFailure();
				}
			}
		});
	}
}
