/*
 * Tests UniSmsSdk under operators 46006 and 46009. It covers the payment dialog, the SMS that its
 * OK button sends, how the sent intent's result code ends the payment, the cancel confirmation, a
 * custom theme file, and the flags and theme that event 0001 saves. startSms waits for the theme
 * file and its md5 before any test pays. The helpers read dialog views by numeric id, click them
 * and idle, and fire the last SMS's sent intent with a chosen result code.
 */
package com.valriza.sdk;

import static com.valriza.SdkRig.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.TextView;

import com.valriza.ValriZaApi;
import com.valriza.gui.CustomPaymentDialog;
import com.valriza.gui.TwoConfirmationBackDialog;
import com.valriza.gui.TwoConfirmationPayDialog;
import com.valriza.payment.PaymentManager;
import com.valriza.payment.PaymentResult.Status;
import com.valriza.util.FileUtil;
import com.valriza.util.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;

import stubserver.EventRoute;

@RunWith(RobolectricTestRunner.class)
public class UniSmsSdkTest {

	@After
	public void stopService() {
		stop();
	}
	/**
	 * Set by startSms; the other helpers read its activity and saved preferences.
	 */
	private ValriZaApi api;

	/**
	 * Starts on a Unicom SIM that UniSmsSdk serves; waits for the start's event 0001 and
	 * its theme, then drops the flags it saved unless keepFlags.
	 */
	private void startSms(String operator, boolean keepFlags) throws Exception {
		// Cleared so that sms() returns only a message sent in this test.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		api = start(operator);
		// The start fetches the theme in the background, so paying before both exist would race
		// it.
		await(() -> theme().exists() && config("md5") != null);
		if (!keepFlags) {
			api.getActivity().getSharedPreferences("two_confirmation_config", Context.MODE_PRIVATE).edit()
					.remove("two_confirmation_pay").remove("two_confirmation_back").commit();
		}
	}

	private String config(String key) {
		return api.getSharedPreferences("two_confirmation_config", key);
	}

	private File theme() {
		Activity a = api.getActivity();
		// The theme is the file customtheme.co under layout/ and the package name, in FileUtil's
		// directory.
		return new FileUtil(a, "layout/" + a.getPackageName() + File.separator).getFile("customtheme.co");
	}

