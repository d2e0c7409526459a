/*
 * Binds an editable list of Drug rows, each with a delete icon, a usage label and an amount
 * EditText, and keeps at most one row in edit mode. A touch on an amount field stores that row in
 * focusedPosition, sets isFocused and rebinds the list. getView then gives that row a fresh view,
 * focuses its field and shows the bare quantity, while the other rows show quantity plus unit.
 * While the field has focus, onFocusChange keeps a digit-only TextWatcher on it that writes the
 * typed number into the row's Drug. An editor action, a delete or a usage click clears isFocused,
 * and deletes change the caller's list in place.
 */
package com.cyvonor.supplier.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonor.model.Drug;
import com.cyvonor.model.OptionVO;
import com.cyvonor.supplier.activity.BottomSelectDialogActivity;
import com.cyvonor.supplier.activity.R;

import java.util.ArrayList;
import java.util.List;

public class PrescribeAdapter extends BaseAdapter implements View.OnClickListener, View.OnFocusChangeListener {
	private LayoutInflater inflater;
	private List<Drug> list;
	private boolean isFocused = false;
	/**
	 * Row index of the amount field in edit mode; it starts at 0, so until a touch moves it, row 0
	 * is also inflated fresh on every bind.
	 */
	private int focusedPosition;
	private Activity activity;
	private boolean isOptEditable;
	private boolean isXiaomi;


	public PrescribeAdapter(Activity activity, List<Drug> list,boolean isOptEditable) {
		this.inflater = LayoutInflater.from(activity);
		this.list = list;
		this.activity = activity;
		this.isOptEditable = isOptEditable;

		// When the build fingerprint contains this vendor string, the amount field keeps its
		// layout's input type instead of being forced to numeric.
		isXiaomi = Build.FINGERPRINT.contains("Xiaomi");

	}


	public void setFocused(boolean isFocused) {
		this.isFocused = isFocused;
	}

	@Override
	public int getCount() {
		if (list != null) {
			return list.size();
		}
		return 0;
	}

