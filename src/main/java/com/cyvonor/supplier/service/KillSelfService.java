/*
 * Relaunches the app's launch activity after a delay taken from the start intent, then stops
 * itself.
 */
package com.cyvonor.supplier.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

public class KillSelfService extends Service {
    private Handler handler = new Handler();
    private static long stopDelayed = 2000;
    private String PackageName;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public int  onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means the system restarted the service without a request, so it stops at
        // once, and NOT_STICKY keeps it from being restarted again.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Delay in milliseconds, 1000 when the extra is absent.
        long delayed = intent.getLongExtra("Delayed",1000);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //重启app
                Intent intent=getPackageManager().getLaunchIntentForPackage(getApplication().getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                KillSelfService.this.stopSelf();
            }
        },delayed);
        return super.onStartCommand(intent, flags, startId);
    }
}
