/*
 * Binds a list of Drug entries into rows showing name, quantity with unit and a usage line, with a
 * dashed separator between rows. The drugType passed to the constructor decides for the whole list
 * whether the usage line may appear, and each drug's hideOpt can still hide it per row. Rows are
 * recycled through a holder stored as the view tag.
 */
package com.cyvonor.supplier.adapter;

import android.content.Context;
import android.view.View;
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

/**
 * @describe 描述：患者订单药品详情列表
 */

public class OrderDrugAdapter extends BaseAdapter {

	/**
	 * Must be non-null; getCount calls size on it without a check.
	 */
	private List<Drug> mData;
	private Context context;
	/**
	 * Compared with equals in every getView, so it must be non-null.
	 */
	private String drugType;

	public OrderDrugAdapter(Context context, List<Drug> mData, String drugType2) {
		this.mData = mData;
		this.context = context;
		this.drugType = drugType2;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Drug getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(parent.getContext(), R.layout.adapter_order_drug, null);

			holder.tvDrugName = (TextView) convertView.findViewById(R.id.tv_drugname);
			holder.tvDrugQty = (TextView) convertView.findViewById(R.id.tv_drug_qty);
			holder.tvDrugOpt = (TextView) convertView.findViewById(R.id.tv_drug_opt);
			holder.ivDashLine = (ImageView) convertView.findViewById(R.id.iv_dash_line);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Drug drug = mData.get(position);
		// The drug name must be non-null; surrounding whitespace is trimmed.
		holder.tvDrugName.setText(drug.getDrugName().trim());

		String unit = drug.getUnit();
		if (unit == null) {
			// A missing unit becomes a single space, so qty 2 shows "2 " instead of "2null".
			unit = " ";
		}
		holder.tvDrugQty.setText(drug.getQty() + unit);

		// ZY、KLJ类型不显示服用方法
		if (drugType.equals("ZY") || drugType.equals("KLJ")) {
			holder.tvDrugOpt.setVisibility(View.GONE);
		} else {
			if (drug.getSpecialUsage() != null && drug.getSpecialUsage().equals("无")) {
				// Rewrites the Drug object itself, so "无" is stored as empty text and later
				// readers of this drug see "" too.
				drug.setSpecialUsage("");
			}
			if (UtilString.isBlank(drug.getSpecialUsage())) {
				holder.tvDrugOpt.setVisibility(View.GONE);
			} else {
				holder.tvDrugOpt.setVisibility(View.VISIBLE);
				holder.tvDrugOpt.setText(drug.getSpecialUsage());
			}

		}

		// The last row hides its separator and every other row shows it, which also resets
		// recycled rows.
		if (position == mData.size() - 1) {
			holder.ivDashLine.setVisibility(View.GONE);
		} else {
			holder.ivDashLine.setVisibility(View.VISIBLE);
		}
		// 隐藏服用方法的布局
		if (drug.getHideOpt() != null) {
			// Runs after the drug-type and usage checks, so a non-null hideOpt hides the usage
			// line even when it was just made visible.
			holder.tvDrugOpt.setVisibility(View.GONE);
		}

		return convertView;
	}

	static class ViewHolder {
		TextView tvDrugName;// 药品名
		TextView tvDrugQty;// 数量
		TextView tvDrugOpt;// 服用方法

		ImageView ivDashLine;

		RelativeLayout rlTakeTimes;
		TextView tvTakeTimes;

		TextView tvTakeUnit;// 基本单位
		TextView tvOutOfStock;// 缺货

		EditText etUsage;// 用法
		RelativeLayout usageRL;// 用法区域

		TextView tvTakeUnitLab;// 用药基本单位label

		RelativeLayout rlMinus;
		RelativeLayout rlPlus;

		TextView tvSupplier;// 生产厂家
		TextView tvUsageDosage;// 用法用量
		TextView tvUnitPrice;// 单价
		TextView tvSpec;// 规格
	}
}
