/*
 * Tests UniPaySdk, the plugin of type 103 under SIM 46001: an offline payment whose 24-character
 * weak-connection order id is synced to billing, an online payment through the backend's
 * prepayment, and the private formatTransParam, which pads or cuts an id to a length.
 */
package com.valriza.sdk;

import static com.valriza.SdkRig.*;
import static org.junit.Assert.*;

import com.unicom.dcLoader.Utils;
import com.valriza.ValriZaApi;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UniPaySdkTest {

	@After
	public void stopService() {
		stop();
	}

	@Test
	public void paysOfflineAndOnline() throws Exception {
		ValriZaApi api = start("46001"); // UniPay reports for this SIM
		Utils.setPaid(true);
		// offline: the weak-connection order id padded to 24
		Payment p = pay("001", null);
		assertEquals("success", p.kind);
		assertEquals(103, p.result.getSdkType());
		assertEquals("001", Utils.getLastPayCode());
		String orderId = Utils.getLastOrderId();
		// The id starts with the sdk type 103 and is padded with zeros on the right up to 24, so
		// it ends in 000.
		assertEquals(24, orderId.length());
		assertTrue(orderId.startsWith("103") && orderId.endsWith("000"));
		await(() -> requested("/unicom/syn/billing", "<orderid>" + orderId + "</orderid>"));

		// online: through the backend's prepayment
		mapping(api, "payMode=\"0\"", "payMode=\"1\"");
		assertEquals("success", pay("001", "cp-unipay").kind);
		assertTrue(requested("/order/prepayment", "cp-unipay"));
		// The prepayment request also carries this serviceId as JSON text.
		assertTrue(requested("/order/prepayment", "\"serviceId\":\"150000000001\""));
		assertTrue(Utils.getLastOrderId().startsWith("103001"));
	}

	@Test
	public void formatTransParamPadsOrCutsTo24() throws Exception {
		ValriZaApi api = start("46001");
		Method format = UniPaySdk.class.getDeclaredMethod("formatTransParam", String.class, int.class);
		format.setAccessible(true);
		Object uni = api.getPluginManager().getPlugin(103);
		// Short input is padded on the right: 2 characters plus 22 zeros; a 27-character input
		// keeps its first 24.
		assertEquals("12" + "0".repeat(22), format.invoke(uni, "12", 24));
		assertEquals("123456789012345678901234", format.invoke(uni, "123456789012345678901234567", 24));
	}
}
