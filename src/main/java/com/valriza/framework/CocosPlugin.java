/*
 * Subclasses override execute for their own actions, as well as showSplash, the SMS getters and
 * the lifecycle hooks, all of which by default do nothing or return null, false or 0. initialize
 * must run before any method that touches ccInc, and CocosPluginEntry sets pluginType before
 * calling it. Action outcomes go to an optional PluginActionListener, while payment outcomes all
 * go to the host's PaymentManager.
 */
package com.valriza.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.valriza.Config;
import com.valriza.ValriZaApi;
import com.valriza.ValriZaExitCallback;
import com.valriza.ValriZaMonthCallback;
import com.valriza.payment.PaymentResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Base of the payment SDK plugins. CocosPluginEntry creates a plugin by class name and calls
 * initialize; CocosPluginManager then runs its actions through execute and passes the activity's
 * lifecycle and messages on. A plugin reports its payment's outcome with setPaySuccess, setPayFail
 * or setPayCancel, which reach the payment manager.
 */
public abstract class CocosPlugin {

	public interface PluginActionListener {
		void onActionFail(int sdkType, String action);

		void onActionSuccess(int sdkType, String action);
	}

	public CocosInterface ccInc;
	public Context context;
	public boolean isDone;
	/**
	 * Package-private, so it is set only from the framework package; it is the SDK type used by
	 * inReporting, getSdkParam and local order ids.
	 */
	int pluginType;
	/**
	 * Optional; setActionSuccess does nothing while it is null.
	 */
	private PluginActionListener actionListener;

	protected void initialize(CocosInterface ccInc) {
		this.ccInc = ccInc;
		// context is the activity captured once at initialize and is not refreshed afterwards.
		this.context = ccInc.getActivity();
	}

	protected Activity getActivity() {
		return ccInc.getActivity();
	}

	protected int getPluginType() {
		return pluginType;
	}

	void setPluginActionListener(PluginActionListener listener) {
		actionListener = listener;
	}

	protected void setActionSuccess(String action) {
		if (actionListener != null) {
			actionListener.onActionSuccess(getPluginType(), action);
		}
	}

	/**
	 * Wraps the arguments (none gives empty ones) for execute(String, CocosArgs).
	 */
	boolean execute(String action, JSONObject args) throws Exception {
		return execute(action, new CocosArgs(args));
	}

	/**
	 * Runs one action; false when the plugin has no such action.
	 */
	protected boolean execute(String action, CocosArgs args) throws Exception {
		return false;
	}

	/**
	 * True when this plugin's type is the SDK the app is reporting through.
	 */
	protected boolean inReporting() {
		// Casts the host to ValriZaApi, so a host of any other type throws ClassCastException.
		return getPluginType() == ((ValriZaApi) ccInc).getReportingSdkType();
	}

	/**
	 * Answers "splashscreen"/"show" by showing the plugin's splash; other messages are not its own.
	 */
	public Object onMessage(String id, Object data) {
		// Returning the id, which is never null, marks the message as handled by this plugin.
		if ("splashscreen".equals(id) && "show".equals(data) && showSplash()) {
			return id;
		}
		return null;
	}

	protected boolean showSplash() {
		return false;
	}

	/**
	 * A local order id for payments made without the backend: plugin type, time and four random
	 * digits.
	 */
	protected String generateWeakConnectionOrderId() throws Exception {
		// Locale.US keeps the digits ASCII; nextInt(10000) gives 0 to 9999, padded to four digits,
		// so type 3 with random 42 gives "3", then the 14-digit time, then "0042".
		String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(ccInc.getNetworkTS()));
		return getPluginType() + time + String.format(Locale.US, "%04d", new Random().nextInt(10000));
	}

	/**
	 * The value of the current item's pay code element named key, for this plugin's SDK type.
	 */
	protected String getSdkParam(String key) throws Exception {
		// Uses the item code the payment manager currently holds; only the first element named key
		// counts, and no match gives null.
		Element element = ccInc.getItemMapper().getPaySDKElement(ccInc.getPaymentManager().getItemCode(), getPluginType());
		NodeList list = element.getElementsByTagName(key);
		return list.getLength() == 0 ? null : list.item(0).getTextContent();
	}

	protected String getSdkConfigParam(String configName, String key) throws Exception {
		return ccInc.getItemMapper().getSdkConfigParam(configName, key);
	}

	/**
	 * The value as a String, "" when the key is missing.
	 */
	protected String getJsonDataSafed(JSONObject json, String key) {
		return json.optString(key);
	}

	protected void putJsonDataSafed(JSONObject json, String key, Object value) {
		Config.putJsonDataSafed(json, key, value);
	}

	protected void setPaySuccess(String reason) {
		// A null reason selects the overload of callPaySuccess that takes no argument.
		if (reason == null) {
			ccInc.getPaymentManager().callPaySuccess();
		} else {
			ccInc.getPaymentManager().callPaySuccess(reason);
		}
	}

	protected void setPayFail(String reason) {
		// Without an explicit status, a failure is reported as NO_RESULT.
		setPayFail(PaymentResult.Status.NO_RESULT, reason);
	}

	protected void setPayFail(PaymentResult.Status status, String reason) {
		ccInc.getPaymentManager().callPayFail(status, reason);
	}

	public void setPayCancel() {
		ccInc.getPaymentManager().callPayCancel();
	}

	protected void showPayDialog(CocosPlugin cp, Map<String, String> map) throws Exception {
		ccInc.getPaymentManager().showDialog(cp, map);
	}

	public void executeSendSms() {
		ccInc.getPaymentManager().executeSendSms();
	}

	public boolean isMulitSmsSend() {
		return false;
	}

	public String getSmsAddress() {
		return null;
	}

	public String getSmsBody() {
		return null;
	}

	public String[] getMulitSmsAddress() {
		return null;
	}

	public String[] getMulitSmsBody() {
		return null;
	}

	/**
	 * Extra report data sent after the pay SMS; none by default.
	 */
	public String createDataBatch() {
		return null;
	}

	public String getCustomOrderId() {
		return null;
	}

	/**
	 * Ends the game's activity, then tells the game.
	 */
	public void exit(ValriZaExitCallback callback) {
		// The activity is ended before the game is told, as ValriZaExitCallback expects.
		ccInc.endActivity();
		callback.onExit();
	}

	public void moreApps(Context context) {
	}

	public void showAbout(String memo) {
	}

	public int queryMonthly(String action) {
		return 0;
	}

	public void doMonthlyPayment(String id, String desc, String extra, ValriZaMonthCallback callback) {
		// The default fails at once, on the calling thread.
		callback.payFail("monthly payment is not supported");
	}

	/**
	 * The result of an activity started through CocosInterface.startActivityForResult.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}

	public void onResume(boolean multitasking) {
	}

	public void onPause(boolean multitasking) {
	}

	public void onNewIntent(Intent intent) {
	}

	public void onDestroy() {
	}
}
