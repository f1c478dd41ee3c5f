package com.welravia.inapppaylibdemo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import com.alipay.sdk.app.PayTask;
import com.ck.android.app.ApacheHttpRunner;
import com.ck.android.app.InternetSend;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.PayServer;

@RunWith(ApacheHttpRunner.class)
public class MainActivityTest {

	private ActivityController<MainActivity> controller;

	@Before
	public void setUp() throws Exception {
		PayServer.start();
		PayTask.setResultStatus("4000");
		PayTask.clearLastOrderInfo();
		controller = Robolectric.buildActivity(MainActivity.class);
	}

	private Button button(int i) {
		ViewGroup content = controller.get().findViewById(android.R.id.content);
		return (Button) ((ViewGroup) content.getChildAt(0)).getChildAt(i);
	}

	/** Clicks and waits up to 10 s for a toast; returns its text (null: none). */
	private String press(int i, long ms) throws InterruptedException {
		int toasts = ShadowToast.shownToastCount();
		button(i).performClick();
		for (long end = System.currentTimeMillis() + ms; ShadowToast.shownToastCount() == toasts
				&& System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return ShadowToast.shownToastCount() == toasts ? null : ShadowToast.getTextOfLatestToast();
	}

	private static int field(String name) throws Exception {
		Field f = InternetSend.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(null);
	}

	private static void setField(String name, int v) throws Exception {
		Field f = InternetSend.class.getDeclaredField(name);
		f.setAccessible(true);
		f.setInt(null, v);
	}

	@Test
	public void startShowsButtonsAndInitsKeysAndTimeouts() throws Exception {
		setField("CONNECT_TIMEOUT", 1);
		setField("SOCKET_TIMEOUT", 1);
		controller.setup();
		assertEquals("Pay", button(0).getText().toString());
		assertEquals("Monthly pay", button(1).getText().toString());
		SharedPreferences sp = controller.get().getSharedPreferences("CHUKONG_SDK", 0);
		assertEquals("YOUR_APP_ID", sp.getString("app_key", null));
		assertEquals("YOUR_APP_SECRET", sp.getString("secret_key", null));
		assertEquals("YOUR_APP_SECRET", InternetSend.mSecret_key);
		assertEquals(10000, field("CONNECT_TIMEOUT"));
		assertEquals(10000, field("SOCKET_TIMEOUT"));
	}

	@Test
	public void payGetsOrderFromServerAndShowsAlipayResult() throws Exception {
		controller.setup();
		assertEquals("Payment failed", press(0, 10000));
		String order = PayTask.getLastOrderInfo();
		assertTrue(order, order.contains("pay_code=\"90006468\"") && order.contains("extra=\"hkajsd\""));

		PayTask.setResultStatus("9000");
		assertEquals("Payment succeeded", press(0, 10000));

		PayTask.clearLastOrderInfo();
		PayServer.stop();
		try {
			assertEquals("Payment failed", press(0, 10000));
			assertNull(PayTask.getLastOrderInfo());
		} finally {
			PayServer.start();
		}
	}

	@Test
	public void monthPayOrdersItsOwnCode() throws Exception {
		controller.setup();
		PayTask.setResultStatus("9000");
		assertEquals("Payment succeeded", press(1, 10000));
		assertTrue(PayTask.getLastOrderInfo().contains("pay_code=\"90006469\""));
	}

	@Test
	public void quitPayOnDestroyStopsHandingOnTheResult() throws Exception {
		controller.setup();
		PayTask.setResultStatus("9000");
		button(0).performClick();
		controller.pause().stop().destroy();
		for (int t = 0; t < 1000 && PayTask.getLastOrderInfo() == null; t++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertNotNull(PayTask.getLastOrderInfo());
		for (int t = 0; t < 50; t++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(0, ShadowToast.shownToastCount());
	}
}
