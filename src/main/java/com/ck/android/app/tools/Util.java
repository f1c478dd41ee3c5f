/*
 * Hashing and encoding helpers for the pay protocol: an MD5 hex digest of text, and the rewrite of
 * standard Base64 text into the protocol's form.
 */
package com.ck.android.app.tools;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Util {
	
	/**
	 * MD5 of the text's UTF-8 bytes, 32 lower-case hex digits.
	 */
	public static String getMd5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff gives 0..255, so a negative byte such as -1 prints as ff and
				// each byte is always two digits.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// MD5 is required on every Java platform, so this path is not expected to run.
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * The protocol's form of Base64 text: the URL-safe alphabet ('-' for '+', '_' for '/')
	 * without '=' padding, so that json_data also travels unchanged in a query string.
	 */
	public static String ckEncode(String base64) {
		// Example: "ab+/==" becomes "ab-_".
		return base64.replace('+', '-').replace('/', '_').replace("=", "");
	}
}
