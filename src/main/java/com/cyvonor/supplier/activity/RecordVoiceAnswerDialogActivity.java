/*
 * A full-screen activity in which a doctor records a voice answer for the patient named in the
 * launching intent, plays it back, can record it again, and sends it. Taps reach click(), which
 * moves the view between three step panels and drives RecorderUtil. A Timer thread counts seconds
 * and posts them to MyHandler, which does all view updates on the main thread. Sending uploads the
 * file on a worker thread, then afterUploadVoice moves the local file and postRecord publishes the
 * answer. onSuccess then closes the activity with RESULT_OK. The recording flag and the counter in
 * time are shared between the timer thread and the main thread.
 */
package com.cyvonor.supplier.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.util.AudioRecorder2Mp3Util;
import com.cyvonor.util.FileUploadUtil;
import com.cyvonor.util.FileUtil;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.tencent.qcloud.timchat.utils.RecorderUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 付费语音回答
 */

public class RecordVoiceAnswerDialogActivity extends BaseActivity implements WebRequestUtils.CallBack<String>{
	/**
	 * Message codes that the worker threads send to MyHandler, so that views change only on the
	 * main thread.
	 */
	private final static int ADD_RECORD = 2;
	private final static int TOO_LATE = 4;
	private final static int UPDATE_TV_TIME = 3;
	private final static int UPLOAD_RECORD_SUCCESS = 5;
	private final static int UPLOAD_RECORD_FAIL=6;

	@ViewInject(id=R.id.tv_seconds) private TextView secondsTV;
	@ViewInject(id=R.id.tv_seconds2) private TextView seconds2TV;
	@ViewInject(id=R.id.iv_luyin, click = "click") private ImageView startBtn;
	@ViewInject(id=R.id.iv_pause, click = "click") private ImageView pauseBtn;
	@ViewInject(id=R.id.iv_bofang2, click = "click") private ImageView playBtn;
	@ViewInject(id=R.id.btn_record_send, click = "click") private Button sendBtn;
	@ViewInject(id=R.id.btn_record_again, click = "click") private Button reRecordBtn;
	@ViewInject(id=R.id.tv_voice_answer_step1, click = "click") private RelativeLayout answerStep1;
	@ViewInject(id=R.id.tv_voice_answer_step2
	, click = "click") private RelativeLayout answerStep2;
	@ViewInject(id=R.id.tv_voice_answer_step3, click = "click") private RelativeLayout answerStep3;
	@ViewInject(id=R.id.rl_cancel_record, click = "click") private RelativeLayout closeIV;

	private Context context;
	private RecordVoiceAnswerDialogActivity.MyHandler handler;
	private LayoutInflater inflater;
	private String timeStr;
	private String fileName;
	private String fileMp3Name;
	private boolean isRecording = false;
	private SharedPreferences sharedata;

	private MediaPlayer mediaPlayer;
	private boolean isPlay=false;	// 播放状态：true播放或者准备播放；false正常

	private AudioRecorder2Mp3Util util = null;
	private Timer downtimeTimer;
	private long time = 0;
	/**
	 * Recording state read by the timer task: 0 idle (set by refreshView), 1 just started, 2
	 * stopped, 3 counting.
	 */
	private int FLAG_CURRENT_RECORD = 0;
	/**
	 * Limits in seconds; MIN_RECORD is checked in stopRecord and MAX_RECORD by the timer task.
	 */
	private long MIN_RECORD = 15;
	private long MAX_RECORD =120;

	private RecorderUtil recorder=new RecorderUtil();

	private DialogMsgOpt dialog;

	private String doctorAccountNo;
	private String patientAccountNo;
	private int position;
	/**
	 * 创建
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_voice_answer_dialog);
		context = this;
		handler = new RecordVoiceAnswerDialogActivity.MyHandler(this);
		// Stretches the window to the full screen so the dialog-styled layout covers it.
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		inflater = LayoutInflater.from(this);
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		// Falls back to an empty string when no login is stored; the patient account is null if
		// the extra is missing.
		doctorAccountNo=sharedata.getString("loginname", "");
		patientAccountNo=getIntent().getStringExtra("patientAccountNo");

	}

	/**
	 * 点击事件
	 */
	public void click(View view) {

		// Reached through the click attribute of each ViewInject field.
		switch (view.getId()) {
			case R.id.iv_luyin:
				answerStep1.setVisibility(View.GONE);
				answerStep2.setVisibility(View.VISIBLE);
				answerStep3.setVisibility(View.GONE);
				startRecord(true);
				break;

			case R.id.iv_pause:
				// Passing true makes stopRecord show the too-short dialog when the recording is
				// under the minimum.
				stopRecord(true);
				break;
			case R.id.iv_bofang2:
				play(getApplication(), fileMp3Name);
				break;

			case R.id.btn_record_again:
				// 重录
				answerStep1.setVisibility(View.GONE);
				answerStep2.setVisibility(View.VISIBLE);
				answerStep3.setVisibility(View.GONE);
				// Resets the displayed counter before the new recording starts ticking.
				secondsTV.setText("0.00");
				rerecording();
				break;

			case R.id.btn_record_send:
				// 发送语音回复
				sendRecord();
				break;

			case R.id.rl_cancel_record:
				// 取消
				cancelAddAnswer();
				break;
			default:
				break;
		}
	}

