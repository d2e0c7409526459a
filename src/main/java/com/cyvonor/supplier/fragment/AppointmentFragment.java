/*
 * Shows a seven-day strip starting today in a grid and, below it, the appointments for the
 * selected day in a list, loaded from a server one date at a time. onCreateView builds the days,
 * wires grid clicks and, when a login name is stored, starts a background fetch for today.
 * GetAppointPatientThread posts the account and date, then parses the response. It marks the days
 * that have appointments and builds a flat list of hospital header rows and patient rows, which it
 * stores in listMap by date. It then messages the handler on the UI thread. Message 1 redraws the
 * grid, and message 2 copies the selected day's rows into the list that the list adapter reads.
 * isDownloadedMap stops a date from being fetched twice unless its fetch failed.
 */
package com.cyvonor.supplier.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonor.model.Appointment;
import com.cyvonor.supplier.activity.R;
import com.cyvonor.util.WebRequestUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppointmentFragment extends Fragment {
	/**
	 * Seven entries, index 0 being today; grid positions and selectedPosition index into it.
	 */
	private List<Weekday> weekdayList; //星期
	/**
	 * The same instance is handed to AppointmentAdapter, so it is always cleared and refilled in
	 * place rather than replaced.
	 */
	private List<Appointment> appointmentList; //预约的患者列表
	/**
	 * Keyed by the yyyy-MM-dd date; holds a date's parsed rows only when more than one row was
	 * parsed.
	 */
	private HashMap<String, List<Appointment>> listMap;
	/**
	 * True once a fetch for that date has started; set back to false after a non-ACK response or
	 * an exception, so a later click fetches again.
	 */
	private HashMap<String, Boolean> isDownloadedMap;
	private List<Boolean> hasAppointment;
	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus one, because Calendar numbers Sunday as 1.
	 */
	private String[] weekdays = new String[] {
			"周日", "周一", "周二", "周三", "周四", "周五", "周六",
	};
	private SharedPreferences sharedata;
	private AppointmentAdapter mAppointAdapter;
	private CalendarAdapter mCalendarAdapter;
	@ViewInject(id = R.id.gridview)
	private GridView mGridView;
	@ViewInject(id = R.id.listview)
	private ListView mListView;
	@ViewInject(id = R.id.date_tv)
	private TextView mDateTV;
	private Context context;
	/**
	 * Grid position of the chosen day; 0 is today.
	 */
	private int selectedPosition;
	private String doctorAccountNo;
	/**
	 * Set after the first response whose dates array marked the strip, so later responses skip
	 * that step.
	 */
	private boolean isHasAppointShow;
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// What 1 is sent after days are marked; what 2 is sent at the end of every fetch.
			switch(msg.what){
			case 1:
				mCalendarAdapter.notifyDataSetChanged();
				break;
			case 2:
				// Uses the day selected now, not the date that was fetched, so if the user has
				// moved on this shows that day's cached rows or an empty list.
				String dateString = weekdayList.get(selectedPosition).date;
				Log.e("handler收到消息2", "dateString="+dateString);
				if(listMap.containsKey(dateString)){
					appointmentList.clear();
					appointmentList.addAll(listMap.get(dateString));
					mAppointAdapter.notifyDataSetChanged();
				}else{
					appointmentList.clear();
					mAppointAdapter.notifyDataSetChanged();
				}
				break;
			}
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Kept for onCreateView, which uses it for preferences and both adapters.
		context = getActivity();
		selectedPosition = 0;
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_appointment, container, false);
		FinalActivity.initInjectedView(AppointmentFragment.this, view);
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		// Empty when no login is stored, in which case no fetch is ever started.
		doctorAccountNo = sharedata.getString("loginname","");
		Calendar ca = Calendar.getInstance();
		Log.e("Calendar", ca.get(Calendar.YEAR)+"-"+ca.get(Calendar.DAY_OF_MONTH));
		isHasAppointShow = false;
		weekdayList = new ArrayList<Weekday>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		isDownloadedMap = new HashMap<String, Boolean>();
		// Each pass reads the current Calendar day and then advances it; for example, DAY_OF_WEEK
		// 4 gives index 3, which is 周三.
		for(int i=0;i<7;i++){
			Weekday weekday = new Weekday();
			weekday.weekString = weekdays[ca.get(Calendar.DAY_OF_WEEK)-1];
			weekday.dateString = ""+ca.get(Calendar.DAY_OF_MONTH);
			// This key is shared by isDownloadedMap and listMap and is sent as searchDate.
			weekday.date = sdf.format(ca.getTime());
			isDownloadedMap.put(weekday.date, false);
			weekday.dateShow = ca.get(Calendar.YEAR)+"年"+(ca.get(Calendar.MONTH)+1)+"月"+ca.get(Calendar.DAY_OF_MONTH)+"日";
			weekdayList.add(weekday);
			// Adding to DAY_OF_MONTH rolls over into the next month or year.
			ca.add(Calendar.DAY_OF_MONTH, 1);
			Log.e("Calendar", weekday.date);
		}
		mDateTV.setText(weekdayList.get(selectedPosition).dateShow+" , "+weekdayList.get(selectedPosition).weekString);
		listMap = new HashMap<String, List<Appointment>>();
		if(!doctorAccountNo.equals("")){
			String sDate = weekdayList.get(selectedPosition).date;
			// Marked before the thread starts, so a click on today while it runs does not start a
			// second fetch.
			isDownloadedMap.put(sDate, true);
			new GetAppointPatientThread(doctorAccountNo,sDate).start();
		} 
		mCalendarAdapter = new CalendarAdapter(context, weekdayList);
		mGridView.setAdapter(mCalendarAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Clicking the day that is already selected does nothing.
				if(selectedPosition != position){
					selectedPosition = position;
					mCalendarAdapter.notifyDataSetChanged();
					Weekday weekday = weekdayList.get(position);
					mDateTV.setText(weekday.dateShow+" , "+weekday.weekString);
					// Fetches only when logged in and no fetch has been started for this date;
					// otherwise it shows the cached rows or clears the list.
					if(!doctorAccountNo.equals("")&&isDownloadedMap.get(weekday.date)!=true){
						isDownloadedMap.put(weekday.date, true);
						new GetAppointPatientThread(doctorAccountNo,weekday.date).start();
					}
					else{
						if(listMap.containsKey(weekday.date)){
							appointmentList.clear();
							appointmentList.addAll(listMap.get(weekday.date));
							mAppointAdapter.notifyDataSetChanged();
						}else{
							appointmentList.clear();
							mAppointAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		});
		appointmentList = new ArrayList<Appointment>();
		mAppointAdapter = new AppointmentAdapter(context, appointmentList);
		mListView.setAdapter(mAppointAdapter);
		return view;
	}
	public void click(View v) {
		v.getId();
	}

	/**
	 * Hospital header rows fill only fullNameTV; patient rows fill every field.
	 */
	class Holder {
		TextView fullNameTV;
		TextView appointmentNoTV;
		TextView genderTV;
		TextView mobileTV;
		ImageView divider;
	 }
	private class AppointmentAdapter extends BaseAdapter {
		private List<Appointment> appointmentList;
		private LayoutInflater inflater;
		AppointmentAdapter(Context context, List<Appointment> appointmentList){
			inflater = LayoutInflater.from(context);
			this.appointmentList = appointmentList;
		}

		@Override
		public int getCount() {
			if(appointmentList != null)
				return appointmentList.size();
			else
				return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		/**
		 * Two view types let the list recycle header and patient rows separately: getItemViewType
		 * returns 0 for a hospital header and 1 for a patient.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		@Override
		public int getItemViewType(int position) {
			if(appointmentList.get(position).isHospital())
				return 0;
			else
				return 1;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			Appointment appointment = appointmentList.get(position);
			// Because recycling respects the view type, a reused convertView always carries a
			// holder built for this row's kind.
			if(convertView == null){
				if(appointment.isHospital()){
					convertView = inflater.inflate(R.layout.adaptor_worktime_address, null);
					holder = new Holder();
					holder.fullNameTV = (TextView) convertView.findViewById(R.id.time_tv);
				}else{
					convertView = inflater.inflate(R.layout.adaptor_appoint_patient, null);
					holder = new Holder();
					holder.fullNameTV = (TextView) convertView.findViewById(R.id.textview_2);
					holder.appointmentNoTV = (TextView) convertView.findViewById(R.id.textview_1);
					holder.mobileTV = (TextView) convertView.findViewById(R.id.textview_4);
					holder.genderTV = (TextView) convertView.findViewById(R.id.textview_3);
					holder.divider = (ImageView) convertView.findViewById(R.id.divider);
				}
				convertView.setTag(holder);
			} else{
				holder = (Holder) convertView.getTag();
			}
			if(appointment.isHospital()){
				holder.fullNameTV.setText(appointment.getFullName());
			} else{
				holder.fullNameTV.setText(appointment.getFullName());
				holder.genderTV.setText(appointment.getSex());
				holder.mobileTV.setText(appointment.getMobile());
				holder.appointmentNoTV.setText(appointment.getAppointmentNo()+"#");
				// The divider is visible only on the last row of the list.
				if(appointmentList.size()==position+1)
					holder.divider.setVisibility(View.VISIBLE);
				else
				holder.divider.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}
	}
	class ViewHolder {
		TextView dayTV;
		TextView dateTV;
	}
	private class CalendarAdapter extends BaseAdapter {
		private List<Weekday> calendarList;
		private LayoutInflater inflater;

		CalendarAdapter(Context context, List<Weekday> calendarList) {
			inflater = LayoutInflater.from(context);
			this.calendarList = calendarList;
		}

		@Override
		public int getCount() {
			if (calendarList != null)
				return calendarList.size();
			else
				return 0;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adaptor_calendar, null);
				holder = new ViewHolder();
				holder.dayTV = (TextView) convertView.findViewById(R.id.day_tv);
				holder.dateTV = (TextView) convertView.findViewById(R.id.date_tv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Weekday weekday = calendarList.get(position);
			if (weekday != null) {
				// The first cell is labelled today instead of with its weekday.
				if(position == 0)
					holder.dayTV.setText("今天");
				else
					holder.dayTV.setText(weekday.weekString);
				holder.dateTV.setText(weekday.dateString);
				// The selected day gets a filled green circle, other days with appointments a
				// green ring, and the rest a plain white background.
				if(selectedPosition == position){
					holder.dateTV.setTextColor(getResources().getColor(R.color.white));
					holder.dateTV.setBackgroundResource(R.drawable.shape_round_green);
				}
				else{
					if(weekday.hasAppointment){
						holder.dateTV.setTextColor(getResources().getColor(R.color.black));
						holder.dateTV.setBackgroundResource(R.drawable.shape_ring_green);
					}
					else{
					holder.dateTV.setTextColor(getResources().getColor(R.color.black));
					holder.dateTV.setBackgroundColor(getResources().getColor(R.color.white));
					}
				}
			}
			return convertView;
		}
	}
	
	private class Weekday {
		String date; //yyyy-MM-dd
		String dateShow; //yyyy年M月d日
		String dateString; //日期
		String weekString; //星期
		boolean hasAppointment; //是否有预约的用户信息
	}
	
	private class GetAppointPatientThread extends Thread{
		private String account;
		private String date;
		GetAppointPatientThread(String account, String date){
			this.account = account;
			this.date = date;
		}
		@Override
		public void run() {
			try {
				//查询当天预约的患者信息
				Map<String, String> map = new HashMap<String, String>();
				map.put("doctorAccountNo", account);
				map.put("searchDate",date);
				String serverIPStr = "https://m.clinic.example/gateway/getDoctorOrders.action";
				WebRequestUtils webReqUtils = WebRequestUtils.getInstance(
						getActivity().getApplicationContext());
				String postString = webReqUtils.synPost(serverIPStr, map);
				// A null or empty response skips parsing and goes straight to message 2.
				if (postString != null && !postString.equals("")) {
					Log.e("收到appointList返回值", String.valueOf(postString.length()));
					JSONObject postResult = new JSONObject(postString);
					// Only an errorCode of ACK counts as success; any other code resets the date's
					// downloaded flag.
					if (postResult.has("errorCode")
							&& postResult.getString("errorCode").equals("ACK")) {
						if (isHasAppointShow==false && postResult.has("dates")) { // 返回预约信息
							JSONArray dateArray = postResult.getJSONArray("dates");
							int dateLen = dateArray.length();
							int size = weekdayList.size();
							if(dateLen>0&&size>0){
								// Each search starts at the last matched index k, so dates
								// arriving in ascending order take a single forward pass; for
								// example, matches at strip positions 1 and then 3 search 1..6 and
								// then from 1. A date that is not in the strip scans to the end
								// and leaves k unchanged.
								int k = 0;
								for(int i=0;i<dateLen;i++){
									String sDate = dateArray.getString(i);
									for(int j=k;j<size;j++){
										if(weekdayList.get(j).date.equals(sDate)){
											weekdayList.get(j).hasAppointment = true;
											k = j;
											break;
										}
									}
								}
								isHasAppointShow = true;
								handler.sendEmptyMessage(1);
							}
						}
						if(postResult.has("hospitals")){
							JSONArray arrHospital = postResult
									.getJSONArray("hospitals");
							if (arrHospital != null && arrHospital.length() > 0) {
								// This local list shadows the field; it gets each hospital's name
								// as a header row, followed by that hospital's patient rows.
								List<Appointment> appointmentList = new ArrayList<Appointment>();
								for (int i = 0; i < arrHospital.length(); i++) {
									JSONObject jsonHospital = arrHospital.getJSONObject(i);
									if (jsonHospital.has("orders")) { // 判断hospital中有无appoint
										JSONArray arrAppoint = jsonHospital.getJSONArray("orders");
										// A hospital with an empty orders array adds no header
										// row.
										if (arrAppoint != null && arrAppoint.length() > 0){
											if(jsonHospital.has("hospitalName")){
												Appointment appointment2 = new Appointment();
												appointment2.setHospital(true);
												appointment2.setFullName(jsonHospital.getString("hospitalName"));
												appointmentList.add(appointment2);
												Log.e("appointmentList", "加入hospital");
											}
											int lenAppoint = arrAppoint.length();
											for (int j = 0; j< lenAppoint; j++) {
												JSONObject jsonAppoint = arrAppoint.getJSONObject(j);
												Appointment appointment = new Appointment();
												// A patient row is added only when fullName,
												// appointmentNo, mobile and sex are all present.
												if(jsonAppoint.has("fullName")){
													appointment.setFullName(jsonAppoint.getString("fullName"));
													if(jsonAppoint.has("appointmentNo")){
														appointment.setAppointmentNo(jsonAppoint.getString("appointmentNo"));
														if(jsonAppoint.has("mobile")){
															appointment.setMobile(jsonAppoint.getString("mobile"));
															if(jsonAppoint.has("sex")){
																appointment.setSex(jsonAppoint.getString("sex"));
																appointmentList.add(appointment);
																Log.e("appointmentList", "加入appoint");
															}
														}
													}
												}
											}
										}
									}
								}
								// A result of one row, such as a header with no complete patient,
								// is not stored, so that date shows an empty list.
								if (appointmentList.size() > 1) {
									Log.e("appointmentFragment",	"appointmentList.size()>1");
									listMap.put(date, appointmentList);
								}
							}
						}
					} else {
						// Reached for a missing or non-ACK errorCode; the next click on this date
						// fetches again.
						isDownloadedMap.put(date, false);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, whether from the network or JSON parsing, also allows a later
				// retry.
				isDownloadedMap.put(date, false);
			}
			// Sent on every path, so the list is refreshed even when nothing was stored.
			handler.sendEmptyMessage(2);
			super.run();
		}
	}
}
