/*
 * Shows four single-choice grids for filtering doctors: consultation price range, professional
 * title, and voice and video availability. Each grid's initial selection comes from the matching
 * intent extra, marking the item whose title it names with "Y". Tapping an item toggles it and
 * clears every other item in the same grid. Saving collects the selected title from each grid, or
 * an empty string, and returns them under the same four extra keys with RESULT_OK.
 */
package com.cyvonor.supplier.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonor.model.AdviceVO;
import com.cyvonor.supplier.adapter.DoctorAdviceGridAdapter;
import com.cyvonor.view.MyGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 医生筛选条件设置界面
 * 
 */
public class DoctorFilterActivity extends BaseActivity {

	@ViewInject(click="click", id=R.id.toback )
	private ImageView backIV;
	@ViewInject(click="click", id=R.id.tv_save)
	private TextView saveTV;
	
	@ViewInject(id=R.id.gv_consult_price)
	private MyGridView priceGV;
	@ViewInject(id=R.id.gv_professional)
	private MyGridView professionalGV;
	@ViewInject(id=R.id.gv_voice)
	private MyGridView voiceGV;
	@ViewInject(id=R.id.gv_vedio)
	private MyGridView vedioGV;
	
	private Context context;
	/**
	 * Each string holds one grid's choice, first as read from the intent and after saving as
	 * returned; each list holds one AdviceVO per option.
	 */
	private String priceRange;
	private DoctorAdviceGridAdapter priceAdapter;
	private List<AdviceVO> priceList;
	
	private String professional;
	private DoctorAdviceGridAdapter professionalAdapter;
	private List<AdviceVO> professionalList;
	
	private String voiceValue;
	private DoctorAdviceGridAdapter voiceAdapter;
	private List<AdviceVO> voiceList;
	
