/*
 * Callback handed to InitHelper.initSDK by PayHelper.init; its single method signals that
 * initialisation succeeded.
 */
package com.ck.android.app;

public interface InitResultListener {
	
	void InitSuccess();
}