	/**
	 * 取消添加回答
	 */
	private void cancelAddAnswer(){
		// Cancels the timer first so no tick can post to the handler after finish(); the recorder
		// is stopped only if it is still running.
		if (downtimeTimer != null) {
			downtimeTimer.cancel();
		}
		if (isRecording) {
			isRecording = false;
			recorder.stopRecording();
		}
		clearRecorder();
		finish();
	}

	/**
	 * 发送录音
	 */
	private void sendRecord(){
		// 上传文件
		uploadFile(fileMp3Name, 1);
	}

	/**
	 * 重录
	 */
	private void rerecording(){
		// Drops the previous file paths, then starts a new recording and a new timer.
		clearRecorder();
		startRecord(true);
	}

	/**
	 * 清空录音文件，更改界面
	 */
	private void clearRecorder() {
		playBtn.setImageDrawable(context.getResources().getDrawable(
				R.drawable.button_bofang));
		fileName = null;
		fileMp3Name = null;
		Log.e("重录", "重录");
		// Sets the "just started" state, so a timer tick that runs next resets the count to zero.
		FLAG_CURRENT_RECORD = 1;
	}

	/**
	 * 结束录音
	 */
	private void stopRecord(boolean isLessShow) {
		isRecording = false;
		// State 2 makes any tick still scheduled cancel its own task.
		FLAG_CURRENT_RECORD = 2;
		if (downtimeTimer != null) {
			downtimeTimer.cancel();
		}
		recorder.stopRecording();
		// Replaces the tick count with the recorder's own interval; postRecord later sends this
		// value as "seconds".
		time = recorder.getTimeInterval();

		// When the recording is short, the path is not taken and the view stays on step 2 until
		// the dialog sends it back to step 1. Every caller passes true.
		if (time < MIN_RECORD && isLessShow) {
			showVoiceShortDialog();
			return;
		}
		fileMp3Name = recorder.getFilePath();
		// 正在处理语音数据
		secondsTV.setText(secondsTV.getText().toString() + ",语音处理中...");
		// Posting ADD_RECORD makes afterStopRecord run on the main thread through MyHandler.
		new Thread() {
			public void run() {
				handler.sendEmptyMessage(ADD_RECORD);
			}
		}.start();
	}

