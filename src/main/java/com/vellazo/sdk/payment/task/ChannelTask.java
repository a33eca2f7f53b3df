package com.vellazo.sdk.payment.task;

import android.content.Context;
import android.text.TextUtils;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.vellazo.sdk.net.PaymentApi;
import com.vellazo.sdk.net.PaymentListener;
import com.vellazo.sdk.util.PaymentManager;
import com.vellazo.sdk.util.PaymentSettings;

/**
 * 获取支付通道的task
 */
public final class ChannelTask extends ChainTask implements PaymentListener {

	/**
	 * Shared by every instance: 0 sends the request on execute(), 1 means a request is pending,
	 * and 2 means the channels are stored, so execute() only passes control on.
	 */
	private static int state;

	final Integer lock = Integer.valueOf(0);
	private Callback listener;

	public ChannelTask(Context context) {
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
		String[] result = null;
		if (!TextUtils.isEmpty(message)) {
			try {
				JSONObject json = new JSONObject(message);
				if (1 == json.getInt("resultCode")) {
					JSONArray channelsArray = json.getJSONArray("channels");
					// One slot per code. A code other than 1, 2 or 3 leaves its slot null, so
					// codes [1,7] give {"alipay", null}.
					result = new String[channelsArray.length()];
					for (int i = 0, length = channelsArray.length(); i < length; i++) {
						int channel = channelsArray.getInt(i);
						switch (channel) {
						case 1:
							result[i] = "alipay";
							break;
						case 2:
							result[i] = "g";
							break;
						case 3:
							result[i] = "phonecard";
							break;
						default:
							break;
						}
					}
				}
			} catch (JSONException e) {
				// Malformed JSON yields null. A resultCode other than 1 also leaves result null.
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
			PaymentApi.getPayChannels(context, this);
			break;
		case 1:
			new Thread(new ChannelWaiter(this)).start();
			break;
		case 2:
			if (getNext() == null) {
				if (listener != null) {
					listener.onComplete();
				}
			} else {
				getNext().execute();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public final void onError(int tag, int errorCode) {
		// Set back to 0, so a later execute() sends the request again.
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
		String[] channels = (String[]) data;
		PaymentSettings.setPayChannels(context, channels);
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
