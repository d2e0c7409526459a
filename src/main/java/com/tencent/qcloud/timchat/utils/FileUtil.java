/*
 * File helpers for chat. They turn a picked Uri into a readable local path, put a file into the
 * app cache under a name the image viewer can look up, and copy a file into the app's download
 * folder. Every copy goes through copy, which closes both streams. getFilePath and toCache return
 * null for null input, and each copying method returns null when its copy fails.
 */
package com.tencent.qcloud.timchat.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import com.cyvonor.application.SupplierApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 聊天用到的文件操作：选中文件的本地路径、缓存文件、保存到下载目录
 */
public class FileUtil {

	/**
	 * 选取文件/图片返回的 Uri 对应的本地路径：file:// 直接取路径，content:// 复制到缓存目录后返回副本路径；失败返回 null
	 */
	public static String getFilePath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		// The Uri's last path segment is the fallback name; the provider's display name replaces
		// it when the provider has one.
		String name = uri.getLastPathSegment();
		Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst() && cursor.getString(0) != null) {
				name = cursor.getString(0);
			}
			cursor.close();
		}
		// new File(name).getName() keeps only the last part of the name, so the copy lands
		// directly in the cache folder. With no name at all, the current time in milliseconds is
		// used. A file of the same name is overwritten.
		File file = new File(context.getCacheDir(), name == null ? String.valueOf(System.currentTimeMillis()) : new File(name).getName());
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			// The resolver can return null instead of a stream; that case gives null here.
			if (in == null) {
				return null;
			}
			copy(in, file);
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 缓存目录下名为 fileName 的文件路径
	 */
	public static String getCacheFilePath(String fileName) {
		return new File(SupplierApplication.getContext().getCacheDir(), fileName).getAbsolutePath();
	}

	/**
	 * 缓存目录下的文件直接用其文件名；其他位置的文件按完整路径起名复制到缓存目录。返回缓存中的文件名，失败返回 null
	 */
	public static String toCache(String path) {
		if (path == null) {
			return null;
		}
		File source = new File(path);
		// The file's absolute parent folder is compared with the cache folder, so a file that is
		// already cached is not copied again.
		if (SupplierApplication.getContext().getCacheDir().equals(source.getAbsoluteFile().getParentFile())) {
			return source.getName();
		}
		// Path separators become underscores, so "/sdcard/DCIM/a.jpg" becomes
		// "_sdcard_DCIM_a.jpg". Files with the same name in different folders therefore get
		// different cache names.
		String fileName = path.replace(File.separatorChar, '_');
		try {
			copy(new FileInputStream(source), new File(getCacheFilePath(fileName)));
			return fileName;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 把文件复制到本应用的下载目录，返回副本；失败返回 null
	 */
	public static File saveToDownload(String path) {
		Context context = SupplierApplication.getContext();
		// The app-specific external Downloads folder is null when external storage is unavailable.
		// In that case the internal files folder is used.
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		if (dir == null) {
			dir = context.getFilesDir();
		}
		File source = new File(path);
		// The copy keeps the source's name and replaces any file of that name in the folder.
		File target = new File(dir, source.getName());
		try {
			copy(new FileInputStream(source), target);
			return target;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static void copy(InputStream in, File target) throws IOException {
		OutputStream out = new FileOutputStream(target);
		try {
			// The copy runs in 8 KB chunks, and the finally block closes both streams even when a
			// read or write throws.
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
