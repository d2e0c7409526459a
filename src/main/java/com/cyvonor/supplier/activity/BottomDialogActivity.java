/*
 * Confirm-or-cancel screen: the bottom button finishes with RESULT_OK, while the cancel button
 * finishes without setting a result, so the caller sees RESULT_CANCELED.
 */
package com.cyvonor.supplier.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import net.tsz.afinal.annotation.view.ViewInject;

/***
 *
 * 底部Dialog效果Demo
 *
 */
public class BottomDialogActivity extends BaseActivity implements View.OnClickListener {

	private String bottomString;
	
	@ViewInject(id=R.id.listview)
	private ListView mListView;
	
	@ViewInject(click="click",id=R.id.bottom_btn)
	private Button bottomBtn;
	
	@ViewInject(click="click",id=R.id.cancel_btn)
	private Button cancelBtn;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bottom_dialog);
	
		// Both buttons route to onClick below.
		bottomBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.bottom_btn:
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.cancel_btn:
			finish();
			break;
		}
	}
}
