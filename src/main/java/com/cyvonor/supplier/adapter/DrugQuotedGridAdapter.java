/*
 * Binds QuotedOrderItem rows for a quote screen, picking the row layout from drugType each time a
 * view is inflated. ZY or KLJ rows get a compact name, quantity and note cell. Other types get a
 * card with spec, manufacturer, unit price, expiry, stock status and two input fields. In edit
 * mode those fields write what the user types straight into the bound item, so the caller's list
 * holds the edits, and taps on expiry or stock status go to the handler as messages 12 and 13 with
 * the row position. With the preview flag set, the card is greyed and the price field cannot take
 * focus.
 */
package com.cyvonor.supplier.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.model.QuotedOrderItem;
import com.cyvonor.supplier.activity.R;
import com.cyvonor.util.UtilString;

import java.util.List;

public class DrugQuotedGridAdapter extends BaseAdapter {

	/**
	 * Held by reference, not copied; getView writes edited prices and quantities into these items.
	 */
	private List<QuotedOrderItem> mData;// 定义数据。
	private Context context;
	/**
	 * Must be non-null, since getView calls equals on it for every row; as it never changes, a
	 * reused view always has the layout its holder was filled for.
	 */
	private String drugType;
	/**
	 * Receives message 12 when the expiry text is tapped and 13 when the stock status text is
	 * tapped, each with the row index under "position".
	 */
	private Handler handler;
	private boolean showUsage = true;
	/**
	 * When true, rows are read-only: no listeners are attached and the price field cannot take
	 * focus.
	 */
	private boolean isPreview;

