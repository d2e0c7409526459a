/*
 * Lets the user pick one string from the list passed in the "list" extra, with the screen title
 * taken from the "title" extra. The row at the "selection" index starts out checked. A tap moves
 * the check to that row, and 300 ms later the handler returns the string as the "content" extra
 * with RESULT_OK and finishes. The back icon finishes without setting a result.
 */
package com.cyvonor.supplier.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class StringSelectActivity extends BaseActivity implements View.OnClickListener{
	private TextView mtitleTV;
	private ImageView mBackIV;
	private ListView mListView;
	private MyArrayAdapter mAdapter;
	private List<String> list;
	private int selection;
	private String content;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_string_select);
		mtitleTV = (TextView) findViewById(R.id.title_tv);
		mBackIV = (ImageView) findViewById(R.id.toback);
		mListView = (ListView) findViewById(R.id.listview);
		// A missing "list" extra becomes an empty list, so the adapter count is 0; a missing
		// "selection" gives -1, so no row is checked.
		list = (List<String>) getIntent().getSerializableExtra("list");
		selection = getIntent().getIntExtra("selection", -1);
		if(list == null){
			list = new ArrayList<String>();
		}
		mAdapter = new MyArrayAdapter(StringSelectActivity.this, list);
		mAdapter.setChecked(selection);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				// The string is read from the activity's list by position, not through getItem,
				// which always returns null.
				content = list.get(position);
				mAdapter.setChecked(position);
				mAdapter.notifyDataSetChanged();
				// The 300 ms delay keeps the green check visible before the screen closes; message
				// 1 is handled by the handler below.
				handler.sendEmptyMessageDelayed(1, 300);
			}
		});
		
		mtitleTV.setText(getIntent().getStringExtra("title"));
		mBackIV.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;

		default:
			break;
		}
	}
	
	private class MyArrayAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<String> list;
		/**
		 * -1 means no row is checked; only a value of zero or more that equals the row position
		 * highlights that row.
		 */
		private int checkedItemPosition = -1;
		
		public void setChecked(int checkedItemPosition) {
			this.checkedItemPosition = checkedItemPosition;
		}
		MyArrayAdapter(Context context, List<String> l) {
			inflater = LayoutInflater.from(context);
			list = l;
		}

		@Override
		public int getCount() {
			return list != null ? list.size(): 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// Recycled rows are reused and only inflated when none is given; both branches below
			// set the color and the icon, so a reused row never keeps another row's check.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.adapter_check, null);
			}
			view = convertView;
			TextView textView = (TextView) view.findViewById(R.id.text);
			ImageView imageView = (ImageView) view.findViewById(R.id.icon);
			String item = list.get(position);
			if (item != null) {
				textView.setText(item);
			}
			
			if (checkedItemPosition >= 0 && checkedItemPosition == position) {
				textView.setTextColor(getResources().getColor(R.color.green_button));
				imageView.setVisibility(View.VISIBLE);
			}else{
				textView.setTextColor(getResources().getColor(R.color.black));
				imageView.setVisibility(View.INVISIBLE);
			}
			return view;
		}

	}
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Intent intent = new Intent();
				// content holds the string of the most recent tap.
				intent.putExtra("content", content);
				setResult(Activity.RESULT_OK, intent);
				finish();
				break;
			default:
				break;
			}
			
		};
	};

}
