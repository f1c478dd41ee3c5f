package com.valriza;

import com.valriza.IAppInfo;
import com.valriza.ICallback;

interface IValriZaService {
	void registerCallback(ICallback cb, in IAppInfo appInfo);
	void unregisterCallback(ICallback cb);
	void setAppInfo(in IAppInfo appInfo);
	int getPaymentSdkType(in IAppInfo appInfo);
	void postLog(int type, String jData);
	void postSdkSwitch(String switchResult);
	void sendMessage(int what, String obj, long delayMillis);
	void lock(boolean isLocked);
	boolean inServiceState();
	long getNetworkTS();
	String getSimOperator();
	String getUid();
	String getUidGenTime();
	String getCkSdkVersion();
	void setCkSdkVersion(String version);
}
