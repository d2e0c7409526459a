/*
 * Resolves the app's media directories under external storage and creates them on demand with
 * mkdirs, which also creates missing parent directories; the path is returned whether or not
 * creation succeeded. Also provides a close helper that only prints an IOException instead of
 * throwing it.
 */
package com.cyvonor.util;

import android.os.Environment;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * 应用在外部存储上的目录：根目录 /.anansupplier，各类媒体文件放在其下的 media/类型 目录
 */
public class FileUtil {

	private FileUtil() {
	}

	private static File getMediaDir() {
		return new File(Environment.getExternalStorageDirectory(), ".anansupplier/media");
	}

	/**
	 * 创建根目录和 media 目录（已存在时不做处理）
	 */
	public static void createSaveDir() {
		getMediaDir().mkdirs();
	}

	/**
	 * 某类文件（如 "audio"）的目录路径，目录不存在时创建
	 */
	public static String getFileDirPathByType(String type) {
		File dir = new File(getMediaDir(), type);
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/**
	 * 关闭流（为 null 时不做处理），关闭出错只打印
	 */
	public static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
