/*
 * Runs one whole purchase as a game would: it starts PayServer, binds the SDK's own service,
 * starts the SDK in a bare activity, pays for item 001 and prints the result. The callback only
 * stores whichever result arrives. The test thread then pumps the main looper until a result
 * appears, because Robolectric runs posted main-thread work only when the looper is idled.
 */
package com.valriza.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.valriza.ValriZaApi;
import com.valriza.ValriZaService;
import com.valriza.payment.PaymentCallback;
import com.valriza.payment.PaymentManager;
import com.valriza.payment.PaymentResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.PayServer;

/** The game's part: start the SDK in its activity, pay for one item, print the result. */
@RunWith(RobolectricTestRunner.class)
public class PayExample {

	/**
	 * volatile because a callback may set it on a thread other than the polling loop's.
	 */
	private volatile PaymentResult result;

	@Test
	public void payForOneItem() throws Exception {
		PayServer.start(); // the pay servers' stand-in
		// Robolectric binds a service to the binder it is given: the SDK's own service
		ValriZaService service = Robolectric.buildService(ValriZaService.class).create().get();
		// Without this, the SDK's bindService would get no binder; the shadow hands it the binder
		// of the service created above.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), ValriZaService.class), service.onBind(new Intent()));

		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		ValriZaApi.start(game);
		// Runs the work that start posted to the main looper before the payment begins.
		shadowOf(Looper.getMainLooper()).idle();

		PaymentManager.getInstance().pay(ValriZaApi.getInstance(), "001", "player-42", new PaymentCallback() {
			public void paySuccess(PaymentResult r) {
				result = r;
			}

			public void payFailed(PaymentResult r) {
				result = r;
			}

			public void payCanceled(PaymentResult r) {
				result = r;
			}
		});
		// Polls up to 1000 times, 10 ms apart, which is about 10 seconds in all, idling the looper
		// each time so that posted callbacks can run.
		for (int i = 0; i < 1000 && result == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Prices are in hundredths of a yuan, so an item priced 600 prints as 600/100, that is six
		// yuan.
		System.out.println("item " + result.getItemName() + " (" + result.getItemPrice() + "/100 yuan): result "
				+ result.getPayResult() + " (0 paid, 1 failed, 2 canceled), error " + result.getErrorCode() + ", "
				+ result.getReason());
	}
}
