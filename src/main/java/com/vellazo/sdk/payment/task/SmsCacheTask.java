package com.vellazo.sdk.payment.task;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.apache.http.HttpResponse;

import com.vellazo.sdk.net.PaymentApi;
import com.vellazo.sdk.net.PaymentListener;

/**
 * Uploads each *.smspayment file in the app files directory in turn and deletes a file once its
 * post succeeds.
 */
public final class SmsCacheTask extends ChainTask implements PaymentListener {

	private File[] files;
	private Callback listener;
	private int index;

	/**
	 * Static, so all instances share it. 0 means idle or failed, 1 means a request is pending, 2
	 * means done.
	 */
	private static int state;
	final Integer lock = Integer.valueOf(0);

	public SmsCacheTask(Context context) {
		super(context);
		// mkdir does nothing if the directory exists. The file list is taken once here, so files
		// written later are not seen by this instance.
		File cacheDir = new File(context.getFilesDir().getAbsolutePath() + "/");
		cacheDir.mkdir();
		files = cacheDir.listFiles(new SmsPaymentFilter());
		index = 0;
	}

	/**
	 * Each line, including the last, is followed by the platform line separator.
	 */
	private static String readFile(File file) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(file));
		String line = null;
		StringBuilder stringBuilder = new StringBuilder();
		String ls = System.getProperty("line.separator");
		while ((line = reader.readLine()) != null) {
			stringBuilder.append(line);
			stringBuilder.append(ls);
		}
		reader.close();
		return stringBuilder.toString();
	}

	/**
	 * The state outlives instances, so reset it to allow a fresh pass.
	 */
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
		return true;
	}

	@Override
	public final void execute() {
		switch (state) {
		case 0:
			// Set before posting, so a re-entrant execute() takes the waiting branch instead of
			// posting again.
			state = 1;
			// 提交缓存的短信支付记录
			if (files != null && index < files.length) {
				try {
					// A record is comma separated: field 2 is the unit price and field 5 the
					// uid.
					String[] infos = readFile(files[index]).split(",");
					int unitPrice;
					try {
						// A unit price that won't parse falls back to 1.
						unitPrice = Integer.parseInt(infos[2]);
					} catch (NumberFormatException e) {
						unitPrice = 1;
					}
					int uid = -1;
					try {
						// An empty or unparsable uid becomes -1. The file's line separator
						// follows it, so it is trimmed first.
						uid = TextUtils.isEmpty(infos[5].trim()) ? -1 : Integer.parseInt(infos[5].trim());
					} catch (NumberFormatException e) {
						uid = -1;
					}
					PaymentApi.postSmsPayment(context, this, infos[0], infos[1], unitPrice, infos[3], infos[4], uid);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				// Nothing (left) to upload: done, and the chain goes on.
				state = 2;
				execute();
			}
			break;
		// A post is pending, so park a thread until onSuccess or onError notifies, then rerun
		// execute() on the handler thread.
		case 1:
			new Thread(new CacheWaiter(this)).start();
			break;
		// Already uploaded, so go straight on without a request.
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
		// The failed file is kept, so a later pass sends it again.
		index++;
		if (index < files.length) {
			// Back to 0, so execute() posts the next file instead of waiting for this one.
			state = 0;
			execute();
		} else {
			// Ending in 0 lets the next execute() start a new pass.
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
	}

	@Override
	public final void onSuccess(final int tag, Object data) {
		// Delete only after the server has accepted the record.
		files[index].delete();
		index++;
		if (index < files.length) {
			// Back to 0, so execute() posts the next file instead of waiting for this one.
			state = 0;
			execute();
		} else {
			state = 2;
			synchronized (lock) {
				// Wake waiter threads parked in state 1 so they rerun execute() and see the final
				// state.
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

}
