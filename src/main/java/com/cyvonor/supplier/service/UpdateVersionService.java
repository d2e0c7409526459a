/*
 * Downloads an APK named by the start intent's url extra to external storage and shows progress in
 * a custom notification. On success it makes the notification open the package installer and
 * broadcasts action.appUpdate with the saved file path. onStartCommand builds the notification and
 * its channel, then starts the FinalHttp download, whose callbacks update the shared
 * mNotification. Progress updates pass through mhandler, which re-posts the notification under one
 * fixed id. isDarkNotificationTheme, getNotificationColor, isSimilarColor and findColor decide
 * whether the title and progress text are switched to white.
 */
package com.cyvonor.supplier.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.supplier.activity.R;
import com.cyvonor.util.SystemUtils;

import java.io.File;
import java.util.LinkedList;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

/**
 * 版本更新使用的Service
 */

public class UpdateVersionService extends Service {
    private Context context;
    /** notification Id*/
    private int NOTIFICATION_ID = 111;
    /** 通知*/
    private Notification mNotification;
    private FinalHttp mFinalHttp;
    private NotificationManager mNotificationManager;
    private int currentProgress = 0;
    private String  versionURL = "";
    private String  versionName = "";
    /** apk存放路径*/
    private String apkFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + versionName;

    private RemoteViews mRemoteViews;

    @Override
    public void onCreate() {
        context = this;
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The toast appears on every start, including restarts with a null intent.
        Toast.makeText(UpdateVersionService.this, "升级服务启动", Toast.LENGTH_SHORT).show();
        // A null intent or an empty url leaves all state untouched and only returns the default
        // Service start mode.
        if(intent==null){
            return super.onStartCommand(intent, flags, startId);
        }else {
            String url = intent.getStringExtra("url");
           if (TextUtils.isEmpty(url)) {
               return super.onStartCommand(intent, flags, startId);
           }
            versionURL = url;
            // The file name is the text after the last slash, so a/b/app-2.apk gives app-2.apk,
            // and the file is saved directly under the external storage root.
            versionName = url.substring(url.lastIndexOf("/")+1);
            apkFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+versionName;

            mFinalHttp = new FinalHttp();
            mNotificationManager = (NotificationManager) SupplierApplication.getContext().getSystemService(SupplierApplication.getContext().NOTIFICATION_SERVICE);
            // The channel id is the package name, which matches the channel created below for
            // Android O and later.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(SupplierApplication.getContext(), SupplierApplication.getContext().getPackageName());
            builder.setDefaults(NotificationCompat.FLAG_ONLY_ALERT_ONCE).setVibrate(new long[]{0}).setSound(null);//不震动和提示音
            mNotification = builder.build();
            mNotification.icon = R.drawable.ic_launcher;
            mNotification.tickerText = "开始下载";

            // 设置通知栏显示内容
            mRemoteViews = new RemoteViews(getPackageName(), R.layout.notification);
            SystemUtils.getSystem();
            // When the system's notification text is not close to black, the title and progress
            // labels are painted white so they stay readable.
            if(isDarkNotificationTheme()){
                mRemoteViews.setTextColor(R.id.tv_title, this.getResources().getColor(R.color.white));
                mRemoteViews.setTextColor(R.id.tv_loading, this.getResources().getColor(R.color.white));
            }
            mNotification.contentView = mRemoteViews;
            mNotification.contentView.setProgressBar(R.id.pb_loading, 100, 0, false);
            mNotification.contentView.setTextViewText(R.id.tv_loading, "下载进度：" + currentProgress + "%");
            // On O and later a notification needs an existing channel, so one is created here,
            // silent and without lights or vibration, before the first notify call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //创建一个NotificationChannel
                NotificationChannel notificationChannel = new NotificationChannel(SupplierApplication.getContext().getPackageName(), "UpdateVersionService", NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);
                notificationChannel.setVibrationPattern(new long[]{0});
                notificationChannel.setSound(null,null);
                mNotificationManager.createNotificationChannel(notificationChannel);
            }

            // Without mounted external storage only a toast is shown, and no download or
            // notification starts.
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                Toast.makeText(this, "外部存储卡出现异常，请检查!", Toast.LENGTH_SHORT).show();
            } else {

                mNotificationManager.notify(NOTIFICATION_ID, mNotification);

                Log.e("versionURL",versionURL);
                mFinalHttp.download(versionURL, apkFilePath, new AjaxCallBack<File>() {

                    @Override
                    public void onLoading(long count, final long current) {
                        // The percentage of bytes received is truncated, so 512 of 2048 gives 25.
                        currentProgress = (int) (current * 100f / count);
                        Log.d("UpdateVersionService", "currentProgress:" + currentProgress);
                        // Only multiples of five are forwarded, which limits notification
                        // refreshes: 25 is sent and 26 is not.
                        if (currentProgress % 5 == 0) {
                            // The Integer is boxed into msg.obj and unboxed again in mhandler.
                            mhandler.obtainMessage(1, currentProgress).sendToTarget();
                        }
                        super.onLoading(count, current);
                    }

                    @Override
                    public void onSuccess(File t) {
                        mNotification.contentView.setTextViewText(R.id.tv_loading, "下载完成,点击安装");
                        mNotificationManager.notify(NOTIFICATION_ID, mNotification);
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        // Below N a file URI is used. From N on, a content URI from the package's
                        // .fileprovider authority is used, and read permission is granted to the
                        // activity that handles it.
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            intent.setDataAndType(Uri.fromFile(t), "application/vnd.android.package-archive");
                        } else {
                            ContentValues contentValues = new ContentValues(1);
                            contentValues.put(MediaStore.Files.FileColumns.DATA,apkFilePath);
                            intent.setDataAndType(FileProvider.getUriForFile(context,getPackageName()+".fileprovider",t),"application/vnd.android.package-archive");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        // Tapping the notification then launches the install intent.
                        PendingIntent contentIntent = PendingIntent.getActivity(UpdateVersionService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        mNotification.contentIntent = contentIntent;
                        mNotificationManager.notify(NOTIFICATION_ID, mNotification);
                        Intent intent1 = new Intent();
                        // Listeners for action.appUpdate receive the local path of the downloaded
                        // APK.
                        intent1.setAction("action.appUpdate");
                        intent1.putExtra("apkFilePath", apkFilePath);
                        sendBroadcast(intent1);
                        super.onSuccess(t);
                    }

                    @Override
                    public void onFailure(Throwable t, int errorNo, String strMsg) {
                        // On failure the notification shows a failure label, and its progress bar
                        // stays where it stopped.
                        mNotification.contentView.setTextViewText(R.id.tv_loading, "下载失败");
                        mNotificationManager.notify(NOTIFICATION_ID, mNotification);
                        Toast.makeText(UpdateVersionService.this, "下载出现异常情况，请重试!", Toast.LENGTH_SHORT).show();
                        super.onFailure(t, errorNo, strMsg);
                    }
                });
            }
        }

