/*
 * Exposes app identity to callers: channel, id, name and version come from the item mapper taken
 * from the interface at construction, the package name from the activity's context, and the SDK
 * version is a fixed literal.
 */
package com.valriza;

import android.content.Context;

import com.valriza.framework.CocosInterface;

/**
 * @description 获取应用的信息
 */

public class AppInfo {

	private final Context mContext;

	private final ItemMapping mMapper;

	public AppInfo(final CocosInterface itc) {
		mContext = itc.getActivity();
		mMapper = itc.getItemMapper();
	}

	// 渠道号
	public String getAppChannel() {
		return mMapper.getChannelID();
	}

	// AppId
	public String getAppID() {
		return mMapper.getAppID();
	}

	// 应用名称
	public String getAppName() {
		return mMapper.getAppName();
	}

	// 游戏版本号
	public String getAppVer() {
		return mMapper.getAppVer();
	}

	// 包名
	public String getPackgeName() {
		return mContext.getPackageName();
	}

	// SDK版本号
	public String getSDKVer() {
		return "1.5.1";
	}
}
