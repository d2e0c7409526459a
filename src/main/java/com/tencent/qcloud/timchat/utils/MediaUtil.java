/*
 * Owns one MediaPlayer for the whole process, plus one listener standing for whatever is playing
 * now. play resets the player and starts a new file. Completion, a failed start and stop all end
 * in notifyStop. setEventListener tells the outgoing listener it has stopped before replacing it.
 */
package com.tencent.qcloud.timchat.utils;

import android.media.MediaPlayer;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * 语音播放，进程内单例：同一时间只播放一段，播放结束或被停止时通知当前的监听者
 */
public class MediaUtil {

	private static final MediaUtil instance = new MediaUtil();

	private final MediaPlayer player = new MediaPlayer();
	private EventListener eventListener;

	public interface EventListener {
		void onStop();
	}

	public static MediaUtil getInstance() {
		return instance;
	}

	private MediaUtil() {
		// The completion callback is registered once, here, and reports through whichever listener
		// is current at that time.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				notifyStop();
			}
		});
	}

	public MediaPlayer getPlayer() {
		return player;
	}

	/**
	 * 换一个监听者：正在播放的那一段被新的取代，先通知旧的监听者已停止
	 */
	public void setEventListener(EventListener eventListener) {
		// Registering the same listener again does not notify it.
		if (this.eventListener != null && this.eventListener != eventListener) {
			this.eventListener.onStop();
		}
		this.eventListener = eventListener;
	}

	/**
	 * 从头播放 inputStream 指向的音频文件，之前的播放被停止
	 */
	public void play(FileInputStream inputStream) {
		try {
			// reset returns the player to its idle state from any earlier state, so setDataSource
			// is allowed again.
			player.reset();
			// prepare reads through this descriptor before the finally block closes the stream.
			player.setDataSource(inputStream.getFD());
			player.prepare();
			player.start();
		} catch (IOException | IllegalStateException e) {
			e.printStackTrace();
			notifyStop();
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void stop() {
		// The player is stopped only while it is playing, but the listener is told either way.
		if (player.isPlaying()) {
			player.stop();
		}
		notifyStop();
	}

	private void notifyStop() {
		if (eventListener != null) {
			eventListener.onStop();
		}
	}
}
