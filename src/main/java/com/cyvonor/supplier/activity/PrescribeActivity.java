/*
 * Runs a prescribing screen with three tabs: two show prescription catalogs, and the third lets
 * the doctor pick boxed medicines into a cart. A left list picks a category, and a right list
 * shows either Catalog rows (AdapterRight over mCataLogList) or Medicine rows (DrugBuyAdapter).
 * Worker threads post form requests, store parsed results in listMap or the medicine list fields,
 * drop their key from loadingStr and message the handler. The handler then rebuilds the right list
 * on the UI thread for whatever left position is selected at that moment. The adjust, history and
 * confirmation screens open with request code 27, and an OK result from any of them is passed back
 * before this screen closes.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.Catalog;
import com.cyvonor.model.CatalogList;
import com.cyvonor.model.Medicine;
import com.cyvonor.model.MedicineList;
import com.cyvonor.model.PrescriptionList;
import com.cyvonor.util.WebRequestUtils;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrescribeActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	@ViewInject(click = "click", id = R.id.toback)
	private ImageView goBackIv;
	@ViewInject(id = R.id.listview_left)
	private ListView mListViewLeft;
	@ViewInject(id = R.id.listview_right)
	private ListView mListViewRight;
	@ViewInject(id = R.id.radio_1)
	private RadioButton radio1;
	@ViewInject(id = R.id.radio_2)
	private RadioButton radio2;
	@ViewInject(id = R.id.radio_3)
	private RadioButton radio3;
	@ViewInject(click = "click", id = R.id.history)
	private TextView historyTV;
	@ViewInject(id = R.id.select_iv_1)
	private View selectIV1;
	@ViewInject(id = R.id.select_iv_2)
	private View selectIV2;
	@ViewInject(id = R.id.select_iv_3)
	private View selectIV3;
	@ViewInject(id = R.id.unread_msg_number)
	private TextView mCartCountTV;
	@ViewInject(id = R.id.total_tv)
	private TextView mTotalTV;
	@ViewInject(click = "click", id = R.id.done_btn)
	private Button mDoneBtn;
	@ViewInject(id = R.id.buy_rl)
	private RelativeLayout mBuyRL;
	@ViewInject(id = R.id.search_edittext)
	private EditText mSearchET;

	private List<String> mLeftList;
	private AdapterLeft mAdapterLeft;
	private AdapterRight mAdapterRight;
	/**
	 * Working list that AdapterRight shows. It is the same object for the screen's whole life, so
	 * it is refilled with clear and addAll copies from listMap and never replaced by a cached
	 * list; clearing it therefore leaves the cache intact.
	 */
	private List<Catalog> mCataLogList;
	/**
	 * Cache of right-hand lists by key: "new"+drugType for the built-in new-prescription rows,
	 * "common"+drugType for the doctor's saved prescriptions, the bare drugType for its catalog
	 * list, and a catalogId for that catalog's prescriptions.
	 */
	private Map<String, ArrayList<Catalog>> listMap;
	/**
	 * The intent that started this screen, reused to launch every child screen, so extras put for
	 * one launch stay on it for later ones.
	 */
	private Intent intent;
	private String drugType = "";
	private TextWatcher watcher1;
	private TextWatcher watcher2;
	private String doctorAccountNo;
	/**
	 * Keys of requests in flight, checked before starting a fetch so a repeated tap does not send
	 * the same request twice. Every worker removes its key when it ends, whether on success, a
	 * non-ACK reply or an exception, so a failed load can be retried.
	 */
	private ArrayList<String> loadingStr;
	/**
	 * Medicine lists for the three ZCY left positions: the list from GetDoctorDrugsThread, the ZCY
	 * catalog and the XY catalog. Workers replace these references rather than filling the lists.
	 */
	private List<Medicine> mMedicineList0;
	private List<Medicine> mMedicineList1;
	private List<Medicine> mMedicineList2;
	/**
	 * Medicines with a count above zero; a medicine is added when its count goes from 0 to 1 and
	 * removed when it drops back to 0.
	 */
	private List<Medicine> mMedicineCart;
	/**
	 * Result buffer shared by both search watchers, cleared and refilled on each non-empty query.
	 */
	private List<Medicine> mMedicineListShow;
	private DrugBuyAdapter mMedicineAdapter;

	/**
	 * Handler created with the activity on the main thread, so workers post here and all view
	 * updates run on the UI thread. Message 1 shows a catalog list that has just been cached;
	 * message 2 shows the medicine list for the selected ZCY position.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Selection 1 means the common prescriptions. This branch reads the cache under
				// the activity's current drugType, whichever tab the request was made for.
				if (mAdapterLeft.getSelection() == 1) {
					if (listMap.containsKey("common" + drugType)) {
						mCataLogList.clear();
						mCataLogList.addAll(listMap.get("common" + drugType));
						mAdapterRight = new AdapterRight(PrescribeActivity.this, mCataLogList);
						// Inside this branch checkedPosition is always 1, so the trailing add row
						// appears only for ZY and KLJ.
						if (mAdapterLeft.checkedPosition == 1 && (drugType.equals("ZY") || drugType.equals("KLJ"))) {
							mAdapterRight.setHasAdd(true);
						} else {
							mAdapterRight.setHasAdd(false);
						}
						mListViewRight.setAdapter(mAdapterRight);
					}
				} else {
					// Replies from GetDoctorPrescriptionThread carry no obj and stop here. Catalog
					// and prescription replies name their cache key in obj and are shown only
					// while position 2 is selected.
					if (msg.obj != null && msg.obj instanceof String) {
						if (mAdapterLeft.getSelection() == 2) {
							String key = (String) msg.obj;
							if (listMap.containsKey(key)) {
								mCataLogList.clear();
								mCataLogList.addAll(listMap.get(key));
								mAdapterRight = new AdapterRight(PrescribeActivity.this, mCataLogList);
								mAdapterRight.setHasAdd(false);
								mListViewRight.setAdapter(mAdapterRight);
							}
						}
					}
				}
				break;
			case 2:
				// Workers replace mMedicineList0..2 with new list objects, so a new DrugBuyAdapter
				// is needed to show them; notifying the old adapter would keep showing the old
				// list.
				if (drugType != null && drugType.equals("ZCY")) {
					if (mAdapterLeft.getSelection() == 0) {
						mMedicineAdapter = new DrugBuyAdapter(PrescribeActivity.this, mMedicineList0);
						mListViewRight.setAdapter(mMedicineAdapter);
					} else if (mAdapterLeft.getSelection() == 1) {
						mMedicineAdapter = new DrugBuyAdapter(PrescribeActivity.this, mMedicineList1);
						mListViewRight.setAdapter(mMedicineAdapter);
					} else if (mAdapterLeft.getSelection() == 2) {
						mMedicineAdapter = new DrugBuyAdapter(PrescribeActivity.this, mMedicineList2);
						mListViewRight.setAdapter(mMedicineAdapter);
					}
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_prescribe);
		// initData must run first, because initView fills mLeftList, reads listMap and relies on
		// the lists and watchers built there.
		initData();
		initView();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	private void initData() {

		intent = getIntent();
		String doctorAccountNo = intent.getStringExtra("doctorAccountNo");
		this.doctorAccountNo = doctorAccountNo;
		mLeftList = new ArrayList<String>();
		mCataLogList = new ArrayList<Catalog>();
		// The built-in ZY rows carry the prescription id "new", which the right-list click handler
		// turns into a new prescription; KLJ gets a single row of its own.
		ArrayList<Catalog> tempList = new ArrayList<Catalog>();
		Catalog zhongyao = new Catalog();
		zhongyao.setName("汤剂");
		zhongyao.setPrescriptionId("new");
		tempList.add(zhongyao);
		Catalog xiyao = new Catalog();
		xiyao.setName("丸药");
		xiyao.setPrescriptionId("new");
		tempList.add(xiyao);
		Catalog caiyao = new Catalog();
		caiyao.setName("膏方");
		caiyao.setPrescriptionId("new");
		tempList.add(caiyao);
		// A copy of the rows goes into mCataLogList, so clearing it later leaves listMap["newZY"]
		// whole.
		mCataLogList.addAll(tempList);
		listMap = new HashMap<String, ArrayList<Catalog>>();
		listMap.put("newZY", tempList);
		ArrayList<Catalog> tempList2 = new ArrayList<Catalog>();
		Catalog caiyao2 = new Catalog();
		caiyao2.setName("颗粒剂");
		caiyao2.setPrescriptionId("new");
		tempList2.add(caiyao2);
		listMap.put("newKLJ", tempList2);

		mMedicineList0 = new ArrayList<Medicine>();
		mMedicineList1 = new ArrayList<Medicine>();
		mMedicineList2 = new ArrayList<Medicine>();
		mMedicineCart = new ArrayList<Medicine>();
		mMedicineListShow = new ArrayList<Medicine>();

		loadingStr = new ArrayList<String>();

		watcher1 = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The trimmed query is upper-cased, then matched as a substring of name, pin yin
				// or fast code; for the query " ab " the text "AB" is searched. An empty query
				// restores the whole ZCY catalog list.
				String key = s.toString().trim().toUpperCase();
				if (key != null && key.length() > 0) {
					mMedicineListShow.clear();
					for (Medicine item : mMedicineList1) {
						if (item.getName().contains(key) || item.getPinYin().contains(key)
								|| item.getFastCode().contains(key)) {
							// Group header rows are dropped from results, so a filtered list shows
							// only pickable medicines.
							if (!item.isGroup()) {
								mMedicineListShow.add(item);
							}
						}
					}
					mMedicineAdapter = new DrugBuyAdapter(PrescribeActivity.this, mMedicineListShow);
					mListViewRight.setAdapter(mMedicineAdapter);
				} else {
					mMedicineAdapter = new DrugBuyAdapter(PrescribeActivity.this, mMedicineList1);
					mListViewRight.setAdapter(mMedicineAdapter);
				}
			}
		};
		watcher2 = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Same filter as watcher1, applied to the XY list in mMedicineList2.
				String key = s.toString().trim().toUpperCase();
				if (key != null && key.length() > 0) {
					mMedicineListShow.clear();
					for (Medicine item : mMedicineList2) {
						if (item.getName().contains(key) || item.getPinYin().contains(key)
								|| item.getFastCode().contains(key)) {
							if (!item.isGroup()) {
								mMedicineListShow.add(item);
							}
						}
					}
					mMedicineAdapter = new DrugBuyAdapter(PrescribeActivity.this, mMedicineListShow);
					mListViewRight.setAdapter(mMedicineAdapter);
				} else {
					mMedicineAdapter = new DrugBuyAdapter(PrescribeActivity.this, mMedicineList2);
					mListViewRight.setAdapter(mMedicineAdapter);
				}
			}
		};
	}

	private void initView() {
		// 初始化radio
		radio1.setChecked(true);
		selectIV1.setBackgroundColor(Color.GREEN);
		drugType = "ZY";
		mLeftList.add("新开处方");
		mLeftList.add("常用处方");
		mLeftList.add("按功效");
		mAdapterLeft = new AdapterLeft(this, mLeftList);
		mAdapterLeft.setSelection(0);
		mListViewLeft.setAdapter(mAdapterLeft);
		// Changes what the right list shows. On the ZCY tab it swaps the medicine adapter and the
		// search watcher. On the other tabs it refills mCataLogList from cache, or starts the
		// matching fetch, whose handler message fills the list later.
		mListViewLeft.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mAdapterLeft.setSelection(position);
				mAdapterLeft.notifyDataSetChanged();
				if (drugType.equals("ZCY")) {
					if (position == 0) {
						mSearchET.setVisibility(View.GONE);
						mSearchET.removeTextChangedListener(watcher1);
						mSearchET.removeTextChangedListener(watcher2);
						mMedicineAdapter = new DrugBuyAdapter(PrescribeActivity.this, mMedicineList0);
						mListViewRight.setAdapter(mMedicineAdapter);
						// Position 0 fetches only when its list is empty and no ZCY0 fetch is
						// pending; positions 1 and 2 follow the same rule with ZCY1 and ZCY2.
						if (mMedicineList0.size() == 0) {
							if (!loadingStr.contains("ZCY0")) {
								// 读取数据
								loadingStr.add("ZCY0");
								new GetDoctorDrugsThread().start();
							}
						}
					} else if (position == 1) {
						mSearchET.setVisibility(View.VISIBLE);
						mSearchET.removeTextChangedListener(watcher2);
						// The text is cleared before watcher1 is attached, so the ZCY list does
						// not start out filtered by a query typed for the XY list.
						mSearchET.setText("");
						mSearchET.addTextChangedListener(watcher1);
						mMedicineAdapter = new DrugBuyAdapter(PrescribeActivity.this, mMedicineList1);
						mListViewRight.setAdapter(mMedicineAdapter);
						if (mMedicineList1.size() == 0) {
							if (!loadingStr.contains("ZCY1")) {
								// 读取数据
								loadingStr.add("ZCY1");
								new GetAllDrugsThread("ZCY").start();
							}
						}
					} else if (position == 2) {
						mSearchET.setVisibility(View.VISIBLE);
						mSearchET.removeTextChangedListener(watcher1);
						mSearchET.setText("");
						mSearchET.addTextChangedListener(watcher2);
						mMedicineAdapter = new DrugBuyAdapter(PrescribeActivity.this, mMedicineList2);
						mListViewRight.setAdapter(mMedicineAdapter);
						if (mMedicineList2.size() == 0) {
							if (!loadingStr.contains("ZCY2")) {
								// 读取数据
								loadingStr.add("ZCY2");
								new GetAllDrugsThread("XY").start();
							}
						}
					}
				} else {
					if (position == 0) {
						// Position 0 shows the built-in new-prescription rows, with no add row.
						mCataLogList.clear();
						mCataLogList.addAll(listMap.get("new" + drugType));
						mAdapterRight.setHasAdd(false);
						mAdapterRight.notifyDataSetChanged();
					} else {
						// Position 1 reads the key "common"+drugType and position 2 the bare
						// drugType; on the KLJ tab these are "commonKLJ" and "KLJ".
						String key = position == 1 ? "common" : "";
						key += drugType;
						if (listMap.containsKey(key)) {
							mCataLogList.clear();
							mCataLogList.addAll(listMap.get(key));
							if (mAdapterLeft.checkedPosition == 1 && (drugType.equals("ZY") || drugType.equals("KLJ"))) {
								mAdapterRight.setHasAdd(true);
							} else {
								mAdapterRight.setHasAdd(false);
							}
							mAdapterRight.notifyDataSetChanged();
						} else {
							// When the list is not cached, position 1 requests the common list and
							// position 2 the catalog list for drugType, the latter only when
							// loadingStr does not already hold that key.
							if (position == 1) {
								loadingStr.add("common" + drugType);
								// 读取数据
								new GetDoctorPrescriptionThread().start();
							} else if (!loadingStr.contains(key)) {
								if (position > 0) {
									// 读取数据
									loadingStr.add(key);
									new GetCataLogsThread(true, drugType).start();
								}
							}
						}
					}
				}

			}
		});
		// AdapterRight starts over mCataLogList, which initData filled with the three "new" ZY
		// rows.
		mAdapterRight = new AdapterRight(this, mCataLogList);
		mAdapterRight.setHasAdd(false);
		mListViewRight.setAdapter(mAdapterRight);
		mListViewRight.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// On the ZCY tab the rows are medicines, handled by their plus and minus buttons
				// in onClick.
				if (drugType.equals("ZCY")) {
					return;
				}
				// A position past the end of mCataLogList can only be the add row that
				// AdapterRight appends when hasAdd is set.
				if (position < mCataLogList.size()) {
					Catalog item = mCataLogList.get(position);
					String key = item.getCatalogId();
					if (item.getPrescriptionId() != null && item.getPrescriptionId().length() > 0) {
						// Rows with id "new" open a blank prescription. processingWay is the row
						// index, except that index 2 sends 3, so 汤剂 sends 0, 丸药 sends 1 and 膏方
						// sends 3; the single KLJ row sends 0.
						if (item.getPrescriptionId().equals("new")) {
							intent.putExtra("drugType", drugType);
							intent.putExtra("isNew", true);
							if (position == 2) {
								intent.putExtra("processingWay", 3);
							} else {
								intent.putExtra("processingWay", position);
							}
							intent.setClass(PrescribeActivity.this, PrescribeAdjustActivity.class);
							startActivityForResult(intent, 27);
						} else {
							// 根据id读取结果
							intent.putExtra("prescriptionId", item.getPrescriptionId());
							intent.putExtra("drugType", drugType);
							intent.putExtra("isNew", false);
							intent.putExtra("processingWay", item.getProcessingWay());
							intent.setClass(PrescribeActivity.this, PrescribeAdjustActivity.class);
							startActivityForResult(intent, 27);
						}
					} else {
						// 更新右侧列表供点击
						if (key != null && key.length() > 0) {
							if (listMap.containsKey(key)) {
								mCataLogList.clear();
								mCataLogList.addAll(listMap.get(key));
								mAdapterRight.notifyDataSetChanged();
							} else {
								// Rows with a catalogId but no prescription id act as folders. The
								// list empties at once, and GetPrescriptionThread caches the
								// prescriptions under that catalogId; message 1 then shows them if
								// position 2 is still selected.
								if (!loadingStr.contains(key)) {
									mCataLogList.clear();
									mAdapterRight.notifyDataSetChanged();
									loadingStr.add(key);
									new GetPrescriptionThread(key).start();
								}
							}
						}
					}
				} else {
					// The add row opens the adjust screen with request code 1, whose result is
					// added to the common list in onActivityResult.
					intent.putExtra("drugType", drugType);
					intent.putExtra("isNew", true);
					intent.putExtra("addCommon", true);
					intent.setClass(PrescribeActivity.this, PrescribeAdjustActivity.class);
					startActivityForResult(intent, 1);
				}
			}
		});
		// 刚进来，显示药方开头，其他的处方讲会缓存，除非点击常用药方
		loadingStr.add(drugType);
		// Startup fetches for the ZY tab: its catalog list under the key "ZY" and the common list
		// under "commonZY". Each is marked pending first, so a left tap made meanwhile does not
		// start a second catalog request.
		new GetCataLogsThread(true, drugType).start();

		loadingStr.add("common" + drugType);
		// 读取数据
		new GetDoctorPrescriptionThread().start();

		selectIV2.setBackgroundColor(Color.TRANSPARENT);
		selectIV3.setBackgroundColor(Color.TRANSPARENT);
		radio1.setOnCheckedChangeListener(this);
		radio2.setOnCheckedChangeListener(this);
		radio3.setOnCheckedChangeListener(this);

	}

	/**
	 * Click target named in the ViewInject annotations for the back arrow, the history link and
	 * the done button.
	 */
	public void click(View arg0) {
		switch (arg0.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.history:
			// 历史处方
			intent.setClass(PrescribeActivity.this, PrescribeHistoryActivity.class);
			startActivityForResult(intent, 27);
			break;
		case R.id.done_btn:
			int amount = 0;
			// Sums box counts across the cart; two of one drug and one of another gives 3. With
			// nothing picked, a toast is shown instead of leaving.
			for (Medicine item : mMedicineCart) {
				amount += item.getQty();
			}
			if (amount < 1) {
				Toast.makeText(PrescribeActivity.this, "请选择药品", Toast.LENGTH_SHORT).show();
			} else {
				// 跳转到确认药品页面
				intent.putExtra("drugType", drugType);
				intent.setClass(PrescribeActivity.this, PrescribeConfirmMedicineActivity.class);
				// The cart list is put as a Serializable extra, so its Medicine items reach the
				// confirmation screen with their counts.
				intent.putExtra("list", (Serializable) mMedicineCart);
				startActivityForResult(intent, 27);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 1 is the add-common flow. A returned name and id become a new prescription row both
		// on screen and in the cached common list; these are two distinct lists, and each needs
		// the row.
		if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
			String name = data.getStringExtra("name");
			String id = data.getStringExtra("id");
			if (name != null && name.length() > 0 && id != null && id.length() > 0) {
				Catalog item = new Catalog();
				item.setName(name);
				item.setPrescriptionId(id);
				mCataLogList.add(item);
				mAdapterRight.notifyDataSetChanged();
				listMap.get("common" + drugType).add(item);
			}
		} else if (requestCode == 27 && resultCode == RESULT_OK) {
			// Code 27 covers the adjust, history and confirmation screens; an OK result is passed
			// up unchanged and this screen closes.
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == radio1) {
			if (isChecked) {
				selectIV1.setBackgroundColor(Color.GREEN);
				mBuyRL.setVisibility(View.GONE);
				mCartCountTV.setVisibility(View.GONE);
				drugType = "ZY";
				// 设置左侧listview的内容和右侧listview的内容
				mLeftList.clear();
				mLeftList.add("新开处方");
				mLeftList.add("常用处方");
				mLeftList.add("按功效");

				// Counts are zeroed as well as the cart cleared, because the Medicine objects stay
				// in the medicine lists and would otherwise show their old counts when the ZCY tab
				// returns.
				for (Medicine item : mMedicineCart) {
					item.setQty(0);
				}
				mMedicineCart.clear();
				mAdapterLeft.setSelection(0);
				mAdapterLeft.notifyDataSetChanged();
				mCataLogList.clear();
				mCataLogList.addAll(listMap.get("new" + drugType));
				mAdapterRight = new AdapterRight(this, mCataLogList);
				mAdapterRight.setHasAdd(false);
				mListViewRight.setAdapter(mAdapterRight);
			} else {
				selectIV1.setBackgroundColor(Color.TRANSPARENT);
			}
		} else if (buttonView == radio2) {
			if (isChecked) {
				selectIV2.setBackgroundColor(Color.GREEN);
				mBuyRL.setVisibility(View.GONE);
				mCartCountTV.setVisibility(View.GONE);
				drugType = "KLJ";
				// 设置左侧listview的内容和右侧listview的内容
				mLeftList.clear();
				mLeftList.add("新开处方");
				mLeftList.add("常用处方");
				mLeftList.add("按功效");
				for (Medicine item : mMedicineCart) {
					item.setQty(0);
				}
				mMedicineCart.clear();
				mAdapterLeft.setSelection(0);
				mAdapterLeft.notifyDataSetChanged();
				mCataLogList.clear();
				mCataLogList.addAll(listMap.get("new" + drugType));
				mAdapterRight = new AdapterRight(this, mCataLogList);
				mAdapterRight.setHasAdd(false);
				mListViewRight.setAdapter(mAdapterRight);
			} else {
				selectIV2.setBackgroundColor(Color.TRANSPARENT);
			}
		} else if (buttonView == radio3) {
			if (isChecked) {
				// Resets the shown total to 0 boxes; the cart itself is emptied when ZY or KLJ is
				// checked.
				mTotalTV.setText("共0盒药");
				selectIV3.setBackgroundColor(Color.GREEN);
				mSearchET.setVisibility(View.GONE);
				mBuyRL.setVisibility(View.VISIBLE);
				mCartCountTV.setVisibility(View.GONE);
				drugType = "ZCY";
				mBuyRL.setVisibility(View.VISIBLE);
				// 设置左侧listview的内容和右侧listview的内容
				mLeftList.clear();
				mLeftList.add("常用药");
				mLeftList.add("中西药及中成药");
				mLeftList.add("西药");
				mAdapterLeft.setSelection(0);
				mAdapterLeft.notifyDataSetChanged();
				mMedicineAdapter = new DrugBuyAdapter(this, mMedicineList0);
				mListViewRight.setAdapter(mMedicineAdapter);
				// Same lazy load as left position 0 on this tab.
				if (mMedicineList0.size() == 0) {
					if (!loadingStr.contains("ZCY0")) {
						// 读取数据
						loadingStr.add("ZCY0");
						new GetDoctorDrugsThread().start();
					}
				}
			} else {
				selectIV3.setBackgroundColor(Color.TRANSPARENT);
				// Hiding search and removing both watchers keeps typing on another tab from
				// replacing the catalog adapter with a medicine one.
				mSearchET.setVisibility(View.GONE);
				mSearchET.removeTextChangedListener(watcher1);
				mSearchET.removeTextChangedListener(watcher2);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getTag() != null && v.getTag() instanceof TextView) {
			TextView amountTV = (TextView) v.getTag();
			if (amountTV.getTag() != null && amountTV.getTag() instanceof Medicine) {
				Medicine m = (Medicine) amountTV.getTag();
				switch (v.getId()) {
				case R.id.minus_iv:
					// Minus never takes a count below 0; at 0 the medicine leaves the cart.
					if (m.getQty() > 0) {
						m.setQty(m.getQty() - 1);
						amountTV.setText("" + m.getQty());
					}
					if (m.getQty() == 0) {
						mMedicineCart.remove(m);
					}
					// Totals are recounted from the cart on every click rather than adjusted;
					// counts of 2 and 1 show "3" on the badge and 共3盒药.
					int num = 0;
					for (Medicine temp : mMedicineCart) {
						num += temp.getQty();
					}
					mCartCountTV.setText("" + num);
					mTotalTV.setText("共" + num + "盒药");
					if (mMedicineCart.size() == 0) {
						mCartCountTV.setVisibility(View.INVISIBLE);
					}
					break;
				case R.id.plus_iv:
					// A medicine joins the cart on its first box, so the cart holds each picked
					// medicine once.
					if (m.getQty() == 0) {
						mMedicineCart.add(m);
					}
					m.setQty(m.getQty() + 1);
					mCartCountTV.setVisibility(View.VISIBLE);
					int num2 = 0;
					for (Medicine temp : mMedicineCart) {
						num2 += temp.getQty();
					}
					mCartCountTV.setText("" + num2);
					mTotalTV.setText("共" + num2 + "盒药");
					amountTV.setText("" + m.getQty());
					break;
				default:
					break;
				}
			}
		}
	}

	// 获取左侧列表
	private class GetCataLogsThread extends Thread {
		/**
		 * True sends inputStr as catalogName and false sends it as parentId; every caller here
		 * passes true with the tab's drugType.
		 */
		private boolean isCataLogs;
		private String inputStr;

		GetCataLogsThread(boolean isCataLogs, String inputStr) {
			super();
			this.isCataLogs = isCataLogs;
			this.inputStr = inputStr;
		}

		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				if (isCataLogs) {
					params.put("catalogName", inputStr);
					Log.e("catalogName", inputStr);
				} else {
					params.put("parentId", inputStr);
					Log.e("parentId", inputStr);
				}

				WebRequestUtils instance = WebRequestUtils.getInstance(getApplicationContext());
				String url = "https://m.prescribe-server.example/gateway/getCatalogs.action";
				String result = instance.synPost(url, params);
				if (result != null && result.length() > 0) {

					Log.e("获取处方分类" + inputStr + "返回值", result);
					CatalogList catalogList = new Gson().fromJson(result, CatalogList.class);
					if (catalogList != null && catalogList.getErrorCode() != null
							&& catalogList.getErrorCode().equals("ACK")) {
						// The cache key is inputStr itself, which for the catalog call is the bare
						// drugType, matching the key left position 2 reads.
						listMap.put(inputStr, catalogList.getCatalogs());
						Message msg = handler.obtainMessage(1);
						msg.obj = inputStr;
						msg.sendToTarget();
					}
				}
				// The pending key is removed on every path, including a non-ACK reply, so a later
				// tap can retry.
				loadingStr.remove(inputStr);
			} catch (Exception e) {
				e.printStackTrace();
				loadingStr.remove(inputStr);
			}
			super.run();
		}
	}

	// 获取右侧列表
	private class GetPrescriptionThread extends Thread {
		private String inputStr;

		GetPrescriptionThread(String inputStr) {
			super();
			this.inputStr = inputStr;
		}

		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				// inputStr is a catalogId; its prescriptions are cached under that id and shown by
				// message 1 if position 2 is still selected.
				params.put("catalogId", inputStr);
				Log.e("catalogId", inputStr);
				WebRequestUtils instance = WebRequestUtils.getInstance(getApplicationContext());
				String url = "https://m.prescribe-server.example/gateway/getCatalogPrescriptions.action";
				String result = instance.synPost(url, params);
				if (result != null && result.length() > 0) {

					Log.e("获取处方分类" + inputStr + "返回值", result);
					PrescriptionList catalogList = new Gson().fromJson(result, PrescriptionList.class);
					if (catalogList != null && catalogList.getErrorCode() != null
							&& catalogList.getErrorCode().equals("ACK")) {
						listMap.put(inputStr, catalogList.getCatalogs());
						Message msg = handler.obtainMessage(1);
						msg.obj = inputStr;
						msg.sendToTarget();
					}
				}
				loadingStr.remove(inputStr);
			} catch (Exception e) {
				e.printStackTrace();
				loadingStr.remove(inputStr);
			}
			super.run();
		}
	}

	// 获取common右侧列表
	private class GetDoctorPrescriptionThread extends Thread {
		// the drug type on show when the request starts; the user may switch tabs before it answers
		private final String drugType = PrescribeActivity.this.drugType;

		@Override
		public void run() {
			// Builds the common list from the JSON "prescriptions" array. Each entry gives a
			// prescription id, a name and, if present, processingWay, which the right-list click
			// passes on when opening it.
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("doctorAccountNo", doctorAccountNo);
				Log.e("doctorAccountNo", doctorAccountNo);
				params.put("drugType", drugType);
				Log.e("drugType", drugType);
				WebRequestUtils instance = WebRequestUtils.getInstance(getApplicationContext());
				String url = "https://m.prescribe-server.example/gateway/getDoctorPrescriptions.action";
				String result = instance.synPost(url, params);
				if (result != null && result.length() > 0) {

					Log.e("获取处方分类common" + drugType + "返回值", result);
					JSONObject jb = new JSONObject(result);
					String errorCode = jb.getString("errorCode");
					if (errorCode != null && errorCode.equals("ACK")) {
						JSONArray ja = jb.getJSONArray("prescriptions");
						ArrayList<Catalog> catalogs = new ArrayList<Catalog>();
						int length = ja.length();
						if (length > 0) {
							for (int i = 0; i < length; i++) {
								JSONObject jj = ja.getJSONObject(i);
								if (jj != null) {
									Catalog catalog = new Catalog();
									catalog.setPrescriptionId(jj.getString("prescriptionId"));
									catalog.setName(jj.getString("name"));
									if (jj.has("processingWay")) {
										catalog.setProcessingWay(jj.getInt("processingWay"));
									}
									catalogs.add(catalog);
								}
							}
						}
						// An ACK with an empty array still caches an empty list, so later taps
						// show it from cache instead of fetching again. Caching under the captured
						// drugType keeps a late reply under the tab it was requested for.
						listMap.put("common" + drugType, catalogs);
						// Carries no obj, so the handler shows this list only while left position
						// 1 is selected.
						Message msg = handler.obtainMessage(1);
						msg.sendToTarget();
					}
				}
				loadingStr.remove("common" + drugType);
			} catch (Exception e) {
				e.printStackTrace();
				loadingStr.remove("common" + drugType);
			}
			super.run();
		}
	}

	/**
	 * Draws the left category list. The row at checkedPosition is white with green text and a
	 * visible divider; the rest are grey with black text. The outer class reads checkedPosition
	 * directly as well as through getSelection.
	 */
	private class AdapterLeft extends BaseAdapter {
		private List<String> list;
		private LayoutInflater inflater;
		/**
		 * Changed only by setSelection; callers must also call notifyDataSetChanged for the
		 * highlight to redraw.
		 */
		private int checkedPosition;

		AdapterLeft(Context c, List<String> list) {
			this.list = list;
			inflater = LayoutInflater.from(c);
			checkedPosition = 0;
		}

		int getSelection() {
			return checkedPosition;
		}

		void setSelection(int i) {
			checkedPosition = i;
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
		public int getCount() {
			if (list != null) {
				return list.size();
			} else {
				return 0;
			}

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_prescribe_left, null);
			}
			TextView textview = (TextView) convertView.findViewById(R.id.prescribe_tv);
			textview.setText(list.get(position));
			ImageView divider = (ImageView) convertView.findViewById(R.id.divider);
			if (checkedPosition == position) {
				convertView.setBackgroundColor(Color.WHITE);
				textview.setTextColor(getResources().getColor(R.color.green_button));
				divider.setVisibility(View.VISIBLE);
			} else {
				convertView.setBackgroundColor(getResources().getColor(R.color.bg_gray));
				textview.setTextColor(getResources().getColor(R.color.black));
				divider.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}
	}

	/**
	 * Shows Catalog names and, when hasAdd is set, one extra last row from a different layout that
	 * acts as the add button.
	 */
	private class AdapterRight extends BaseAdapter {
		private List<Catalog> list;
		private boolean hasAdd;
		private LayoutInflater inflater;

		AdapterRight(Context c, List<Catalog> list) {
			this.list = list;
			// Defaults to true; every construction in this class sets it before the adapter is
			// shown.
			hasAdd = true;
			inflater = LayoutInflater.from(c);
		}

		void setHasAdd(boolean hasAdd) {
			this.hasAdd = hasAdd;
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
		public int getCount() {
			// The row count is the list size plus one for the add row; 3 prescriptions with hasAdd
			// give 4 rows, the last at position 3.
			int i = 0;
			if (list != null) {
				i += list.size();
			}
			if (hasAdd) {
				i++;
			}
			return i;

		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Two view types keep recycled rows on the right layout. A row view is inflated only
			// once, so without them an add row could be reused as a name row.
			if (position < list.size()) {
				return 0;
			} else {
				return 1;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				if (getItemViewType(position) == 0) {
					convertView = inflater.inflate(R.layout.item_prescribe_right_more, null);
				} else {
					convertView = inflater.inflate(R.layout.item_new_prescription, null);
				}
			}
			if (getItemViewType(position) == 0) {
				Catalog catalog = list.get(position);
				TextView textview = (TextView) convertView.findViewById(R.id.prescribe_tv);
				if (catalog.getName() != null) {
					textview.setText(catalog.getName());
				} else {
					textview.setText("");
				}
			}
			return convertView;
		}
	}

	// 初始化所有药品
	private class GetAllDrugsThread extends Thread {
		/**
		 * Either ZCY or XY; it selects both the target list field and the pending key, ZCY1 or
		 * ZCY2.
		 */
		private String drugType;

		GetAllDrugsThread(String drugType) {
			super();
			this.drugType = drugType;
		}

		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("drugType", drugType);
				Log.e("drugType", drugType);
				params.put("doctorAccountNo", doctorAccountNo);
				Log.e("doctorAccountNo", doctorAccountNo);
				WebRequestUtils instance = WebRequestUtils.getInstance(getApplicationContext());
				String url = "https://m.prescribe-server.example/gateway/getCatalogDrugsByDrugTypeV2.action";
				String result = instance.synPost(url, params);
				if (result != null && result.length() > 0) {
					Log.e("获取" + drugType + "返回值", result);
					JSONObject jb = new JSONObject(result);
					if (jb.has("errorCode") && jb.getString("errorCode") != null
							&& jb.getString("errorCode").equals("ACK")) {
						JSONArray catalogs = jb.getJSONArray("catalogs");
						if (catalogs != null && catalogs.length() > 0) {
							int length = catalogs.length();
							Gson gson = new Gson();
							// a new list, so that the one the shown adapter holds does not change
							// under it; message 2 then shows the new one
							List<Medicine> medicines = new ArrayList<Medicine>();
							// Flattens catalogs into one list. Each named catalog adds a Medicine
							// built from its name ahead of its drugs, so [A:{d1,d2}, B:{d3}]
							// becomes A, d1, d2, B, d3. Catalogs without a name are skipped
							// together with their drugs.
							for (int i = 0; i < length; i++) {
								MedicineList ml = gson.fromJson(catalogs.getString(i), MedicineList.class);
								if (ml.getCatalogName() != null) {
									medicines.add(new Medicine(ml.getCatalogName()));
									medicines.addAll(ml.getDrugs());
								}
							}
							if (drugType.equals("ZCY")) {
								mMedicineList1 = medicines;
							} else if (drugType.equals("XY")) {
								mMedicineList2 = medicines;
							}
							// Sent only when the reply held at least one catalog. Otherwise the
							// list stays empty, so the next tap fetches again.
							handler.sendEmptyMessage(2);
						}
					}
				}
				if (drugType.equals("ZCY")) {
					loadingStr.remove("ZCY1");
				} else if (drugType.equals("XY")) {
					loadingStr.remove("ZCY2");
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (drugType.equals("ZCY")) {
					loadingStr.remove("ZCY1");
				} else if (drugType.equals("XY")) {
					loadingStr.remove("ZCY2");
				}
			}
			super.run();
		}
	}

	// 获取常用药品
	private class GetDoctorDrugsThread extends Thread {

		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("doctorAccountNo", doctorAccountNo);
				Log.e("doctorAccountNo", doctorAccountNo);
				// Reads the activity's drugType when the thread runs, not when it was created.
				params.put("drugType", drugType);
				Log.e("drugType", drugType);
				WebRequestUtils instance = WebRequestUtils.getInstance(getApplicationContext());
				String url = "https://m.prescribe-server.example/gateway/getDoctorPopDrugs.action";
				String result = instance.synPost(url, params);
				if (result != null && result.length() > 0) {
					Log.e("获取常用药返回值", result);
					MedicineList ml = new Gson().fromJson(result, MedicineList.class);
					if (ml.getErrorCode() != null && ml.getErrorCode().equals("ACK")) {
						// Replaces the list reference; message 2 then builds a new adapter for it.
						mMedicineList0 = ml.getDrugs();
						handler.sendEmptyMessage(2);
					}
				}
				loadingStr.remove("ZCY0");
			} catch (Exception e) {
				e.printStackTrace();
				loadingStr.remove("ZCY0");
			}
			super.run();
		}
	}

	/**
	 * Shows medicines as catalog-header rows and pickable rows with name, spec, count and plus and
	 * minus buttons. It reads the list it was given, so a replaced list field needs a new adapter.
	 */
	private class DrugBuyAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<Medicine> mList;

		DrugBuyAdapter(Context c, List<Medicine> list) {
			inflater = LayoutInflater.from(c);
			mList = list;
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
		public int getCount() {
			if (mList != null)
				return mList.size();
			else
				return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Header rows and pick rows use different layouts, so they report different view types
			// and recycled views stay matched.
			if (mList.get(position).isGroup()) {
				return 0;
			} else {
				return 1;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Medicine m = mList.get(position);
			if (m.isGroup()) {
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.adapter_prescribe_right_drug_group, null);
				}
				TextView catalogTV = (TextView) convertView.findViewById(R.id.contactitem_catalog);
				catalogTV.setText(m.getName());
			} else {
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.adapter_prescribe_right_drug_pick, null);
				}
				TextView nameTV = (TextView) convertView.findViewById(R.id.name);
				TextView formatTV = (TextView) convertView.findViewById(R.id.format);
				View minusIV = convertView.findViewById(R.id.minus_iv);
				View plusIV = convertView.findViewById(R.id.plus_iv);
				TextView amountTV = (TextView) convertView.findViewById(R.id.amount_tv);
				// Tags are reset on every bind, so a recycled row's buttons point at the medicine
				// now shown; onClick follows them from button to count view to Medicine.
				amountTV.setTag(m);
				minusIV.setTag(amountTV);
				plusIV.setTag(amountTV);
				minusIV.setOnClickListener(PrescribeActivity.this);
				plusIV.setOnClickListener(PrescribeActivity.this);
				if (m != null) {
					if (m.getName() != null) {
						nameTV.setText(m.getName());
					}
					if (m.getSpec() != null) {
						formatTV.setText(m.getSpec());
					}
					amountTV.setText("" + m.getQty());

				}

			}
			return convertView;
		}
	}
}
