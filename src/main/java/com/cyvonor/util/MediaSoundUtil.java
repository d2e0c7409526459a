/*
 * Plays the system default ringtone or notification sound through one shared Ringtone field. play
 * is synchronized: it stops a sound that is still playing, then fetches and starts the new one, so
 * two sounds never overlap.
 */
package com.cyvonor.util;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

/**
 * 提示音：来电用系统默认铃声，新订单用系统默认通知音。
 * 同一时间只播放一个声音，新的会停掉上一个。
 */
public class MediaSoundUtil {

	private static final String TAG = "MediaSoundUtil";

	private static MediaSoundUtil instance;

	private final Context context;
	private Ringtone ringtone;

	private MediaSoundUtil(Context context) {
		this.context = context;
	}

	public static synchronized MediaSoundUtil getInstance(Context context) {
		if (instance == null) {
			Context appContext = context.getApplicationContext();
			// Falls back to the given context only when it has no application context.
			instance = new MediaSoundUtil(appContext != null ? appContext : context);
		}
		return instance;
	}

	/**
	 * 播放来电铃声（系统默认铃声）
	 */
	public void playRingSound() {
		play(RingtoneManager.TYPE_RINGTONE);
	}

	/**
	 * 播放新订单提示音（系统默认通知音）
	 */
	public void playNewOrderSound() {
		play(RingtoneManager.TYPE_NOTIFICATION);
	}

	/**
	 * Synchronized on the singleton, so stopping the old sound and replacing the field happen
	 * together.
	 */
	private synchronized void play(int type) {
		try {
			if (ringtone != null && ringtone.isPlaying()) {
				ringtone.stop();
			}
			Uri uri = RingtoneManager.getDefaultUri(type);
			// If no default sound is set for this type, nothing plays; the previous sound has
			// already been stopped.
			if (uri == null) {
				return;
			}
			ringtone = RingtoneManager.getRingtone(context, uri);
			if (ringtone != null) {
				ringtone.play();
			}
		} catch (RuntimeException e) {
			// 没有可用铃声或音频服务异常时不影响业务
			Log.e(TAG, "play sound failed", e);
		}
	}
}
