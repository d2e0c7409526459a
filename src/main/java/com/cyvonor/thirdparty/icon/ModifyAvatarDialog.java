/*
 * Routes all three button clicks through one onClick that compares view ids, so subclasses only
 * fill in the abstract actions and may override doCancel. The title text view is looked up once in
 * the constructor and reused by both setTitle overloads.
 */
package com.cyvonor.thirdparty.icon;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyvonor.supplier.activity.R;

/**
 * 选择头像来源的对话框（本项目自己的实现）：显示标题和“拍照”“从相册选择”“取消”三个按钮。
 * 点“拍照”调用 doGoToPhone()，点“从相册选择”调用 doGoToImg()，点“取消”调用 doCancel()（默认关闭对话框）。
 * 调用方用匿名子类实现前两个方法（通常先 dismiss()，再启动相机或相册）；setTitle 的内容显示在按钮上方。
 */
public abstract class ModifyAvatarDialog extends Dialog implements View.OnClickListener {

	private final TextView titleTV;

	public ModifyAvatarDialog(Context context) {
		super(context, R.style.dialog_loading);
		// The content view must be set before findViewById; otherwise the buttons would not be
		// found and setOnClickListener would fail.
		setContentView(R.layout.dialog_modify_avatar);
		setCanceledOnTouchOutside(true);
		titleTV = (TextView) findViewById(R.id.tv_avatar_title);
		Button photoBtn = (Button) findViewById(R.id.btn_avatar_photo);
		Button albumBtn = (Button) findViewById(R.id.btn_avatar_album);
		Button cancelBtn = (Button) findViewById(R.id.btn_avatar_cancel);
		photoBtn.setOnClickListener(this);
		albumBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
	}

	/** 从相册选择 */
	public abstract void doGoToImg();

	/** 拍照 */
	public abstract void doGoToPhone();

	/** 取消，默认关闭对话框 */
	public void doCancel() {
		dismiss();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_avatar_photo) {
			doGoToPhone();
		} else if (id == R.id.btn_avatar_album) {
			doGoToImg();
		} else if (id == R.id.btn_avatar_cancel) {
			doCancel();
		}
	}

	/**
	 * 窗口不带系统标题栏，标题（可带样式的文字）显示在布局自己的标题行里；为空时隐藏标题行
	 */
	@Override
	public void setTitle(CharSequence title) {
		// super.setTitle still records the title on the window; the visible text comes from
		// titleTV.
		super.setTitle(title);
		if (TextUtils.isEmpty(title)) {
			titleTV.setVisibility(View.GONE);
		} else {
			titleTV.setText(title);
			titleTV.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void setTitle(int titleId) {
		// Resolves the resource and goes through the CharSequence overload, so the hide-when-empty
		// rule applies to both overloads.
		setTitle(getContext().getText(titleId));
	}
}
