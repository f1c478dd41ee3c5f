/*
 * Hashes the UTF-8 bytes of a text with MD5 and formats the 16 bytes as 32 hex digits, in upper or
 * lower case as asked.
 */
package com.valriza.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a text as 32 hex digits.
 */
public class MyMd5 {

	public static String md52Base16(String text, boolean upperCase) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format(upperCase ? "%02X" : "%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is not expected; it is rethrown
			// unchecked to keep the signature free of it.
			throw new IllegalStateException(e);
		}
	}
}
