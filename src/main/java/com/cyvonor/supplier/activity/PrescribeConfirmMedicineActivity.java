package com.cyvonor.supplier.activity;

/**
 * 开方页“完成”后的确认药品页：同 PrescribeLastConfirmMedicineActivity（读 list、drugType 等，
 * 提交处方并签名），签名完成后以 RESULT_OK 带回结果。
 */
public class PrescribeConfirmMedicineActivity extends PrescribeLastConfirmMedicineActivity {
}
