/*
 * Binds a list of Drug items into grid rows whose layout depends on drugType and the preview flag,
 * both fixed at construction. ZY and KLJ get a compact name, quantity and note cell; other types
 * get a card with spec, supplier and price. In edit mode the card also has a usage line and a
 * take-times field. The take-times field and the plus and minus buttons write into the bound Drug,
 * and the buttons then send message 12 to the handler; tapping the usage row sends message 13 with
 * the drug id. The list is kept by reference, so these edits land in the caller's items.
 */
package com.cyvonor.supplier.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.model.Drug;
import com.cyvonor.supplier.activity.R;
import com.cyvonor.util.UtilString;

import java.util.List;

public class DrugSelectedGridAdapter extends BaseAdapter {

	/**
	 * Kept by reference; take-times edits are written into these items.
	 */
	private List<Drug> mData;// 定义数据。
	private Context context;
	/**
	 * Must be non-null, since getView compares it with equals on every call.
	 */
	private String drugType;
	/**
	 * Chooses the preview or edit card layout at inflation; when true, no edit listeners are
	 * attached.
	 */
	private boolean isPreview;
	/**
	 * Gets empty message 12 after plus or minus, and message 13 with "drugId" when the usage row
	 * is tapped.
	 */
	private Handler handler;

	private boolean showUsage = true;

