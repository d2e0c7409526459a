/*
 * Installs a row click listener after the parent's onCreate, replacing any listener set there, so
 * the tapped row index is returned.
 */
package com.cyvonor.supplier.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * 单选列表（如开户行）：界面同 StringSelectActivity（extra "list"、"title"），
 * 但以所选行号 "choice" 返回 RESULT_OK。
 */
public class SinglePickActivity extends StringSelectActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((ListView) findViewById(R.id.listview)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position is zero-based, e.g. tapping the third row returns 2.
				setResult(RESULT_OK, new Intent().putExtra("choice", position));
				finish();
			}
		});
	}
}
