/*
 * Settings screen that shows whether WeChat is bound, using only values passed in the starting
 * Intent; it makes no request of its own.
 */
package com.cyvonor.supplier.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 设置：微信绑定状态
 */
public class AppSettingActivity extends BaseActivity {

	@ViewInject(id = R.id.tv_weixin_binded)
	private TextView weixinBindedTV;

	@ViewInject(id = R.id.tv_wx_nickname)
	private TextView wxNicknameTV;

	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backIV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView; Android throws if a window feature is requested after
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_app_setting);
		// Defaults to 0 when the extra is absent. Only exactly 1 counts as bound, and only then is
		// the nickname extra shown.
		int weixinBinded = getIntent().getIntExtra("weixinBinded", 0);
		weixinBindedTV.setText(weixinBinded == 1 ? "已绑定" : "未绑定");
		wxNicknameTV.setText(weixinBinded == 1 ? getIntent().getStringExtra("wxNickname") : "");
	}

	public void click(View view) {
		switch (view.getId()) {
		case R.id.toback:
			finish();
			break;
		}
	}
}
