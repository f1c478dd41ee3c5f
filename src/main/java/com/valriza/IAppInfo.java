/*
 * Parcelable description of the game app that crosses the process boundary to the service.
 * ValriZaApi fills it from AppInfo and SimInfo and passes it to registerCallback and
 * getPaymentSdkType.
 */
package com.valriza;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * @description 应用信息, handed to the service through AIDL. sdkType 256 means no payment SDK
 *              chosen.
 */

public class IAppInfo implements Parcelable {

	private String appId;
	private String appName;
	private String appChannel;
	private String appVersion;
	private String packageName;
	private String province;
	/**
	 * Has no setter, so it stays 256 unless an incoming parcel carries another value.
	 */
	private int sdkType = 256;

	public IAppInfo() {
	}

	/**
	 * Reads in the exact order writeToParcel writes; a new field must go in the same place in
	 * both.
	 */
	private IAppInfo(Parcel in) {
		appId = in.readString();
		appName = in.readString();
		appChannel = in.readString();
		appVersion = in.readString();
		packageName = in.readString();
		province = in.readString();
		sdkType = in.readInt();
	}

	/**
	 * The platform finds this field by its name, CREATOR, and needs it public and static to
	 * rebuild the object.
	 */
	public static final Parcelable.Creator<IAppInfo> CREATOR = new Parcelable.Creator<IAppInfo>() {
		@Override
		public IAppInfo createFromParcel(Parcel in) {
			return new IAppInfo(in);
		}

		@Override
		public IAppInfo[] newArray(int size) {
			return new IAppInfo[size];
		}
	};

	@Override
	public int describeContents() {
		// 0: the parcel carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(appId);
		out.writeString(appName);
		out.writeString(appChannel);
		out.writeString(appVersion);
		out.writeString(packageName);
		out.writeString(province);
		out.writeInt(sdkType);
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppChannel() {
		return appChannel;
	}

	public void setAppChannel(String appChannel) {
		this.appChannel = appChannel;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	/**
	 * Accessor pair for packageName, named getPackage/setPackage.
	 */
	public String getPackage() {
		return packageName;
	}

	public void setPackage(String packageName) {
		this.packageName = packageName;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public int getSdkType() {
		return sdkType;
	}
}
