/*
 * Reuses the final confirmation screen and only fills in the JSON payload it expects when the
 * caller supplied just the medicine list.
 */
package com.cyvonor.supplier.activity;

import android.os.Bundle;

import com.cyvonor.model.Medicine;
import com.cyvonor.util.JsonUtil;

import java.util.List;

/**
 * 开方页“完成”后的确认药品页：同 PrescribeLastConfirmMedicineActivity（读 list、drugType 等，
 * 提交处方并签名），签名完成后以 RESULT_OK 带回结果。开方页只带 list，提交用的 dataJson 由它生成。
 */
public class PrescribeConfirmMedicineActivity extends PrescribeLastConfirmMedicineActivity {

	@Override
	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before super.onCreate so the parent sees dataJson when it starts; an existing
		// dataJson is left untouched.
		if (getIntent().getStringExtra("dataJson") == null) {
			getIntent().putExtra("dataJson", JsonUtil.getMedicineJson((List<Medicine>) getIntent().getSerializableExtra("list")));
		}
		super.onCreate(savedInstanceState);
	}
}
