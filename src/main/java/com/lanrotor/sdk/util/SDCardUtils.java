/*
 * Keeps a channel code in a file named after the package, inside a wws folder at the external
 * storage root. Reading and writing both quietly do nothing when storage is not mounted, and read
 * returns null instead of throwing on any failure.
 */
package com.lanrotor.sdk.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 渠道号保存在SD卡的wws目录下，以包名为文件名
 */
public class SDCardUtils {

	private static File getChannelFile(String pkgName) {
		// Any state other than MEDIA_MOUNTED, read-only included, yields null.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		return new File(new File(Environment.getExternalStorageDirectory(), "wws"), pkgName);
	}

	public static String readChannelCodeFromSDCard(String pkgName) {
		File file = getChannelFile(pkgName);
		if (file == null || !file.isFile()) {
			return null;
		}
		try {
			return new String(IOUtils.toBytes(new FileInputStream(file)), "UTF-8");
		} catch (IOException e) {
			return null;
		} catch (ResourceException e) {
			return null;
		}
	}

	public static void writeChannelCodeToSDCard(String pkgName, String channel) {
		File file = getChannelFile(pkgName);
		// Null and blank channels, such as two spaces, are skipped, so an existing file keeps its
		// value.
		if (file == null || channel == null || channel.trim().length() == 0) {
			return;
		}
		OutputStream out = null;
		try {
			file.getParentFile().mkdirs();
			// FileOutputStream replaces any earlier content instead of appending to it.
			out = new FileOutputStream(file);
			out.write(channel.getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(out);
		}
	}
}
