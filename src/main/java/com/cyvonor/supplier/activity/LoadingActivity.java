/*
 * Splash screen that opens or creates the local SQLite database and reports a login statistic on a
 * background thread before moving on to IndexActivity. Worker threads talk to the main thread
 * through handler. Message 1 means a worker finished, and the switch happens only if isChatVODone
 * is true; message 2 advances the progress bar by 10. myDoctorsThread replaces the stored Doctor
 * rows for the account inside one transaction. On leaving, the database is closed, and
 * IndexActivity gets the incoming intent's extras plus fromLoading before this activity finishes.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.Doctor;
import com.cyvonor.supplier.listener.FinalDbUpdateListener;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.google.gson.Gson;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.db.sqlite.SqlBuilder;
import net.tsz.afinal.db.table.KeyValue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 初始加载页
 *
 */
public class LoadingActivity extends BaseActivity {
    //定义加载界面显示的时间
    private final int SPLASH_DISPLAY_LENGHT = 2000;
    private Context context;

    private ProgressBar progressBar;
    private int progress;

    private SQLiteDatabase db;
    private SharedPreferences sharedata;
    private String mAccountNo;
    private String fullPath;

    private String today;
    private FinalDb finalDb;

    /**
     * isChatVODone is written by worker threads before they send message 1, and read on the main
     * thread in handleMessage.
     */
    private Boolean isCsDone,isSelfDone,isChatVODone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去除标题栏
        setContentView(R.layout.activity_loading);
        context = this;
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        // Account number from the "USERID" extra; it is sent as fromAccountNo and used as
        // patientAccountNo for stored doctors.
        mAccountNo = getIntent().getStringExtra("USERID");

        // The parent directory is created first so that opening the database file by its full path
        // can succeed on a first run.
        File databaseFilePath = context.getDatabasePath("ananjiayouhaoyi_for_supplier.db");
        File databaseFileDir = databaseFilePath.getParentFile();
        if (!databaseFileDir.exists()) {
            databaseFileDir.mkdirs();
        }
        fullPath = databaseFileDir.getPath() + "/ananjiayouhaoyi_for_supplier.db";
        // Raw database handle, used by myDoctorsThread and closed in the handler just before
        // leaving for IndexActivity.
        db = SQLiteDatabase.openOrCreateDatabase(fullPath, null);
        // A FinalDb is opened on the same database name at version 4, with FinalDbUpdateListener
        // handling version changes.
        finalDb = FinalDb.create(SupplierApplication.getInstance(),
                "ananjiayouhaoyi_for_supplier.db", true, 4,
                new FinalDbUpdateListener());

        new sendMsgThread().start();
        isChatVODone = false;
        // The bar starts at 20; each message 2 adds 10.
        progress = 20;
        progressBar.setProgress(progress);

    }

    private class sendMsgThread extends Thread {
        @Override
        public void run() {
            try {
                String version = null;
                PackageInfo packageInfo;
                packageInfo = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0);
                version = packageInfo.versionName;
                // A blank versionName ends the thread here, before any request or message is sent.
                if (UtilString.isBlank(version)) return;

                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "patient");
                params.put("fromAccountNo", mAccountNo);
                params.put("appVersion", version);
                params.put("deviceType", "android");
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.partner-service.example/gateway/addUserLoginStat.action", params);
                // The response is not inspected: success and failure both mark the work done and
                // send message 1, so the splash moves on either way.
                isChatVODone = true;
                handler.sendEmptyMessage(1);
            } catch (Exception e) {
                e.printStackTrace();
                isChatVODone = true;
                handler.sendEmptyMessage(1);
            }
            super.run();
        }
    }

    private class myDoctorsThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", mAccountNo);
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.partner-service.example/gateway/getPatientDoctors.action", params);
                JSONObject jsonObj = new JSONObject(resultJsonStr);

                // getJSONArray throws if "doctors" is missing, which lands in the outer catch; the
                // done flag and message 1 still follow.
                JSONArray arr = jsonObj.getJSONArray("doctors");
                if ( arr != null && arr.length() > 0 ) {
                    String sql = SqlBuilder.getCreatTableSQL(Doctor.class);
                    String patientAccountNo = mAccountNo;
                    // The account number is quoted by sqlEscapeString, so 1001 gives the condition
                    // patientAccountNo='1001'.
                    String deleteSql = SqlBuilder.buildDeleteSql(Doctor.class,
                            "patientAccountNo=" + DatabaseUtils.sqlEscapeString(String.valueOf(patientAccountNo)));

                    Gson gson = new Gson();
                    Doctor item = gson.fromJson(arr.getJSONObject(0).toString(), Doctor.class);
                    item.setPatientAccountNo(mAccountNo);
                    // The insert SQL is built once from the first item and reused with each row's
                    // bound values, so every Doctor must produce the same column list in the same
                    // order.
                    String insertSql = SqlBuilder.buildInsertSql(item).getSql();
                    try {
                        // Create, delete and all inserts commit together; an exception skips
                        // setTransactionSuccessful, so endTransaction rolls back and the old rows
                        // stay.
                        db.beginTransaction();
                        db.execSQL(sql);
                        db.execSQL(deleteSql);
                        List<KeyValue> dbKeyValueList = null;
                        LinkedList<Object> keyValueLinkedList = new LinkedList<Object>();
                        for (int i = 0; i < arr.length(); i++) {
                            item = gson.fromJson(arr.getJSONObject(i).toString(), Doctor.class);
                            item.setPatientAccountNo(mAccountNo);
                            dbKeyValueList = SqlBuilder.getSaveKeyValueListByEntity(item);
                            keyValueLinkedList.clear();
                            for (KeyValue keyValue: dbKeyValueList) {
                                keyValueLinkedList.add(keyValue.getValue());
                            }
                            db.execSQL(insertSql, keyValueLinkedList.toArray());
                            // Only the first 8 rows move the bar, so it tops out at 20 + 8 × 10 =
                            // 100.
                            if ( i < 8 ) handler.sendEmptyMessage(2);//进度条 加10
                        }
                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        db.endTransaction();
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            isChatVODone = true;
            handler.sendEmptyMessage(1);
            super.run();
        }
    }

    /**
     * Created during field initialisation on the main thread, so its messages run on the main
     * looper where views may be touched.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 1:
                        if ( isChatVODone ) {
                            db.close();
                            goToIndex();
                        } else {
                            // While work is still pending, a message 1 becomes a message 2, which
                            // moves the bar another step.
                            handler.sendEmptyMessage(2);//模拟进度条的status
                        }
                        break;
                    case 2:
                        progress += 10;
                        progressBar.setProgress(progress);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // Any failure here shows the exception text and still moves on to IndexActivity.
                Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                goToIndex();
            }
            super.handleMessage(msg);
        }

    };

    private void goToIndex() {
        try{
            // Reuses the incoming intent, so USERID and the other extras reach IndexActivity.
            Intent intent = getIntent();
            intent.setClass(LoadingActivity.this, IndexActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("fromLoading",true);
            //启动界面
            context.startActivity(intent);
            //加载页应该关闭
            finish();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
