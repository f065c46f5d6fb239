/*
 * Hashes a string with MD5 into lower-case hex; toHex is shared with MD5FileUtil so both give the
 * same format.
 */
package com.prilador.sdk.utils;

import java.security.MessageDigest;

public class MD5 {

	/** The lower-case hex MD5 of the text's UTF-8 bytes. */
	public static String getMD5(String text) {
		try {
			return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String toHex(byte[] digest) {
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			// & 0xff turns a signed byte such as -1 into 255, printed "ff"; %02x pads 10 to "0a".
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
