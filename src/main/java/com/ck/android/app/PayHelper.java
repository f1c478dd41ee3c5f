/*
 * Runs Alipay payments for a server-side order as a process-wide singleton. pay stores the
 * caller's handler in a static field, then a background thread builds an order request from the
 * stored app key and secret and posts it through InternetSend. An order string in the reply is
 * passed to AliPayHelper on the activity's UI thread; any failure becomes 90001 on the stored
 * handler. AliPayResultHandler forwards whatever it receives to that same static handler, and
 * quitPay clears it so later results are dropped.
 */
package com.ck.android.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ck.android.app.alipay.AliPayHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PayHelper {
	
	private static PayHelper instance;
	/** handler of the current pay call; the Alipay result goes on to it */
	private static Handler mPayHandler;
	
	private Context mContext;
	
	public static PayHelper getInstance(Context context) {
		if (instance == null) {
			instance = new PayHelper();
		}
		// Reset on every call to the application context, so the singleton keeps that rather than
		// the caller's activity.
		instance.mContext = context.getApplicationContext();
		return instance;
	}
	
	public void init(String appKey, String secret) {
		// Success is only logged; pay reads app_key and secret_key from preferences, not from
		// these arguments.
		new InitHelper(mContext).initSDK(appKey, secret, new InitResultListener() {
			@Override
			public void InitSuccess() {
				Log.d("ck", "init success");
			}
		});
	}
	
	/**
	 * Both timeouts are static fields of InternetSend, so the value applies to every later request
	 * in the process.
	 */
	public void settimeout(int timeout) {
		InternetSend.CONNECT_TIMEOUT = timeout;
		InternetSend.SOCKET_TIMEOUT = timeout;
	}
	
	/**
	 * Asks the pay server for the order of payCode and pays it with Alipay; the result
	 * (90000 paid, 90001 failed, 90002 cancelled) goes to handler.
	 */
	public void pay(final Activity activity, final String payCode, Handler handler, final String extra) {
		// Set before the thread starts, so even a failed order request reaches this call's
		// handler; a later pay call replaces it.
		mPayHandler = handler;
		new Thread(new Runnable() {
			@Override
			public void run() {
				SharedPreferences sp = mContext.getSharedPreferences("CHUKONG_SDK", 0);
				// Missing keys read as empty strings and are still sent.
				String appKey = sp.getString("app_key", "");
				String secretKey = sp.getString("secret_key", "");
				// Whole seconds since the epoch; the same value goes into the body and to
				// sendPost.
				long time = System.currentTimeMillis() / 1000;
				
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("app_key", appKey);
				map.put("pay_code", payCode);
				map.put("extra", extra);
				map.put("time", String.valueOf(time));
				String result = InternetSend.sendPost(appKey, secretKey, "pay", "order",
						InternetSend.get_JsonData(map), "", time, "1");
				
				// order stays null when the request fails, the reply isn't JSON, or it has no
				// order field; all three end as 90001.
				String order = null;
				if (InternetSend.if_Success(result)) {
					try {
						order = new JSONObject(result).getString("order");
					} catch (JSONException e) {
					}
				}
				if (order == null) {
					Log.e("ck", "order failed: " + result);
					sendResult(90001);
					return;
				}
				final String info = order;
				// AliPayHelper is created and run on the given activity's UI thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new AliPayHelper(activity).pay(info);
					}
				});
			}
		}).start();
	}
	
	/**
	 * Ends the current payment: its result is no longer handed on.
	 */
	public void quitPay() {
		mPayHandler = null;
	}
	
	private static void sendResult(int what) {
		// Read once into a local, so a quitPay between the check and the send can't leave a null
		// to dereference.
		Handler handler = mPayHandler;
		if (handler != null) {
			handler.sendEmptyMessage(what);
		}
	}
	
	/**
	 * Takes AliPayHelper's result and hands it on to the handler of the current pay call.
	 */
	public static class AliPayResultHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			// Passes the code on unchanged, or drops it when quitPay has cleared the handler.
			sendResult(msg.what);
		}
	}
}
