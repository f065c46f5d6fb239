package com.prilador.sdk.utils;

import android.text.TextUtils;

import com.prilador.sdk.DownloadService;
import com.prilador.sdk.net.HttpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class DownLoadUtil {

	/**
	 * Downloads url into DownloadService.DL_PATH + fileName, unless a file with the right md5 is
	 * already there. Returns whether the file is ready; a file whose md5 differs is deleted.
	 */
	public static boolean downloadAd(String fileName, String md5, String url) throws Exception {
		File file = new File(DownloadService.DL_PATH + fileName);
		if (!file.exists() || !md5Matches(file, md5)) {
			download(url, file);
		}
		if (md5Matches(file, md5)) {
			return true;
		}
		Utils.deleteFile(file);
		return false;
	}

	/** Writes the body of url to file, through a temporary file so a broken download leaves none. */
	public static void download(String url, File file) throws Exception {
		file.getParentFile().mkdirs();
		File part = new File(file.getPath() + ".tmp");
		OutputStream out = new FileOutputStream(part);
		try {
			HttpUtil.request(url, null, out);
		} finally {
			out.close();
		}
		if (!part.renameTo(file)) {
			part.delete();
			throw new Exception("cannot write " + file);
		}
	}

	private static boolean md5Matches(File file, String md5) throws Exception {
		return file.exists() && (TextUtils.isEmpty(md5) || md5.equalsIgnoreCase(MD5FileUtil.getFileMD5String(file.getPath())));
	}
}
