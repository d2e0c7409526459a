/*
 * Lets a doctor choose how to invite a peer. The SMS row opens InviteContactActivity with opt
 * "inviteDoctor", which lists phone contacts. The WeChat row reads the logged-in doctor cached in
 * SharedPreferences and opens CustomShareBoard with invite flags. If no doctor is cached or its
 * JSON does not parse, a toast is shown instead.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cyvonor.model.Doctor;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 邀请同行的方式：短信邀请（从手机通讯录选同行，发送邀请短信），或微信邀请（分享邀请页）
 */
public class DoctorFriendSendTypeActivity extends BaseActivity {

	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backIV;
	@ViewInject(click = "click", id = R.id.rl_sms)
	private RelativeLayout smsRL;
	@ViewInject(click = "click", id = R.id.rl_wechat)
	private RelativeLayout wechatRL;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_doctor_friend_send_type);
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.rl_sms:
			Intent contactIntent = new Intent(this, InviteContactActivity.class);
			contactIntent.putExtra("opt", "inviteDoctor");
			startActivity(contactIntent);
			break;
		case R.id.rl_wechat:
			Doctor doctor = loadDoctor();
			if (doctor == null) {
				Toast.makeText(this, "医生信息尚未加载，请稍后再试", Toast.LENGTH_SHORT).show();
				break;
			}
			Intent shareIntent = new Intent(this, CustomShareBoard.class);
			// The share board receives invite option 2, the inviteDoctor flag 1 and the Doctor
			// itself, so Doctor must be a type putExtra accepts.
			shareIntent.putExtra("inviteOption", 2);
			shareIntent.putExtra("inviteDoctor", 1);
			shareIntent.putExtra("doctor", doctor);
			startActivity(shareIntent);
			// Called right after startActivity so the share board uses the bottom-up open
			// animation.
			overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
			break;
		}
	}

	/** 登录时缓存在 SharedPreferences 里的当前医生信息，没有时返回 null */
	private Doctor loadDoctor() {
		SharedPreferences sp = getSharedPreferences("data", Context.MODE_PRIVATE);
		// The key combines "doctor" with the stored login name, so each account has its own cached
		// entry.
		String json = sp.getString("doctor" + sp.getString("loginname", ""), "");
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		try {
			return new Gson().fromJson(json, Doctor.class);
		} catch (JsonSyntaxException e) {
			return null;
		}
	}
}
