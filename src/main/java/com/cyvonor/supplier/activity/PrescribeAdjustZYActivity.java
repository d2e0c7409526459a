/*
 * Lets a doctor build or adjust a herbal prescription by searching drugs by name in a horizontal
 * list, picking one, typing an integer quantity and adding it to the selected-drug list below.
 * Background threads post requests to the server, parse the JSON replies and pass the results to
 * MyHandler, which runs the matching activity method on the main thread according to the message
 * code. mPrescribeList is the one list shared by the prescription adapter, the request threads
 * (which serialise it) and the save path, so it is only ever changed in place. Saving either
 * returns the list to the caller, forwards it to PrescriptionAddActivity, or, for a new common
 * prescription, asks for a name and posts an add or edit request whose reply finishes the screen.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.Drug;
import com.cyvonor.supplier.adapter.DrugSearchAdapter;
import com.cyvonor.supplier.adapter.PrescribeAdapterZY;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogInput;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.HorizontalListView;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 调方页面(中药)
 */
public class PrescribeAdjustZYActivity extends BaseActivity implements View.OnClickListener {
	@ViewInject(id = R.id.title_tv)
	private TextView titleTV;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView goBackIv;
	@ViewInject(click = "click", id = R.id.ll_prescribe_call)
	private LinearLayout llMoudle;
	@ViewInject(id = R.id.drug_name)
	private TextView mNameTV;
	@ViewInject(id = R.id.search_edittext)
	private EditText mSearchET;
	@ViewInject(id = R.id.unit_tv)
	private TextView unitTV;
	@ViewInject(id = R.id.h_listview)
	private HorizontalListView mListViewDrug;
	@ViewInject(id = R.id.amount_et)
	private EditText mAmountET;
	@ViewInject(click = "click", id = R.id.add)
	private TextView mAddTV;
	@ViewInject(click = "click", id = R.id.save)
	private TextView saveTV;
	@ViewInject(id = R.id.ll_select)
	private LinearLayout llSelect;
	@ViewInject(id = R.id.listview)
	private ListView mListViewPrescribe;
	/**
	 * Search results shown in mListViewDrug; afterSearchDrugs clears and refills this same
	 * instance so mDrugAdapter keeps seeing it.
	 */
	private List<Drug> mDrugList;
	private DrugSearchAdapter mDrugAdapter;
	/**
	 * Drugs already on the prescription, taken from the "list" extra or started empty; the
	 * adapter, the request threads and the save path all use this one instance.
	 */
	private List<Drug> mPrescribeList;
	private PrescribeAdapterZY mPrescribeAdapter;
	/**
	 * Drug whose quantity is being entered; it is non-null while the name and amount views replace
	 * the search box, and addDrugToCart and the DEL handling set it back to null.
	 */
	private Drug selectedDrug;
	/**
	 * The launching intent, reused as the outgoing intent for child screens and as the result
	 * intent, so extras put on it build up across those calls.
	 */
	private Intent intent;
	private String doctorAccountNo, prescriptionId, drugType, patientAccountNo, prescriptionName, diagnosis = "";
	private boolean isCommonPrescribe, isNew, addCommon;
	private DialogInput dialogInput;
	private SharedPreferences sharedata;
	private Context context;
	private DialogSelect existDialog;
	private String fullname, age, sex, mobile;
	/**
	 * When selectDrugFrist is true, saving forwards the list to PrescriptionAddActivity instead of
	 * returning it as a result.
	 */
	private boolean selectDrugFrist, isUpdatePrescribe;
	private String remark, processWay, qty, usage, dosage;
	private int inquiryFee;
	private Integer processingWay;
	/**
	 * Receives every background result; the threads never touch views directly.
	 */
	private MyHandler handler;
	/**
	 * 输入数量标识 0:空 1:已输入
	 */
	private int amountEditFlag = 0;
	/**
	 * Set to false when the prescription adapter reports an empty drug and the keyboard is hidden,
	 * and set back to true on the next pick from the search list.
	 */
	private boolean showIn2put = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_prescribe_adjust);
		handler = new MyHandler(this);
		// Doctor account comes from the "loginname" preference and is "" when none is stored;
		// every request sends it.
		sharedata = getSharedPreferences("data", MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");
		intent = getIntent();
		isCommonPrescribe = intent.getBooleanExtra("isCommonPrescribe", false);
		isUpdatePrescribe = intent.getBooleanExtra("isUpdatePrescribe", false);
		prescriptionId = intent.getStringExtra("prescriptionId");
		drugType = intent.getStringExtra("drugType");
		patientAccountNo = intent.getStringExtra("patientAccountNo");
		isNew = intent.getBooleanExtra("isNew", false);
		addCommon = intent.getBooleanExtra("addCommon", false);
		processWay = intent.getStringExtra("processWay");
		inquiryFee = intent.getIntExtra("inquiryFee", 0);
		drugType = intent.getStringExtra("drugType");
		// processingWay is -1 when the extra is absent and is passed on unchanged to child screens
		// and the forwarded intent.
		processingWay = intent.getIntExtra("processingWay", -1);
		fullname = intent.getStringExtra("fullname");
		sex = intent.getStringExtra("sex");
		age = intent.getStringExtra("age");
		mobile = intent.getStringExtra("mobile");
		selectDrugFrist = intent.getBooleanExtra("selectDrugFrist", false);
		// Common-prescription mode shows the stored name (or "" when absent) when updating, a
		// fixed "new" title otherwise, and relabels the finish button as save.
		if (isCommonPrescribe) {
			if (isUpdatePrescribe) {
				prescriptionName = intent.getStringExtra("name");
				if (prescriptionName == null) {
					prescriptionName = "";
				}
				titleTV.setText(prescriptionName);
			} else {
				titleTV.setText("新增常用方");
			}
			saveTV.setText("保存");// 完成改保存
		}
		// An absent "list" extra gives an empty list, so the rest of the code can assume
		// mPrescribeList is non-null.
		mPrescribeList = (List<Drug>) intent.getSerializableExtra("list");
		if (mPrescribeList == null) {
			mPrescribeList = new ArrayList<Drug>();
		}
		// An existing prescription is only fetched when isNew is false and the id is non-empty;
		// the "isHistory" extra picks the patient-history endpoint over the common-prescription
		// one.
		if (!isNew && prescriptionId != null && prescriptionId.length() > 0) {
			if (intent.getBooleanExtra("isHistory", false)) {
				new GetDoctorPatientPrescriptionThread().start();
			} else {
				new GetPrescriptionDetailThread().start();
			}
		} else {
			if (mDrugAdapter != null && mDrugList != null) {
				mDrugList.clear();
				mDrugAdapter.notifyDataSetChanged();
			}
		}
		// mDrugList must exist before initView, because the search adapter is built over this
		// instance.
		mDrugList = new ArrayList<Drug>();
		initView();
		// An empty search name is sent at start so the drug list is filled before the user types.
		new SearchDrugThread("").start();
	}

	private void initView() {
		mDrugAdapter = new DrugSearchAdapter(this, mDrugList);
		mListViewDrug.setAdapter(mDrugAdapter);
		mListViewDrug.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Flag 1 lets the first DEL on an empty amount field pass without leaving amount
				// entry; only a second DEL returns to the search box.
				amountEditFlag = 1;
				selectedDrug = mDrugList.get(position);
				mSearchET.setVisibility(View.GONE);
				mNameTV.setVisibility(View.VISIBLE);
				mNameTV.setText(selectedDrug.getDrugName());
				mAmountET.setVisibility(View.VISIBLE);
				mAmountET.requestFocus();// 获取焦点
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// SHOW_FORCED opens the keyboard for the amount field even when the system would
				// not open it by itself.
				imm.showSoftInput(mAmountET, InputMethodManager.SHOW_FORCED);
				if (mPrescribeList.size() == 0 && showIn2put && !TextUtils.isEmpty(mAmountET.getText().toString())) {
					openKeyboard(new Handler(), 500);
				}
				showIn2put = true;
				// For drugType "KLJ" the drug keeps its own opt (null becomes ""); every other
				// type is reset to the "常规" option.
				if (drugType != null && drugType.equals("KLJ")) {
					selectedDrug.setOpt(selectedDrug.getOpt() != null ? selectedDrug.getOpt() : "");
				} else {
					selectedDrug.setOpt("常规");
				}
				unitTV.setText(selectedDrug.getUnit() != null ? selectedDrug.getUnit() : "");
			}
		});
		// 已选处方列表
		if (drugType != null && drugType.equals("ZY")) {
			mPrescribeAdapter = new PrescribeAdapterZY(this, mPrescribeList, true);
		} else {
			mPrescribeAdapter = new PrescribeAdapterZY(this, mPrescribeList, false);
		}
		mPrescribeAdapter.setListener(new PrescribeAdapterZY.emptyDrugListener() {
			@Override
			public void emptyDrug() {
				// peekDecorView returns null when the window has no decor yet; in that case the
				// keyboard is left alone and showIn2put is not changed.
				View view = getWindow().peekDecorView();
				if (null != view) {
					InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
					showIn2put = false;
				}
			}
		});
		mListViewPrescribe.setAdapter(mPrescribeAdapter);
		// 点击已选药品修改数量
		mListViewPrescribe.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only rows whose item is a Drug open it for editing; the row holds the same
				// object as the list, so a new quantity changes it directly.
				Object obj = parent.getItemAtPosition(position);
				if (obj != null && obj instanceof Drug) {
					amountEditFlag = 1;
					selectedDrug = (Drug) obj;
					mSearchET.setVisibility(View.GONE);
					mNameTV.setVisibility(View.VISIBLE);
					mNameTV.setText(selectedDrug.getDrugName());
					mAmountET.setVisibility(View.VISIBLE);
					// The field is filled with the current quantity and all of it is selected, so
					// typing replaces the old number instead of adding to it.
					mAmountET.setText(selectedDrug.getQty() + "");
					mAmountET.requestFocus();// 获取焦点
					mAmountET.setSelection((selectedDrug.getQty() + "").length());
					Selection.selectAll(mAmountET.getText());
					String strUnit = selectedDrug.getUnit();
					strUnit = strUnit == null ? "" : strUnit;
					unitTV.setText(strUnit);
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(mAmountET, InputMethodManager.SHOW_FORCED);
				}
			}
		});
		mAmountET.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// DEL only acts when the field is already empty: with the flag at 1 it just clears
				// the flag; with the flag at 0 it drops selectedDrug and switches back to the
				// search box.
				if (keyCode == KeyEvent.KEYCODE_DEL) {// 购物车数量输入框管理
					if (mAmountET.getText().toString().equals("")) {
						if (amountEditFlag == 1) {
							amountEditFlag = 0;
							// Returning false lets the key event go on to the default handling.
							return false;
						}
						mNameTV.setVisibility(View.GONE);
						mAmountET.setVisibility(View.GONE);
						mAmountET.clearFocus();
						selectedDrug = null;
						mSearchET.setVisibility(View.VISIBLE);
						mSearchET.setText("");
						mSearchET.requestFocus();
					}
				} else if (keyCode == KeyEvent.KEYCODE_ENTER) {
					// Enter adds the drug just as the add button does, then the event still goes
					// on to the default handling.
					addDrugToCart();
				}
				return false;
			}
		});
		mAmountET.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The add button turns green as soon as the trimmed amount text is non-empty and
				// grey when it is empty; its clickability does not change.
				if (s.toString().trim().length() > 0) {
					mAddTV.setBackground(context.getResources().getDrawable(R.drawable.button_corner20_green_no_border));
				} else {
					mAddTV.setBackground(context.getResources().getDrawable(R.drawable.button_corner20_gray_no_border));
				}
			}
		});
		mSearchET.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String str = s.toString().trim();
				// Each non-empty change starts a new search thread; clearing the box starts none,
				// so the last results stay. Replies can arrive out of order, and whichever message
				// is handled last fills the list.
				if (str.length() >= 1) {
					new SearchDrugThread(str).start();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// The exit dialog is dismissed before the activity is destroyed so it does not stay
		// attached to a window that is going away.
		if (existDialog != null) {
			existDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Bound to views through the ViewInject click="click" attribute rather than through
	 * View.OnClickListener.
	 */
	public void click(View view) {
		switch (view.getId()) {
			case R.id.iv_patient_selected: // 选择患者
				intent.setClass(this, PatientListActivity.class);
				intent.putExtra("pickPatient", true);
				startActivityForResult(intent, 30);
				break;
			// Request code 27 opens the prescription picker; onActivityResult reloads the drugs
			// from the id it returns.
			case R.id.ll_prescribe_call: // 选择处方类型
				intent.setClass(this, PrescribeZYActivity.class);
				intent.putExtra("patientAccountNo", patientAccountNo);
				intent.putExtra("drugType", drugType);
				intent.putExtra("processingWay", processingWay);
				intent.putExtra("isCommonPrescribe", isCommonPrescribe);
				intent.putExtra("diagnosis", diagnosis != null ? diagnosis : "");
				startActivityForResult(intent, 27);
				break;
			case R.id.toback:
				// With drugs on the list the user must confirm leaving; rl_cancel dismisses the
				// dialog and finishes, rl_confirm only dismisses it.
				if (mPrescribeList != null && mPrescribeList.size() > 0) {
					existDialog = new DialogSelect(context, "您已添加药品，确定放弃吗？", "", "继续编辑", "放弃", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							switch (v.getId()) {
								case R.id.rl_cancel:
									existDialog.dismiss();
									finish();
									break;
								case R.id.rl_confirm:
									existDialog.dismiss();
									break;
							}
						}
					});
					existDialog.show();
				} else {
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(goBackIv.getWindowToken(), 0);
					finish();
				}
				break;
			case R.id.add: // 添加至处方笺
				addDrugToCart();
				break;
			case R.id.save: // 保存
				// Any drug with quantity 0 blocks saving; drugs loaded from the server keep
				// whatever quantity it sent.
				for (Drug drug : mPrescribeList) {
					if (drug.getQty() == 0) {
						Toast.makeText(this, "请输入每一味药的数量", Toast.LENGTH_SHORT).show();
						return;
					}
				}
				// A new common prescription is not returned to the caller; it needs a name from
				// the dialog, and the finish happens later in editCommonPrescription once message
				// 3 arrives.
				if (isNew && addCommon) {
					if (mPrescribeList.size() == 0) {
						Toast.makeText(this, "请添加至少一味药", Toast.LENGTH_SHORT).show();
						return;
					}
					for (Drug drug : mPrescribeList) {
						if (drug.getQty() == 0) {
							Toast.makeText(this, "请输入每一味药的数量", Toast.LENGTH_SHORT).show();
							return;
						}
					}
					EditText edit = new EditText(this);
					edit.setBackgroundResource(R.color.dialog_gray);
					if (isUpdatePrescribe) {
						String title = titleTV.getText().toString().trim();
						edit.setText(title);
						edit.setSelection(title.length());
					}
					edit.requestFocus();// 获取焦点
					openKeyboard(handler, 300);
					// The dialog starts with the current prescriptionName, which is null unless it
					// was set when updating.
					showPrescriptionNameInputDialog("请输入处方名称", prescriptionName);
					return;
				}
				if (mPrescribeList.size() == 0) {
					Toast.makeText(this, "请添加至少一味药", Toast.LENGTH_SHORT).show();
					return;
				}
				// 隐藏软键盘
				InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				manager.hideSoftInputFromWindow(mAmountET.getWindowToken(), 0);
				Log.e("当前Json", JsonUtil.getDrugJson(mPrescribeList));
				// The caller gets the list as drug JSON plus the inquiry fee and diagnosis;
				// diagnosis is sent as "" when null.
				intent.putExtra("dataJson", JsonUtil.getDrugJson(mPrescribeList));
				intent.putExtra("inquiryFee", inquiryFee);
				//返回诊断
				intent.putExtra("diagnosis", diagnosis != null ? diagnosis : "");
				// In selectDrugFrist mode the list and patient details go to
				// PrescriptionAddActivity as a new, non-common prescription, with null patient
				// strings sent as "".
				if (selectDrugFrist) {
					intent.putExtra("drugList", (Serializable) mPrescribeList);
					intent.putExtra("drugType", drugType);
					intent.putExtra("processingWay", processingWay);
					intent.putExtra("patientAccountNo", patientAccountNo);
					intent.putExtra("fullname", fullname != null ? fullname : "");
					intent.putExtra("mobile", mobile != null ? mobile : "");
					intent.putExtra("sex", sex != null ? sex : "");
					intent.putExtra("age", age != null ? age : "");
					intent.putExtra("isNew", true);
					intent.putExtra("addCommon", false);
					intent.putExtra("selectDrugFrist", selectDrugFrist);
					intent.setClass(this, PrescriptionAddActivity.class);
					startActivityForResult(intent, 50);
				} else {
					// Otherwise the list object itself is returned with RESULT_OK, next to its
					// JSON form.
					intent.putExtra("list", (Serializable) mPrescribeList);
					setResult(RESULT_OK, intent);
				}
				finish();
				break;
		}
	}

	/**
	 * Posts drugType, the search text and the doctor account, and turns an "ACK" reply's "drugs"
	 * array into Drug objects. Any exception, such as a network failure or a missing "drugId",
	 * "name" or "unit" key, is printed and nothing is sent, so the shown list stays as it was.
	 */
	private class SearchDrugThread extends Thread {
		private String searchStr;
		SearchDrugThread(String searchStr) {
			super();
			this.searchStr = searchStr;
		}

		@Override
		public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("drugType", drugType);
				map.put("drugName", searchStr);
				map.put("doctorAccountNo", doctorAccountNo);
				WebRequestUtils web = WebRequestUtils.getInstance(getApplicationContext());
				String url = "https://m.pharmacy.example/gateway/searchDrug.action";
				String result = web.synPost(url, map);
				if (result != null && result.length() > 0) {
					Log.e("获取药品搜索返回值", result);
					JSONObject json = new JSONObject(result);
					String errorCode = json.getString("errorCode");
					if (errorCode != null && errorCode.equals("ACK")) {
						JSONArray jArray = json.getJSONArray("drugs");
						LinkedList<Drug> list = new LinkedList<Drug>();
						int size = jArray.length();
						if (size > 0) {
							for (int i = 0; i < size; i++) {
								JSONObject job = jArray.getJSONObject(i);
								if (job != null) {
									Drug drug = new Drug();
									// Option rule: for KLJ a "spec" field becomes the opt;
									// otherwise a missing or empty "opt" becomes "常规", and a
									// non-empty one is kept. For example, a ZY item with opt ""
									// gets "常规".
									if (drugType.equals("KLJ") && job.has("spec")) {
										drug.setOpt(job.getString("spec"));
									} else if (!job.has("opt") || "".equals(job.getString("opt"))) {
										drug.setOpt("常规");
									} else {
										drug.setOpt(job.getString("opt"));
									}
									drug.setDrugId(job.getString("drugId"));
									drug.setDrugName(job.getString("name"));
									drug.setUnit(job.getString("unit"));
									// "par", "takeUnit" and "unitPrice" are optional and are left
									// unset on the Drug when the item lacks them.
									if (job.has("par")) {
										drug.setPar(job.getInt("par"));
									}
									if (job.has("takeUnit")) {
										drug.setTakeUnit(job.getString("takeUnit"));
									}
									if (job.has("unitPrice")) {
										drug.setUnitPrice(job.getDouble("unitPrice"));
									}
									list.add(drug);
								}
							}
						}
						// Message 2 is sent even when the array is empty, so a search with no
						// matches clears the shown list.
						Message message = handler.obtainMessage(2);
						message.obj = list;
						message.sendToTarget();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	/**
	 * Appends selectedDrug to the prescription with the typed quantity. For example, "12" gives
	 * qty 12, while "0", "" and "abc" all show the same quantity toast.
	 */
	private void addDrugToCart() {
		if (selectedDrug == null) {
			Toast.makeText(this, "请选择要添加的药品", Toast.LENGTH_SHORT).show();
			return;
		}
		String strQty = mAmountET.getText().toString().trim();
		// Text that is not an integer or is out of int range, such as "99999999999", counts as
		// empty, so it gets the same toast as empty text and zero.
		try {
			Integer.parseInt(strQty);
		} catch (NumberFormatException e) {
			strQty = "";
		}
		if (strQty == null || strQty.length() == 0 || Integer.valueOf(strQty) == 0) {
			Toast toast = Toast.makeText(this, "请输入正确的药品数量", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return;
		}
		// selectedDrug is changed in place, so when it came from a prescription row that entry
		// gets the new quantity before the duplicate check below.
		int qty = Integer.parseInt(strQty);
		selectedDrug.setQty(qty);
		// Entries with the same drugId (compared null-safely) and the same name are removed back
		// to front so that removals do not shift unvisited indices. The drug is then appended, so
		// re-adding moves it to the end: [A(5), B(3)] with A at 8 becomes [B(3), A(8)].
		for (int i = mPrescribeList.size() - 1; i >= 0; i--) {
			if (TextUtils.equals(mPrescribeList.get(i).getDrugId(), selectedDrug.getDrugId())
				&& mPrescribeList.get(i).getDrugName().equals(selectedDrug.getDrugName())) {
				mPrescribeList.remove(i);
			}
		}
		mPrescribeList.add(selectedDrug);
		// Resets to search mode so the next drug can be looked up at once.
		selectedDrug = null;
		mSearchET.setVisibility(View.VISIBLE);
		mSearchET.setText("");
		mSearchET.requestFocus();// 获取焦点
		mNameTV.setVisibility(View.GONE);
		mAmountET.setText("");
		mAmountET.setVisibility(View.GONE);
		mPrescribeAdapter.notifyDataSetChanged();
		// Scrolls only when the appended last row is not already visible.
		if (mListViewPrescribe.getLastVisiblePosition() < mPrescribeList.size() - 1) {
			mListViewPrescribe.setSelection(mPrescribeList.size() - 1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK and result code 51 are handled; other results are ignored.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1 && data != null) {
				// Request code 1 gives a drugId and option text; a blank id or null text leaves
				// the list as it is, and an id that is not a number throws NumberFormatException.
				String strDrugId = data.getStringExtra("drugId");
				if (UtilString.isBlank(strDrugId)) {
					return;
				}
				int drugId = Integer.valueOf(strDrugId);
				String content = data.getStringExtra("content");
				if (content == null) {
					return;
				}
				int index = -1;
				// index counts the drugs visited, and the loop stops at the first drug whose id
				// parses to the same integer, setting its opt to the returned text.
				for (Drug drug : mPrescribeList) {
					index++;
					if (Integer.valueOf(drug.getDrugId()) == drugId) {
						drug.setOpt(content);
						break;
					}
				}
				mPrescribeAdapter.notifyDataSetChanged();
				if (index >= 0) {
					// Scrolling goes through message 6, so it runs after the current callback and
					// the adapter refresh above.
					Message msg = handler.obtainMessage(6);
					msg.obj = index;
					msg.sendToTarget();
				}
			} else if (requestCode == 27) {
				Log.e("PrescribeAdjustZYActivity", "out");
				// The picked prescription id and diagnosis replace the current ones, and the
				// matching fetch thread reloads mPrescribeList in place through message 1.
				prescriptionId = data.getStringExtra("prescriptionId");
				diagnosis = data.getStringExtra("diagnosis");
				if (data.getBooleanExtra("isHistory", false)) {
					new GetDoctorPatientPrescriptionThread().start();
				} else {
					new GetPrescriptionDetailThread().start();
				}
			}
		}else if (resultCode == 51) {
			intent.putExtra("diagnosis", data.getStringExtra("diagnosis"));
			intent.putExtra("remark", data.getStringExtra("remark"));
			intent.putExtra("usage", data.getStringExtra("usage"));
			intent.putExtra("dosage", data.getStringExtra("dosage"));
			intent.putExtra("qty", data.getIntExtra("qty", 0));
			intent.putExtra("prescriptionName", data.getStringExtra("prescriptionName"));
			intent.putExtra("inquiryFee", data.getStringExtra("inquiryFee"));
		}
	}

	/**
	 * Static and holding the activity only weakly, so queued messages do not keep a destroyed
	 * activity alive; once it is collected, messages are dropped. Codes: 1 loaded prescription, 2
	 * search results, 3 saved common prescription id, 5 server error text, 6 scroll position.
	 */
	static class MyHandler extends Handler {
		WeakReference<PrescribeAdjustZYActivity> mActivity;
		MyHandler(PrescribeAdjustZYActivity activity) {
			mActivity = new WeakReference<PrescribeAdjustZYActivity>(activity);
		}
		public void handleMessage(Message message) {
			PrescribeAdjustZYActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			switch (message.what) {
				case 1: //  获取药品处方明细后
					activity.afterPrescriptionDetailLoaded(message.obj);
					break;
				case 2: //  搜索药品后
					activity.afterSearchDrugs(message.obj);
					break;
				case 3:
					activity.editCommonPrescription(message.obj);
					break;
				case 5:
					// Code 5 is shown only when its payload is a String.
					if (message.obj instanceof String) {
						activity.showErrorMsg((String) message.obj);
					}
					break;
				case 6:
					activity.refreshListView((Integer) message.obj);
					break;
			}
		}
	}

	/**
	 * 获取药品处方明细后
	 */
	private void afterPrescriptionDetailLoaded(Object obj) {
		// Clears and refills the existing list rather than assigning a new one, which keeps the
		// adapter and the request threads on the same instance.
		if (mPrescribeList == null) {
			mPrescribeList = new ArrayList<Drug>();
		}
		mPrescribeList.clear();
		mPrescribeList.addAll((List<Drug>) obj);
		mPrescribeAdapter.notifyDataSetChanged();
	}

	/**
	 * 搜索药品后
	 */
	private void afterSearchDrugs(Object obj) {
		if (obj == null) {
			return;
		}
		// Re-attaching the adapter before refilling makes the horizontal list rebuild with the new
		// results.
		mListViewDrug.setAdapter(mDrugAdapter);
		LinkedList<Drug> list = (LinkedList<Drug>) obj;
		mDrugList.clear();
		mDrugList.addAll(list);
		mDrugAdapter.notifyDataSetChanged();
	}

	/**
	 * 中药常用处方编辑
	 */
	private void editCommonPrescription(Object obj) {
		// Returns the server's prescription id together with the entered name as the result, then
		// closes; a null id leaves the screen open.
		if (obj == null) {
			return;
		}
		// 添加常用处方返回值
		String prescriptionId = (String) obj;
		Intent intentCommonPrescription = new Intent();
		intentCommonPrescription.putExtra("id", prescriptionId);
		intentCommonPrescription.putExtra("name", prescriptionName);
		setResult(RESULT_OK, intentCommonPrescription);
		finish();
	}

	/**
	 * 刷新列表
	 * @param index 刷新item位置
	 */
	private void refreshListView(int index) {
		mListViewPrescribe.setSelection(index);
	}

	/**
	 * 更新列表数据
	 */
	@Override
	public void onClick(View v) {
		// Only refreshes the prescription rows; it is separate from the ViewInject-bound click
		// method above.
		mPrescribeAdapter.notifyDataSetChanged();
	}

	/**
	 * 处方名称输入框
	 */
	private void showPrescriptionNameInputDialog(String title, String content) {
		// On confirm, a non-empty name starts EditPrescriptionThread when updating and
		// AddPrescriptionThread otherwise; an empty name only shows a toast. The dialog closes in
		// both cases, and the request's result comes back as message 3 or 5.
		dialogInput = new DialogInput(context, title, content, null, null, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.rl_cancel:
						dialogInput.dismiss();
						break;
					case R.id.rl_confirm:
						prescriptionName = dialogInput.getContent();
						if (prescriptionName != null && prescriptionName.length() > 0) {
							if (isUpdatePrescribe) {
								// 编辑常用处方请求
								new EditPrescriptionThread().start();
							} else {
								// 添加常用处方请求
								new AddPrescriptionThread().start();
							}
						} else {
							Toast.makeText(PrescribeAdjustZYActivity.this, "处方名称不能为空", Toast.LENGTH_SHORT).show();
						}
						dialogInput.dismiss();
						break;
				}
			}
		});
		dialogInput.show();
	}

	/**
	 * 通知服务器添加常用处方收藏
	 */
	private class AddPrescriptionThread extends Thread {
		/**
		 * Sends drugType, the doctor account, the entered name and the list as drug JSON. An "ACK"
		 * reply's "result" id goes to message 3; any other reply with a non-empty "errorMsg" goes
		 * to message 5; exceptions are only printed.
		 */
		@Override
		public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("drugType", drugType);
				Log.e("drugType", drugType);
				map.put("doctorAccountNo", doctorAccountNo);
				Log.e("doctorAccountNo", doctorAccountNo);
				map.put("prescriptionName", prescriptionName);
				Log.e("prescriptionName", prescriptionName);
				map.put("dataJson", JsonUtil.getDrugJson(mPrescribeList));
				Log.e("dataJson", JsonUtil.getDrugJson(mPrescribeList));
				WebRequestUtils web = WebRequestUtils.getInstance(getApplicationContext());
				String url = "https://m.pharmacy.example/gateway/addCommonPrescription.action";
				String result = web.synPost(url, map);
				if (result != null && result.length() > 0) {
					Log.e("添加常用处方返回值", result);
					JSONObject json = new JSONObject(result);
					String errorCode = json.getString("errorCode");
					if (errorCode != null && errorCode.equals("ACK")) {
						// This local prescriptionId shadows the field, so the field is not changed
						// by the reply.
						String prescriptionId = json.getString("result");
						Message message = handler.obtainMessage(3);
						message.obj = prescriptionId;
						message.sendToTarget();
					} else if (json.has("errorMsg")) {
						String errorMsg = json.getString("errorMsg");
						if (errorMsg != null && errorMsg.length() > 0) {
							Message message = handler.obtainMessage(5);
							message.obj = errorMsg;
							message.sendToTarget();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	/**
	 * 通知服务器编辑常用处方收藏
	 */
	private class EditPrescriptionThread extends Thread {
		/**
		 * Same flow as AddPrescriptionThread, but it identifies the stored prescription by the
		 * prescriptionId field and sends no drugType.
		 */
		@Override
		public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("doctorPrescriptionId", prescriptionId);
				Log.e("doctorPrescriptionId", prescriptionId);
				map.put("doctorAccountNo", doctorAccountNo);
				Log.e("doctorAccountNo", doctorAccountNo);
				map.put("prescriptionName", prescriptionName);
				Log.e("prescriptionName", prescriptionName);
				map.put("dataJson", JsonUtil.getDrugJson(mPrescribeList));
				Log.e("dataJson", JsonUtil.getDrugJson(mPrescribeList));
				WebRequestUtils web = WebRequestUtils.getInstance(getApplicationContext());
				String url = "https://m.pharmacy.example/gateway/editCommonPrescription.action";
				String result = web.synPost(url, map);
				if (result != null && result.length() > 0) {
					Log.e("编辑常用处方返回值", result);
					JSONObject json = new JSONObject(result);
					String errorCode = json.getString("errorCode");
					if (errorCode != null && errorCode.equals("ACK")) {
						String prescriptionId = json.getString("result");
						Message message = handler.obtainMessage(3);
						message.obj = prescriptionId;
						message.sendToTarget();
					} else if (json.has("errorMsg")) {
						String errorMsg = json.getString("errorMsg");
						if (errorMsg != null && errorMsg.length() > 0) {
							Message message = handler.obtainMessage(5);
							message.obj = errorMsg;
							message.sendToTarget();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	/**
	 * 获取药方明细
	 */
	private class GetPrescriptionDetailThread extends Thread {
		/**
		 * Fetches a stored prescription by id and reads its "prescription.items". qty and itemId
		 * are required for each item, opt follows the same rule as the search, and "par" is not
		 * read here.
		 */
		@Override
		public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("doctorAccountNo", doctorAccountNo);
				map.put("prescriptionId", prescriptionId);
				Log.e("prescriptionId", prescriptionId);
				WebRequestUtils web = WebRequestUtils.getInstance(getApplicationContext());
				String url = "https://m.pharmacy.example/gateway/getPrescriptionDetail.action";
				String result = web.synPost(url, map);
				if (result != null && result.length() > 0) {
					Log.e("获取处方药品明细返回值", result);
					JSONObject json = new JSONObject(result);
					String errorCode = json.getString("errorCode");
					if (errorCode != null && errorCode.equals("ACK")) {
						JSONObject object = json.getJSONObject("prescription");
						JSONArray jArray = object.getJSONArray("items");
						List<Drug> list = new ArrayList<Drug>();
						// A null items array gives an empty list, so message 1 then clears the
						// prescription list.
						if (jArray != null) {
							int size = jArray.length();
							if (size > 0) {
								for (int i = 0; i < size; i++) {
									JSONObject job = jArray.getJSONObject(i);
									if (job != null) {
										Drug drug = new Drug();
										drug.setItemId(job.getInt("itemId"));
										drug.setDrugId(job.getString("drugId"));
										drug.setDrugName(job.getString("drugName"));
										if (drugType.equals("KLJ") && job.has("spec")) {
											drug.setOpt(job.getString("spec"));
										} else if (!job.has("opt") || "".equals(job.getString("opt"))) {
											drug.setOpt("常规");
										} else {
											drug.setOpt(job.getString("opt"));
										}
										drug.setUnit(job.getString("unit"));
										drug.setQty(job.getInt("qty"));
										if (job.has("takeUnit")) {
											drug.setTakeUnit(job.getString("takeUnit"));
										}
										if (job.has("unitPrice")) {
											drug.setUnitPrice(job.getDouble("unitPrice"));
										}
										list.add(drug);
									}
								}
							}
						}
						// Message 1 replaces the shared list in place on the main thread, so the
						// adapter built in initView keeps pointing at the same instance.
						handler.obtainMessage(1, list).sendToTarget();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	/**
	 * 获取历史药方明细
	 */
	private class GetDoctorPatientPrescriptionThread extends Thread {
		/**
		 * Same as the detail fetch, but it reads "patientPrescription" from the history endpoint
		 * and also copies an optional "par"; a missing "items" array throws and is only printed.
		 */
		@Override
		public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("doctorAccountNo", doctorAccountNo);
				Log.e("doctorAccountNo", doctorAccountNo);
				map.put("prescriptionId", prescriptionId);
				Log.e("prescriptionId", prescriptionId);
				WebRequestUtils web = WebRequestUtils.getInstance(getApplicationContext());
				String url = "https://m.pharmacy.example/gateway/getDoctorPatientPrescriptionDetail.action";
				String result = web.synPost(url, map);
				if (result != null && result.length() > 0) {
					Log.e("获取处方药品明细返回值", result);
					JSONObject json = new JSONObject(result);
					String errorCode = json.getString("errorCode");
					if (errorCode != null && errorCode.equals("ACK")) {
						JSONObject object = json.getJSONObject("patientPrescription");
						JSONArray jArray = object.getJSONArray("items");
						List<Drug> list = new ArrayList<Drug>();
						int size = jArray.length();
						if (size > 0) {
							for (int i = 0; i < size; i++) {
								JSONObject job = jArray.getJSONObject(i);
								if (job != null) {
									Drug drug = new Drug();
									drug.setItemId(job.getInt("itemId"));
									drug.setDrugId(job.getString("drugId"));
									drug.setDrugName(job.getString("drugName"));
									if (drugType.equals("KLJ") && job.has("spec")) {
										drug.setOpt(job.getString("spec"));
									} else if (!job.has("opt") || "".equals(job.getString("opt"))) {
										drug.setOpt("常规");
									} else {
										drug.setOpt(job.getString("opt"));
									}
									drug.setUnit(job.getString("unit"));
									drug.setQty(job.getInt("qty"));
									if (job.has("par")) {
										drug.setPar(job.getInt("par"));
									}
									if (job.has("takeUnit")) {
										drug.setTakeUnit(job.getString("takeUnit"));
									}
									if (job.has("unitPrice")) {
										drug.setUnitPrice(job.getDouble("unitPrice"));
									}
									list.add(drug);
								}
							}
						}
						// Message 1 clears and refills the list on the main thread rather than
						// reassigning it, so the prescription adapter, which holds this same list,
						// sees the loaded items.
						handler.obtainMessage(1, list).sendToTarget();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}
}
