/*
 * Lets the user pick one string from a grid of options, which the caller passes in the "list"
 * extra. A tap writes the chosen name into the launching intent as "content", finishes with
 * RESULT_OK and plays the bottom slide transition. Cancel finishes with the same transition but
 * without setting a result.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;

import com.cyvonor.model.OptionVO;
import com.cyvonor.supplier.adapter.MyArrayAdapter;
import com.cyvonor.view.MyGridView;

import java.util.ArrayList;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 底部选择对话框，当点击MyGridView元素（选项）时触发该Activity
 *
 */
public class BottomGridViewSelectActivity extends  BaseActivity{

	private LayoutInflater inflater;
	private Intent intent;
	private MyArrayAdapter mAdapter;
	private ArrayList<OptionVO> list;//选项集合
	private Context context;
	
	@ViewInject(id=R.id.gridView1)
	private MyGridView mListView;

	@ViewInject(click="click",id=R.id.tv_cancel)
	private TextView cancelTV;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = BottomGridViewSelectActivity.this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bottom_gridview_select);
		// Stretches the window to fill the screen after the layout is set.
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT
				, WindowManager.LayoutParams.MATCH_PARENT);
		
		inflater = LayoutInflater.from(this);
		intent = getIntent();
		
		if (intent != null) {
			ArrayList<String> tempList = intent
					.getStringArrayListExtra("list");
			// Without a "list" extra, list stays null, so no adapter or listener is attached and
			// the grid shows nothing.
			if (tempList != null) {
				list = new ArrayList<OptionVO>();
				for (String str : tempList) {	
					// Each string is wrapped in an OptionVO with an empty second argument; its
					// getName is what selectItem returns.
					list.add(new OptionVO(str, ""));
				}
			}
			if (list != null) {
				mAdapter = new MyArrayAdapter(context, list);
				mListView = (MyGridView) findViewById(R.id.gridView1);
				mListView.setAdapter(mAdapter);
				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View view,
							int arg2, long arg3) {
						// arg2 is the tapped position, which indexes list in the order the adapter
						// shows it.
						selectItem(list.get(arg2));
					}
				});
			}
		}
	}

	private void refreshGrid(){
		mAdapter.notifyDataSetChanged();
	}
	
	private void selectItem(OptionVO option) {
		String check = option.getName();// 选中一项后 返回该值

		// The launching intent is reused, so its original extras, including "list", go back to the
		// caller alongside "content".
		intent.putExtra("content", check);
		setResult(RESULT_OK, intent);
		finish();
		// Called right after finish so this exit animation replaces the default one.
		overridePendingTransition(R.anim.activity_open_from_bottom,
				R.anim.activity_close_from_top);
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.tv_cancel: {
			finish();
			overridePendingTransition(R.anim.activity_open_from_bottom,
					R.anim.activity_close_from_top);
		}

			break;
		}
	}
}
