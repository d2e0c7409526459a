/*
 * Provides helpers that download audio files and play them with MediaPlayer. downLoadAudio first
 * checks that external storage is mounted. It then prefixes the given relative URL with a fixed
 * host and saves the file under a fixed folder on external storage, named by fileName. It reports
 * the saved path or a failure through AudioDownLoadListener, with toasts as well. startPlay and
 * stopPlay drive a player that the caller owns. play creates its own player, prepares it
 * asynchronously and releases it when playback ends.
 */
package com.cyvonor.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

public class AudioUtils {
	/**
	 * One static client is shared by every download.
	 */
	public static FinalHttp mFinalHttp = new FinalHttp();

	public static void downLoadAudio(final Context context, final String completeUrl, final String fileName, final AudioDownLoadListener listener) {
		String status = Environment.getExternalStorageState();//获取SD卡状态
		if(!Environment.MEDIA_MOUNTED.equals(status)) {//如果SD卡不是挂载状态，出错
			Toast.makeText(context, "外部存储卡出现异常，请检查!", Toast.LENGTH_SHORT).show();
			// Returning here shows only the toast, so the listener receives no callback when
			// storage is unavailable.
			return;
		}
		String newUrl = "http://image.vendor.example" + completeUrl;
		final String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() +
				"/.anansupplier/media/" + fileName;

		mFinalHttp.download(newUrl, filePath, new AjaxCallBack<File>() {
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				Toast.makeText(context, "录音下载失败", Toast.LENGTH_SHORT).show();
				// The listener is optional; when it is null, only the toast reports the outcome.
				if (listener != null) listener.onFailure();
				super.onFailure(t, errorNo, strMsg);
			}

			@Override
			public void onSuccess(File t) {
				Log.e("录音下载结果", "成功");
				// Reports the path built above, which is the path the download was written to.
				if (listener != null) listener.onSuccess(filePath);
				super.onSuccess(t);
			}
		});
	}

	public static void startPlay(MediaPlayer player, String path) {
		try {
			// Any exception, such as an IllegalStateException from a player whose source is
			// already set, is only printed and not passed back to the caller.
			player.setDataSource(path);
			// prepare blocks the calling thread until the source is ready.
			player.prepare();
			player.start();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void stopPlay(MediaPlayer player) {
		if (player != null) {
			// A released player cannot be used again, so the caller needs a new MediaPlayer for
			// the next playback.
			player.release();
		}
	}

	//封装好的播放方法，网络在线播放优选
	public static void play(final Context context, String url) {
		try {
			MediaPlayer player = new MediaPlayer();

			player.setDataSource(url);
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);

			// Preparation is asynchronous, so playback starts from the prepared listener.
			player.prepareAsync();
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer player) {
					player.start();
					Toast.makeText(context, "开始播放", Toast.LENGTH_SHORT).show();
				}
			});
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer player) {
					// This player's only references are the local variable and its listeners, so
					// it is released here once playback finishes.
					player.release();
				}
			});
			player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// Returning false makes MediaPlayer call the completion listener after an
					// error, so the player is also released on failure.
					return false;
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
			Toast.makeText(context, "播放失败", Toast.LENGTH_SHORT).show();
		}
	}

	public interface AudioDownLoadListener {
		public void onSuccess(String fileAbsolutePath);
		public void onFailure();
	}
}
