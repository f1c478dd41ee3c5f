/*
 * Tests PaymentManager's checks before paying, its choice of channel around the price limit of
 * 3000, and how results become the success, failed or canceled callbacks. The helper failed fixes
 * how a failed result is encoded: payResult 1, errorCode the negated Status ordinal, and the
 * reason taken from StatusMessages at that same ordinal.
 */
package com.valriza.payment;

import static com.valriza.SdkRig.*;
import static org.junit.Assert.*;

import com.valriza.SdkRig.Payment;
import com.valriza.ValriZaApi;
import com.valriza.payment.PaymentResult.Status;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.egame.terminal.paysdk.EgamePay;

@RunWith(RobolectricTestRunner.class)
public class PaymentManagerTest {

	@After
	public void stopService() {
		stop();
	}

	private static void failed(Status status, Payment p) {
		assertEquals("failed", p.kind);
		assertEquals(1, p.result.getPayResult());
		assertEquals(-status.ordinal(), p.result.getErrorCode());
		assertEquals(PaymentResult.StatusMessages[status.ordinal()], p.result.getReason());
	}

	@Test
	public void checksBeforePaying() throws Exception {
		ValriZaApi api = start("46003"); // egame reports: only the payMode checks apply
		// Each step changes one thing so that the next check fails: removing itemPrice gives
		// NO_ITEM, payMode 1 with a null cpParam gives NO_CPPARAM, and then network off gives
		// NO_CONNECTIVITY.
		failed(Status.ITEM_INVALID, pay("999", "cp"));
		mapping(api, "itemPrice=\"600\" ", "");
		failed(Status.NO_ITEM, pay("001", "cp"));
		mapping(api, "payMode=\"0\"", "payMode=\"1\"");
		failed(Status.NO_CPPARAM, pay("001", null));
		network(false);
		failed(Status.NO_CONNECTIVITY, pay("001", "cp"));

		// a SIM that no plugin serves is restricted: no SDK for it
		start("46000");
		failed(Status.NO_SDK_CLASS, pay("001", "cp"));
		// over 3000 needs the online route: without network, no connectivity (SIM in service)...
		network(false);
		// Item 002 costs over 3000, so it takes the online route, and without network that fails
		// NO_CONNECTIVITY.
		failed(Status.NO_CONNECTIVITY, pay("002", null));
		// ...or no SIM
		start("");
		network(false);
		// With an empty operator code and network off, the result is NO_SIM and not
		// NO_CONNECTIVITY, so the SIM check wins here.
		failed(Status.NO_SIM, pay("001", null));
	}

	@Test
	public void channelChoiceAndExceedPaySumAt3000() throws Exception {
		start("46003");
		// setPaid makes the payment SDK answer paid, so the success path runs.
		EgamePay.setPaid(true);
		network(false);
		// the reporting SDK is used as it is, whatever the price
		assertEquals(201, pay("002", null).result.getSdkType());
		// otherwise the channel is chosen: over 3000 goes online, to the plugin serving "000000"
		ValriZaApi api = start("46000");
		EgamePay.setPaid(true);
		Payment online = pay("002", null);
		assertEquals("success", online.kind);
		assertEquals(201, online.result.getSdkType());
		// exactly 3000 is not over it: the SIM's own (restricted) channel
		network(false);
		// The limit is strictly greater-than. At a price of exactly 3000, payment stays on the
		// SIM's own route and fails NO_SDK_CLASS. At 3000.01 it goes online, and without network
		// that fails NO_CONNECTIVITY.
		mapping(api, "5000", "3000");
		failed(Status.NO_SDK_CLASS, pay("002", null));
		mapping(api, "5000", "3000.01");
		failed(Status.NO_CONNECTIVITY, pay("002", null));
	}

	@Test
	public void resultCodesAndCancelOnEmptyFailure() throws Exception {
		start("46003");
		Payment p = pay("001", "cp"); // the stand-in answers not paid: a failure with its reason
		assertEquals("failed", p.kind);
		// A failure reported by the payment SDK keeps errorCode 0 and passes the SDK's own message
		// on as the reason.
		assertEquals(0, p.result.getErrorCode());
		assertEquals("-207:计费短信发送失败", p.result.getReason());
		// A result built from a Status gets the negated ordinal: EXCEPTION gives -11.
		assertEquals(-11, new PaymentResult(1, Status.EXCEPTION).getErrorCode());
		EgamePay.setPaid(true);
		p = pay("001", "cp");
		assertEquals("success", p.kind);
		assertEquals(0, p.result.getErrorCode());

		// a failure with neither a reason nor a result code is a cancel
		Method setPayResult = IPaymentManager.class.getDeclaredMethod("setPayResult", PaymentResult.class);
		setPayResult.setAccessible(true);
		p.kind = null;
		// NO_RESULT with an empty reason turns into payResult 2, a cancel, while the same status
		// with the reason declined stays a failure.
		setPayResult.invoke(PaymentManager.getInstance(), new PaymentResult(201, 1, Status.NO_RESULT, ""));
		assertEquals("canceled", p.kind);
		assertEquals(2, p.result.getPayResult());
		setPayResult.invoke(PaymentManager.getInstance(), new PaymentResult(201, 1, Status.NO_RESULT, "declined"));
		assertEquals("failed", p.kind);
	}
}