	/**
	 * 显示语音过短提示
	 */
	private void showVoiceShortDialog() {
		dialog = new DialogMsgOpt(context, "录制的时长未超过15秒，请重新录制", "知道了",
    			new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Only the confirm button resets the view to the first step and closes the
						// dialog.
						if (v.getId() == R.id.rl_confirm_btn) {
							refreshView();
							dialog.dismiss();
						}
					}
				});
    	dialog.show();
		
	}

	/**
	 * 开始录音，并每秒刷新录音时间
	 */
	private void startRecord(boolean isGreaterShow) {
		isRecording = true;
		// Each call creates a new Timer; stopRecord and cancelAddAnswer cancel the most recent
		// one.
		FLAG_CURRENT_RECORD = 1;
		recorder.startRecording();

		downtimeTimer = new Timer();
		TimerTask tt = new TimerTask() {
			@Override
			public void run() {
				// Trace: the first tick runs at once with state 1, so time becomes 0, then 1, and
				// "1" is shown. The 121st tick makes time 121, which is above 120, so TOO_LATE is
				// sent.
				if (FLAG_CURRENT_RECORD == 2) {
					cancel();
				} else if (FLAG_CURRENT_RECORD == 1) {
					time = 0;
					FLAG_CURRENT_RECORD = 3;
				}
				time++;
				if (time > MAX_RECORD) {
					cancel();
					handler.sendEmptyMessage(TOO_LATE);
				} else {
                    // The count goes as a String in msg.obj, and secondTimer parses it back to a
                    // long.
                    Message message=handler.obtainMessage(UPDATE_TV_TIME,time+"");
					message.sendToTarget();
				}
			}
		};
		downtimeTimer.schedule(tt, 0, 1000);
		
	}


	/**
	 *
	 * 上传文件
	 */
	public void uploadFile(final String filePath, final int type) {
		// filePath must not be null. If it has no '/', lastIndexOf gives -1, so the whole string
		// is used as the name.
		final String name = filePath.substring(filePath.lastIndexOf("/") + 1);
		Log.e("上传文件名", name);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String result = FileUploadUtil
							.uploadFile(
									"http://gateway.example/gateway/uploadPic.action?picType=vedio",
									filePath, name);

					// The handler gets UPLOAD_RECORD_SUCCESS only when errorCode is "ACK" and a
					// result string is present. Every other reply, and any JSON or upload
					// exception, ends in UPLOAD_RECORD_FAIL.
					if (result != null &&!result.equals("")) {
						Log.e("上传录音返回值", result);
						JSONObject jsonObject = new JSONObject(result);
						if (jsonObject.getString("errorCode")!=null&&jsonObject.getString("errorCode").equals("ACK")) {
							String result2 = jsonObject.getString("result");
							if (result2 != null) {
								Message message=handler.obtainMessage(UPLOAD_RECORD_SUCCESS);
								// Message.getData() creates the Bundle if there is none, so the
								// URL and local path travel together to afterUploadVoice.
								message.getData().putString("voiceUrl", result2);
								message.getData().putString("localFilePath",filePath);
								message.sendToTarget();
								return;
							}

						}
					}else {
						Log.e("上传录音返回值","为空");
					}
                    handler.sendEmptyMessage(UPLOAD_RECORD_FAIL);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(UPLOAD_RECORD_FAIL);
				}
			}
		}).start();
	}

	/**
	 * 刷新最初的View
	 */
	public void refreshView() {

		// Returns to the start panel with the counter and the state reset, ready for a new
		// recording.
		time = 0;
		FLAG_CURRENT_RECORD = 0;
		answerStep1.setVisibility(View.VISIBLE);
		answerStep2.setVisibility(View.GONE);
		answerStep3.setVisibility(View.GONE);
	}




