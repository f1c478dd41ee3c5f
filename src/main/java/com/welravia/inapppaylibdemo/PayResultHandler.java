/*
 * Turns result messages into short toasts. The what codes 90000, 90001 and 90002 give the success,
 * failure and cancel texts, and any other code is ignored.
 */
package com.welravia.inapppaylibdemo;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

/**
 * Shows the person the result that a payment reports.
 */
public class PayResultHandler extends Handler {

	private Activity mActivity;

	public PayResultHandler(Activity activity) {
		// Bound to the main looper, so the toast is shown on the UI thread whatever thread posts
		// the message.
		super(Looper.getMainLooper());
		mActivity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		String text;
		switch (msg.what) {
		case 90000:
			text = "Payment succeeded";
			break;
		case 90001:
			text = "Payment failed";
			break;
		case 90002:
			text = "Payment cancelled";
			break;
		default:
			return;
		}
		Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
	}
}
