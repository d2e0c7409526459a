/*
 * Binds a list of MedicalRecord entries to list rows in one of two layouts, chosen once per
 * adapter by whether fromPage is blank. The full layout shows chief complaint, treatment, patient
 * details, up to three pictures and two action links. The compact layout shows patient name,
 * diagnosis, date and prescription. getView reuses row views through a ViewHolder stored as the
 * view tag and rebuilds the display strings from the record on each bind. The action links do no
 * work themselves: they post messages carrying the row position to the supplied Handler, and its
 * owner acts on them.
 */
package com.cyvonor.supplier.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvonor.model.MedicalRecord;
import com.cyvonor.supplier.activity.R;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.view.MyGridView;

import java.util.ArrayList;
import java.util.List;

public class ClinicRecordAdapter extends BaseAdapter {

	/**
	 * Held by reference; a null list makes getCount report zero rows.
	 */
	private List<MedicalRecord> list;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Only its blankness matters: a non-blank value selects the full row layout and binding, a
	 * blank one the compact layout.
	 */
	private String fromPage;
	/**
	 * Receives what 3 and what 4 messages from the two row action links.
	 */
	private Handler handler;
	
	public ClinicRecordAdapter(Context context,List<MedicalRecord> list, String fromPage, Handler handler) {
		this.list = list;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.fromPage = fromPage;
		this.handler = handler;
	}
	
