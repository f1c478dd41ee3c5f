/*
 * Tests doMonthlyPayment on plugins 201 and 103 side by side, first unpaid and then paid. An
 * unpaid run only reports the SDK's message and writes no order_status_file.xml. A paid run
 * reports success, writes that file, and sends a confirm request for each order id. Answer keeps
 * the last callback's text, and it is volatile because the polling await reads it.
 */
package com.valriza.sdk;

import static com.valriza.SdkRig.*;
import static org.junit.Assert.*;

import com.unicom.dcLoader.Utils;
import com.valriza.ValriZaApi;
import com.valriza.ValriZaMonthCallback;
import com.valriza.framework.CocosPluginManager;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.egame.terminal.paysdk.EgamePay;

@RunWith(RobolectricTestRunner.class)
public class MonthlyPaymentTest {

	@After
	public void stopService() {
		stop();
	}

	static class Answer implements ValriZaMonthCallback {
		volatile String text;

		public void paySuccess(String msg) {
			text = "success " + msg;
		}

		public void payFail(String msg) {
			text = "fail " + msg;
		}

		public void payCancel(String msg) {
			text = "cancel " + msg;
		}
	}

	/**
	 * Only orderId varies, so each plugin's confirm request can be found by its id.
	 */
	private static String order(String id) {
		return "{\"uid\":\"u1\",\"orderId\":\"" + id + "\",\"packageId\":\"p1\",\"itemId\":\"i1\",\"bossItemId\":\"b1\","
				+ "\"confirmUrl\":\"http://wap.payhost.example/monthly/confirm\"}";
	}

	@Test
	public void eachPluginPaysMonthlyAndConfirms() throws Exception {
		ValriZaApi api = start("46003");
		CocosPluginManager plugins = api.getPluginManager();
		File mark = new File(api.getActivity().getExternalFilesDir(null), "order_status_file.xml");
		Answer egame = new Answer(), uni = new Answer();
		// Plugin 201 takes an alias and a price in hundredths, 1500, which is sent on as 15 yuan;
		// plugin 103 takes a payCode.
		plugins.getPlugin(201).doMonthlyPayment("{\"alias\":\"TOOL2\",\"price\":\"1500\"}", "desc", order("M-E0"), egame);
		plugins.getPlugin(103).doMonthlyPayment("{\"payCode\":\"M01\"}", "1", order("M-U0"), uni);
		await(() -> egame.text != null && uni.text != null);
		assertEquals("fail -207:计费短信发送失败", egame.text);
		assertEquals("fail not paid", uni.text);
		assertFalse(mark.exists());

		EgamePay.setPaid(true);
		Utils.setPaid(true);
		// Cleared so that await waits for the new answers, not the earlier failures.
		egame.text = uni.text = null;
		plugins.getPlugin(201).doMonthlyPayment("{\"alias\":\"TOOL2\",\"price\":\"1500\"}", "desc", order("M-E1"), egame);
		plugins.getPlugin(103).doMonthlyPayment("{\"payCode\":\"M01\"}", "1", order("M-U1"), uni);
		await(() -> egame.text != null && uni.text != null);
		// The text is success followed by msg, so both plugins pass success as their message.
		assertEquals("success success", egame.text);
		assertEquals("success success", uni.text);
		assertEquals("15", EgamePay.getLastParams().get("toolsPrice"));
		assertTrue(mark.exists());
		await(() -> requested("/monthly/confirm", "M-E1") && requested("/monthly/confirm", "M-U1"));
	}
}
