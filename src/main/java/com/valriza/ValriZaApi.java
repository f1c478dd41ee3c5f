/*
 * Process-wide entry point of the SDK and the CocosInterface that plugins and payment code use.
 * start makes the single instance, and init rebuilds its state for the given activity, then starts
 * and binds ValriZaService. Once bound, the service gets the SDK version and the callback, the
 * splash is requested and events are fetched. Later the service's onInitPaymentSdk reruns plugin
 * init on the main thread. Members that need the service go through askService and return a
 * neutral value when it is unbound or a call fails.
 */
package com.valriza;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.widget.ImageView;

import com.valriza.event.EventHandler;
import com.valriza.framework.CocosInterface;
import com.valriza.framework.CocosPlugin;
import com.valriza.framework.CocosPluginEntry;
import com.valriza.framework.CocosPluginManager;
import com.valriza.payment.PaymentManager;
import com.valriza.payment.PaymentResult;
import com.valriza.util.SmsUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;

/**
 * The SDK's start. A game calls ValriZaApi.start(activity) once its activity is created, then pays
 * with PaymentManager.getInstance().pay(ValriZaApi.getInstance(), itemCode, cpParam, callback) and
 * reaches the plugins through getPluginManager() (getPlugin(type) for exit, more apps, about and
 * monthly payment; onResume/onPause/onNewIntent/onDestroy for the activity's lifecycle). An
 * activity started for a plugin reports back through onActivityResult.
 */
public class ValriZaApi implements CocosInterface {
	/** The item mapping asset. */
	static final String ITEM_MAPPING = "itemmapping.xml";
	/**
	 * Splash display time in milliseconds, used with postDelayed.
	 */
	private static final long SPLASH_TIME = 3000;

	private static ValriZaApi sInstance;

	/**
	 * Main-thread handler for UI posts and the splash timeout.
	 */
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	/**
	 * Handler on the valriza_worker thread; each init replaces it and quits the previous looper.
	 */
	private Handler workHandler;
	private Activity activity;
	private boolean testMode;
	/**
	 * Package-private, so same-package code can read it directly; getItemMapper also returns it.
	 */
	ItemMapping mapper;
	private IAppInfo appInfo;
	private CocosPluginManager pluginManager;
	private PaymentManager paymentManager;
	private SmsUtil smsUtil;
	private CocosHttpClient httpClient;
	private TelephonyUtility telephonyUtility;
	private EventHandler eventHandler;
	/**
	 * Set by the connection; null before binding, after a disconnect and during each init.
	 */
	private IValriZaService service;
	/**
	 * The plugin waiting for an activity result; only one at a time, so the latest
	 * startActivityForResult wins.
	 */
	private CocosPlugin activityResultCallback;

	/**
	 * The service may call these off the main thread, so plugin re-init is posted to the UI
	 * handler with no delay.
	 */
	private final ICallback callback = new ICallback.Stub() {
		@Override
		public void onInitPaymentSdk() {
			postMessage(new Runnable() {
				@Override
				public void run() {
					pluginManager.initPlugins();
				}
			}, false, 0);
		}

		@Override
		public void onPostAuth() {
			LogTag.debug("service auth posted");
		}

		@Override
		public void onPostFirstActive() {
			LogTag.debug("service first active posted");
		}
	};

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = IValriZaService.Stub.asInterface(binder);
			try {
				// Order matters: the version is set before registering. Both are in one try, so if
				// either throws the rest is skipped, yet the splash and the event request still
				// run.
				service.setCkSdkVersion(new AppInfo(ValriZaApi.this).getSDKVer());
				service.registerCallback(callback, appInfo);
			} catch (Exception e) {
				LogTag.error("register app error: ", e);
			}
			// the reporting SDK (the SIM's) is known now: its splash
			pluginManager.postMessage("splashscreen", "show");
			// Events are requested only once the service is bound.
			eventHandler.requestEvent();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	public static ValriZaApi getInstance() {
		// null until start has run.
		return sInstance;
	}

