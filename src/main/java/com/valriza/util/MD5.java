/*
 * Hashes a file's contents with MD5, reading 8 KiB at a time, and returns the digest as hex. A
 * missing file or a read error is thrown to the caller.
 */
package com.valriza.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * @description 文件MD5
 */

public class MD5 {

	/**
	 * The md5 of the file's bytes as 32 lower-case hex digits.
	 */
	public static String getFileMD5(File file) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				digest.update(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : digest.digest()) {
			// Masking with 0xff keeps negative bytes unsigned, so byte -1 formats as ff.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
