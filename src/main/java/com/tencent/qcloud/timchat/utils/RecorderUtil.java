/*
 * Records microphone audio as AAC into a new cache file for each take. startRecording first ends
 * any take in progress. stopRecording releases the recorder and stores the whole seconds since the
 * start. If setup fails, the recorder is dropped; a later stopRecording then does nothing and the
 * duration stays 0.
 */
package com.tencent.qcloud.timchat.utils;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

/**
 * 录音：每次 startRecording 录到缓存目录里一个新文件，stopRecording 后可取文件路径和时长
 */
public class RecorderUtil {

	private MediaRecorder recorder;
	private String filePath;
	private long startTime;
	private long timeInterval;

	public void startRecording() {
		stopRecording();
		// The duration is cleared first, so a take that fails to start reports 0 rather than the
		// previous take's length.
		timeInterval = 0;
		// The millisecond timestamp in the name gives each take its own file.
		filePath = FileUtil.getCacheFilePath("voice_" + System.currentTimeMillis() + ".aac");
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		recorder.setOutputFile(filePath);
		try {
			new File(filePath).createNewFile(); // 录音器往这个文件里写（没有声音数据时文件为空）
			recorder.prepare();
			recorder.start();
			startTime = System.currentTimeMillis();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			recorder.release();
			recorder = null;
		}
	}

	public void stopRecording() {
		if (recorder == null) {
			return;
		}
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// 录音时间过短时 stop 会失败，时长仍按实际计算
			e.printStackTrace();
		}
		// Release runs even when stop threw, so the recorder is always freed.
		recorder.release();
		recorder = null;
		// Integer division truncates: 1.9 seconds gives 1, and anything under a second gives 0.
		timeInterval = (System.currentTimeMillis() - startTime) / 1000;
	}

	/** 最近一次录音的文件路径 */
	public String getFilePath() {
		return filePath;
	}

	/** 最近一次录音的时长（秒） */
	public long getTimeInterval() {
		return timeInterval;
	}
}
