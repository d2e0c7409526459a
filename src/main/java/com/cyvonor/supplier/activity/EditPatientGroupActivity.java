/*
 * Lists the logged-in doctor's patients from the local database, sorted by pinyin, and lets the
 * user tick more patients to add to a group, returning their account numbers. flagMap marks
 * accounts: 1 for patients already in the group (from the "patientAccounts" extra) and 2 for ones
 * ticked now. The adapter is built with this map, and the click listener reads and changes the
 * adapter's map through getMap. addedList keeps newly ticked accounts in tick order, and the save
 * view is shown only while that list is non-empty.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.Patient;
import com.cyvonor.supplier.adapter.EditGroupAdapter;
import com.cyvonor.supplier.listener.FinalDbUpdateListener;
import com.cyvonor.view.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

public class EditPatientGroupActivity extends BaseActivity {
	private Context context;
	@ViewInject(id = R.id.patient_listview)
	private ListView mListView;

	private List<Patient> list;
	private EditGroupAdapter mAdapter;
	/**
	 * Passed to the adapter; any message, whatever its what, just refreshes the list.
	 */
	private Handler handler;

	private SideBar sideBar;
	private TextView selectorTV;
	private EditText searchET;
	private FinalDb finalDb;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView mBackIV;
	@ViewInject(click = "click", id = R.id.save_tv)
	private TextView mAddIV;
	private ArrayList<String> addedList;
	private HashMap<String,Integer> flagMap;
	
	private SharedPreferences sharedata;
	private String mAccountNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initHanler();
		context = this;
		setContentView(R.layout.activity_edit_patient_group);
		sideBar = (SideBar) findViewById(R.id.sideBar);
		selectorTV = (TextView) findViewById(R.id.selector_tv);
		searchET = (EditText) findViewById(R.id.search_edittext);
		
		finalDb = FinalDb.create(SupplierApplication.getInstance(),
				"ananjiayouhaoyi_for_supplier.db", true, 4,
				new FinalDbUpdateListener());
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		// Empty when no login name was saved, which makes the query below match only patients with
		// an empty doctor account.
		mAccountNo = sharedata.getString("loginname", "");
		
		try {
			// A query failure, or a null result that makes sort throw, leaves an empty list so the
			// adapter always gets a list.
			list = finalDb.findAllByWhere(Patient.class, "doctorAccountNo='"+String.valueOf(mAccountNo).replace("'", "''")+"'");
			Collections.sort(list, new ContentComparator());
		} catch (Exception e) {
			e.printStackTrace();
			list = new ArrayList<Patient>();
		}
		addedList = new ArrayList<String>();
		flagMap = new HashMap<String,Integer>();
		ArrayList<String> oldAddedList = getIntent().getStringArrayListExtra("patientAccounts");
		if(oldAddedList != null){
			for (String accountNo : oldAddedList) {
				// 1: 已在分组中的患者
				flagMap.put(accountNo, 1);
			}
		}

		initView();
		sideBar.setListView(mListView);
		sideBar.setTextView(selectorTV);
	}

	private void initHanler() {
		// Created before initView so the adapter can be given it; handleMessage relies on
		// mAdapter, which initView sets later in onCreate.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				mAdapter.notifyDataSetChanged();
			}
		};
	}


	private void initView() {
		mAdapter = new EditGroupAdapter(context, list, 1, handler,flagMap);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The clicked row's icon is changed directly instead of refreshing the whole list.
				ImageView markIV = (ImageView) view.findViewById(R.id.check_icon_iv);
				Patient patient = (Patient) parent.getItemAtPosition(position);
				// Toggling: an unmarked account gets flag 2 and is added; flag 2 is removed and
				// unticked; flag 1 matches neither branch, so members already in the group cannot
				// be unticked here.
				String accountNo = patient.getAccountNo();
				// 2: 本次新选中的患者
				if (!mAdapter.getMap().containsKey(accountNo)) {
					mAdapter.getMap().put(accountNo, 2);
					addedList.add(accountNo);
					Log.e("标记患者", patient.getFullName() + "");
					markIV.setImageResource(R.drawable.icon_gou3x);
	        	} else if (mAdapter.getMap().get(accountNo).intValue() == 2) {
					mAdapter.getMap().remove(accountNo);
					Log.e("移除患者", patient.getFullName() + "");
					addedList.remove(accountNo);
					markIV.setImageResource(R.drawable.unselected);
	        	}
				
				if (addedList.size() > 0) {
					mAddIV.setVisibility(View.VISIBLE);
				} else {
					mAddIV.setVisibility(View.GONE);
				}
			}
		});
	}

	public void click(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.toback:
			finish();
			break;
		case R.id.save_tv:
			// Saving with nothing ticked does nothing and keeps the screen open.
			if (addedList.size()>0) {
				Intent intent = new Intent();
				intent.putStringArrayListExtra("addedPatient", addedList);
				setResult(RESULT_OK, intent);
				finish();
			}
			break;
		}
	}

	

	/**
	 * Sorts by pinyin with null pinyin last, e.g. [null, "b", "a"] becomes a, b, null.
	 */
	private class ContentComparator implements Comparator<Patient> {

		@Override
		public int compare(Patient o1, Patient o2) {
			// When both values are null the patients compare as equal.
			if (o1.getPingyin() == null && o2.getPingyin() == null) {
				return 0;
			} else if (o1.getPingyin() == null) {
				return 1;
			} else if (o2.getPingyin() == null) {
				return -1;
			}
			return o1.getPingyin().compareTo(o2.getPingyin());
		}

	}
}
