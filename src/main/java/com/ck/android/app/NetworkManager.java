/*
 * Looks up the platform connectivity service from the given context at construction and keeps it
 * for the life of the instance.
 */
package com.ck.android.app;

import android.content.Context;
import android.net.ConnectivityManager;

public class NetworkManager {
	
	private ConnectivityManager mConnectivityManager;
	
	public NetworkManager(Context context) {
		mConnectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
}