            return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The handler is built with the no-argument constructor, so it runs on the looper of the
     * thread that constructs the service, and every progress update to the notification happens
     * there.
     */
    private Handler mhandler = new Handler() {
        public void handleMessage(Message msg) {
            int progress = (int) msg.obj;
            // At 100 the label switches to the finished text, and the progress bar is updated the
            // same way in both branches.
            if (progress == 100) {
                mNotification.contentView.setProgressBar(R.id.pb_loading, 100, progress, false);
                mNotification.contentView.setTextViewText(R.id.tv_loading, "下载完成，点击安装");
            } else {
                mNotification.contentView.setProgressBar(R.id.pb_loading, 100, progress, false);
                mNotification.contentView.setTextViewText(R.id.tv_loading, "下载进度：" + progress + "%");
            }
            mNotificationManager.notify(NOTIFICATION_ID, mNotification);
            super.handleMessage(msg);
        }
    };

    public boolean isDarkNotificationTheme() {
        // Returns true when the notification text color is at least 180 away from black. If no
        // color can be read, the value is 0, whose RGB is 0,0,0, so it counts as similar and the
        // theme is treated as light.
        return !isSimilarColor(Color.BLACK, getNotificationColor(getApplicationContext()));
    }

    /**
     * Get the notification text color of the device.
     *
     * @param context the app context
     * @return the color of the text in the notifications
     */
    public static int getNotificationColor(Context context) {
        // Builds a throwaway default notification and inflates its layout to read the text colors
        // the platform would use.
        Notification notification = new NotificationCompat.Builder(context).build();
        if(notification.contentView==null){
            return 0;
        }
        int layoutId = notification.contentView.getLayoutId();
        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(context).inflate(layoutId, null, false);
        // The standard title view's color wins; otherwise the whole layout is searched.
        if (viewGroup.findViewById(android.R.id.title) != null) {
            return ((TextView) viewGroup.findViewById(android.R.id.title)).getCurrentTextColor();
        }
        return findColor(viewGroup);
    }

    private boolean isSimilarColor(int baseColor, int color) {
        // Uses Euclidean distance in RGB and ignores alpha. Against black, gray 128,128,128 gives
        // about 221.7 and is not similar, while 100,100,100 gives about 173.2 and is similar.
        int simThreshold = 180;

        int baseRed = Color.red(baseColor);
        int baseGreen = Color.green(baseColor);
        int baseBlue = Color.blue(baseColor);

        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        double distance = Math.sqrt(Math.pow(baseRed - red, 2) +
                Math.pow(baseGreen - green, 2) +
                Math.pow(baseBlue - blue, 2));
        return distance < simThreshold;
    }
    /**
     * Walks breadth-first over nested ViewGroups, using the list as a queue. Each TextView whose
     * color is not pure white overwrites found, so the last such view visited wins, and 0 is
     * returned when there is none.
     */
    private static int findColor(ViewGroup view) {
        LinkedList<ViewGroup> views = new LinkedList<ViewGroup>();
        views.add(view);
        int found = 0;
        while (views.size() > 0) {
            ViewGroup viewgroup = views.getFirst();
            for (int i = 0; i < viewgroup.getChildCount(); i++) {
                // If view is an ViewGroup, add it to the list
                if (viewgroup.getChildAt(i) instanceof ViewGroup)
                    views.add((ViewGroup) viewgroup.getChildAt(i));
                if (viewgroup.getChildAt(i) instanceof TextView && ((TextView) viewgroup.getChildAt(i)).getCurrentTextColor() != Color.WHITE) {
                    found = ((TextView) viewgroup.getChildAt(i)).getCurrentTextColor();
                }
            }
            // Removes the group just processed from the front, so the loop ends once every nested
            // group has been scanned.
            views.remove(viewgroup);
        }
        return found;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;    //返回值为null是默认代码，指当前不允许调用bindService方法
    }
}
