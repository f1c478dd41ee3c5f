/*
 * Stand-in for China Unicom's pay SDK (com.unicom.dcLoader.Utils, vendor jar, not served by a registry);
 * not the real SDK. There is no billing here: pay and payOnline answer not paid (result code 2) unless a
 * test's own call to setPaid(true) says otherwise. Like the SDK it answers later, on the main thread.
 */
package com.unicom.dcLoader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Utils {

	/** resultCode 1 success, 2 failure, 3 cancel. */
	public interface UnipayPayResultListener {
		void PayResult(String orderid, int resultCode, int flag, String desc);
	}

	private static final Utils INSTANCE = new Utils();
	private static volatile boolean paid;
	private static volatile String lastPayCode;
	private static volatile String lastOrderId;

	public static Utils getInstances() {
		return INSTANCE;
	}

	public boolean isInit() {
		return true;
	}

	public void pay(Context context, String payCode, String orderId, UnipayPayResultListener listener) {
		answer(payCode, orderId, listener);
	}

	/** type "0" or "1" as the SDK takes it. */
	public void payOnline(Context context, String payCode, String type, String orderId,
			UnipayPayResultListener listener) {
		answer(payCode, orderId, listener);
	}

	private void answer(String payCode, final String orderId, final UnipayPayResultListener listener) {
		lastPayCode = payCode;
		lastOrderId = orderId;
		final boolean answer = paid;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (answer) {
					listener.PayResult(orderId, 1, 0, "paid");
				} else {
					listener.PayResult(orderId, 2, 0, "not paid");
				}
			}
		});
	}

	/** For tests: whether the next payments are paid. */
	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	/** For tests: the pay code and order id of the last payment. */
	public static String getLastPayCode() {
		return lastPayCode;
	}

	public static String getLastOrderId() {
		return lastOrderId;
	}
}