	@Override
	public int getCount() {
		if(list != null){
			return list.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		// Positions past the end give null instead of throwing.
		if(list != null && list.size() > position){
			return list.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		
		// A recycled view already carries a holder for the same layout, because fromPage is set
		// only in the constructor.
		if(convertView == null){
			viewHolder = new ViewHolder();
			if (!UtilString.isBlank(fromPage)) {
				convertView = inflater.inflate(R.layout.adapter_clinic_record, null);
				viewHolder.treatmentTV = (TextView) convertView.findViewById(R.id.treatment_tv);
				viewHolder.diagnosisTV = (TextView) convertView.findViewById(R.id.diagnosis_tv);
				viewHolder.dateTV = (TextView) convertView.findViewById(R.id.date_tv);
				viewHolder.chiefTV = (TextView) convertView.findViewById(R.id.tv_chief);
				viewHolder.contentTV = (TextView) convertView.findViewById(R.id.content_tv);
				viewHolder.prescriptionTV = (TextView) convertView.findViewById(R.id.prescription_tv);
				viewHolder.patientInfoTV = (TextView) convertView.findViewById(R.id.tv_patient_info);
				viewHolder.picsTV = (TextView) convertView.findViewById(R.id.tv_pics);
				viewHolder.picsRL = (LinearLayout) convertView.findViewById(R.id.rl_pic);
				//查看病历
				viewHolder.editRecordTV = (TextView) convertView.findViewById(R.id.tv_edit_record);
				//查看处方详情
				viewHolder.viewPreDetailTV = (TextView) convertView.findViewById(R.id.tv_pre_detail);
				viewHolder.prescriptionLL = (LinearLayout) convertView.findViewById(R.id.ll_prescription);
			} else {
				// The compact layout has no treatment, chief, patient, picture, action or
				// prescription-block views, so those holder fields stay null; that is why the
				// action links and prescription block are null-checked below.
				convertView = inflater.inflate(R.layout.adapter_clinic_record_for_call, null);
				viewHolder.diagnosisTV = (TextView) convertView.findViewById(R.id.diagnosis_tv);
				viewHolder.dateTV = (TextView) convertView.findViewById(R.id.date_tv);
				viewHolder.prescriptionTV = (TextView) convertView.findViewById(R.id.prescription_tv);
				viewHolder.contentTV = (TextView) convertView.findViewById(R.id.content_tv);
				viewHolder.contentLabelTV = (TextView) convertView.findViewById(R.id.balance_detail_balance);
			}
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		MedicalRecord item = list.get(position);
		
		// Listeners are reattached on every bind so the captured position is this row's, not the
		// row a recycled view was first built for. The position goes into the message bundle under
		// the key pos.
		if (viewHolder.editRecordTV != null) {
			viewHolder.editRecordTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Message msg = handler.obtainMessage(3);
					msg.getData().putInt("pos", position);
					handler.sendMessage(msg);
				}
			});
		}
		if (viewHolder.viewPreDetailTV != null) {
			viewHolder.viewPreDetailTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Message msg = handler.obtainMessage(4);
					msg.getData().putInt("pos", position);
					handler.sendMessage(msg);
				}
			});
		}
		// Long text is cut to its first 18 characters plus an ellipsis, so a 25-character
		// complaint shows 18 characters then the ellipsis. A blank complaint shows the placeholder
		// text instead.
		String chiefStr = item.getChiefComplain();
		if (UtilString.isBlank(chiefStr)) {
			chiefStr = "待完善";
		} else {
			if (chiefStr.length() > 18) {
				chiefStr = chiefStr.substring(0, 18) + "...";
			}
		}
		String treatmentStr = item.getTreatment();
		if (UtilString.isBlank(treatmentStr)) {
			treatmentStr = "";
		} else {
			if (treatmentStr.length() > 18) {
				treatmentStr = treatmentStr.substring(0, 18) + "...";
			}
		}
		// Sex and age are appended only when present, each after two spaces, and the age is
		// followed by the years suffix: fullName, sex and age 30 give fullName, two spaces, sex,
		// two spaces, 30 and the suffix.
		String patientInfo = item.getFullName();
		if (!UtilString.isBlank(item.getSex())) {
			patientInfo += "  " + item.getSex();
		}
		if (!UtilString.isBlank(item.getAge())) {
			patientInfo += "  " + item.getAge() + "岁";
		}
		
		viewHolder.dateTV.setText(item.getCreateOn());
		String contentStr = item.getDrugTypeName();
		if (UtilString.isBlank(contentStr)) {
			contentStr = "--";
		}
		viewHolder.contentTV.setText(contentStr);
		// A null description becomes an empty string first, so the split below never sees null.
		String prescriptionStr = item.getDrugItemDesc();
		if (prescriptionStr == null) {
			prescriptionStr = "";
		}
		// With no prescription the prescription block is hidden in the full layout, and the
		// treatment text keeps its own value or falls back to the placeholder below.
		if (UtilString.isBlank(prescriptionStr)) {
			if (viewHolder.prescriptionLL != null) {
				viewHolder.prescriptionLL.setVisibility(View.GONE);
			}
			prescriptionStr = "";
		} else {
			String desc = "";
			// Only the first drug name is kept, and the total count is appended: A、B、C becomes A
			// followed by the phrase for 3 drugs. Having any prescription also replaces the
			// treatment text with the prescribed label.
			String[] split = prescriptionStr.split("、");
			if (split != null && split.length > 0) {
				int size = split.length;
				if (size > 1) {
					size = 1;
				}
				for (int i = 0; i < size; i++) {
					if (desc.equals("")) {
						desc = split[i];
					} else {
						desc += "、" + split[i];
					}
				}
				desc += "等" + split.length + "种药";
				treatmentStr = "已开处方";
			}
			prescriptionStr = desc;
			if (viewHolder.prescriptionLL != null) {
				viewHolder.prescriptionLL.setVisibility(View.VISIBLE);
			}
		}
		// This runs after the prescription step, so the prescribed label survives and only an
		// empty treatment falls back to the placeholder.
		if (UtilString.isBlank(treatmentStr)) {
			treatmentStr = "待完善";
		}
		viewHolder.prescriptionTV.setText(prescriptionStr);
		
		if (!UtilString.isBlank(fromPage)) {
			viewHolder.diagnosisTV.setText("诊断：" + item.getDiagnosis());
			String diagnosisStr = item.getDiagnosis();
			if (UtilString.isBlank(diagnosisStr)) {
				diagnosisStr = "--";
			}
			viewHolder.diagnosisTV.setText(diagnosisStr);
			viewHolder.chiefTV.setText(chiefStr);
			viewHolder.treatmentTV.setText(treatmentStr);
			viewHolder.patientInfoTV.setText(patientInfo);
			// Collects the non-blank picture paths in the order pic1, pic2, pic3, so at most
			// three.
			List<String> imgList = new ArrayList<String>();
			initPicList(imgList, item.getPic1());
			initPicList(imgList, item.getPic2());
			initPicList(imgList, item.getPic3());
			
			if (imgList != null && imgList.size() > 0) {
				viewHolder.picsTV.setVisibility(View.GONE);
				viewHolder.picsRL.setVisibility(View.VISIBLE);
				// Old thumbnails are cleared first; otherwise a recycled row would keep the
				// previous record's images beside the new ones.
				viewHolder.picsRL.removeAllViews();
				for (String path : imgList) {
					View root = ScreenUtil.createImageView(context, path);
					viewHolder.picsRL.addView(root);
				}
			} else {
				viewHolder.picsRL.setVisibility(View.GONE);
				viewHolder.picsTV.setVisibility(View.VISIBLE);
			}
		} else {
			// Compact rows reuse the diagnosis view for the patient name and the content view for
			// the diagnosis, overriding the drug-type text set earlier.
			viewHolder.diagnosisTV.setText("患者：" + item.getFullName());
			viewHolder.contentTV.setText(item.getDiagnosis() != null ? item.getDiagnosis() : "");
			viewHolder.contentLabelTV.setText("病症");
		}
		return convertView;
	}

	/**
	 * Adds path only when it is not blank, so empty picture slots leave no gap in the row.
	 */
	private void initPicList(List<String> imgList, String path) {
		if (UtilString.isBlank(path)) {
			return;
		}
		imgList.add(path);
	}
	
	/**
	 * Caches one row's child views; any field not present in the chosen layout stays null.
	 */
	static class ViewHolder {
		TextView treatmentTV;
		TextView diagnosisTV;
		TextView dateTV;
		TextView chiefTV;
		TextView contentLabelTV;
		TextView contentTV;
		TextView prescriptionTV;
		TextView patientInfoTV;
		TextView picsTV;
		LinearLayout picsRL;
		MyGridView gridView1;
		TextView editRecordTV;
		TextView viewPreDetailTV;
		LinearLayout prescriptionLL;
	}

}
