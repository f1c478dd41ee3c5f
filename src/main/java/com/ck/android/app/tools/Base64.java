/*
 * Delegates to the platform encoder with NO_WRAP, so the result never contains line breaks.
 */
package com.ck.android.app.tools;

public class Base64 {
	
	/**
	 * Base64 text of data, in one line.
	 */
	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}
}
