/*
 * Turns connectivity broadcasts into handler messages. startListening registers a receiver on the
 * given context, and every broadcast calls notifyHandlers from HandlerRegistry. stopListening
 * unregisters with the context saved at start, so it must follow startListening.
 */
package com.valriza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

/**
 * @description 网络连接变化监听: each connectivity broadcast is posted as an empty message to the
 *              registered handlers.
 */

public class NetworkConnectivityChangeListener extends HandlerRegistry {

	private Context mContext;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The intent isn't read; handlers only learn that connectivity changed and must query
			// the state themselves.
			notifyHandlers();
		}
	};

	@SuppressWarnings("deprecation")
	void startListening(Context context) {
		mContext = context;
		// CONNECTIVITY_ACTION is deprecated on newer platform versions, hence the suppression.
		context.registerReceiver(mReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
	}

	void stopListening() {
		mContext.unregisterReceiver(mReceiver);
	}
}
