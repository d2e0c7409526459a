/*
 * Behaves like its parent, but also sets each successful child result as this activity's own
 * result.
 */
package com.cyvonor.supplier.activity;

import android.content.Intent;

/**
 * 开方页进入的历史处方：同 PrescribeZYHistoryActivity（按药品类型列出患者的历史处方，选中后调整），
 * 调整完成时把结果带回开方页，由开方页继续向上返回。
 */
public class PrescribeHistoryActivity extends PrescribeZYHistoryActivity {

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// Set before calling super, so the result is already in place if the parent's handling
			// finishes this activity.
			setResult(RESULT_OK, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