	private static Dialog shown(Class<?> type) throws Exception {
		// Waits until the latest dialog is of the given type and showing, because dialogs are
		// shown from posted work.
		await(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	private static void click(Dialog d, int id) {
		d.findViewById(id).performClick();
		idle();
	}

	private Payment payAndShow() throws Exception {
		Payment p = new Payment();
		PaymentManager.getInstance().pay(api, "001", null, p);
		shown(CustomPaymentDialog.class);
		return p;
	}

	private static TextSmsParams sms() {
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	private static Payment report(Payment p, int resultCode) throws Exception {
		// Firing the sent intent with a result code stands for the SMS send's outcome; RESULT_OK
		// means sent.
		sms().getSentIntent().send(resultCode);
		await(() -> p.result != null);
		return p;
	}

	@Test
	public void okSendsThePluginSmsAndItsReportEndsThePayment() throws Exception {
		startSms("46006", false); // the theme has no SMS for this operator; no flags saved: OK sends at once
		Payment p = payAndShow();
		Dialog d = ShadowDialog.getLatestDialog();
		// The dialog's views use ids 0 to 4: game name, item name, price (600 shows as 6.00), OK
		// at 3 and cancel at 4.
		assertEquals("Demo Game", text(d, 0));
		assertEquals("100 Gold", text(d, 1));
		assertEquals("6.00 元", text(d, 2));
		click(d, 3);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		assertEquals("10655198000", sms().getDestinationAddress());
		// The text is a prefix, the pay code 001 and a suffix.
		assertEquals("86000001" + "001" + "00012243", sms().getText());
		assertEquals("success", report(p, Activity.RESULT_OK).kind);
		// A successful report closes both the progress dialog and the payment dialog.
		assertFalse(progress.isShowing() || d.isShowing());

		p = payAndShow();
		click(ShadowDialog.getLatestDialog(), 3);
		report(p, SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		// A failed send maps to SEND_FAIL and keeps the SMS result code as the reason.
		assertEquals(-Status.SEND_FAIL.ordinal(), p.result.getErrorCode());
		assertEquals(String.valueOf(SmsManager.RESULT_ERROR_GENERIC_FAILURE), p.result.getReason());

		p = payAndShow();
		click(ShadowDialog.getLatestDialog(), 3);
		// With no report, advancing the looper by a minute fires the timeout, which ends the
		// payment as SEND_TIME_OUT.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertEquals(-Status.SEND_TIME_OUT.ordinal(), p.result.getErrorCode());
	}

	@Test
	public void cancelAsksFirstByDefaultAndCancelsAtOnceWithBackZero() throws Exception {
		startSms("46006", false);
		Payment p = payAndShow();
		// Cancel at id 4 first opens TwoConfirmationBackDialog, and its button 3 confirms the
		// cancel.
		click(ShadowDialog.getLatestDialog(), 4);
		click(shown(TwoConfirmationBackDialog.class), 3);
		await(() -> p.result != null);
		assertEquals("canceled", p.kind);

		// two_confirmation_back set to 0 turns that question off, so cancel ends the payment at
		// once.
		api.getActivity().getSharedPreferences("two_confirmation_config", Context.MODE_PRIVATE).edit()
				.putString("two_confirmation_back", "0").commit();
		Payment q = payAndShow();
		click(ShadowDialog.getLatestDialog(), 4);
		assertFalse(ShadowDialog.getLatestDialog() instanceof TwoConfirmationBackDialog);
		await(() -> q.result != null);
		assertEquals("canceled", q.kind);
	}

	@Test
	public void customThemeSendsItsOwnSmsAndABrokenOneEndsAsException() throws Exception {
		// 46009 keeps the saved flags, and its theme supplies its own address and SMS text.
		startSms("46009", true);
		Payment p = payAndShow();
		click(ShadowDialog.getLatestDialog(), 3);
		assertEquals(EventRoute.THEME_ADDRESS, sms().getDestinationAddress());
		assertEquals("TH300000000001001", sms().getText());
		assertEquals("success", report(p, Activity.RESULT_OK).kind);

		// Appending one zero byte alters the theme file; the next payment then ends as EXCEPTION
		// instead of succeeding.
		try (FileOutputStream out = new FileOutputStream(theme(), true)) {
			out.write(0);
		}
		Payment q = payAndShow();
		click(ShadowDialog.getLatestDialog(), 3);
		await(() -> q.result != null);
		assertEquals(-Status.EXCEPTION.ordinal(), q.result.getErrorCode());
	}

	@Test
	public void event0001SavesTheFlagsAndFetchesTheTheme() throws Exception {
		// Sets EventRoute's answer to event 0001 before the start, and restores it in finally so
		// later tests get 0 and 1 again.
		EventRoute.needTwoConfirmationPay = "1";
		EventRoute.needTwoConfirmationBack = "0";
		try {
			startSms("46006", true);
		} finally {
			EventRoute.needTwoConfirmationPay = "0";
			EventRoute.needTwoConfirmationBack = "1";
		}
		assertEquals("1", config("two_confirmation_pay"));
		assertEquals("0", config("two_confirmation_back"));
		// The saved url carries the operator code, and the saved md5 matches the theme file on
		// disk.
		assertTrue(config("url").contains("mccmnc=46006"));
		assertEquals(MD5.getFileMD5(theme()), config("md5"));

		Payment p = payAndShow(); // with two_confirmation_pay 1, OK asks first
		// Button 3 of TwoConfirmationPayDialog goes on to send, and a RESULT_OK report ends the
		// payment as success.
		click(ShadowDialog.getLatestDialog(), 3);
		click(shown(TwoConfirmationPayDialog.class), 3);
		assertEquals("success", report(p, Activity.RESULT_OK).kind);
	}
}
