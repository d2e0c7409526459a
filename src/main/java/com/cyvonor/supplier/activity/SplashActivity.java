/*
 * Shows the splash screen, clears this app's notifications and launcher badge, then after one
 * second sends the user to IndexActivity or to the login screen. The choice rests on whether an IM
 * signature is stored under the saved login name in the "data" preferences. Two background threads
 * post to the gateway: a login stat when a login name is saved, and an SMS activation log when the
 * launch URI carries an smsid parameter. These threads write the shared fields sharedata,
 * accountNo and appVersion while the main thread also uses them. A preference flag makes the local
 * database open only while it is still "Y".
 */
package com.cyvonor.supplier.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;

import com.cyvonor.util.BadgeUtil;
import com.cyvonor.util.ShortcutUtils;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SplashActivity extends BaseActivity {
	
	private boolean isFirstUse;
	private Context context;
	SharedPreferences sharedata;
	private SQLiteDatabase db;
	private String accountNo;
	private String appVersion               = "";
	private String firstGotoUrl             = "";
	private String smsActiveId              = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A launcher MAIN intent reaching an activity that is not the task root means a task
		// already exists, so the splash finishes instead of routing again.
		if (!isTaskRoot()) {
			Intent intent = getIntent();
			String action = intent.getAction();
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action.equals(Intent.ACTION_MAIN)) {
				finish();
				return;
			}
		}
		clearNotification();
		Log.e("SplashActivity","onCreate");
		context = this;
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);
		sharedata = getSharedPreferences("data", MODE_PRIVATE);
		accountNo = sharedata.getString("loginname", "");
		// Routing waits 1000 ms on the main looper so the splash layout stays visible; business()
		// then starts the next screen and finishes this one.
		new android.os.Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				business();
			}

		}, 1000);
		Intent intent = getIntent();
		Uri data = intent.getData();
		
		// Only URI launches carry data; for a URI ending in ?smsid=42, smsActiveId becomes "42"
		// and the log thread starts.
		if(data != null){
			smsActiveId = data.getQueryParameter("smsid");
			if(!UtilString.isBlank(smsActiveId)){
				new addSmsActiveLogTrhead().start();
			}
		}
	}
	

	/**
	 * 检测table是否存在
	 */
	private boolean checkTableExist1(String table) {
		boolean h_flag = false;
		Cursor cursor = null;
		try {
			// Counts sqlite_master entries of type table with this name, so the result is true
			// only when the count is above zero; a null cursor or any exception gives false. It
			// needs db, which only upgradeLocalDb assigns.
			cursor = db.rawQuery("select count(*)  from sqlite_master where type='table' and name = ? ", new String[] { table });
			if (cursor == null) {
				return h_flag;
			}
			cursor.moveToFirst();
			h_flag = cursor.getLong(0) > 0;
			return h_flag;
		} catch (Exception e) {
			e.printStackTrace();
			return h_flag;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}
	
	/**
	 * 检查列是否存在
	 */
	private boolean checkColumnExist(String tableName, String columnName) {
		Cursor cursor = null;
		boolean result = false;
		try {
			// LIMIT 0 returns no rows but still exposes the column names, so getColumnIndex checks
			// the schema; an exception, for example a missing table, leaves the result false.
			cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
			if (cursor != null && cursor.getColumnIndex(columnName) != -1) {
				result = true;
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * 升级本地数据库
	 */
	private void upgradeLocalDb() {
		try {
			// The flag defaults to "Y", so the first launch opens or creates the database and then
			// stores "N"; later launches skip this and leave db null.
			String checkNewsFeed = sharedata.getString("anan_upgrade_database_v13", "Y");
			if (checkNewsFeed.equals("Y")) {
				File f = context.getDatabasePath("ananjiayouhaoyi_for_supplier.db");
				File parent = f.getParentFile();
				// The databases directory is created first because opening the file by path needs
				// its parent directory to exist.
				if (!parent.exists()) {
					parent.mkdirs();
				}
				db = SQLiteDatabase.openOrCreateDatabase(parent.getPath() + "/ananjiayouhaoyi_for_supplier.db", null);
				
				SharedPreferences.Editor editor = sharedata.edit();
				editor.putString("anan_upgrade_database_v13", "N");
				editor.commit();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	private void addUserLogin(){
		// Without a saved login name no login stat is sent.
		if(UtilString.isBlank(accountNo)){
			return;
		}
		new sendMsgThread().start();
	}
	
	private void business() {
		addUserLogin();
		upgradeLocalDb();
		sharedata = getSharedPreferences();
		// The local accountNo shadows the field and is reread from the preferences returned by
		// getSharedPreferences().
		String accountNo = sharedata.getString("loginname", "");
		
		String imUserSig = sharedata.getString("IMUserSig_" + accountNo, "");
		sharedata.getString("IMUserMobile" + accountNo, "");
		
		isFirstUse = false;
		if (isFirstUse) {

			ShortcutUtils.createShortCut(this, R.drawable.ic_launcher, R.string.app_name);

			sharedata.edit().putBoolean("newfirstuse", false).commit();

			Intent intent = new Intent();

			intent.setAction("com.cyvonor.supplier.activity.firstuse");

			startActivity(intent);

			finish();

		} else {
			// A non-empty IMUserSig_<loginname> value counts as signed in; for login name "abc"
			// the key read is "IMUserSig_abc", and with no login name it is "IMUserSig_".
			if (!TextUtils.isEmpty(imUserSig)) {
			
				goToIndex();
			} else {
				navToLogin();
			}
		}

	
	}
	
	private void navToLogin(){
		Intent intent = new Intent();
		intent.setAction("com.cyvonor.supplier.activity.login");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		// Finishing keeps the splash out of the back stack.
		finish();
		
	}

	private void goToIndex() {
		try {
			
			Intent intent = new Intent(this, IndexActivity.class);
			
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("fromSplash", true);
			startActivity(intent);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void clearNotification() {

		// Cancels every notification this app posted through the system manager and the Mi push
		// client, then resets the launcher badge.
		NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager.cancelAll();
		MiPushClient.clearNotification(getApplicationContext());

		BadgeUtil.resetBadgeCount(getApplicationContext(), R.drawable.ic_launcher, null);
	}

	private class sendMsgThread extends Thread{
		@Override
		public void run() {
			try {
				PackageInfo pinfo;
				// versionName comes from the package info; when it is blank nothing is posted, and
				// any exception is only printed.
				pinfo = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0);
			
				appVersion = pinfo.versionName;
				
				if(UtilString.isBlank(appVersion)){
					return;
				}
				sharedata = getSharedPreferences("data", MODE_PRIVATE);
				accountNo = sharedata.getString("loginname", "");
				
				Map<String, String> map = new HashMap<String, String>();
				map.put("fromAccountType", "patient");
				map.put("fromAccountNo", accountNo);
				map.put("appVersion", appVersion);
				map.put("deviceType", "android");
				WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.gateway.example/gateway/addUserLoginStat.action",map);
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
		
	}
	private class addSmsActiveLogTrhead extends Thread{
		@Override
		public void run() {
			try {
				// The id is checked again because this thread reads the field after onCreate has
				// started it.
				if(UtilString.isBlank(smsActiveId)){
					return;
				}
				sharedata = getSharedPreferences("data", MODE_PRIVATE);
				accountNo = sharedata.getString("loginname", "");
				
				Map<String, String> map = new HashMap<String, String>();
				map.put("fromAccountType", "patient");
				map.put("fromAccountNo", accountNo);
				map.put("smsActiveId", smsActiveId);
				map.put("deviceType", "android");
				WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.gateway.example/gateway/addSmsActiveLog.action",map);
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
		
	}
}
