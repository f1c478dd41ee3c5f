/*
 * Derives a two-character province code from the SIM serial number. Any failure, short serial or
 * unknown format yields "".
 */
package com.valriza;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * @description SIM卡信息: the province code that the SIM's serial number (ICCID) carries.
 *              ICCIDs of China Mobile (operator 00, 02, 07) carry it in digits 9-10, those of
 *              China Unicom (01, 06, 09) in digits 10-11; any other SIM gives "".
 */

public class SimInfo {

	private final TelephonyManager mTelephonyManager;

	public SimInfo(Context context) {
		mTelephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
	}

	@SuppressWarnings("deprecation")
	public String getProvinceCode() {
		String iccid;
		try {
			// getSimSerialNumber can throw SecurityException without permission or on newer
			// platform versions; that case returns "".
			iccid = mTelephonyManager.getSimSerialNumber();
		} catch (Exception e) {
			return "";
		}
		// Length 11 guarantees the longest cut, substring(9, 11), is in range.
		if (iccid == null || iccid.length() < 11 || !iccid.startsWith("8986")) {
			return "";
		}
		// Indices are zero-based: the comment's digits 5-6 are substring(4, 6), and its digits
		// 9-10 are substring(8, 10).
		String operator = iccid.substring(4, 6);
		if ("00".equals(operator) || "02".equals(operator)
				|| "07".equals(operator)) {
			return iccid.substring(8, 10);
		}
		if ("01".equals(operator) || "06".equals(operator)
				|| "09".equals(operator)) {
			return iccid.substring(9, 11);
		}
		return "";
	}
}
