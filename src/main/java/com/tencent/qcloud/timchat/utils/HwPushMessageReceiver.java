/*
 * Receives Huawei HMS push callbacks and hands each issued token to the Tencent IM SDK so offline
 * pushes can be routed through it. Both onToken variants wrap the token with mBussId in a
 * TIMOfflinePushToken and register it with no callback. Message and state callbacks build a text
 * summary for showToast, then defer to PushReceiver. When a notification is opened or one of its
 * buttons is clicked, onEvent cancels it by its pushNotifyId extra and logs the pushMsg extra.
 */
package com.tencent.qcloud.timchat.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import com.huawei.hms.support.api.push.PushReceiver;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMOfflinePushToken;

import java.io.FileWriter;
import java.io.IOException;

public class HwPushMessageReceiver extends PushReceiver {
    private final String TAG = "HwPushMessageReceiver";
    /**
     * Sent as the business id with every token; both onToken overloads read it.
     */
    private long mBussId = 3676;

    @Override
    public void onToken(Context context, String token, Bundle extras) {
        super.onToken(context, token, extras);
        showToast(" onToken" + token + "bundke " + extras, context);
        TIMOfflinePushToken param = new TIMOfflinePushToken(mBussId,token);
        // The null callback means the registration result is neither checked nor reported.
        TIMManager.getInstance().setOfflinePushToken(param, null);

    }

    @Override
    public void onToken(Context context, String token) {
        super.onToken(context, token);
        showToast(" onToken" + token, context);
        TIMOfflinePushToken param = new TIMOfflinePushToken(mBussId,token);
        TIMManager.getInstance().setOfflinePushToken(param, null);
    }

    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        showToast("onPushMsg" + new String(msg) + " Bundle " + bundle, context);
        return super.onPushMsg(context, msg, bundle);
    }

    @Override
    public void onPushMsg(Context context, byte[] msg, String token) {
        showToast("onPushMsg" + new String(msg) + " arg2 " + token, context);
        super.onPushMsg(context, msg, token);
    }

    @Override
    public void onPushState(Context context, boolean pushState) {
        showToast("onPushState" + pushState, context);
        super.onPushState(context, pushState);
    }

    @Override
    public void onEvent(Context context, Event event, Bundle extras) {
        super.onEvent(context, event, extras);
        showToast("onEvent" + event + " Bundle " + extras, context);
        if (Event.NOTIFICATION_OPENED.equals(event) || Event.NOTIFICATION_CLICK_BTN.equals(event)) {
            int notifyId = extras.getInt("pushNotifyId", 0);
            // pushNotifyId defaults to 0 when absent, and 0 is taken to mean there is nothing to
            // cancel.
            if (0 != notifyId) {
                NotificationManager manager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(notifyId);
            }
            Log.e(TAG, "收到通知附加消息： " + extras.getString("pushMsg"));
        }
        super.onEvent(context, event, extras);
    }

    public void showToast(String msg, Context context) {
        // Only starts a looper thread; the message itself is not shown
        class ShowToast implements Runnable {
            public void run() {
                // prepare must run on this new thread before myLooper returns non-null; quit is
                // requested before loop, so loop returns at once and the thread ends.
                Looper.prepare();
                Looper.myLooper().quit();
                Looper.loop();
            }
        }
        new Thread(new ShowToast()).start();
    }

    private void writeToFile(String strconent) {
        String data = strconent;
        // Each call appends one CRLF-terminated line to a text file at the root of external
        // storage, opening and closing the writer itself.
        String fileLocation = Environment.getExternalStorageDirectory() + "/huawei.txt";
        FileWriter fileWriter;
        try {
            fileWriter = new FileWriter(fileLocation, true);
            fileWriter.write(data + "\r\n");
            fileWriter.flush();
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
