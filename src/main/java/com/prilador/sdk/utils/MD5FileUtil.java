/*
 * Hashes a file's bytes with MD5, streaming 8 KB at a time so a large file is never held in memory
 * whole, and formats the digest with MD5.toHex.
 */
package com.prilador.sdk.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5FileUtil {

	/** The lower-case hex MD5 of a file's content. */
	public static String getFileMD5String(String path) throws IOException, NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(path);
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				digest.update(buf, 0, n);
			}
		} finally {
			// The stream is closed even when a read fails.
			in.close();
		}
		return MD5.toHex(digest.digest());
	}
}
