package com.vellazo.sdk.payment.task;

import android.content.Context;

public final class PaymentChainTask extends ChainTask {

	private ChainTask task;

	/**
	 * Order is channels, payment info, SMS info, then upload of cached SMS payments.
	 */
	public PaymentChainTask(Context context) {
		super(context);
		task = new ChannelTask(context).setNext(new InfoTask(context).setNext(new SmsInfoTask(context)
				.setNext(new SmsCacheTask(context))));
	}

	/**
	 * Same chain without the cache upload step. The callback fires when SmsInfoTask finishes.
	 */
	public PaymentChainTask(Context context, Callback callback) {
		super(context);
		task = new ChannelTask(context).setNext(new InfoTask(context).setNext(new SmsInfoTask(context, callback)));
	}

	@Override
	public final void execute() {
		task.execute();
	}

}
