/*
 * executeSendSms first ends any earlier sending without a report. It then registers a receiver for
 * sent-status broadcasts, starts the timeout and sends one message per address. The receiver
 * counts successful reports down, and the first failure ends everything. Every ending goes through
 * finish, which cancels the timeout, unregisters the receiver and clears the listener before
 * calling it, so a listener hears at most one ending after its loading call.
 */
package com.valriza.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;

/**
 * Sends pay SMS through Android's SmsManager and reports to the listener's onAction: 6 loading
 * (before sending), 1 when every message reported sent, 3 with the result code of the first that
 * failed, 0 when the reports did not all come within SEND_TIME_OUT, 2 when the person cancelled the
 * progress dialog, 4 when sending threw.
 */
public class SmsUtil {
	private static final String SENT_ACTION = "com.valriza.util.SmsUtil.SENT";
	private static final long SEND_TIME_OUT = 60 * 1000;

	public interface SmsSenderListener {
		void onAction(int actionType, int resultCode);
	}

	private final Context context;
	/**
	 * On the main looper, so the timeout runs on the same thread as the broadcast receiver.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private ProgressDialog progressDialog;
	private SmsSenderListener listener;
	private BroadcastReceiver sentReceiver;
	/**
	 * Sent reports still awaited; set to the address count before the first message goes out.
	 */
	private int pending;

	private final Runnable timeOut = new Runnable() {
		@Override
		public void run() {
			finish(0, 0);
		}
	};

	public SmsUtil(Context context) {
		this.context = context;
	}

	public void executeSendSms(String[] to, String[] body, SmsSenderListener listener) {
		// A negative type ends the previous sending without a report, so its listener is dropped
		// without a call.
		finish(-1, 0);
		this.listener = listener;
		// Reported before the try, so a sending that throws at once still reports 6 first and then
		// 4.
		listener.onAction(6, 0);
		try {
			sentReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context ctx, Intent intent) {
					// One failed report ends the whole sending with its result code; the receiver
					// is then unregistered, so later reports are not seen.
					if (getResultCode() != Activity.RESULT_OK) {
						finish(3, getResultCode());
					} else if (--pending == 0) {
						finish(1, 0);
					}
				}
			};
			context.registerReceiver(sentReceiver, new IntentFilter(SENT_ACTION));
			// With no addresses nothing is sent and only the timeout ends the sending, reporting 0
			// after SEND_TIME_OUT.
			pending = to.length;
			handler.postDelayed(timeOut, SEND_TIME_OUT);
			SmsManager smsManager = SmsManager.getDefault();
			for (int i = 0; i < to.length; i++) {
				// Request code i gives each message its own PendingIntent. body must be at least
				// as long as to.
				PendingIntent sent = PendingIntent.getBroadcast(context, i, new Intent(SENT_ACTION), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				smsManager.sendTextMessage(to[i], null, body[i], sent, null);
			}
		} catch (Exception e) {
			finish(4, 0);
		}
	}

	/**
	 * Sends the report data as one more message to the first address, after the pay messages.
	 */
	public void executeSendSms(String[] to, String[] body, String reportData, SmsSenderListener listener) {
		// Example: pay messages to A and B become three messages, the third to A carrying
		// reportData, so pending starts at 3. to must not be empty, because to[0] is read here
		// outside the sending's try.
		String[] allTo = new String[to.length + 1];
		String[] allBody = new String[body.length + 1];
		System.arraycopy(to, 0, allTo, 0, to.length);
		System.arraycopy(body, 0, allBody, 0, body.length);
		allTo[to.length] = to[0];
		allBody[body.length] = reportData;
		executeSendSms(allTo, allBody, listener);
	}

	public void showProgressDialog() {
		if (progressDialog == null) {
			// Cancelling clears the field first, so a later hideProgressDialog does not dismiss it
			// again, then ends the sending with 2.
			progressDialog = ProgressDialog.show(context, null, "短信发送中...", true, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					progressDialog = null;
					finish(2, 0);
				}
			});
		}
	}

	public void hideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Ends the current sending once: stops listening and reports, unless actionType is negative.
	 */
	private void finish(int actionType, int resultCode) {
		// Can run any number of times: a second call finds no receiver and no listener and does
		// nothing more.
		handler.removeCallbacks(timeOut);
		if (sentReceiver != null) {
			context.unregisterReceiver(sentReceiver);
			sentReceiver = null;
		}
		// The field is cleared before the call, so a listener that starts a new sending from
		// onAction keeps that new sending's listener.
		SmsSenderListener l = listener;
		listener = null;
		if (l != null && actionType >= 0) {
			l.onAction(actionType, resultCode);
		}
	}
}
