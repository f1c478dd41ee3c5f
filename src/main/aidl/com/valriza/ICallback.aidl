package com.valriza;

interface ICallback {
	void onPostAuth();
	void onInitPaymentSdk();
	void onPostFirstActive();
}
