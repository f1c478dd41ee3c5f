/*
 * Puts the Robolectric device in a known state for SDK tests. It sets up a SIM with a chosen
 * operator, a connected mobile network and billing SDKs marked unpaid. It then creates
 * ValriZaService, wires it so bindService connects to that instance, and starts ValriZaApi on a
 * fresh activity. Tests call start first and stop in teardown, and the static controller carries
 * the service from one to the other. pay, await and idle drive payments and the main looper.
 * Payment records which callback arrived and whether the .lock file existed at that moment.
 */
package com.valriza;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.valriza.payment.PaymentCallback;
import com.valriza.payment.PaymentManager;
import com.valriza.payment.PaymentResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import cn.egame.terminal.paysdk.EgamePay;
import com.unicom.dcLoader.Utils;
import stubserver.PayServer;
import stubserver.PaymentRoute;

/** Test support: a device with a SIM, the bound service, a started SDK, payments and waiting. */
public final class SdkRig {

	/**
	 * Held statically so that stop, called from a later teardown, can destroy the service an
	 * earlier start created.
	 */
	private static ServiceController<ValriZaService> controller;

	/** Starts the SDK on a device whose SIM (operator, "" for none) is in service; billing unpaid. */
	public static ValriZaApi start(String operator) throws Exception {
		PayServer.start();
		EgamePay.setPaid(false);
		Utils.setPaid(false);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		network(true);
		TelephonyManager tm = app.getSystemService(TelephonyManager.class);
		shadowOf(tm).setSimOperator(operator);
		// An empty operator stands for no SIM: the SIM state is absent and, further down, the
		// service state is out of service.
		shadowOf(tm).setSimState(operator.isEmpty() ? TelephonyManager.SIM_STATE_ABSENT : TelephonyManager.SIM_STATE_READY);
		// Destroys any service left by an earlier start before making a new one, so only one such
		// service exists at a time.
		stop();
		controller = Robolectric.buildService(ValriZaService.class).create();
		ValriZaService service = controller.get();
		// Registers this instance's binder, so a bindService for ValriZaService's component
		// connects to it rather than making another.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ValriZaService.class),
				service.onBind(new Intent()));
		ServiceState state = new ServiceState();
		state.setState(operator.isEmpty() ? ServiceState.STATE_OUT_OF_SERVICE : ServiceState.STATE_IN_SERVICE);
		shadowOf(tm).setServiceState(state);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ValriZaApi api = ValriZaApi.start(activity);
		// Runs whatever ValriZaApi.start posted to the main looper before the caller inspects the
		// api.
		idle();
		return api;
	}

	/** Destroys the service that start made, so that its daemon thread stops and starts no service in later tests. */
	public static void stop() {
		if (controller != null) {
			controller.destroy();
			controller = null;
		}
	}

	public static void network(boolean on) {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// true installs a connected mobile network; false clears the active network, so the SDK
		// sees none.
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** Replaces the SDK's item mapping by the shipped one with edits (pairs of old, new text). */
	public static void mapping(ValriZaApi api, String... edits) throws Exception {
		// The "\\A" delimiter matches only at the start of input, so next() returns the whole
		// asset as one string.
		String xml = new Scanner(api.getActivity().getAssets().open(ValriZaApi.ITEM_MAPPING), "UTF-8").useDelimiter("\\A").next();
		// Edits are applied in order as old/new pairs; with an odd count, edits[i + 1] is out of
		// bounds.
		for (int i = 0; i < edits.length; i += 2) {
			xml = xml.replace(edits[i], edits[i + 1]);
		}
		// Sets the mapper field on this api instance only; the asset itself is left as it was.
		api.mapper = new ItemMapping(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	/** Whether the payment stand-in answered a request of path whose body holds text. */
	public static boolean requested(String path, String text) {
		// True when any recorded request starts with path and has text anywhere in it.
		return PaymentRoute.requests().stream().anyMatch(r -> r.startsWith(path) && r.contains(text));
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void await(BooleanSupplier done) throws InterruptedException {
		// Checks every 10 ms, idling the main looper on each pass, and fails with "timed out" once
		// 10 s have gone by.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
		}
	}

	/** Pays and waits for the callback; the result's kind is "success", "failed" or "canceled". */
	public static Payment pay(String itemCode, String cpParam) throws InterruptedException {
		Payment p = new Payment();
		PaymentManager.getInstance().pay(ValriZaApi.getInstance(), itemCode, cpParam, p);
		// Waits both for the callback and for PaymentManager to report the payment done, so a
		// following pay does not overlap the previous one.
		await(() -> p.result != null && PaymentManager.getInstance().isPayDone());
		return p;
	}

	public static class Payment implements PaymentCallback {
		/**
		 * volatile because the callbacks may run on another thread while await reads these fields
		 * from the test thread.
		 */
		public volatile PaymentResult result;
		public volatile String kind;
		/** Whether the payment's .lock file was there when the callback came. */
		public volatile boolean locked;

		private void done(String how, PaymentResult r) {
			Context ctx = ValriZaApi.getInstance().getActivity();
			locked = new File(ctx.getCacheDir(), ".lock").exists();
			kind = how;
			// result is written last, so once await sees it non-null, kind and locked are already
			// visible.
			result = r;
		}

		@Override
		public void paySuccess(PaymentResult r) {
			done("success", r);
		}

		@Override
		public void payFailed(PaymentResult r) {
			done("failed", r);
		}

		@Override
		public void payCanceled(PaymentResult r) {
			done("canceled", r);
		}
	}
}
