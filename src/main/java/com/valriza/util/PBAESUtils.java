/*
 * Derives a 32-byte secret from the password with PBKDF2-HMAC-SHA1, the fixed SALT and 1000
 * iterations, then splits it into an AES-128 key and a CBC IV. encrypt and decrypt each build a
 * fresh cipher this way, so text encrypted under one password decrypts only under the same
 * password.
 */
package com.valriza.util;

import android.util.Base64;

import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * @description 基于口令的AES加解密: the AES key and IV are derived from the password with
 *              PBKDF2, the text is encrypted with AES/CBC/PKCS5Padding and written as Base64.
 *              The same password and text always give the same cipher text.
 */

public class PBAESUtils {

	private static final byte[] SALT = { 0x56, 0x61, 0x6c, 0x72, 0x69, 0x5a,
			0x61, 0x21 };

	private static final int ITERATIONS = 1000;

	private static Cipher getCipher(int mode, String password) throws Exception {
		SecretKeyFactory factory = SecretKeyFactory
				.getInstance("PBKDF2WithHmacSHA1");
		// 256 bits are asked for, so one derivation gives both the key and the IV.
		KeySpec spec = new PBEKeySpec(password.toCharArray(), SALT,
				ITERATIONS, 256);
		byte[] derived = factory.generateSecret(spec).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// Bytes 0 to 15 become the key and bytes 16 to 31 the IV, so the two never overlap.
		cipher.init(mode, new SecretKeySpec(derived, 0, 16, "AES"),
				new IvParameterSpec(derived, 16, 16));
		return cipher;
	}

	/**
	 * (password, plain text) to Base64 cipher text.
	 */
	public static String encrypt(String password, String text) throws Exception {
		byte[] data = getCipher(Cipher.ENCRYPT_MODE, password).doFinal(
				text.getBytes("UTF-8"));
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/**
	 * (password, Base64 cipher text) to plain text.
	 */
	public static String decrypt(String password, String text) throws Exception {
		byte[] data = getCipher(Cipher.DECRYPT_MODE, password).doFinal(
				Base64.decode(text.trim(), Base64.DEFAULT));
		return new String(data, "UTF-8");
	}
}
