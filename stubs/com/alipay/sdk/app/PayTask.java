/*
 * Stand-in for the Alipay mobile SDK's PayTask (vendor jar, not served by a registry); not the real SDK.
 * There is no wallet and no person here: pay answers not paid (resultStatus 4000) unless a test's own
 * call to setResultStatus says otherwise, and no Alipay account is found on the device.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	private static volatile String resultStatus = "4000";
	private static volatile String lastOrderInfo;

	public PayTask(Activity activity) {
	}

	/** Blocking, like the SDK: answers in Alipay's result string form. */
	public String pay(String orderInfo) {
		lastOrderInfo = orderInfo;
		String status = resultStatus;
		String result = "9000".equals(status) ? orderInfo + "&success=\"true\"" : "";
		return "resultStatus={" + status + "};memo={};result={" + result + "}";
	}

	public boolean checkAccountIfExist() {
		return false;
	}

	/** For tests: the status the next payments answer ("9000" paid, "8000" pending, "6001" cancelled, "4000" failed). */
	public static void setResultStatus(String status) {
		resultStatus = status;
	}

	/** For tests: the order the last pay call was given. */
	public static String getLastOrderInfo() {
		return lastOrderInfo;
	}

	/** For tests: forget the last order. */
	public static void clearLastOrderInfo() {
		lastOrderInfo = null;
	}
}
