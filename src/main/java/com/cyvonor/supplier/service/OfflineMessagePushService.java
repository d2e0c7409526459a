/*
 * Runs a background thread that, every ten seconds while the service lives, broadcasts a
 * com.cyvonor.vedio.call intent with an empty extJson extra through the application instance.
 * onStartCommand starts the thread and onDestroy stops it, and START_STICKY asks the system to
 * recreate the service after a kill.
 */
package com.cyvonor.supplier.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cyvonor.application.SupplierApplication;

public class OfflineMessagePushService extends Service{
    private MessageThread messageThread;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start while the thread is still alive reuses it, so repeated starts never create a
        // second sender.
        if (messageThread == null || !messageThread.isAlive()) {
            messageThread = new MessageThread();
            messageThread.isRunning = true;
            messageThread.start();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (messageThread != null) {
            messageThread.isRunning = false;
            // interrupt wakes the thread from its sleep, and the caught InterruptedException
            // returns to the loop, which then reads isRunning as false and exits.
            messageThread.interrupt();
            messageThread = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 内部类:消息推送线程
     */
    class MessageThread extends Thread {

        public volatile boolean isRunning = true;

        public void run() {
            while (isRunning) {

                try {
                    Thread.sleep(10 * 1000);
                    System.out.println("offline push service is running=====");
                    Intent intent = new Intent("com.cyvonor.vedio.call");
                    intent.putExtra("extJson", "");
                    SupplierApplication.getInstance().sendBroadcast(intent);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

        }
    }
}
