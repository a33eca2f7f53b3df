/*
 * Looks up the Alipay client's package through PackageManager. If the package is missing, it shows
 * an alert asking the user to install the client and returns false, so callers go on only on true.
 */
package com.vellazo.sdk.charge.alipay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

/**
 * Is the Alipay client, another app, installed? If not, the user is told to install it.
 */
public class AlipayInstallChecker {
	/** The Alipay client's package. */
	public static final String PACKAGE = "com.eg.android.AlipayGphone";
	private final Activity activity;

	public AlipayInstallChecker(Activity activity) {
		this.activity = activity;
	}

	public boolean check() {
		try {
			// Flags 0 means only the package's existence matters; NameNotFoundException is the
			// missing case.
			activity.getPackageManager().getPackageInfo(PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			// The alert is built on the activity, so check() must run on the main thread while the
			// activity is showing.
			new AlertDialog.Builder(activity).setTitle("提示").setMessage("请先安装支付宝客户端，再使用支付宝充值。")
					.setPositiveButton("确定", null).show();
			return false;
		}
	}
}
