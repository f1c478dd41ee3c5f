/*
 * Stand-in for China Telecom's egame pay SDK (EgamePay, vendor jar, not served by a registry); not the real
 * SDK. There is no billing here: pay answers not paid (payFailed -207, the billing SMS failed) unless a
 * test's own call to setPaid(true) says otherwise. Like the SDK it answers later, on the main thread.
 */
package cn.egame.terminal.paysdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class EgamePay {

	private static volatile boolean paid;
	private static volatile Map<String, String> lastParams;

	public static void init(Context context) {
	}

	/** params: toolsAlias (offline) or toolsPrice (online, yuan), and cpParams. */
	public static void pay(Context context, final HashMap<String, String> params, final EgamePayListener listener) {
		lastParams = params;
		final boolean answer = paid;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (answer) {
					listener.paySuccess(params);
				} else {
					listener.payFailed(params, -207);
				}
			}
		});
	}

	/** For tests: whether the next payments are paid. */
	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	/** For tests: the params of the last pay call. */
	public static Map<String, String> getLastParams() {
		return lastParams;
	}
}