	/**
	 * Starts the SDK for the game's activity: reads the test config and the item mapping, loads
	 * the plugins, makes the payment manager (once per process), and starts and binds the payment
	 * service, registering the app with it.
	 */
	public static synchronized ValriZaApi start(Activity activity) {
		// A later start reuses the instance but runs init again, rebuilding everything except the
		// payment manager.
		if (sInstance == null) {
			sInstance = new ValriZaApi();
		}
		sInstance.init(activity);
		return sInstance;
	}

	private void init(Activity activity) {
		this.activity = activity;
		// Until the new binding completes, service-backed calls give their neutral values.
		service = null;
		if (workHandler != null) {
			// quitSafely lets messages already due run, then stops the old worker.
			workHandler.getLooper().quitSafely();
		}
		HandlerThread thread = new HandlerThread("valriza_worker");
		thread.start();
		workHandler = new Handler(thread.getLooper());
		ConfigXmlParser config;
		// The asset is read when it exists; otherwise the filename constructor is tried.
		try {
			config = new ConfigXmlParser(activity, activity.getAssets().open("test_config.xml"));
		} catch (IOException e) {
			config = new ConfigXmlParser(activity, "test_config.xml");
		}
		// parseBoolean gives false for null or anything other than "true" in any case, so a
		// missing testmode means normal mode.
		testMode = Boolean.parseBoolean(config.getTestMode());
		// try-with-resources closes the asset; a missing or unparsable mapping makes start throw a
		// RuntimeException.
		try (InputStream in = activity.getAssets().open(ITEM_MAPPING)) {
			mapper = new ItemMapping(in);
		} catch (Exception e) {
			throw new RuntimeException("can't read the item mapping " + ITEM_MAPPING, e);
		}
		AppInfo info = new AppInfo(this);
		appInfo = new IAppInfo();
		appInfo.setAppId(info.getAppID());
		appInfo.setAppChannel(info.getAppChannel());
		appInfo.setAppVersion(info.getAppVer());
		appInfo.setPackage(info.getPackgeName());
		appInfo.setAppName(info.getAppName());
		// The province is read from the SIM once per init; it is "" when the SIM yields none.
		appInfo.setProvince(new SimInfo(activity).getProvinceCode());

		httpClient = new CocosHttpClient(activity, 100, 30 * 1000);
		telephonyUtility = new TelephonyUtility(activity);
		smsUtil = new SmsUtil(activity);
		CocosCrashHandler.getInstance().init(this);

		// Kept across re-inits so payment state survives a new activity; the new event handler
		// registers this same manager.
		if (paymentManager == null) {
			paymentManager = PaymentManager.make(this);
		}
		eventHandler = new EventHandler(this);
		eventHandler.registerListener(paymentManager);

		pluginManager = new CocosPluginManager(this);
		// Plugins are initialised now, and again on the UI thread when the service calls
		// onInitPaymentSdk.
		pluginManager.init(false);
		pluginManager.initPlugins();

		Intent intent = new Intent(IValriZaService.class.getName());
		// The explicit component makes the intent resolve to this app's ValriZaService; the action
		// is the interface's name.
		intent.setComponent(new ComponentName(activity, ValriZaService.class));
		// startService keeps the service alive after an unbind, and binding through the
		// application context keeps the connection from depending on the activity.
		activity.startService(intent);
		activity.getApplicationContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * The game forwards its activity's onActivityResult here; the result goes to the plugin that
	 * started the activity.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only the first result after startActivityForResult is delivered, whatever its
		// requestCode; with nothing pending the result is dropped.
		if (activityResultCallback != null) {
			activityResultCallback.onActivityResult(requestCode, resultCode, intent);
			activityResultCallback = null;
		}
	}

	@Override
	public void startActivityForResult(CocosPlugin plugin, Intent intent, int requestCode) {
		// Recorded before starting, so a fast result still finds its plugin.
		activityResultCallback = plugin;
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	public Activity getActivity() {
		return activity;
	}

	@Override
	public boolean exec(int service, String action, Object obj, JSONObject args) {
		// Here service is the plugin service number parameter, which hides the bound-service
		// field.
		return pluginManager.exec(service, action, obj, args);
	}

	@Override
	public boolean inTestMode() {
		return testMode;
	}

	@Override
	public boolean isActiveNetwork() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network, or one that isn't connected, gives false.
		return info != null && info.isConnected();
	}

