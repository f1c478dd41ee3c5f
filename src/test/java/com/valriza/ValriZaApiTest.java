/*
 * Starts the SDK through SdkRig with a 46003 SIM and checks what start leaves behind: plugins
 * loaded with the on-load ones initialised, the payment manager singleton, one bound service
 * connection, uid, operator, app id, and a splash dialog whose art is a bitmap. The second test
 * calls the crash handler's private handleException by reflection and reads back the JSON crash
 * file it writes under log/.
 */
package com.valriza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valriza.framework.CocosPluginManager;
import com.valriza.payment.PaymentManager;
import com.valriza.util.FileUtil;

import java.io.File;
import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ValriZaApiTest {

	@After
	public void stopService() {
		// Destroys the service after each test so its daemon thread cannot start services during
		// later tests.
		SdkRig.stop();
	}

	@Test
	public void startLoadsPluginsMakesPaymentBindsServiceAndShowsSplash() throws Exception {
		ValriZaApi api = SdkRig.start("46003");
		CocosPluginManager plugins = api.getPluginManager();
		assertTrue(plugins.isLoaded());
		assertEquals(3, plugins.getEntries().size());
		// onload plugins are created and got init_sdk, the others wait
		assertTrue(plugins.getPlugin(201).isDone && plugins.getPlugin(103).isDone);
		assertSame(api.getPaymentManager(), PaymentManager.getInstance());
		// bound and registered: the service answers for this app
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
		assertFalse(api.getUid().isEmpty());
		assertEquals("46003", api.getOperator());
		assertEquals("300000000001", api.getAppInfo().getAppId());
		// the reporting SDK (egame for this SIM) shows its splash art
		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());
		ImageView art = (ImageView) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(art.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void crashFileCarriesAppInfo() throws Exception {
		ValriZaApi api = SdkRig.start("46003");
		// handleException is private, so it is called by reflection; this lets the test run it
		// directly without crashing a thread, and it returns true here.
		Method handle = CocosCrashHandler.class.getDeclaredMethod("handleException", Throwable.class);
		handle.setAccessible(true);
		assertEquals(true, handle.invoke(CocosCrashHandler.getInstance(), new IllegalStateException("boom")));
		// Only files named with the "crash-" prefix count, and exactly one is expected.
		File[] crashes = new FileUtil(api.getActivity(), "log/").getFilePath().listFiles((d, n) -> n.startsWith("crash-"));
		assertEquals(1, crashes.length);
		JSONObject crash = new JSONObject(new FileUtil(api.getActivity(), "log/").readData(crashes[0]));
		assertTrue(crash.getString("exception").contains("boom"));
		// appinfo is itself a JSON string inside the crash record, so it is parsed a second time
		// to read app_id.
		assertEquals("300000000001", new JSONObject(crash.getString("appinfo")).getString("app_id"));
	}
}