	public DrugQuotedGridAdapter(Context context, List<QuotedOrderItem> data,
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
	public QuotedOrderItem getItem(int position) {
		return mData.get(position);// 返回数据项
	}

	@Override
	public long getItemId(int position) {
		// Ids are simply row positions.
		return position;// 返回数据项的id
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		View view;
		// Inflate only when no view can be reused; a reused view carries its ViewHolder as its
		// tag, so findViewById runs once per view.
		if (convertView == null) {
			holder = new ViewHolder();
			// The ZY/KLJ layout has no spec, price, expiry or input views, so those holder fields
			// stay null and are only used in the other branch.
			if (drugType.equals("ZY")
					|| drugType.equals("KLJ")) {
				view = View.inflate(parent.getContext(),
						R.layout.adapter_drug_grid_item, null);
				holder.tvDrugName = (TextView) view
						.findViewById(R.id.tv_drugname);
				holder.tvDrugQty = (TextView) view
						.findViewById(R.id.tv_drug_qty);
				holder.tvDrugOpt = (TextView) view.findViewById(R.id.tv_drug_opt);
				holder.ivDashLine = (ImageView)view.findViewById(R.id.iv_dash_line);
			} else {
				view = View.inflate(parent.getContext(),
						R.layout.adapter_item_drug_quoted, null);
				holder.tvDrugName = (TextView) view
						.findViewById(R.id.tv_drugname);
				holder.tvDrugQty = (TextView) view
						.findViewById(R.id.tv_drug_qty);
				holder.ivDashLine = (ImageView)view.findViewById(R.id.iv_dash_line);
				holder.tvSpec = (TextView) view.findViewById(R.id.tv_spec);
				holder.tvSupplier = (TextView) view
						.findViewById(R.id.tv_supplier);
				holder.tvUnitPrice = (TextView) view
						.findViewById(R.id.tv_unitprice);
				holder.etQuotedPrice = (EditText) view
						.findViewById(R.id.et_new_price);
				holder.etPartnerQty = (EditText) view
						.findViewById(R.id.et_stock_qty);
				holder.tvExpiredDate = (TextView) view
						.findViewById(R.id.tv_expired_date);
				holder.tvStockStatus = (TextView) view
						.findViewById(R.id.tv_stock_status);

				holder.rlStockQty = (RelativeLayout) view.findViewById(R.id.rl_add_doctor_store_drug2);
			}
			view.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			view = convertView;
		}
		final QuotedOrderItem drug = mData.get(position);
		// The drug name must be non-null; it is trimmed before display.
		holder.tvDrugName.setText(drug.getDrugName().trim());

		if (drugType.equals("ZY")
				|| drugType.equals("KLJ")) {

			String dosageUnit = drug.getUnit();
			// A missing unit becomes a space, e.g. quantity 10 with no unit shows "10 ".
			if (dosageUnit == null) {
				dosageUnit = " ";
			}
			holder.tvDrugQty.setText(drug.getQty()
					+ dosageUnit);
			
			String opt = drug.getOpt();
			// Blank notes and the value 常规 are shown as empty text.
			if(opt == null || opt.trim().equals("") || opt.equals("常规")){
				opt = "";
			}
			holder.tvDrugOpt.setText(opt);
			
			// Items are taken in pairs, and the final pair or the lone last item hides its dash
			// line: with 5 items remainCount is 1, so only position 4 hides it; with 6 items it is
			// 2, so positions 4 and 5 do.
			int remainCount = getCount() % 2;
			remainCount = remainCount == 0 ? 2 : remainCount;
			if (position + 1 > getCount() - remainCount) {
				holder.ivDashLine.setVisibility(View.GONE);
			}
		} else {
			holder.tvDrugQty.setText(drug.getQty()
					+ drug.getUnit());
			holder.tvSpec
					.setText("规格："
							+ (drug.getSpec() != null ? drug.getSpec() : ""));
			holder.tvSupplier.setText("厂家："
					+ (drug.getManufacturer() != null ? drug.getManufacturer()
							: ""));
			// A null or non-positive price shows 无; e.g. 12.5 with unit g shows 12.5元/g.
			if (drug.getUnitPrice() == null || drug.getUnitPrice() <= 0) {
				holder.tvUnitPrice.setText("无");
			} else {
				holder.tvUnitPrice.setText(drug.getUnitPrice() + "元/"
						+ drug.getUnit());
			}
			
			// Preview shows the stored values in grey, with placeholder text where a value is
			// blank.
			if(isPreview){
				holder.tvExpiredDate.setTextColor(context.getResources().getColor(R.color.chat_input_text_gray));
				if(UtilString.isBlank(drug.getExpiredDate())){
					holder.tvExpiredDate.setText("未提交效期");
				}else{
					holder.tvExpiredDate.setText(drug.getExpiredDate());
				}
				
				holder.tvStockStatus.setTextColor(context.getResources().getColor(R.color.chat_input_text_gray));
				if(UtilString.isBlank(drug.getStockStatusLab())){
					holder.tvStockStatus.setText("未提交库存状态");
				}else{
					holder.tvStockStatus.setText(drug.getStockStatusLab());
				}
				
				//预览
				holder.etQuotedPrice.setTextColor(context.getResources().getColor(R.color.chat_input_text_gray));
				holder.etQuotedPrice.setFocusable(false);
				// A null price shows as empty text; otherwise the Double's text, e.g. 12.5.
				holder.etQuotedPrice.setText((drug.getQuotedPrice()!=null ? drug.getQuotedPrice():"")+"");
			}else{
				// The stock quantity row is shown only for the label 库存不足; INVISIBLE rather than
				// GONE keeps its space in the layout.
				if(drug.getStockStatusLab() !=null && drug.getStockStatusLab().equals("库存不足")){
					holder.rlStockQty.setVisibility(View.VISIBLE);
				}else{
					holder.rlStockQty.setVisibility(View.INVISIBLE);
				}
				
				// Blank expiry and stock status show prompts instead of values.
				if(UtilString.isBlank(drug.getExpiredDate())){
					holder.tvExpiredDate.setText("请选择");
				}else{
					holder.tvExpiredDate.setText(drug.getExpiredDate());
				}
				
				if(UtilString.isBlank(drug.getStockStatusLab())){
					holder.tvStockStatus.setText("请选择(默认充足)");
				}else{
					holder.tvStockStatus.setText(drug.getStockStatusLab());
				}
				
				// Tapping selects all the text, so typing replaces the old value.
				holder.etQuotedPrice.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((EditText)v).selectAll();
					}
				});
				// Each bind replaces the row's watcher, so a recycled EditText writes only into
				// the item it now shows, and shows that item's price first. Blank or unparsable
				// text leaves the stored price unchanged.
				holder.etQuotedPrice.removeTextChangedListener(holder.priceWatcher);
				// The text is set while no watcher is attached, so binding itself never calls
				// setQuotedPrice.
				holder.etQuotedPrice.setText((drug.getQuotedPrice()!=null ? drug.getQuotedPrice():"")+"");
				holder.priceWatcher = new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}
					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}
					@Override
					public void afterTextChanged(Editable s) {
						// Double.valueOf accepts "12." as 12.0 but throws on ".", and the caught
						// exception leaves the price as it was.
						if (!UtilString.isBlank(s.toString())) {
							try {
								drug.setQuotedPrice(Double.valueOf(s.toString()));
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}
					}
				};
				holder.etQuotedPrice.addTextChangedListener(holder.priceWatcher);
				
				//库存数量
				holder.etPartnerQty.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((EditText)v).selectAll();
					}
				});
				// Same pattern as the price field: detach the old watcher, show this item's
				// quantity, then attach a watcher bound to this item.
				holder.etPartnerQty.removeTextChangedListener(holder.qtyWatcher);
				holder.etPartnerQty.setText((drug.getPartnerQty()!=null ? drug.getPartnerQty():"")+"");
				holder.qtyWatcher = new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}
					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}
					@Override
					public void afterTextChanged(Editable s) {
						if (!UtilString.isBlank(s.toString())) {
							try {
								// Long.valueOf rejects decimals, so typing "3.5" leaves the
								// partner quantity unchanged.
								drug.setPartnerQty(Long.valueOf(s.toString()));
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}
					}
				};
				holder.etPartnerQty.addTextChangedListener(holder.qtyWatcher);
				
				// The position is read from the tag at click time, and Message.getData creates the
				// Bundle when the message has none.
				holder.tvExpiredDate.setTag(position);
				holder.tvExpiredDate.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Message msg = handler.obtainMessage(12);
						Bundle data = msg.getData();
						data.putInt("position", (Integer)v.getTag());
						handler.sendMessage(msg);
					}
				});
				
				// Same as the expiry tap, but sent as message 13.
				holder.tvStockStatus.setTag(position);
				holder.tvStockStatus.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Message msg = handler.obtainMessage(13);
						Bundle data = msg.getData();
						data.putInt("position", (Integer)v.getTag());
						handler.sendMessage(msg);
					}
				});
			}
		}
		return view;
	}

	/**
	 * Caches one row's views; which fields are set depends on the layout inflated for that row.
	 */
	static class ViewHolder {
		TextView tvDrugName;// 药品名称
		TextView tvDrugQty;// 配药数量
		TextView tvDrugOpt;// 情况
		TextView tvSpec;// 规格
		TextView tvSupplier;// 厂商
		TextView tvUnitPrice;// 单价
		EditText etQuotedPrice; // 新的报价
		EditText etPartnerQty;//合作渠道的库存量
		/**
		 * The watchers now attached to the two input fields, kept so the next bind can remove
		 * them.
		 */
		TextWatcher priceWatcher, qtyWatcher;// 当前行的输入监听
		TextView tvExpiredDate;//效期
		TextView tvStockStatus;//库存状态
		
		RelativeLayout rlStockQty;//库存数量布局
		
		ImageView ivDashLine;// 虚线
	}
}