	@Override
	public CocosHttpClient getHttpClient() {
		return httpClient;
	}

	@Override
	public IAppInfo getAppInfo() {
		return appInfo;
	}

	@Override
	public ItemMapping getItemMapper() {
		return mapper;
	}

	@Override
	public TelephonyUtility getTelephonyUtility() {
		return telephonyUtility;
	}

	@Override
	public CocosPluginManager getPluginManager() {
		return pluginManager;
	}

	@Override
	public PaymentManager getPaymentManager() {
		return paymentManager;
	}

	@Override
	public SmsUtil getSmsUtil() {
		return smsUtil;
	}

	// ---- members backed by the bound service; before it is bound they give the neutral value

	private interface ServiceCall<T> {
		T call(IValriZaService service) throws Exception;
	}

	/**
	 * Returns the neutral value when the service is unbound or the call throws, for example a
	 * RemoteException from a dead service.
	 */
	private <T> T askService(ServiceCall<T> call, T unbound) {
		try {
			return service == null ? unbound : call.call(service);
		} catch (Exception e) {
			return unbound;
		}
	}

	@Override
	public boolean inServiceState() {
		return askService(s -> s.inServiceState(), false);
	}

	@Override
	public int getPaymentSdkType() {
		// 256, the IAppInfo default, means no payment SDK chosen.
		return askService(s -> s.getPaymentSdkType(appInfo), 256);
	}

	@Override
	public String getOperator() {
		return askService(s -> s.getSimOperator(), null);
	}

	@Override
	public String getUid() {
		return askService(s -> s.getUid(), null);
	}

	@Override
	public long getNetworkTS() {
		// Falls back to the device clock, in milliseconds.
		return askService(s -> s.getNetworkTS(), System.currentTimeMillis());
	}

	/**
	 * Posts the log of the payment that just ended (log type 5).
	 */
	@Override
	public void postLog() {
		// Built from the payment manager's state for the last payment, so it belongs after a
		// payment ends.
		JSONObject log = new JSONObject();
		PaymentResult result = paymentManager.getPayResult();
		// A null uid or operator, as before binding, leaves that key out of the log.
		Config.putJsonDataSafed(log, "uid", getUid());
		Config.putJsonDataSafed(log, "app_id", appInfo.getAppId());
		Config.putJsonDataSafed(log, "app_channel", appInfo.getAppChannel());
		Config.putJsonDataSafed(log, "app_version", appInfo.getAppVersion());
		Config.putJsonDataSafed(log, "province", appInfo.getProvince());
		Config.putJsonDataSafed(log, "operator", getOperator());
		Config.putJsonDataSafed(log, "item_code", paymentManager.getItemCode());
		Config.putJsonDataSafed(log, "pay_mode", paymentManager.getPayMode());
		Config.putJsonDataSafed(log, "order_id", paymentManager.getCustomOrderId());
		Config.putJsonDataSafed(log, "sdk_type", result.getSdkType());
		Config.putJsonDataSafed(log, "pay_result", result.getPayResult());
		Config.putJsonDataSafed(log, "err_code", result.getErrorCode());
		Config.putJsonDataSafed(log, "reason", result.getReason());
		Config.putJsonDataSafed(log, "begin_time", paymentManager.getBeginPaymentTime());
		Config.putJsonDataSafed(log, "end_time", paymentManager.getEndPaymentTime());
		try {
			// When the service isn't bound, the log is neither sent nor kept.
			if (service != null) {
				service.postLog(5, log.toString());
			}
		} catch (Exception e) {
			LogTag.error("post log error: ", e);
		}
	}

	/**
	 * Reports a change of payment SDK, "status-origin-new-sdkType".
	 */
	public void postSdkSwitchResult(String result) {
		try {
			if (service != null) {
				// When the service isn't bound, the report is dropped.
				service.postSdkSwitch(result);
			}
		} catch (Exception e) {
			LogTag.error("post sdk switch error: ", e);
		}
	}

