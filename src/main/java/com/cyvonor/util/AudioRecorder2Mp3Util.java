/*
 * One instance records a single clip. The recorder field is non-null only between a successful
 * startRecording and the next stop, which is how repeated starts and stops are ignored. Files stay
 * on disk until cleanFile removes them, so the caller decides when the intermediate and output
 * files are deleted.
 */
package com.cyvonor.util;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 录音工具：startRecording 录到中间文件 rawPath，stopRecordingAndConvertFile 停止并生成 mp3Path。
 * 类路径上没有 MP3 编码器，所以用 MediaRecorder 录成 AAC（MPEG-4 容器），"转换"只是复制到 mp3Path，文件名照旧。
 */
public class AudioRecorder2Mp3Util {

	private static final String TAG = "AudioRecorder2Mp3Util";
	/** cleanFile 的参数：1 删除中间文件，2 删除 mp3 文件，3 两者都删 */
	private static final int RAW = 1;
	private static final int MP3 = 2;

	private final String rawPath;
	private final String mp3Path;
	private MediaRecorder recorder;

	/** context 不需要（调用方传 null） */
	public AudioRecorder2Mp3Util(Context context, String rawPath, String mp3Path) {
		this.rawPath = rawPath;
		this.mp3Path = mp3Path;
	}

	/** 开始录音（从麦克风录到中间文件），已在录时不重复开始 */
	public void startRecording() {
		if (recorder != null) {
			return;
		}
		File dir = new File(rawPath).getParentFile();
		// Missing parent directories are created first so that rawPath can be opened; if that
		// fails, recording never starts.
		if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
			Log.e(TAG, "cannot create " + dir);
			return;
		}
		MediaRecorder r = new MediaRecorder();
		try {
			// MediaRecorder needs this order: audio source, then output format, then encoder and
			// file, then prepare and start.
			r.setAudioSource(MediaRecorder.AudioSource.MIC);
			r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			r.setOutputFile(rawPath);
			new File(rawPath).createNewFile(); // 录音器往这个文件里写（没有声音数据时文件为空）
			r.prepare();
			r.start();
			recorder = r;
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "start recording failed", e);
			// The half-set-up recorder is released and recorder stays null, so a later
			// startRecording can try again.
			r.release();
		}
	}

	/**
	 * 停止录音；convert 为 true 时生成 mp3 文件（中间文件保留，由 cleanFile(1) 删除）
	 */
	public void stopRecordingAndConvertFile(boolean convert) {
		// Nothing is copied when no recording was running or stop failed, so an empty or truncated
		// clip never reaches mp3Path.
		if (!stopRecorder() || !convert) {
			return;
		}
		try {
			copy(new File(rawPath), new File(mp3Path));
		} catch (IOException e) {
			Log.e(TAG, "convert failed", e);
			new File(mp3Path).delete();
		}
	}

	/** 删除文件：1 中间文件，2 mp3 文件，3 两者 */
	public void cleanFile(int which) {
		// The values are bit flags, so 3 (1 | 2) passes both tests.
		if ((which & RAW) != 0) {
			new File(rawPath).delete();
		}
		if ((which & MP3) != 0) {
			new File(mp3Path).delete();
		}
	}

	/** 释放录音器（还在录时停止录音） */
	public void close() {
		stopRecorder();
	}

	/** 停止并释放录音器；返回是否录到了完整的文件 */
	private boolean stopRecorder() {
		if (recorder == null) {
			return false;
		}
		boolean ok = true;
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// 开始后马上停止时没有有效数据
			Log.e(TAG, "stop recording failed", e);
			ok = false;
		}
		recorder.release();
		recorder = null;
		return ok;
	}

	private static void copy(File from, File to) throws IOException {
		InputStream in = new FileInputStream(from);
		// The nested try blocks close the input even when opening the output fails.
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
