package com.cyvonor.supplier.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvonor.supplier.fragment.AccountFragment;
import com.cyvonor.supplier.fragment.AppointmentFragment;
import com.cyvonor.supplier.fragment.DiscoverFragment_New;
import com.cyvonor.supplier.fragment.DoctorListFragment;
import com.cyvonor.supplier.fragment.NewsFragment;
import com.cyvonor.supplier.fragment.PatientListFragment;
import com.cyvonor.supplier.service.UpdateVersionService;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogUpgrade;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 首页：底部标签栏，每个标签一个Fragment
 */
public class IndexActivity extends BaseActivity {

	private String[] tabTitles = { "消息", "患者", "报价单", "资讯", "预约", "医生", "我的" };
	private Fragment[] tabFragments;
	private TextView[] tabViews;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_index);
		// 本次启动后患者列表首次显示时，从服务器更新患者的绑定状态
		getSharedPreferences("data", MODE_PRIVATE).edit().putBoolean("isFirstPatientList", true).commit();
		tabFragments = new Fragment[] { new ConversationFragment(), new PatientListFragment(), new DiscoverFragment_New(this),
				new NewsFragment(), new AppointmentFragment(), new DoctorListFragment(this),
				new AccountFragment() };
		LinearLayout tabsLL = (LinearLayout) findViewById(R.id.ll_tabs);
		tabViews = new TextView[tabTitles.length];
		for (int i = 0; i < tabTitles.length; i++) {
			final int index = i;
			TextView tabTV = new TextView(this);
			tabTV.setText(tabTitles[i]);
			tabTV.setGravity(Gravity.CENTER);
			tabTV.setTextSize(14);
			tabTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTab(index);
				}
			});
			tabsLL.addView(tabTV, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
			tabViews[i] = tabTV;
		}
		showTab(0);
		checkVersion();
	}

	/**
	 * 检查新版本：有新版本时用 DialogUpgrade 提示，“立即更新”启动 UpdateVersionService 下载安装包
	 */
	private void checkVersion() {
		new Thread() {
			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
					params.put("deviceType", "android");
					final JSONObject json = new JSONObject(WebRequestUtils.getInstance(getApplicationContext())
							.synPost("http://m.service.example/im/checkAppVersion.action", params));
					if ("ACK".equals(json.optString("errorCode")) && json.optString("url").length() > 0) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showUpgrade(json.optString("version"), json.optString("content"), json.optString("url"));
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private void showUpgrade(String version, String content, final String url) {
		final DialogUpgrade[] dialog = new DialogUpgrade[1];
		dialog[0] = new DialogUpgrade(this, content, version, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog[0].dismiss();
				if (v.getId() == R.id.rl_confirm) {
					startService(new Intent(IndexActivity.this, UpdateVersionService.class).putExtra("url", url));
				}
			}
		});
		if (!isFinishing()) {
			dialog[0].show();
		}
	}

	/**
	 * 会话标签上显示未读消息总数
	 */
	public void setMsgUnread(int num) {
		for (int i = 0; i < tabFragments.length; i++) {
			if (tabFragments[i] instanceof ConversationFragment) {
				tabViews[i].setText(num > 0 ? tabTitles[i] + "(" + (num > 99 ? "99+" : num) + ")" : tabTitles[i]);
			}
		}
	}

	private void showTab(int index) {
		getSupportFragmentManager().beginTransaction().replace(R.id.fl_content, tabFragments[index]).commit();
		for (int i = 0; i < tabViews.length; i++) {
			tabViews[i].setTextColor(i == index ? Color.rgb(0x2e, 0x8b, 0x57) : Color.DKGRAY);
		}
	}
}
