/*
 * Tests EgameSdk, the plugin of type 201, under SIM 46003. It covers payments in payMode 0, 1 and
 * 2, the log upload and billing sync that follow a payment, and the exit, more-apps, about, resume
 * and pause hooks. The logged helper scans the requests that ServiceRoute recorded for an upload
 * whose decrypted log holds the text. The rig's requested and await serve the other request
 * checks.
 */
package com.valriza.sdk;

import static com.valriza.SdkRig.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.valriza.ValriZaApi;
import com.valriza.framework.CocosPlugin;
import com.valriza.framework.CocosPluginManager;
import com.valriza.payment.PaymentManager;
import com.valriza.util.PBAESUtils;

import java.io.File;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.egame.terminal.paysdk.EgamePay;
import cn.egame.terminal.sdk.log.EgameAgent;
import cn.play.dserv.CheckTool;
import stubserver.ServiceRoute;

@RunWith(RobolectricTestRunner.class)
public class EgameSdkTest {

	@After
	public void stopService() {
		stop();
	}

	/** Whether the service posted a payment log holding text. */
	private static boolean logged(String text) {
		// Holds the list's lock while iterating, so entries added at the same time do not break
		// the loop.
		synchronized (ServiceRoute.REQUESTS) {
			for (Map<String, String> r : ServiceRoute.REQUESTS) {
				try {
					if ("/upload".equals(r.get("path")) && PBAESUtils.decrypt("AES_KEY_PLACEHOLDER", r.get("log")).contains(text)) {
						return true;
					}
				} catch (Exception e) {
				}
			}
		}
		return false;
	}

	@Test
	public void paysOfflineOnlineAndAuto() throws Exception {
		ValriZaApi api = start("46003"); // egame reports for this SIM
		EgamePay.setPaid(true);
		// offline (the shipped mode 0): the alias and a weak-connection order id
		Payment p = pay("001", null);
		assertEquals("success", p.kind);
		Map<String, String> sent = EgamePay.getLastParams();
		assertEquals("TOOL1", sent.get("toolsAlias"));
		// Offline, cpParams is the weak-connection order id, which begins with the sdk type 201.
		assertTrue(sent.get("cpParams").startsWith("201"));
		assertEquals(201, p.result.getSdkType());
		assertEquals("100 Gold", p.result.getItemName());
		// The result keeps the price in hundredths, 600, while online the SDK is sent yuan.
		assertEquals("600", p.result.getItemPrice());
		assertEquals("100", p.result.getItemNumber());
		PaymentManager pm = PaymentManager.getInstance();
		assertTrue(pm.getBeginPaymentTime() > 0 && pm.getEndPaymentTime() >= pm.getBeginPaymentTime());
		// p.locked is set during the payment, and no .lock file remains in the cache directory
		// afterwards.
		assertTrue(p.locked);
		assertFalse(new File(api.getActivity().getCacheDir(), ".lock").exists());
		// the log is posted; reporting, the order is also synced with the billing backend
		String orderId = sent.get("cpParams");
		// Both requests happen after the callback, so await polls until the upload log names this
		// order id and a billing-sync request carries it.
		await(() -> logged("\"order_id\":\"" + orderId) && requested("/telecom/syn/billing", orderId));

		// online: the backend's order, then egame with the price in yuan
		mapping(api, "payMode=\"0\"", "payMode=\"1\"");
		assertEquals("success", pay("001", "cp-online").kind);
		assertTrue(requested("/order/prepayment", "cp-online"));
		// Online, 600 hundredths are sent as 6 yuan, and cpParams starts with 201 followed by the
		// item code 001.
		assertEquals("6", EgamePay.getLastParams().get("toolsPrice"));
		assertTrue(EgamePay.getLastParams().get("cpParams").startsWith("201001"));

		// auto: online with network and a cpParam, else offline
		mapping(api, "payMode=\"0\"", "payMode=\"2\"");
		// Without a cpParam, auto falls back to offline and sends the alias; with cp-auto it goes
		// online, and the prepayment request carries that value.
		pay("001", null);
		assertEquals("TOOL1", EgamePay.getLastParams().get("toolsAlias"));
		pay("001", "cp-auto");
		assertTrue(requested("/order/prepayment", "cp-auto"));
		assertEquals("6", EgamePay.getLastParams().get("toolsPrice"));
	}

	@Test
	public void exitMoreAppsAboutResumePause() throws Exception {
		ValriZaApi api = start("46003");
		CocosPluginManager plugins = api.getPluginManager();
		CocosPlugin egame = plugins.getPlugin(201);
		int more = CheckTool.getMoreCount();
		egame.moreApps(api.getActivity());
		// Counts are read before and compared after, because CheckTool and EgameAgent keep
		// counters that outlive a single call.
		assertEquals(more + 1, CheckTool.getMoreCount());
		egame.showAbout("memo of the game");
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("memo of the game", shadowOf(about).getMessage().toString());
		int resumes = EgameAgent.getResumeCount(), pauses = EgameAgent.getPauseCount();
		plugins.onResume(false);
		plugins.onPause(false);
		assertEquals(resumes + 1, EgameAgent.getResumeCount());
		assertEquals(pauses + 1, EgameAgent.getPauseCount());

		// reporting: CheckTool's exit dialog; the activity ends, then the game hears onExit
		int exits = CheckTool.getExitCount();
		boolean[] ended = { false };
		// The callback reads isFinishing when it runs, so true shows the activity was finishing
		// before onExit was heard.
		egame.exit(() -> ended[0] = api.getActivity().isFinishing());
		assertTrue(ended[0]);
		assertEquals(exits + 1, CheckTool.getExitCount());
		// not reporting (a Unicom SIM): the base exit
		ValriZaApi unicom = start("46001");
		ended[0] = false;
		unicom.getPluginManager().getPlugin(201).exit(() -> ended[0] = unicom.getActivity().isFinishing());
		assertTrue(ended[0]);
		// Under 46001 the exit count is unchanged, so CheckTool's dialog was not used, yet the
		// activity still finishes before the callback.
		assertEquals(exits + 1, CheckTool.getExitCount());
	}
}
