/*
 * Saves the app key and secret key to a private preferences file, gives the secret to InternetSend
 * for request signing, and then reports success through a listener kept in a static field.
 */
package com.ck.android.app;

import android.content.Context;
import android.content.SharedPreferences;

public class InitHelper {
	
	public SharedPreferences mSharedPreferences;
	private NetworkManager nMan;
	Context mContext;
	public static InitResultListener mlistener;
	
	public InitHelper(Context context) {
		nMan = new NetworkManager(context);
		mContext = context;
	}
	
	public void initSDK(String appkey, String secretkey, InitResultListener listener) {
		
		mlistener = listener;
		mSharedPreferences = mContext.getSharedPreferences("CHUKONG_SDK", 0);
		mSharedPreferences.edit().putString("app_key", appkey).commit();
		mSharedPreferences.edit().putString("secret_key", secretkey).commit();
		InternetSend.mSecret_key = secretkey;
		// Success is reported synchronously on the calling thread, after the two commits, with no
		// other condition.
		mlistener.InitSuccess();
	}
}
