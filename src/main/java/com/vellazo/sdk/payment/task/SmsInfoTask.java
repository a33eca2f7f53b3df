package com.vellazo.sdk.payment.task;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;

import org.apache.http.HttpResponse;

import com.vellazo.sdk.net.PaymentApi;
import com.vellazo.sdk.net.PaymentListener;
import com.vellazo.sdk.net.ResponseParser;
import com.vellazo.sdk.charge.util.StreamUtils;
import com.vellazo.sdk.util.PaymentManager;
import com.vellazo.sdk.util.PaymentSettings;
import com.vellazo.sdk.payment.sms.SmsInfo;

public final class SmsInfoTask extends ChainTask implements PaymentListener {

	private static int state;

	final Integer lock = Integer.valueOf(0);
	private Callback listener;

	public SmsInfoTask(Context context) {
		super(context);
	}

	/**
	 * The listener is called only when this task has no next task.
	 */
	public SmsInfoTask(Context context, Callback listener) {
		super(context);
		this.listener = listener;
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
		SmsInfo result = null;
		if (!TextUtils.isEmpty(message)) {
			try {
				result = ResponseParser.parseSmsInfo(message);
				// The raw reply is saved only after it has parsed, so a bad reply never replaces
				// the stored copy.
				PaymentSettings.setSmsInfo(context, message);
			} catch (Exception e) {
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
			PaymentApi.getSmsInfo(context, this);
			break;
		case 1:
			new Thread(new SmsInfoWaiter(this)).start();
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
		// Set to 2 first. Only a failed fallback below drops it back to 0, so a later run retries
		// the request.
		state = 2;
		// An SmsInfo already in memory is kept as it is, and no fallback is read.
		if (PaymentManager.getSmsInfo() == null) {
			try {
				String xml = PaymentSettings.getSmsInfo(context);
				if (xml == null) {
					// 回退到内置的SmsInfo.xml
					xml = StreamUtils.readString(ChainTask.class.getResourceAsStream("SmsInfo.xml"));
				}
				SmsInfo info = ResponseParser.parseSmsInfo(xml);
				if (xml == null) {
					PaymentSettings.setSmsInfoVersion(context, info.version);
				}
				PaymentManager.setSmsInfo(info);
			} catch (IOException e) {
				state = 0;
				e.printStackTrace();
			} catch (Exception e) {
				state = 0;
				e.printStackTrace();
			}
		}
		// Waiters are woken whether or not the fallback succeeded.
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
		state = 2;
		SmsInfo info = (SmsInfo) data;
		PaymentSettings.setSmsInfoVersion(context, info.version);
		PaymentManager.setSmsInfo(info);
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
