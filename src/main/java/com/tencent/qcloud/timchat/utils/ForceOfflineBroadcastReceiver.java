/*
 * Shows a one-button dialog saying the account logged in on another device and the user was forced
 * offline; confirming it clears the stored login name and that name's IM signature entries,
 * restarts at SplashActivity in a fresh task, then asks the system to kill the app's background
 * processes. onReceive keeps the Context in a field for gotoLogin, which runs later from the click
 * handler.
 */
package com.tencent.qcloud.timchat.utils;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.cyvonor.supplier.activity.R;
import com.cyvonor.supplier.activity.SplashActivity;
import com.cyvonor.view.DialogMsgOpt;

/**
 * 自定义广播接收者处理被踢下线事件
 *
 */
public class ForceOfflineBroadcastReceiver extends BroadcastReceiver{
    private Context context;
    private final String TAG="ForceOfflineBroadcastReceiver";
    private DialogMsgOpt forceDialog;
    @Override
    public void onReceive(Context context, Intent intent) {
        this.context=context;
        // A new dialog is built for each broadcast and held in forceDialog so the listener can
        // dismiss it; only a click on rl_confirm_btn acts.
        forceDialog = new DialogMsgOpt(context, "您的账号在另一个设备登录，您被迫下线。","确定",new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                switch(v.getId()){
                    case R.id.rl_confirm_btn://确定
                        gotoLogin();
                        forceDialog.dismiss();
                        break;
                }
            }
        });
        forceDialog.show();
    }

    /**
     * 去登陆页面
     */
    private void gotoLogin() {
        SharedPreferences preferences= context.getSharedPreferences("data",Context.MODE_PRIVATE);
        // The name is read before being blanked because it suffixes the signature keys, e.g. "abc"
        // gives IMUserSig_abc and IMUserSigExpireTime_abc.
        String loginname=preferences.getString("loginname","");
        SharedPreferences.Editor editor = preferences.edit();//获取编辑器
        editor.putString("loginname", "");
        editor.putString("IMUserSig_" + loginname, "");
        editor.putString("IMUserSigExpireTime_" + loginname, "");
        editor.commit();//提交修改
        Intent intent=new Intent(context,SplashActivity.class);
        // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TASK with
        // it drops the old back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.killBackgroundProcesses(context.getPackageName());
    }

}