// 通过播放本地URL方式，并解决重复播放问题
	public void play(final Context context, String mp3Url){
		// A second tap while the sound plays pauses it. The next tap finds the player not playing,
		// discards it and plays from the start.
		if(mediaPlayer!=null&&mediaPlayer.isPlaying()){
			mediaPlayer.pause();
			playBtn.setImageDrawable(context.getResources().getDrawable(
					R.drawable.button_bofang));
			return;
		}
		if(mediaPlayer!=null){
			mediaPlayer.stop();
			mediaPlayer = null;
		}
		try {
			playBtn.setImageDrawable(context.getResources().getDrawable(
					R.drawable.button_luyin_big));
			isPlay=true;
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(mp3Url);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

			// Preparation is asynchronous. Playback starts only in onPrepared, so the listeners
			// set below are in place before any callback arrives.
			mediaPlayer.prepareAsync();
			mediaPlayer
					.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							mediaPlayer.start();
						}
					});

            mediaPlayer
                    .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            isPlay = false;
                            playBtn.setImageDrawable(context.getResources().getDrawable(
                                    R.drawable.button_bofang));
                        }
                    });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    isPlay = false;
                    playBtn.setImageDrawable(context.getResources().getDrawable(
                            R.drawable.button_bofang));
                    // Returning false tells MediaPlayer that the error was not handled, so it also
                    // calls the completion listener.
                    return false;
                }
            });


		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "播放失败", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onPause() {
		// 判断为null
		// 关闭资源
		// 把指针释放
		if (mediaPlayer != null) {
			// Stops and releases the player whenever the activity leaves the foreground, so the
			// next tap builds a new one.
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Stops the timer and any running recording so neither outlives the activity.
		if (downtimeTimer != null) {
			downtimeTimer.cancel();
		}
		if (isRecording) {
			isRecording = false;
			recorder.stopRecording();
		}
		super.onDestroy();
	}

	/**
	 * Upload progress from the CallBack interface is not shown.
	 */
	@Override
	public void onLoading(long count, long current) {

	}

	/**
	 * 刷新语音时间
	 */
	private void secondTimer(String timeStr) {
		// Turns the second count into milliseconds for the formatter; for example "75" becomes
		// 75000 ms.
		this.timeStr = UtilDate.long2String(Long.parseLong(timeStr)*1000,
				UtilDate.TIME_WITHOUT_HOUR_EN);

		secondsTV.setText(this.timeStr);
		seconds2TV.setText(this.timeStr);
	}

	/**
	 * 录制完成后的操作
	 */
	private void afterStopRecord() {
		// Shows the third panel, with the play, re-record and send buttons.
		answerStep1.setVisibility(View.GONE);
		answerStep2.setVisibility(View.GONE);
		answerStep3.setVisibility(View.VISIBLE);
	}

	/**
	 * 发布付费语音回答
	 * @param voiceUrl
	 */
	private void postRecord(String voiceUrl) {
		// Sends the answer metadata; the audio itself is already on the server, named by voiceUrl.
		Map<String, String> postParams = new HashMap<>();
		postParams.put("doctorAccountNo", doctorAccountNo);
		postParams.put("patientAccountNo", patientAccountNo );
		postParams.put("voiceUrl", voiceUrl);
		postParams.put("seconds", time+"");
		WebRequestUtils.getInstance(getApplicationContext())
				.asynPost("http://gateway.example/gateway/addPaidAnswer.action", postParams,this);
	}


	/**
	 * 录制超时
	 */
	private void showOvertimeDialog() {
		// The timer has already stopped, but the recorder keeps running until confirm calls
		// stopRecord, which then moves to step 3.
		dialog = new DialogMsgOpt(context, "录制的时长已超过2分钟",
				"知道了", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v.getId() == R.id.rl_confirm_btn) {
							stopRecord(true);
							dialog.dismiss();
						}
					}
				});
		dialog.show();
	}

	/**
	 * on UI线程处理
	 */
	static class MyHandler extends Handler {
		/**
		 * A weak reference, so that messages still queued do not keep a finished activity in
		 * memory; they are dropped once it is collected.
		 */
		WeakReference<RecordVoiceAnswerDialogActivity> mActivity;

		MyHandler(RecordVoiceAnswerDialogActivity activity) {
			mActivity = new WeakReference<RecordVoiceAnswerDialogActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			RecordVoiceAnswerDialogActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
				case UPDATE_TV_TIME:
					theActivity.secondTimer((String)msg.obj);
					break;

				case ADD_RECORD:
					theActivity.afterStopRecord();
					break;

				case TOO_LATE:
					theActivity.showOvertimeDialog();
					break;

				case UPLOAD_RECORD_FAIL:
					Toast.makeText(theActivity,"录音上传失败",Toast.LENGTH_SHORT).show();
					break;
				case UPLOAD_RECORD_SUCCESS:
					theActivity.afterUploadVoice(msg.getData().getString("voiceUrl"),msg.getData().getString
                            ("localFilePath"));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * 语音上传成功后的诸多处理
	 * @param voiceUrl
	 */
	private void afterUploadVoice(String voiceUrl,String localPath) {
		// An empty URL shows the failure toast and posts nothing.
		if(TextUtils.isEmpty(voiceUrl)){
			Toast.makeText(this,"录音上传失败",Toast.LENGTH_SHORT).show();
		}else {
			try{
				File tempFile=new File(localPath);
				if(tempFile.exists()){
					// Moves the local recording into the audio directory under the server-side
					// file name. Only createNewFile can throw here, and postRecord runs either
					// way.
					String fileName= voiceUrl.substring(voiceUrl
							.lastIndexOf("/") + 1);
					String filePath=FileUtil.getFileDirPathByType("audio") + "/"+fileName;
					File desFile=new File(filePath);
					if(!desFile.exists()){
						desFile.createNewFile();
					}
					tempFile.renameTo(desFile);
				}
			}catch (IOException e){
				e.printStackTrace();
			}
			postRecord(voiceUrl);
		}
	}

	@Override
	public void onSuccess(String url, String result) {
		// Only the publish request is handled; replies for other URLs are ignored.
		if (TextUtils.equals(url, "http://gateway.example/gateway/addPaidAnswer.action")){
			Log.e("录音上传成功",result);
			try {
				JSONObject reseultObject=new JSONObject(result);
				// On "ACK" the caller gets RESULT_OK with the position extra. Otherwise the
				// server's errorMsg is shown, and a reply without one throws JSONException, which
				// is caught.
				if (reseultObject.has("errorCode")&&TextUtils.equals(reseultObject.getString("errorCode"),"ACK")) {
					Toast.makeText(this,"付费语音回复发送成功", Toast.LENGTH_SHORT).show();
					Intent intent=new Intent();
					intent.putExtra("position",position);
					setResult(Activity.RESULT_OK,intent);
					this.finish();
					return;
				}
				Toast.makeText(this,reseultObject.getString("errorMsg"), Toast.LENGTH_SHORT).show();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onFailure(String url) {
		TextUtils.equals(url, "http://gateway.example/gateway/addAnswer.action");
	}
}
