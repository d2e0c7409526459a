package com.tencent.qcloud.presentation.business;

import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMManager;
import com.tencent.qcloud.timchat.model.FriendshipInfo;
import com.tencent.qcloud.timchat.model.UserInfo;

/**
 * IM 登录相关操作
 */
public class LoginBusiness {

	private LoginBusiness() {
	}

	/**
	 * 退出 IM：成功后清除当前 IM 用户和好友关系，再回调 callback
	 */
	public static void logout(final TIMCallBack callback) {
		TIMManager.getInstance().logout(new TIMCallBack() {
			@Override
			public void onError(int code, String desc) {
				callback.onError(code, desc);
			}

			@Override
			public void onSuccess() {
				UserInfo.getInstance().setId(null);
				FriendshipInfo.getInstance().clear();
				callback.onSuccess();
			}
		});
	}
}
