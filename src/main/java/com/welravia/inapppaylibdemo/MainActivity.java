/*
 * Activity that sets up PayHelper on creation, starts a purchase from each of two view callbacks
 * with results delivered to a handler, and calls quitPay on destruction.
 */
package com.welravia.inapppaylibdemo;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.ck.android.app.PayHelper;
import com.onekes.kxllx.R;

public class MainActivity extends Activity {

	private Handler handler = new PayResultHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.egame_sdk_fee_layout);
		// onPay and onMonthPay use this field unchecked, so they rely on onCreate having run
		// first.
		payHelper = PayHelper.getInstance(this);
		payHelper.init("YOUR_APP_ID","YOUR_APP_SECRET");
		payHelper.settimeout(10000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PayHelper.getInstance(this).quitPay();
	}

	public void onPay(View v) {
		payHelper.pay(this, "90006468", handler, "hkajsd");
	}

	public void onMonthPay(View v) {
		payHelper.pay(this, "90006469", handler, "hkajsd");
	}

	private PayHelper payHelper;

}
