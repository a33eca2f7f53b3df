package com.vellazo.sdk.payment.task;

import android.content.Context;
import android.text.TextUtils;

import org.apache.http.HttpResponse;

import com.vellazo.sdk.net.PaymentApi;
import com.vellazo.sdk.net.PaymentListener;
import com.vellazo.sdk.net.ResponseParser;
import com.vellazo.sdk.util.PaymentManager;
import com.vellazo.sdk.util.PaymentSettings;

public final class InfoTask extends ChainTask implements PaymentListener {

	/**
	 * Shared by every InfoTask: 0 requests on execute(), 1 means a request is pending, and 2 means
	 * the info is stored.
	 */
	private static int state;

	final Integer lock = Integer.valueOf(0);
	private Callback listener;

	public InfoTask(Context context) {
		super(context);
	}

	public static void resetState() {
		state = 0;
	}

	/**
	 * 处理request回应
	 * 
	 * @param tag
	 *            请求标签
	 * @param response
	 *            回应体
	 * @return 处理结果
	 */
	@Override
	public final Object parseResponse(final int tag, HttpResponse response) {
		String message = PaymentManager.readResponse(tag, response);
		String result = null;
		if (!TextUtils.isEmpty(message)) {
			try {
				result = ResponseParser.parsePaymentInfo(message);
			} catch (Exception e) {
				// Any exception from parsing, checked or not, turns into null.
				result = null;
			}
		}
		return result;
	}

	@Override
	public final void execute() {
		switch (state) {
		case 0:
			state = 1;
			PaymentApi.getPaymentInfo(context, this);
			break;
		case 1:
			new Thread(new InfoWaiter(this)).start();
			break;
		case 2: {
			if (getNext() == null) {
				if (listener != null) {
					listener.onComplete();
				}
			} else {
				getNext().execute();
			}
		}
			break;
		default:
			break;
		}
	}

	@Override
	public final void onError(int tag, int errorCode) {
		// Reset, so the info is requested again the next time the chain runs.
		state = 0;
		synchronized (lock) {
			lock.notifyAll();
		}
		if (getNext() == null) {
			if (listener != null) {
				listener.onComplete();
			}
		} else {
			getNext().execute();
		}
	}

	@Override
	public final void onSuccess(final int tag, Object data) {
		String message = (String) data;
		PaymentSettings.setPaymentInfo(context, message);
		state = 2;
		synchronized (lock) {
			lock.notifyAll();
		}
		if (getNext() == null) {
			if (listener != null) {
				listener.onComplete();
			}
		} else {
			getNext().execute();
		}
	}

}
