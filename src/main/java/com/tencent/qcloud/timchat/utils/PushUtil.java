/*
 * Listens to the IM message event and, for each message from someone else, posts or updates one
 * notification with the running count. Tapping the notification opens the main screen. The single
 * instance registers itself when it is created; reset clears the count and the notification and
 * registers again. update and reset share the instance lock, so a count change and its
 * notification are not interleaved with a reset.
 */
package com.tencent.qcloud.timchat.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.supplier.activity.IndexActivity;
import com.cyvonor.supplier.activity.R;
import com.tencent.imsdk.TIMMessage;
import com.tencent.qcloud.presentation.event.MessageEvent;

import java.util.Observable;
import java.util.Observer;

/**
 * 新消息通知栏提醒：收到别人的消息时通知栏显示未看的条数，回到会话列表时清除
 */
public class PushUtil implements Observer {

	/**
	 * notify and cancel use the same id, so each new message replaces the previous notification
	 * rather than adding another.
	 */
	private static final int NOTIFY_ID = 0x1e;
	private static final String CHANNEL_ID = "im_message";
	private static final PushUtil instance = new PushUtil();

	private int pushNum;

	private PushUtil() {
		MessageEvent.getInstance().addObserver(this);
	}

	public static PushUtil getInstance() {
		return instance;
	}

	/**
	 * 已看过新消息：清除通知和计数（退出登录清掉观察者后，在此重新开始监听）
	 */
	public synchronized void reset() {
		pushNum = 0;
		manager().cancel(NOTIFY_ID);
		// Observable.addObserver ignores an observer that is already registered, so calling reset
		// while still registered does not double the counting.
		MessageEvent.getInstance().addObserver(this);
	}

	@Override
	public synchronized void update(Observable observable, Object data) {
		// Anything that is not a TIMMessage is ignored, and so are messages this account sent
		// itself.
		if (!(data instanceof TIMMessage) || ((TIMMessage) data).isSelf()) {
			return;
		}
		pushNum++;
		Context context = SupplierApplication.getContext();
		NotificationManager manager = manager();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// On Android 8.0 and later a notification needs a channel. Creating it again with the
			// same id on later messages is allowed.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "新消息", NotificationManager.IMPORTANCE_DEFAULT));
		}
		Intent intent = new Intent(context, IndexActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Auto-cancel removes the notification on tap, but pushNum is cleared only by reset. After
		// three messages and a tap, the next message therefore reads 4.
		manager.notify(NOTIFY_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText("收到" + pushNum + "条新消息")
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE))
				.build());
	}

	private NotificationManager manager() {
		return (NotificationManager) SupplierApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