	// ---- the payment SDK choice from the plugin entries of plugins.xml

	private static boolean serves(CocosPluginEntry entry, String mccmnc) {
		// mccmnc is a comma-separated list matched item by item: "11111,22222" serves "22222", but
		// a space after the comma would stop the match.
		return entry.mccmnc != null && Arrays.asList(entry.mccmnc.split(",")).contains(mccmnc);
	}

	/**
	 * The SDK the app reports through for the SIM's operator: the type of the default entry that
	 * serves it; -1 without an operator, 256 when no default entry serves it.
	 */
	public int getReportingSdkType() {
		String operator = getOperator();
		if (operator == null || operator.length() == 0) {
			return -1;
		}
		// If several default entries serve the operator, the first in the map's iteration order
		// wins.
		for (CocosPluginEntry entry : pluginManager.getEntries().values()) {
			if (entry.isDefault && serves(entry, operator)) {
				return entry.type;
			}
		}
		return 256;
	}

	/**
	 * null when there is no operator to restrict on, the operator when some entry serves it, ""
	 * when none does.
	 */
	public String getRestrictMccmnc(String operator) {
		// The three results differ on purpose: null means no operator, the operator means it is
		// served, and "" means no entry serves it.
		if (operator == null || operator.length() == 0) {
			return null;
		}
		for (CocosPluginEntry entry : pluginManager.getEntries().values()) {
			if (serves(entry, operator)) {
				return operator;
			}
		}
		return "";
	}

	/**
	 * The type of the entry serving mccmnc, a default one first; 256 when none serves it.
	 */
	public int getDefaultPaymentSdk(String mccmnc) {
		int type = 256;
		for (CocosPluginEntry entry : pluginManager.getEntries().values()) {
			// Example: if a non-default entry of type 201 and a default one of type 202 both
			// serve, the result is 202. With only the non-default one it is 201. Among several
			// non-default entries, the last in iteration order wins.
			if (serves(entry, mccmnc)) {
				if (entry.isDefault) {
					return entry.type;
				}
				type = entry.type;
			}
		}
		return type;
	}

	// ---- host services

	@Override
	public Object onMessage(String id, Object data) {
		// Only a Bitmap payload shows the splash; the id is returned when handled, null otherwise.
		if ("showsplashscreen".equals(id) && data instanceof Bitmap) {
			showSplash((Bitmap) data);
			return id;
		}
		return null;
	}

	private void showSplash(final Bitmap splash) {
		// Moved to the UI thread because messages can arrive from any thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ImageView view = new ImageView(activity);
				view.setScaleType(ImageView.ScaleType.FIT_XY);
				view.setImageBitmap(splash);
				final Dialog dialog = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
				dialog.setContentView(view);
				// Not cancelable, so the back key can't close it; only the timer below dismisses
				// it.
				dialog.setCancelable(false);
				dialog.show();
				// Timing starts when the dialog is shown, not when the message arrived.
				uiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
					}
				}, SPLASH_TIME);
			}
		});
	}

	/**
	 * isBackground picks the worker thread, otherwise the main thread; the delay is in
	 * milliseconds.
	 */
	@Override
	public void postMessage(Runnable r, boolean isBackground, long delay) {
		(isBackground ? workHandler : uiHandler).postDelayed(r, delay);
	}

	@Override
	public String getSharedPreferences(String name, String key) {
		// null when the key is absent.
		return activity.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, null);
	}

	@Override
	public void saveSharedPreferences(String name, Map<String, String> values) {
		SharedPreferences.Editor editor = activity.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
		for (Map.Entry<String, String> value : values.entrySet()) {
			editor.putString(value.getKey(), value.getValue());
		}
		// commit writes synchronously, so the values are on disk when this returns, at the cost of
		// blocking the calling thread.
		editor.commit();
	}

	@Override
	public void endActivity() {
		// Finishes the activity passed to the latest start.
		activity.finish();
	}
}
