/*
 * Tests CocosPluginManager: dispatch of exec by plugin type, initPlugins marking plugins done,
 * creation of entries on demand, a message no plugin takes reaching the SDK's splash screen,
 * onDestroy dropping plugins, and loading of an encrypted assets/plugins.xml. For the loader,
 * withPluginsXml builds a manager around an activity whose Resources read a temporary zip that
 * holds only that asset. This lets the error paths run on chosen text.
 */
package com.valriza.framework;

import static com.valriza.SdkRig.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.valriza.ValriZaApi;
import com.valriza.util.PBAESUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CocosPluginManagerTest {

	@After
	public void stopService() {
		// The rig's stop runs after every test, including failed ones.
		stop();
	}

	@Test
	public void execInitPluginsLifecycleAndMessages() throws Exception {
		ValriZaApi api = start("46003");
		CocosPluginManager plugins = api.getPluginManager();
		// exec returns false both when no plugin has the type and when the plugin refuses the
		// action; only the type tells the two cases apart.
		assertFalse(plugins.exec(999, "init_sdk", null, null)); // no plugin of that type
		assertFalse(plugins.exec(201, "no_such_action", null, null)); // rejected by the plugin
		CocosPlugin egame = plugins.getPlugin(201);
		// Cleared first, so the assertion after idle shows that initPlugins set it and not the
		// earlier start.
		egame.isDone = false;
		plugins.initPlugins();
		idle();
		assertTrue(egame.isDone);
		// getEntry(102) exists, but its plugin stays null until someone asks for it.
		assertNull(plugins.getEntry(102).plugin); // not onload: not created

		// a message no plugin takes goes to the SDK's start: the splash screen
		Bitmap art = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		// postMessage returns the message name; the dialog shows only after the main looper is
		// idled.
		assertEquals("showsplashscreen", plugins.postMessage("showsplashscreen", art));
		idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		plugins.onDestroy();
		assertNull(plugins.getEntry(201).plugin);
		// onDestroy nulls each entry's plugin, so getPlugin builds a new instance instead of
		// returning the old one.
		assertNotSame(egame, plugins.getPlugin(201)); // created again on demand
	}

	/** An activity whose assets come from another package file. */
	public static class OtherAssets extends Activity {
		Resources res;

		@Override
		public Resources getResources() {
			// Falls back to the real resources until the test sets res, because the activity's
			// setup runs before that.
			return res != null ? res : super.getResources();
		}
	}

	/** A plugin manager whose activity's assets/plugins.xml holds text. */
	static CocosPluginManager withPluginsXml(String text) throws Exception {
		OtherAssets activity = Robolectric.buildActivity(OtherAssets.class).setup().get();
		File apk = File.createTempFile("assets", ".apk", activity.getCacheDir());
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("assets/plugins.xml"));
			zip.write(text.getBytes());
		}
		AssetManager assets = new AssetManager();
		assets.addAssetPath(apk.getPath());
		activity.res = new Resources(assets, null, null);
		// The proxy answers getActivity with this activity and every other interface method with
		// Boolean.FALSE.
		CocosInterface ccInc = (CocosInterface) Proxy.newProxyInstance(CocosPluginManagerTest.class.getClassLoader(),
				new Class<?>[] { CocosInterface.class }, (p, m, a) -> m.getName().equals("getActivity") ? activity : Boolean.FALSE);
		return new CocosPluginManager(ccInc);
	}

	@Test
	public void undecryptableOrMalformedAssetShowsToast() throws Exception {
		CocosPluginManager plugins = withPluginsXml("<plugins/>"); // not encrypted
		plugins.loadPlugins();
		idle();
		// Plain XML does not decrypt, so no entries load and a toast reports the asset as missing.
		assertTrue(plugins.getEntries().isEmpty());
		assertEquals("ERROR: plugin.xml is missing. Add plugins.xml to assets folder.", ShadowToast.getTextOfLatestToast());

		// encrypted, but the XML breaks off after a plugin: loading ends, and the toast shows
		ShadowToast.reset();
		// Runs on a daemon thread with a 10 s join, so a parser stuck on the broken tag fails the
		// test instead of hanging it; the daemon flag lets the JVM exit even then.
		Thread load = new Thread(withPluginsXml(PBAESUtils.encrypt("PLUGIN_CONFIG_KEY_PLACEHOLDER",
				"<plugins><plugin class=\"com.valriza.sdk.EgameSdk\" type=\"201\"/><plugin class=\"x\" <"))::loadPlugins);
		load.setDaemon(true);
		load.start();
		load.join(10000);
		assertFalse("parsing never ends", load.isAlive());
		idle();
		// Only checks that some toast appeared, not its text.
		assertNotNull(ShadowToast.getLatestToast());
	}
}
