/*
 * Shows the shopping cart as a full-screen dialog listing the Medicine items passed in the
 * shoppingCarItems extra, each row with a name and an editable quantity. Typing a quantity writes
 * it straight into that row's Medicine and posts MSG_SHOPPING_CAR_MODIFIED with the item to
 * MyHandler. ShoppingCarAdater recycles row views and uses view tags to link each quantity field
 * to its Medicine, its plus and minus buttons and its current text watcher. The cancel button
 * closes the dialog without a result, using custom transition animations.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.Medicine;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 购物车弹框,
 *
 */
public class ShoppingCarDialogActivity extends BaseActivity implements View.OnClickListener {
	private String bottomString;
	private Context context;
	@ViewInject(id=R.id.listview)
	private ListView mListView;
	@ViewInject(id=R.id.cancel_btn,click="click")
	private ImageView cancelBtn;
	private ShoppingCarAdater mAdapter;
	private LayoutInflater inflater;
	private ArrayList<Medicine> shoppingCarItems;

	private static final int MSG_CHOOSE_PHOTO = 1;
	/**
	 * MyHandler expects the toast text for this code as a String in msg.obj.
	 */
	private static final int MSG_COMMIT_APPROVAL_ERROR = 4;
	private static final int MSG_REQUEST_EXCEPTION = 5;
	private static final int MSG_SHOPPING_CAR_MODIFIED = 10;
	private Intent intent;
	private MyHandler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = ShoppingCarDialogActivity.this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shoppingcar_dialog);
		// Makes the window fill the screen whatever size the theme would otherwise give it.
		getWindow().setLayout( ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.MATCH_PARENT);
		handler= new MyHandler(this);
		inflater = LayoutInflater.from(this);
		intent = this.getIntent();
		if(intent!=null){
			// Without this extra no adapter is set and the list stays empty.
			shoppingCarItems = (ArrayList<Medicine>) intent.getSerializableExtra("shoppingCarItems");
			if(shoppingCarItems != null){
				mAdapter = new ShoppingCarAdater(context,shoppingCarItems);
				mListView.setAdapter(mAdapter);
				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent, View view,int position, long id) {

					}
				});
			}
		}
		cancelBtn.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.cancel_btn:
				// 不保存到后台
				finish();
				// Called right after finish so these animations replace the default exit
				// transition.
				overridePendingTransition(R.anim.activity_open_from_bottom,R.anim.activity_close_from_top);
				break;
			case R.id.bottom_btn:
				// With no text to return, the dialog closes without setting a result, so the
				// caller sees RESULT_CANCELED.
				if (bottomString != null) {
					intent.putExtra("content", bottomString);
					setResult(RESULT_OK, intent);
					finish();
					overridePendingTransition(R.anim.activity_open_from_bottom,R.anim.activity_close_from_top);
				} else {
					finish();
					overridePendingTransition(R.anim.activity_open_from_bottom,R.anim.activity_close_from_top);
				}
				break;
		}
	}

	/**
	 * 购物车列表adapter
	 */
	private class ShoppingCarAdater extends BaseAdapter{
		private LayoutInflater inflater;
		private Context context;//上下文
		private List<Medicine> mList;

		ShoppingCarAdater(Context c,List<Medicine> list){
			inflater = LayoutInflater.from(c);
			mList = list;
			context = c;
		}
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		@Override
		public int getItemViewType(int position) {
			return 1;
		}
		@Override
		public int getCount() {
			// A missing list shows as an empty cart instead of failing.
			if(mList != null){
				return mList.size();
			}
			return 0;
		}

		@Override
		public Medicine getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh=null;
			final Medicine medicine = mList.get(position);

			if ( convertView == null) {
				convertView = inflater.inflate(R.layout.adapter_shoppingcar, null);
			}
			// A new holder is filled on every bind, so the findViewById lookups run even for
			// recycled rows.
			vh = new ViewHolder();
			vh.name = (TextView) convertView.findViewById(R.id.name);
			vh.minus_iv = (ImageView)convertView.findViewById(R.id.minus_iv);
			vh.plus_iv = (ImageView)convertView.findViewById(R.id.plus_iv);
			vh.amount_tv = (TextView) convertView.findViewById(R.id.amount_tv);

			//通过tag传递数量控件、加减号控件和药品
			vh.amount_tv.setTag(medicine);
			// Each button's plain tag holds the quantity field, and its keyed tags hold both
			// buttons. A click handler given either button can therefore reach the quantity, its
			// Medicine through the field's own tag, and the other button.
			vh.minus_iv.setTag(vh.amount_tv);
			vh.minus_iv.setTag(R.id.plus_iv,vh.plus_iv);
			vh.minus_iv.setTag(R.id.minus_iv,vh.minus_iv);

			vh.plus_iv.setTag(vh.amount_tv);
			vh.plus_iv.setTag(R.id.plus_iv,vh.plus_iv);
			vh.plus_iv.setTag(R.id.minus_iv,vh.minus_iv);

			convertView.setTag(vh.amount_tv);

			vh.minus_iv.setOnClickListener(ShoppingCarDialogActivity.this);
			vh.plus_iv.setOnClickListener(ShoppingCarDialogActivity.this);

			final TextView amount = vh.amount_tv;

			amount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,
											  KeyEvent event) {
					// Only the Done action is consumed; other actions return false and get the
					// keyboard's default handling.
					if (actionId == EditorInfo.IME_ACTION_DONE) {//点击完成才隐藏键盘同时更新数据。
						amount.clearFocus();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(amount.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
						return true;
					}else {
						return false;
					}
				}
			});

			// 复用的行先移除上次绑定的监听，免得旧监听把本行数量写进它之前的药品
			amount.removeTextChangedListener((TextWatcher) amount.getTag(R.id.amount_tv));
			TextWatcher watcher = new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) { }
				@Override
				public void beforeTextChanged(CharSequence s, int start,  int count, int after) {  }
				@Override
				public void afterTextChanged(Editable s) {
					String str = amount.getText().toString();
					// An emptied field counts as 0. Text that is not a valid int, such as a value
					// past Integer.MAX_VALUE, throws NumberFormatException and leaves both the
					// quantity and the cart unchanged. Typing 12 sets the quantity to 12 and sends
					// the item in the message.
					if (TextUtils.isEmpty(str)) {
						str = "0";
					}
					try{
						int updatedQty = Integer.valueOf(str);//新数值
						//更新数量
						medicine.setQty(updatedQty);
						//更新购物车
						Message msg = handler.obtainMessage(MSG_SHOPPING_CAR_MODIFIED);
						msg.getData().putSerializable("updatedMedicine", medicine);
						handler.sendMessage(msg);
					}catch (NumberFormatException e){
						e.printStackTrace();
					}
				}
			};
			amount.addTextChangedListener(watcher);
			// Stored under a keyed tag so the next bind of this recycled row can find the watcher
			// and remove it.
			amount.setTag(R.id.amount_tv, watcher);
			if(medicine != null){
				//设置名称
				if(medicine.getName() != null){
					vh.name.setText(medicine.getName());
				}
				// The watcher is already attached, so setting this text also fires it once and
				// sends a modified message carrying the unchanged quantity.
				vh.amount_tv.setText(""+medicine.getQty());
			}
			return convertView;
		}

		/**
		 * 列表项控件
		 */
		class ViewHolder {
			TextView name;//药品名称
			ImageView minus_iv;//购物车减号
			TextView amount_tv;//购买数量
			ImageView plus_iv;//购物车加号
		}
	}

	/**
	 * Holds the activity weakly so pending messages do not keep a closed dialog alive; messages
	 * that arrive after it is collected are dropped.
	 */
	static class MyHandler extends Handler{
		WeakReference<ShoppingCarDialogActivity> mActivity;
		MyHandler(ShoppingCarDialogActivity activity){
			mActivity = new WeakReference<ShoppingCarDialogActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			final ShoppingCarDialogActivity theActivity = mActivity.get();
			if(theActivity==null)
				return;
			switch(msg.what) {
				case MSG_CHOOSE_PHOTO:

					break;
				case MSG_COMMIT_APPROVAL_ERROR:
					// 消息提交失败
					Toast.makeText(theActivity, (String) msg.obj, Toast.LENGTH_SHORT).show();
					break;
				case MSG_REQUEST_EXCEPTION:
					Toast.makeText(theActivity, "网络异常", Toast.LENGTH_SHORT).show();
					break;
			}
		}
	}
}
