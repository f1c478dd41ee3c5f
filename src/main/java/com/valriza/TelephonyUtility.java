/*
 * Connects one TelephonyInfo to the platform. registerListener installs a PhoneStateListener for
 * service-state changes that forwards each state to TelephonyInfo, and unregisterListener stops
 * it. The TelephonyInfo is created here and shared through getTelephonyInfo.
 */
package com.valriza;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

/**
 * @description 监听SIM卡服务状态并交给TelephonyInfo
 */

public class TelephonyUtility {

	private final TelephonyManager mTelephonyManager;

	private final TelephonyInfo mTelephonyInfo;

	private PhoneStateListener mListener;

	TelephonyUtility(Context context) {
		mTelephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		mTelephonyInfo = new TelephonyInfo(context);
	}

	public TelephonyInfo getTelephonyInfo() {
		return mTelephonyInfo;
	}

	/**
	 * Must run on a thread with a Looper (the listener is bound to it).
	 */
	@SuppressWarnings("deprecation")
	void registerListener() {
		// A new listener is made on every call; unregisterListener stops only the latest one.
		mListener = new PhoneStateListener() {
			@Override
			public void onServiceStateChanged(ServiceState serviceState) {
				mTelephonyInfo.onServiceStateChanged(serviceState);
			}
		};
		mTelephonyManager.listen(mListener,
				PhoneStateListener.LISTEN_SERVICE_STATE);
	}

	@SuppressWarnings("deprecation")
	void unregisterListener() {
		// Needs registerListener to have run first, since mListener is set only there.
		mTelephonyManager.listen(mListener, PhoneStateListener.LISTEN_NONE);
	}
}
