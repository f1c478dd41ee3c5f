/*
 * The host a plugin reaches through its ccInc field. It supplies the activity, app info, item
 * mapping, HTTP client, payment and plugin managers, and thread scheduling. Plugins read pay codes
 * through getItemMapper and report outcomes through getPaymentManager. EventHandler builds its
 * requests from getAppInfo, getUid, getOperator and getHttpClient.
 */
package com.valriza.framework;

import android.app.Activity;
import android.content.Intent;

import com.valriza.CocosHttpClient;
import com.valriza.IAppInfo;
import com.valriza.ItemMapping;
import com.valriza.TelephonyUtility;
import com.valriza.payment.PaymentManager;
import com.valriza.util.SmsUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * The host side that plugins, the payment manager and the crash handler talk to: the game's
 * activity, the shared SDK objects and the bound payment service.
 */
public interface CocosInterface {

	Activity getActivity();

	/**
	 * Executes an action on the plugin of the given type (see CocosPluginManager.exec).
	 */
	boolean exec(int service, String action, Object obj, JSONObject args);

	boolean inServiceState();

	boolean inTestMode();

	boolean isActiveNetwork();

	CocosHttpClient getHttpClient();

	IAppInfo getAppInfo();

	ItemMapping getItemMapper();

	TelephonyUtility getTelephonyUtility();

	CocosPluginManager getPluginManager();

	PaymentManager getPaymentManager();

	SmsUtil getSmsUtil();

	int getPaymentSdkType();

	/**
	 * Called when no plugin handles a message, e.g. "showsplashscreen" with the splash Bitmap.
	 */
	Object onMessage(String id, Object data);

	String getOperator();

	String getSharedPreferences(String name, String key);

	String getUid();

	/**
	 * CocosPlugin passes this to Date as milliseconds when it builds local order ids.
	 */
	long getNetworkTS();

	void endActivity();

	/**
	 * Posts the log of the payment that just ended.
	 */
	void postLog();

	/**
	 * Runs r after delay milliseconds, on a background thread or on the UI thread.
	 */
	void postMessage(Runnable r, boolean isBackground, long delay);

	void saveSharedPreferences(String name, Map<String, String> values);

	/**
	 * Starts an activity whose result is handed back to the plugin's onActivityResult.
	 */
	void startActivityForResult(CocosPlugin plugin, Intent intent, int requestCode);
}