	private String vedioValue;
	private DoctorAdviceGridAdapter vedioAdapter;
	private List<AdviceVO> vedioList;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_doctor_filter);
		
		Intent intent = getIntent();
		priceRange = intent.getStringExtra("priceRange");
		professional = intent.getStringExtra("professional");
		
		initPriceList(priceRange);
		priceAdapter = new DoctorAdviceGridAdapter(context, priceList);
		priceGV.setAdapter(priceAdapter);
		priceGV.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Items are matched by title, and titles are distinct within each list, so only
				// the tapped item toggles. Example: with "0-19" selected, tapping "20-29" selects
				// it and clears "0-19"; tapping "20-29" again clears it, leaving nothing selected.
				AdviceVO advice = priceList.get(position);
				
				for(AdviceVO adviceData: priceList){
					if(adviceData.getTitle().equals(advice.getTitle())){
						if(adviceData.getSelected() != null && adviceData.getSelected().equals("Y")){
							adviceData.setSelected("");
						} else {
							adviceData.setSelected("Y");
						}
					} else {
						adviceData.setSelected("");
					}
				}
				
				priceAdapter.notifyDataSetChanged();
			}
			
		});
		
		professional = intent.getStringExtra("professional");
		initProfessionalList(professional);
		professionalAdapter = new DoctorAdviceGridAdapter(context, professionalList);
		professionalGV.setAdapter(professionalAdapter);
		professionalGV.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Same toggle rule as the price grid, applied to the professional titles.
				AdviceVO advice = professionalList.get(position);
				
				for(AdviceVO adviceData: professionalList){
					if(adviceData.getTitle().equals(advice.getTitle())){
						if(adviceData.getSelected() != null && adviceData.getSelected().equals("Y")){
							adviceData.setSelected("");
						} else {
							adviceData.setSelected("Y");
						}
					} else {
						adviceData.setSelected("");
					}
				}
				
				professionalAdapter.notifyDataSetChanged();
			}
			
		});
		
		// The voice and video grids each have a single "可预约" option, selected only when the extra
		// equals that text exactly.
		voiceValue = intent.getStringExtra("voiceValue");
		initVoiceList(voiceValue);
		voiceAdapter = new DoctorAdviceGridAdapter(context, voiceList);
		voiceGV.setAdapter(voiceAdapter);
		voiceGV.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				AdviceVO advice = voiceList.get(position);
				
				for(AdviceVO adviceData: voiceList){
					if(adviceData.getTitle().equals(advice.getTitle())){
						if(adviceData.getSelected() != null && adviceData.getSelected().equals("Y")){
							adviceData.setSelected("");
						} else {
							adviceData.setSelected("Y");
						}
					} else {
						adviceData.setSelected("");
					}
				}
				
				voiceAdapter.notifyDataSetChanged();
			}
			
		});
		
		vedioValue = intent.getStringExtra("vedioValue");
		initVedioList(vedioValue);
		vedioAdapter = new DoctorAdviceGridAdapter(context, vedioList);
		vedioGV.setAdapter(vedioAdapter);
		vedioGV.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				AdviceVO advice = vedioList.get(position);
				
				for(AdviceVO adviceData: vedioList){
					if(adviceData.getTitle().equals(advice.getTitle())){
						if(adviceData.getSelected() != null && adviceData.getSelected().equals("Y")){
							adviceData.setSelected("");
						} else {
							adviceData.setSelected("Y");
						}
					} else {
						adviceData.setSelected("");
					}
				}
				
				vedioAdapter.notifyDataSetChanged();
			}
			
		});
	}

	/**
	 * The extra may list several comma-separated ranges; each piece equal to a title marks that
	 * item, and other pieces are ignored. Example: "20-29,51以上" marks two items and "15-25" marks
	 * none. Items not named keep whatever selection a new AdviceVO starts with.
	 */
	private void initPriceList(String advicePriceList) {
		priceList = new ArrayList<AdviceVO>();
		priceList.add(new AdviceVO("0-19"));
		priceList.add(new AdviceVO("20-29"));
		priceList.add(new AdviceVO("30-50"));
		priceList.add(new AdviceVO("51以上"));

		Map<String, AdviceVO> adviceMap = new HashMap<String, AdviceVO>();
		for(AdviceVO advice: priceList){
			adviceMap.put(advice.getTitle(), advice);
		}
		
		if (advicePriceList != null) {
			String[] adviceRange = advicePriceList.split(",");
			if (adviceRange != null && adviceRange.length > 0) {
				for (String range : adviceRange) {
					AdviceVO advice = adviceMap.get(range);
					if(advice != null){
						advice.setSelected("Y");
					}
				}
			}
		}
	}
	
	/**
	 * A null extra is treated as empty, so no title matches and every item is set to unselected;
	 * only an exact title match is selected.
	 */
	private void initProfessionalList(String adviceProfessional) {
		if(adviceProfessional == null){
			adviceProfessional = "";
		}
		professionalList = new ArrayList<AdviceVO>();
		professionalList.add(new AdviceVO("主任医师"));
		professionalList.add(new AdviceVO("副主任医师"));
		professionalList.add(new AdviceVO("主治医师"));
		
		professionalList.add(new AdviceVO("住院医师"));

		Map<String, AdviceVO> adviceMap = new HashMap<String, AdviceVO>();
		for(AdviceVO advice: professionalList){
			adviceMap.put(advice.getTitle(), advice);
			if(advice.getTitle().equals(adviceProfessional)){
				advice.setSelected("Y");
			} else {
				advice.setSelected("");
			}
		}
	}
	
	/**
	 * Any value other than the option's exact title, including null, leaves the single option
	 * unselected.
	 */
	private void initVoiceList(String adviceValue) {
		if(adviceValue == null){
			adviceValue = "";
		}
		voiceList = new ArrayList<AdviceVO>();
		voiceList.add(new AdviceVO("可预约"));

		Map<String, AdviceVO> adviceMap = new HashMap<String, AdviceVO>();
		for(AdviceVO advice: voiceList){
			adviceMap.put(advice.getTitle(), advice);
			if(advice.getTitle().equals(adviceValue)){
				advice.setSelected("Y");
			} else {
				advice.setSelected("");
			}
		}
	}
	
	private void initVedioList(String adviceValue) {
		if(adviceValue == null){
			adviceValue = "";
		}
		vedioList = new ArrayList<AdviceVO>();
		vedioList.add(new AdviceVO("可预约"));

		Map<String, AdviceVO> adviceMap = new HashMap<String, AdviceVO>();
		for(AdviceVO advice: vedioList){
			adviceMap.put(advice.getTitle(), advice);
			if(advice.getTitle().equals(adviceValue)){
				advice.setSelected("Y");
			} else {
				advice.setSelected("");
			}
		}
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.tv_save:
			adviceConfirm();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Takes the title of the selected item in each grid. If the price extra marked several ranges
	 * and none were tapped since, the last selected one in list order wins, so "20-29,51以上" saves
	 * "51以上". A grid with nothing selected yields an empty string.
	 */
	private void adviceConfirm(){
		priceRange = "";
		for(AdviceVO advice: priceList){
			if(advice.getSelected().equals("Y")){
				priceRange = advice.getTitle();
			}
		}
		professional = "";
		for(AdviceVO advice: professionalList){
			if(advice.getSelected().equals("Y")){
				professional = advice.getTitle();
			}
		}
		voiceValue = "";
		for(AdviceVO advice: voiceList){
			if(advice.getSelected().equals("Y")){
				voiceValue = advice.getTitle();
			}
		}
		vedioValue = "";
		for(AdviceVO advice: vedioList){
			if(advice.getSelected().equals("Y")){
				vedioValue = advice.getTitle();
			}
		}
		
		// Uses the same keys onCreate reads, so a result passed back as the next launch's extras
		// restores these choices.
		Intent intent = new Intent();
		intent.putExtra("priceRange", priceRange);
		intent.putExtra("professional", professional);
		intent.putExtra("voiceValue", voiceValue);
		intent.putExtra("vedioValue", vedioValue);
		
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

}