	/**
	 * getItem and getItemId return fixed placeholders, so code that needs a row's Drug has to read
	 * it from the list passed to the constructor.
	 */
	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	private class ViewHolder {
		ImageView deleteIcon;
		TextView nameTV;
		TextView usageTV;
		EditText amountET;

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;

		// the focused row always gets a fresh view
		if (convertView == null  || position == focusedPosition) {
			// A row inflated here never reuses an EditText that was bound to another row, so no
			// focus or TextWatcher from that row carries over.
			convertView = inflater.inflate(R.layout.adaptor_precribe_drug, null);

			holder = new ViewHolder();


			holder.deleteIcon = (ImageView) convertView.findViewById(R.id.delete_icon_iv);
			holder.nameTV = (TextView) convertView.findViewById(R.id.drug_name);
			holder.usageTV = (TextView) convertView.findViewById(R.id.drug_usage);
			holder.amountET = (EditText) convertView.findViewById(R.id.drug_amount);

			//小米手机不设置数字输入类型
			if(!isXiaomi) {
				holder.amountET.setInputType(InputType.TYPE_CLASS_NUMBER);
			}

			holder.amountET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					Log.e("actionId",actionId+"");
					// Next, Go, Done or an unspecified action leaves edit mode and rebinds every
					// row, so this field goes back to quantity plus unit; returning true consumes
					// the action.
					if(  actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
						setFocused(false);
						notifyDataSetChanged();
						return true;
					}
					return false;
				}
			});

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Drug drug = list.get(position);

		{
			holder.amountET.setHint("?" + drug.getUnit());
			holder.deleteIcon.setTag(drug);
			holder.deleteIcon.setOnClickListener(this);

			if (drug.getDrugName() != null) {
				holder.nameTV.setText(drug.getDrugName());
			}

			if (drug.getOpt() != null) {
				holder.usageTV.setText(drug.getOpt());
			} else {
				holder.usageTV.setText("");
			}

			holder.usageTV.setTag(drug);
			holder.usageTV.setOnClickListener(this);

			// onFocusChange and the TextWatcher read the Drug back from this plain tag, so it is
			// set before focus is requested below.
			holder.amountET.setTag(drug);
			Log.e("getView,position="+position, holder.amountET.toString());

			if (isFocused && focusedPosition == position) {
				Log.e("getView", "position=focusedPosition");

				// Only the row in edit mode gets this adapter as focus listener; when requestFocus
				// succeeds, onFocusChange attaches the TextWatcher.
				holder.amountET.setOnFocusChangeListener(this);
				holder.amountET.requestFocus();

						if (drug != null && drug.getQty() > 0) {

							String amountStr = holder.amountET.getText().toString().trim();
							// Text is rewritten only when it differs from the quantity, e.g. qty
							// 12 with "12" already shown is left alone, so the cursor is not reset
							// on every rebind.
							if (!amountStr.equals("" + drug.getQty())) {
								holder.amountET.setText("" + drug.getQty());
								holder.amountET.setSelection(("" + drug.getQty()).length());
								Log.e("edittext","setSelection"+drug.getQty());
							}
						} else {
							String text = holder.amountET.getText().toString().trim();
							if (text.length() > 0) {
								holder.amountET.setText("");
							}
						}

			} else {
				Log.e("getView", "position!=focusedPosition");
				holder.amountET.clearFocus();

						// Display mode joins quantity and unit, e.g. qty 5 and unit "g" give "5g";
						// a quantity of 0 or less leaves an empty field with the "?"-plus-unit
						// hint.
						if (drug.getQty() > 0) {
							holder.amountET.setText(drug.getQty() + drug.getUnit());
						} else {
							holder.amountET.setText("");
							holder.amountET.setHint("?" + drug.getUnit());
						}
			}

			holder.amountET.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						// ACTION_UP moves edit mode to this row and rebinds, so the focused-row
						// branch above runs for it; returning false lets the EditText still handle
						// the touch itself.
						focusedPosition = position;
						Log.e("position" + position, "ACTION_UP");

						if (!isFocused) {
							setFocused(true);
						}

						notifyDataSetChanged();
					}
					return false;
				}
			});
		}

		return convertView;
	}

	@Override
	public void onFocusChange(View v, final boolean hasFocus) {
		final EditText et = (EditText) v;

		Log.e("focusChange", et.toString() + "/" + hasFocus);

		if (hasFocus) {

			// The watcher is kept under the R.id.drug_amount tag key, and the one from an earlier
			// focus is removed first, so each field has at most one filter.
			final TextWatcher textWatcher = new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// keep only the digits of the input
					String str = "";
					boolean flag = false;
					// Non-digits are dropped, e.g. "12a" gives str "12" with flag true; the
					// setText below re-enters this method with "12", which finds no non-digit and
					// stops there.
					for (int i = 0; i < s.length(); i++) {
						if (s.charAt(i) > '9' || s.charAt(i) < '0') {
							flag = true;
						} else {
							str = str + s.charAt(i);
						}
					}

					final Drug drug = (Drug) et.getTag();

					// An empty digit string leaves the Drug's quantity as it was, so clearing the
					// field does not reset it to zero.
					if (drug != null && str != null && str.length() > 0) {
						drug.setQty(Integer.parseInt(str));
					}


					if (flag && et.isFocused()) {
						et.setText(str);
						et.setSelection(str.length());
					}

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {


				}
			};
			et.removeTextChangedListener((TextWatcher)et.getTag(R.id.drug_amount));
			et.setTag(R.id.drug_amount, textWatcher);
			et.addTextChangedListener(textWatcher);

		} else {
			// Losing focus detaches the watcher, so the setText calls getView makes in display
			// mode do not feed back into the Drug.
			if (et.getTag(R.id.drug_amount) != null) {
				et.removeTextChangedListener((TextWatcher)et.getTag(R.id.drug_amount));
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Both clickable views carry their Drug as tag; delete removes that object from the shared
		// list, and usage opens the option picker for it.
		Drug d = (Drug) v.getTag();
		switch (v.getId()) {
			case R.id.delete_icon_iv:
				setFocused(false);
				list.remove(d);
				notifyDataSetChanged();
				break;
			case R.id.drug_usage:
				// Edit mode is cleared here without a rebind; the picker result goes back to the
				// activity under request code 1.
				setFocused(false);
				if (isOptEditable) {
					Intent intent = new Intent();
					intent.putExtra("drugId", d.getDrugId());
					intent.putExtra("title","请选择");
					intent.putExtra("options",genDrugTypeOptions());
					intent.setClass(activity, BottomSelectDialogActivity.class);
					activity.startActivityForResult(intent, 1);
				}
				break;

			default:
				break;
		}
	}

	/**
	 * 获取剂型选项
	 */
	private ArrayList<OptionVO> genDrugTypeOptions(){
		// A new list of four OptionVO entries, each with a null second argument, is built on every
		// call.
		ArrayList<OptionVO> list = new ArrayList<OptionVO>();
		list.add(new OptionVO("常规",null));
		list.add(new OptionVO("后下",null));
		list.add(new OptionVO("先煎",null));
		list.add(new OptionVO("包煎",null));
		return list;
	}
}
