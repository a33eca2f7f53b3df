/*
 * Starts the Alipay client with an ACTION_SEND text intent that carries the order string and is
 * limited to the client's package. When the start succeeds, it posts HANDED_OVER to the handler,
 * which AlipayResultHandler turns into a result query.
 */
package com.vellazo.sdk.charge.alipay;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Handler;

/**
 * Hands the signed order to the Alipay client, another app; the pay server then knows its result.
 */
public class AlipayPayTask {
	/** Sent to the handler once the client has the order. */
	public static final int HANDED_OVER = 1;

	/** False when the client could not be started. */
	public boolean pay(String orderInfo, Handler handler, Activity activity) {
		Intent intent = new Intent(Intent.ACTION_SEND).setPackage(AlipayInstallChecker.PACKAGE)
				.setType("text/plain").putExtra(Intent.EXTRA_TEXT, orderInfo);
		try {
			// ActivityNotFoundException means nothing in that package took the intent; false is
			// returned and the handler gets no message.
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			return false;
		}
		// Sent as soon as startActivity returns, not when the user finishes paying in the client.
		handler.sendEmptyMessage(HANDED_OVER);
		return true;
	}
}
