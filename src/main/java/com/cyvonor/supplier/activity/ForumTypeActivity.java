/*
 * Shows forum topic groups fetched from a remote gateway and opens a per-group list screen when
 * one is tapped. init builds the adapter over the shared mData list before sending the request.
 * The asynchronous onSuccess callback then refills that same list in place and notifies the
 * adapter. Each row is filled by a MyCallBack that reads the group at its position for icon, name
 * and description, and a tap passes that group's id to ForumListActivity.
 */
package com.cyvonor.supplier.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.TopicGroup;
import com.cyvonor.supplier.activity.base.BaseListViewAdapter;
import com.cyvonor.supplier.activity.base.MyCallBack;
import com.cyvonor.supplier.activity.base.ViewHolder2;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.TitleImageView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

/**
 * 论坛主题分类
 */
public class ForumTypeActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {
	@ViewInject(id = R.id.lv_formtype)
	private ListView lvFormType;
	@ViewInject(click = "click", id = R.id.toback)
	private TitleImageView toBack;
	private List<TopicGroup> mData;
	private FinalBitmap mFb;
	private FormTypeAdapter formTypeAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_formtype);
		init();
	}

	private void init() {
		mFb = FinalBitmap.create(this);
		// The adapter keeps this exact list, so onSuccess clears and refills it instead of
		// assigning a new one; replacing mData would leave the adapter showing the old list.
		mData = new ArrayList<TopicGroup>();
		// initView runs before initData so the adapter is in place before a response can call
		// notifyDataSetChanged on it.
		initView();
		initData();
	}

	private void initData() {
		WebRequestUtils.getInstance(getApplicationContext())
				.asynGet("http://m.forum-service.example/gateway/getTopicGroups.action", this);
	}

	private void initView() {
		formTypeAdapter = new FormTypeAdapter(mData, R.layout.adapter_formtype,
				new MyCallBack() {
					@Override
					public void refresh(ViewHolder2 vh, int pos) {
						Log.e("赋值", "赋值");
						ImageView iv = (ImageView) vh.getView(R.id.iv_formtype);
						// The server returns only a path in pic, which is appended to the image
						// host to form the full URL.
						mFb.display(iv, "http://image.forum-service.example"
								+ mData.get(pos).getPic());
						TextView tvGroupName = (TextView) vh.getView(R.id.tv_groupName);
						tvGroupName.setText(mData.get(pos).getGroupName());
						TextView tvDescription = (TextView) vh.getView(R.id.tv_description);
						tvDescription.setText(mData.get(pos).getDescription());
					}
				});
		lvFormType.setAdapter(formTypeAdapter);
		lvFormType.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(ForumTypeActivity.this,
						ForumListActivity.class);
				// position indexes mData directly, which matches the visible rows because the
				// adapter was built over the same list.
				intent.putExtra("groupId", mData.get(position).getGroupId());
				startActivity(intent);
			}
		});
	}

	public void click(View v) {
		switch (v.getId()) {
		// Only the back button is handled; any other id does nothing.
		case R.id.toback:
			finish();
		}
	}

	@Override
	public void onSuccess(String url, String result) {
		// onSuccess is the callback for this class's requests, so the URL check picks out the
		// topic-group response.
		if (TextUtils.equals(url, "http://m.forum-service.example/gateway/getTopicGroups.action")) {// 社区主题分组
			try {
				JSONObject object = new JSONObject(result);
				String errorCode = object.getString("errorCode");
				Log.e("社区讨论分组返回值", result);
				// ACK replaces the list with the parsed topicGroups, FAIL shows errorMsg, and any
				// other code leaves the list unchanged.
				if (TextUtils.equals(errorCode, "ACK")) {
					List<TopicGroup> list = new Gson().fromJson(
							object.getString("topicGroups"),
							new TypeToken<List<TopicGroup>>() {
							}.getType());
					mData.clear();
					mData.addAll(list);
					formTypeAdapter.notifyDataSetChanged();
				} else if (TextUtils.equals(errorCode, "FAIL")) {
					Toast.makeText(this, object.getString("errorMsg"),
							Toast.LENGTH_SHORT).show();
				}

			} catch (Exception e) {
				// Malformed JSON or a missing key is only logged, and the list keeps its previous
				// contents.
				e.printStackTrace();
			}
		}
	}

	/**
	 * A failed request is ignored, so the list simply stays as it was, empty on first load.
	 */
	@Override
	public void onFailure(String e) {
	}

	@Override
	public void onLoading(long total, long current) {
	}

	/**
	 * Adds nothing to the base adapter; each row's content comes from the MyCallBack passed in
	 * initView.
	 */
	class FormTypeAdapter extends BaseListViewAdapter<TopicGroup> {

		public FormTypeAdapter(List<TopicGroup> mDatas, int layoutId,
				MyCallBack mCallBack) {
			super(mDatas, layoutId, mCallBack);
		}

	}

}
