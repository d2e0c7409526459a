/*
 * Loads peer avatars for the conversation rows currently present in a ListView and sets each one
 * into the ImageView tagged with that conversation's account. A doctor friend's picture is used
 * when there is one; otherwise the conversation's own avatar URL is used. Downloads go through a
 * shared ImageDownLoader, and the URL chosen for each account is remembered so getCachedAvatar can
 * look up the same cache key later. A generation counter lets cancelAllTask turn callbacks from
 * earlier loads into no-ops, so loads must be started again after a cancel.
 */
package com.cyvonor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.cyvonor.model.Doctor;
import com.tencent.qcloud.timchat.model.Conversation;
import com.tencent.qcloud.timchat.model.NomalConversation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 会话列表的头像加载（单例）：为可见的会话行加载对方头像，放进以会话账号为 tag 的 ImageView
 */
public class ChatStatusLoader {

	private static ChatStatusLoader instance;

	private final ImageDownLoader downLoader;
	/** 会话账号 -> 头像地址 */
	private final Map<String, String> avatarUrls = new HashMap<String, String>();
	/** cancelAllTask 时加一：之前发起的下载完成后不再更新界面 */
	private int generation;

	private ChatStatusLoader(Context context) {
		downLoader = new ImageDownLoader(context);
	}

	/**
	 * Built from the application context, so the singleton does not hold an Activity.
	 */
	public static synchronized ChatStatusLoader getInstance(Context context) {
		if (instance == null) {
			instance = new ChatStatusLoader(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * 已下载过的头像，没有时返回 null
	 */
	public Bitmap getCachedAvatar(String identify) {
		String url = avatarUrls.get(identify);
		// Strips non-word characters the same way the downloader builds its cache keys, so only
		// URLs recorded by an earlier load are found here.
		return url == null ? null : downLoader.showCacheBitmap(url.replaceAll("[^\\w]", ""));
	}

	/**
	 * 为第 start 到 end-1 个会话加载头像：医生好友用医生头像，其他用会话对方的头像
	 *
	 * @param accountNo 当前账号
	 */
	public void loadTagImageViewInListView(int start, int end, List<Conversation> conversations, String accountNo,
			final ListView listView, Map<String, Doctor> doctorFriendMap) {
		// Snapshot of the generation; if cancelAllTask runs before the download finishes, this
		// value differs and the callback skips the view update.
		final int current = generation;
		// The range is clamped: a negative start begins at 0, and an end past the list stops at
		// its size, so start=-2, end=10 on 4 conversations visits indexes 0 to 3.
		for (int i = Math.max(start, 0); i < end && i < conversations.size(); i++) {
			Conversation conversation = conversations.get(i);
			final String identify = conversation.getIdentify();
			// Skips the user's own account and any account whose tagged view is not currently in
			// the list.
			if (identify == null || identify.equals(accountNo) || listView.findViewWithTag(identify) == null) {
				continue;
			}
			Doctor doctor = doctorFriendMap.get(identify);
			String url;
			if (doctor != null && !TextUtils.isEmpty(doctor.getPic())) {
				// Relative picture paths get the image host prefixed; paths that already start
				// with "http" are used as they are.
				url = doctor.getPic().startsWith("http") ? doctor.getPic() : "http://image.vendor.example" + doctor.getPic();
			} else if (conversation instanceof NomalConversation) {
				url = ((NomalConversation) conversation).getAvatarUrl();
			} else {
				url = null;
			}
			if (url == null) {
				continue;
			}
			avatarUrls.put(identify, url);
			downLoader.downloadImageV2(url, null, new ImageDownLoader.onImageLoaderListener() {
				@Override
				public void onImageLoader(Bitmap bitmap, String url) {
					// Looks the view up again at completion, because the row holding this tag may
					// have scrolled off or been reused.
					View view = listView.findViewWithTag(identify);
					if (current == generation && bitmap != null && view instanceof ImageView) {
						((ImageView) view).setImageBitmap(bitmap);
					}
				}
			});
		}
	}

	/**
	 * 列表滚动时调用：正在进行的下载完成后不再更新界面
	 */
	public void cancelAllTask() {
		generation++;
	}
}
