package com.vellazo.sdk.payment.task;

import java.io.File;
import java.io.FilenameFilter;

final class SmsPaymentFilter implements FilenameFilter {

	@Override
	public final boolean accept(File dir, String filename) {
		// The match is case-sensitive; only names ending exactly in ".smspayment" are queued.
		return filename.endsWith(".smspayment");
	}

}
