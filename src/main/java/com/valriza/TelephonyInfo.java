/*
 * Answers SIM queries from TelephonyManager and keeps the last service state that
 * TelephonyUtility's listener forwards. Each forwarded state updates the volatile field and then
 * goes out to the handlers registered through HandlerRegistry.
 */
package com.valriza;

import android.content.Context;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

/**
 * @description SIM卡与网络服务状态. The service state is the last one that TelephonyUtility's
 *              listener reported; each report is posted to the registered handlers.
 */

public class TelephonyInfo extends HandlerRegistry {

	private final TelephonyManager mTelephonyManager;

	/**
	 * -1 until the first report, which matches no ServiceState constant, so isSimInService is
	 * false until then. It is volatile because the listener thread writes it while other threads
	 * read it.
	 */
	private volatile int mServiceState = -1;

	public TelephonyInfo(Context context) {
		mTelephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public boolean isSimReady() {
		return mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	/**
	 * The SIM is ready and the phone is registered on a network.
	 */
	boolean isSimInService() {
		return isSimReady() && mServiceState == ServiceState.STATE_IN_SERVICE;
	}

	@SuppressWarnings("deprecation")
	public String getImei() throws Exception {
		// getDeviceId can throw SecurityException without permission or on newer platform
		// versions; the throws clause passes it on.
		return mTelephonyManager.getDeviceId();
	}

	public String getSimOperator() {
		return mTelephonyManager.getSimOperator();
	}

	void onServiceStateChanged(ServiceState state) {
		// The state is stored before notifying, so a handler that reads it sees the new value.
		mServiceState = state.getState();
		notifyHandlers();
	}
}