	public DrugSelectedGridAdapter(Context context, List<Drug> data,
			String drugType, boolean preViewFlag, boolean usageFlag,
			Handler handler) {
		mData = data;
		this.context = context;
		this.drugType = drugType;
		this.isPreview = preViewFlag;
		this.handler = handler;
		this.showUsage = usageFlag;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Drug getItem(int position) {
		return mData.get(position);// 返回数据项
	}

	@Override
	public long getItemId(int position) {
		return position;// 返回数据项的id
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		View view;
		if (convertView == null) {
			holder = new ViewHolder();
			if (drugType.equals("ZY")
					|| drugType.equals("KLJ")) {
				view = View.inflate(parent.getContext(),R.layout.adapter_drug_grid_item, null);
				holder.tvDrugName = (TextView) view.findViewById(R.id.tv_drugname);
				holder.tvDrugQty = (TextView) view.findViewById(R.id.tv_drug_qty);
				holder.tvDrugOpt = (TextView) view.findViewById(R.id.tv_drug_opt);
				holder.ivDashLine = (ImageView)view.findViewById(R.id.iv_dash_line);
			} else {
				
				// Preview and edit cards are separate layouts; edit-only views are looked up only
				// in edit mode, so in preview those holder fields stay null and are never read.
				if(isPreview){
					view = View.inflate(parent.getContext(), R.layout.adapter_cy_drug_preview_grid_item, null);
				}else{
					view = View.inflate(parent.getContext(), R.layout.adapter_cy_drug_grid_item, null);
				}
				
				holder.tvDrugName = (TextView) view.findViewById(R.id.tv_drugname);
				holder.tvDrugQty = (TextView) view.findViewById(R.id.tv_drug_qty);
				holder.ivDashLine = (ImageView)view.findViewById(R.id.iv_dash_line);
				holder.tvSpec = (TextView) view.findViewById(R.id.tv_spec);
				holder.tvSupplier = (TextView) view.findViewById(R.id.tv_supplier);
				holder.tvUnitPrice = (TextView) view.findViewById(R.id.tv_unitprice);
				
				if(!isPreview){
					// 编辑模式
					holder.etUsage = (EditText) view.findViewById(R.id.et_usage_dosage);
					// Focusing the field selects its text, as tapping it does below.
					holder.etUsage.setSelectAllOnFocus(true);
					holder.tvUsageDosage = (TextView) view.findViewById(R.id.tv_usage_dosage);
					holder.rlTakeTimes = (RelativeLayout) view.findViewById(R.id.rl_taketimes);
					
					holder.rlPlus = (RelativeLayout)view.findViewById(R.id.rl_plus);
					holder.rlMinus = (RelativeLayout)view.findViewById(R.id.rl_minus);
					
					holder.tvOutOfStock = (TextView) view.findViewById(R.id.tv_outofstock);
					holder.tvTakeUnit = (TextView) view.findViewById(R.id.tv_take_unit);
					holder.tvTakeUnitLab = (TextView) view.findViewById(R.id.tv_take_unit_lab);
				}
			}
			view.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			view = convertView;
		}
		final Drug drug = mData.get(position);
		holder.tvDrugName.setText(drug.getDrugName().trim());

		if (drugType.equals("ZY")
				|| drugType.equals("KLJ")) {

			String dosageUnit = drug.getUnit();
			if (dosageUnit == null) {
				dosageUnit = " ";
			}
			holder.tvDrugQty.setText(drug.getQty() + dosageUnit);

			String opt = drug.getOpt();
			if (opt == null || opt.trim().equals("") || opt.equals("常规")) {
				opt = "";
			}
			holder.tvDrugOpt.setText(opt);

			// The last pair of items, or the lone last item, hides its dash line: 3 items hide
			// position 2, 4 items hide positions 2 and 3.
			int remainCount = getCount() % 2;
			remainCount = remainCount == 0 ? 2 : remainCount;
			if (position + 1 > getCount() - remainCount) {
				holder.ivDashLine.setVisibility(View.GONE);
			}
		} else {
			holder.tvDrugQty.setText(drug.getQty() + drug.getUnit());
			holder.tvSpec
					.setText("规格："
							+ (drug.getSpec() != null ? drug.getSpec() : ""));
			holder.tvSupplier.setText("厂商："
					+ (drug.getSupplier() != null ? drug.getSupplier() : ""));

			// A null price hides the label, and the else branch restores VISIBLE in case a reused
			// view was hidden; e.g. 8.0 shows 单价：8.0元.
			if (drug.getUnitPrice() == null) {
				holder.tvUnitPrice.setVisibility(View.GONE);
			} else {
				holder.tvUnitPrice.setVisibility(View.VISIBLE);
				holder.tvUnitPrice.setText("单价：" + drug.getUnitPrice() + "元");
			}

			{// 加使用说明

				String specialUsage = drug.getSpecialUsage();
				if (TextUtils.isEmpty(specialUsage)) {
					// When there is no special usage, usage and dosage are joined; a null part
					// is taken as empty.
					specialUsage = (drug.getUsage() == null ? "" : drug.getUsage())
							+ (drug.getDosage() == null ? "" : drug.getDosage());
				}

				if (!isPreview) {// 编辑可修改

					// The default take count shown when neither the usage text nor the drug gives
					// one.
					String qty = "0";
					if (TextUtils.isEmpty(specialUsage)) {
						specialUsage = "请选择服药次数";
					} else {
						String flag = "";
						// The full-width comma is checked first; the ASCII comma is used only when
						// it is absent.
						if (specialUsage.indexOf("，") >= 0) {
							flag = "，";
						} else if (specialUsage.indexOf(",") >= 0) {
							flag = ",";
						}

						if (!UtilString.isBlank(flag)) {
							// The text before the comma becomes the usage, and a number from the
							// text after it becomes the default count; String.split drops trailing
							// empty parts, so "A," yields only ["A"] and the count stays "0".
							String[] ss = specialUsage.split(flag);
							if (ss != null && ss.length > 0) {
								String usage = ss[0];
								specialUsage = usage;
								// 分隔符后可能没有内容
								if (ss.length > 1) {
									String qtyStr = ss[1];
									qty = UtilString.getNumberFromStr(qtyStr) != null ? String
											.valueOf(UtilString
													.getNumberFromStr(qtyStr))
											: "0";
								}
							}
						}
					}
					holder.tvUsageDosage.setText(specialUsage);
					// The watcher from the last bind must be detached first, or setText would fire
					// it and write this row's value into the Drug that watcher was made for.
					if (holder.usageWatcher != null) {
						holder.etUsage.removeTextChangedListener(holder.usageWatcher);
					}
					Double takeTime = drug.getTakeTimes();
					// A null, zero, negative or NaN take count falls back to the count from the
					// usage text; otherwise the Double is shown as is, e.g. 2.0 as "2.0".
					if (takeTime == null || !(takeTime > 0)) {
						holder.etUsage.setText(qty + "");
					} else {
						holder.etUsage.setText(takeTime + "");
					}

					// 缺货标签
					if (drug.getStockQty() != null && drug.getStockQty().intValue() == 0) {
						holder.tvOutOfStock.setVisibility(View.VISIBLE);
					} else {
						holder.tvOutOfStock.setVisibility(View.GONE);
					}
					
					String takeUnit = drug.getTakeUnit();
					if (holder.tvTakeUnit != null) {
						// A null take unit shows 片(粒).
						holder.tvTakeUnit.setText(takeUnit == null ? "片(粒)": takeUnit);
					}
					// For 外用药 the unit labels switch to 每天 and 次.
					if(specialUsage !=null && specialUsage.equals("外用药")){
						holder.tvTakeUnitLab.setText("每天");
						holder.tvTakeUnit.setText("次");
					}

					holder.etUsage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							((EditText) v).selectAll();
						}
					});

					// A new watcher is added on every bind; the previous one is removed before
					// the text is set.
					holder.etUsage.addTextChangedListener(holder.usageWatcher = new TextWatcher() {
						@Override
						public void beforeTextChanged(CharSequence s,
								int start, int count, int after) {
						}

						@Override
						public void onTextChanged(CharSequence s, int start,
								int before, int count) {
						}

						@Override
						public void afterTextChanged(Editable s) {
							if (!UtilString.isBlank(s.toString())) {
								try {
									drug.setTakeTimes(Double.valueOf(s
											.toString()));
								} catch (NumberFormatException e) {
									e.printStackTrace();
								}
							}
						}
					});

					// Minus treats a null count as 0 and stops at 0, e.g. 0.5 becomes 0; the
					// EditText is not changed here, so the new value shows only when the row is
					// bound again.
					holder.rlMinus.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Double take = drug.getTakeTimes();
							take = take == null ? 0 : take;
							take = take - 1;
							take = take.doubleValue() < 0 ? 0 : take;
							drug.setTakeTimes(take);
							handler.sendEmptyMessage(12);
						}
					});
					
					// Plus has no upper bound: 1.5 becomes 2.5.
					holder.rlPlus.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Double take = drug.getTakeTimes();
							take = take == null ? 0 : take;
							take = take + 1;
							drug.setTakeTimes(take);
							handler.sendEmptyMessage(12);
						}
					});

					// Sends the drug id, not the position, under "drugId".
					holder.rlTakeTimes.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							Message msg = handler.obtainMessage(13);
							Bundle data = msg.getData();
							data.putString("drugId", drug.getDrugId());
							handler.sendMessage(msg);
						}
					});
				}

			}

		}
		return view;
	}

	/**
	 * Holds one row's views; edit-only fields are null in preview rows and in ZY/KLJ rows.
	 */
	static class ViewHolder {
		TextView tvDrugName;// 药品名称
		TextView tvDrugQty;// 配药数量
		TextView tvDrugOpt;// 情况
		
		TextView tvSpec;// 规格
		TextView tvSupplier;// 厂商
		TextView tvUnitPrice;// 单价

		EditText etUsage;//特殊用法（次/天，片/次）
		/**
		 * The watcher attached to etUsage; it is null until the first edit-mode bind, hence the
		 * null check before removing it.
		 */
		TextWatcher usageWatcher;
		TextView tvUsageDosage;//usage、dosage
		
		ImageView ivDashLine;// 虚线

		TextView tvTakeTimes;// 次数
		RelativeLayout usageRL;// 用法用量
		
		RelativeLayout rlTakeTimes;//服药次数
		
		RelativeLayout rlPlus;
		RelativeLayout rlMinus;

		TextView tvOutOfStock;// 缺货

		TextView tvTakeUnit;
		TextView tvTakeUnitLab;
	}
}
