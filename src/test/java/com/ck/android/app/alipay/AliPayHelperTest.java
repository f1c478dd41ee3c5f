/*
 * Exercises the AliPay helper under Robolectric. One test checks that check() shows a toast with
 * the account-check result. The other sets PayTask's result status to each of four values, pays
 * once per status and records which message codes reach a handler on the main looper. Both tests
 * wait through waitFor, which pumps the main looper so that posted toasts and messages are
 * delivered.
 */
package com.ck.android.app.alipay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alipay.sdk.app.PayTask;
import com.ck.android.app.ApacheHttpRunner;
import com.ck.android.app.PayHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubserver.PayServer;

@RunWith(ApacheHttpRunner.class)
public class AliPayHelperTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Polls up to 1000 times, 10 ms apart (about 10 s), idling the main looper on each pass so
	 * posted work runs. It returns quietly on timeout, so a stuck call shows up as a failure of
	 * the assertion that follows.
	 */
	private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int t = 0; t < 1000 && !done.getAsBoolean(); t++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void checkToastsTheAccountCheck() throws Exception {
		new AliPayHelper(activity).check();
		waitFor(() -> ShadowToast.shownToastCount() > 0);
		assertEquals("检查结果为：false", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void resultStatusMapsToPayResult() throws Exception {
		PayServer.start();
		final List<Integer> got = new ArrayList<Integer>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				got.add(msg.what);
			}
		};
		PayHelper payHelper = PayHelper.getInstance(activity);
		payHelper.init("YOUR_APP_ID", "YOUR_APP_SECRET");
		// Each status is paid once, in order. The expected list shows how they map: 9000 gives
		// 90000, 8000 and 4000 both give 90001, and 6001 gives 90002.
		String[] statuses = { "9000", "8000", "6001", "4000" };
		for (String status : statuses) {
			PayTask.setResultStatus(status);
			// The size before this payment is taken so that waitFor waits for exactly one new
			// message, the one from this payment.
			int n = got.size();
			payHelper.pay(activity, "1", handler, "");
			waitFor(() -> got.size() > n);
		}
		PayTask.setResultStatus("4000");
		assertEquals(List.of(90000, 90001, 90002, 90001), got);
	}
}
