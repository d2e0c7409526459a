/*
 * Shows a doctor's appointments for a 14-day strip of dates that starts today. onCreate builds the
 * date strip and fetches the first day's orders on a background thread. Tapping a date either
 * shows that day's cached rows from listMap or starts another fetch if the day has not been
 * requested yet. The worker thread writes weekdayList flags, listMap and isDownloadedMap, then
 * posts message 1 to redraw the strip or message 2 to refill the patient list on the main thread.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonor.model.Appointment;
import com.cyvonor.util.DisplayUtil;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.HorizontalListView2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppointmentActivity extends BaseActivity {
	private Context context;
	private SharedPreferences sharedata;
	private String doctorAccountNo;
	@ViewInject(id = R.id.toback)
	private ImageView backIV;
	@ViewInject(id = R.id.h_listview)
	private HorizontalListView2 dataListView;
	private CalendarAdapter mCalendarAdapter;
	@ViewInject(id = R.id.listview)
	private ListView mListView;
	private AppointmentAdapter mAppointAdapter;
	private List<Appointment> appointmentList;

	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus one: Sunday is 1, so it maps to index 0, the first
	 * label.
	 */
	private String[] weekdays = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };
	private List<Weekday> weekdayList;
	/**
	 * Index into weekdayList of the highlighted date; 0 is today.
	 */
	private int selectedPosition;
	/**
	 * Becomes true the first time a response's non-empty "dates" array is applied, so later
	 * responses no longer re-mark days.
	 */
	private boolean isHasAppointShow;
	/**
	 * Keyed by the yyyy-MM-dd date string and holds the parsed rows for that day, hospital headers
	 * included; a day with too few parsed rows gets no entry.
	 */
	private HashMap<String, List<Appointment>> listMap;
	/**
	 * A date is set to true just before its request starts and back to false when the request
	 * fails or is not acknowledged, so a later tap retries it.
	 */
	private HashMap<String, Boolean> isDownloadedMap;
	private List<Boolean> hasAppointment;
	private String hospitalId;
	/**
	 * Created during activity construction on the main thread, so both messages run there and can
	 * touch the adapters. Message 1 redraws the date strip; message 2 shows the selected day's
	 * rows.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				mCalendarAdapter.notifyDataSetChanged();
				break;
			case 2:
				// Uses the date selected when the message is handled, not the date the finished
				// request asked for.
				String date = weekdayList.get(selectedPosition).date;
				if (listMap.containsKey(date)) {
					// Clears and refills the same list instance the adapter holds instead of
					// replacing it, so notifyDataSetChanged sees the new rows.
					appointmentList.clear();
					appointmentList.addAll(listMap.get(date));
					mAppointAdapter.notifyDataSetChanged();
				} else {
					appointmentList.clear();
					mAppointAdapter.notifyDataSetChanged();
				}
				break;

			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_appointment);
		context = this;
		selectedPosition = 0;
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		// Falls back to an empty string when no login name is stored, and an empty account
		// disables every fetch below.
		doctorAccountNo = sharedata.getString("loginname", "");
		hospitalId = getIntent().getStringExtra("hospitalId");
		Calendar c = Calendar.getInstance();
		isHasAppointShow = false;
		weekdayList = new ArrayList<Weekday>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		isDownloadedMap = new HashMap<String, Boolean>();
		// 进行从今天起的14天的遍历
		for (int i = 0; i < 14; i++) {
			Weekday weekday = new Weekday();
			// For example, a Monday gives DAY_OF_WEEK 2, index 1, and the label "周一".
			weekday.weekString = weekdays[c.get(Calendar.DAY_OF_WEEK) - 1];
			weekday.dateString = c.get(Calendar.DAY_OF_MONTH) + "";
			// This yyyy-MM-dd string is the key for both maps and is compared against the server's
			// "dates" entries.
			weekday.date = sdf.format(c.getTime());
			// Every day starts as not requested.
			isDownloadedMap.put(weekday.date, false);
			weekday.dateShow = c.get(Calendar.YEAR) + "年"
					+ (c.get(Calendar.MONTH) + 1) + "月"
					+ c.get(Calendar.DAY_OF_MONTH) + "日";
			weekdayList.add(weekday);
			// 天数自动增加
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		listMap = new HashMap<String, List<Appointment>>();
		if (!doctorAccountNo.equals("")) {
			String date = weekdayList.get(selectedPosition).date;
			// Marked before the thread starts, so a tap on the same day cannot launch a duplicate
			// request.
			isDownloadedMap.put(date, true);
			new GetAppointPatientThread(doctorAccountNo, date).start();
		}
		mCalendarAdapter = new CalendarAdapter(context, weekdayList);
		dataListView.setAdapter(mCalendarAdapter);

		// 日期横向列表的监听器
		dataListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long arg3) {
				// Tapping the already selected day does nothing.
				if (selectedPosition != position) {
					selectedPosition = position;
					mCalendarAdapter.notifyDataSetChanged();
					Weekday weekday = weekdayList.get(position);
					// 如果没有医生账号，或这段时间的数据已经被请求过（"有"和"没有"都包含）
					if (doctorAccountNo.equals("")
							|| isDownloadedMap.get(weekday.date)) {
						// 如果listMap中有这个对象，取出来显示，如果没有这个对象，清空列表数据
						if (listMap.containsKey(weekday.date)) {
							appointmentList.clear();
							appointmentList.addAll(listMap.get(weekday.date));
							mAppointAdapter.notifyDataSetChanged();
						} else {
							appointmentList.clear();
							mAppointAdapter.notifyDataSetChanged();
						}
					} else {// 如果有医生账号，而且还没有请求过数据，获取数据
						isDownloadedMap.put(weekday.date, true);
						new GetAppointPatientThread(doctorAccountNo,
								weekday.date).start();
					}
				}
			}
		});
		// Created after the first fetch thread starts, but message 2 can only be handled after
		// onCreate returns, so the list exists by then.
		appointmentList = new ArrayList<Appointment>();
		mAppointAdapter = new AppointmentAdapter(context, appointmentList);
		mListView.setAdapter(mAppointAdapter);
		backIV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});

	}

	/**
	 * Performs one blocking POST per requested date and parses the JSON reply into Appointment
	 * rows.
	 */
	private class GetAppointPatientThread extends Thread {
		private String account;
		private String date;

		GetAppointPatientThread(String loginName, String date) {
			this.account = loginName;
			this.date = date;
		}

		@Override
		public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("doctorAccountNo", account);
				map.put("searchDate", date);
				// hospitalId is an optional intent extra; without it the request is not filtered
				// by hospital.
				if (hospitalId != null) {
					map.put("hospitalId", hospitalId);
				}
				String orderppointmentNew = WebRequestUtils
						.getInstance(getApplicationContext()).synPost(
								"https://m.clinic-gateway.example/gateway/getDoctorOrders.action", map);
				// A null or empty reply skips parsing and leaves the day marked as requested, so
				// it is not retried.
				if (orderppointmentNew != null
						&& !orderppointmentNew.equals("")) {
					Log.d("收到appointList返回值", String.valueOf(orderppointmentNew.length()));
					JSONObject obj = new JSONObject(orderppointmentNew);
					if (obj.has("errorCode")
							&& obj.getString("errorCode").equals("ACK")) {
						if (!isHasAppointShow && obj.has("dates")) {

							JSONArray hasAppontArray = obj
									.getJSONArray("dates");
							int tempLength = hasAppontArray.length();
							int size = weekdayList.size();
							if (tempLength > 0 && size > 0) {
								// j carries the last match forward, so each search resumes where
								// the previous one matched; this assumes "dates" is in ascending
								// order like weekdayList. For example, ["D2","D5"] matches index 2
								// and then searches from 2 to find index 5, while a date earlier
								// than the previous match would not be found.
								int j = 0;
								for (int i = 0; i < tempLength; i++) {
									String temp = hasAppontArray.getString(i);
									for (int k = j; k < size; k++) {
										Weekday weekDay = weekdayList.get(k);
										if (weekDay.date.equals(temp)) {
											weekDay.hasAppointment = true;
											j = k;
											break;
										}
									}
								}
								// Set only when both the array and the day list are non-empty, so
								// an empty "dates" lets a later response try again.
								isHasAppointShow = true;
								handler.sendEmptyMessage(1);
							}

						}
						if (obj.has("hospitals")) {
							JSONArray hospitalArray = obj
									.getJSONArray("hospitals");
							if (hospitalArray != null
									&& hospitalArray.length() > 0) {
								// This local list hides the field; it is built separately and only
								// published through listMap.
								List<Appointment> appointmentList = new ArrayList<Appointment>();
								for (int i = 0; i < hospitalArray.length(); i++) {
									JSONObject tempHospitalObject = hospitalArray
											.getJSONObject(i);
									if (tempHospitalObject.has("orders")) {
										JSONArray appointArray = tempHospitalObject
												.getJSONArray("orders");
										if (appointArray != null
												&& appointArray.length() > 0) {
											// A hospital header row is added only when the
											// hospital has a name and at least one order.
											if (tempHospitalObject
													.has("hospitalName")) {
												Appointment appoint = new Appointment();
												appoint.setHospital(true);
												appoint.setFullName(tempHospitalObject
														.getString("hospitalName"));
												appointmentList.add(appoint);
												Log.d("appointmentList",
														"加入hospital");
											}
											int tempLength = appointArray
													.length();
											for (int j = 0; j < tempLength; j++) {
												JSONObject appointobj = appointArray
														.getJSONObject(j);
												Appointment appointment = new Appointment();
												// An order becomes a row only if it has all four of
												// fullName, appointmentNo, mobile and sex; missing
												// any one drops it.
												if (appointobj.has("fullName")) {
													appointment
															.setFullName(appointobj
																	.getString("fullName"));
													if (appointobj
															.has("appointmentNo")) {
														appointment
																.setAppointmentNo(appointobj
																		.getString("appointmentNo"));
														if (appointobj
																.has("mobile")) {
															appointment
																	.setMobile(appointobj
																			.getString("mobile"));
															if (appointobj
																	.has("sex")) {
																appointment
																		.setSex(appointobj
																				.getString("sex"));
																appointmentList
																		.add(appointment);
																Log.d("appointmentList",
																		"加入appoint");
															}
														}
													}
												}
											}
										}
									}
								}
								// One header plus one order gives 2 rows and is stored. A header
								// whose orders were all dropped, or a single unnamed order, gives
								// 1 row and is not stored, so that day shows empty.
								if (appointmentList.size() > 1) {
									Log.d("appointmentFragment",
											"appointmentList.size()>1");
									listMap.put(date, appointmentList);
								}
							}
						}
					} else {
						// A reply without errorCode "ACK" clears the requested flag, so the next
						// tap re-requests the day.
						isDownloadedMap.put(date, false);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// 表明请求失败，需要重新发送
				isDownloadedMap.put(date, false);
			}
			// Sent after every outcome, including exceptions, so the list always refreshes; a day
			// with nothing cached is shown as empty.
			handler.sendEmptyMessage(2);
			super.run();
		}

	}

	/**
	 * Caches the two text views of a date cell so recycled cells skip findViewById.
	 */
	class ViewHolder {
		TextView dayTV;
		TextView dateTV;
	}

	/**
	 * Shared by both row layouts; hospital rows fill only fullNameTV, so the other fields stay
	 * null for them.
	 */
	class Holder {
		TextView fullNameTV;
		TextView appointmentNoTV;
		TextView genderTV;
		TextView mobileTV;
		ImageView divider;
	}

	/**
	 * Items are read directly from calendarList by position, so getItem and getItemId are never
	 * relied on.
	 */
	private class CalendarAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<Weekday> calendarList;

		CalendarAdapter(Context context, List<Weekday> calendarList) {
			inflater = LayoutInflater.from(context);
			this.calendarList = calendarList;
		}

		@Override
		public int getCount() {
			if (calendarList != null) {
				return calendarList.size();
			} else {
				return 0;
			}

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
				holder.dateTV = (TextView) convertView
						.findViewById(R.id.date_tv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The last cell gets no right padding; every other cell gets a 16dp gap on its right.
			if (position == calendarList.size() - 1) {
				convertView.setPadding(0, 0, 0, 0);
			} else {
				convertView.setPadding(
						0,
						0,
						DisplayUtil.dip2px(AppointmentActivity.this.context,
								16.0F), 0);
			}
			Weekday weekday = calendarList.get(position);
			if (weekday != null) {
				// Position 0 is always today because the strip is built starting from the current
				// date.
				if (position == 0) {
					holder.dayTV.setText("今天");
				} else {
					holder.dayTV.setText(weekday.weekString);
				}

				holder.dateTV.setText(weekday.dateString);
				// Selection takes precedence, so a selected day that has appointments shows the
				// filled style and not the ring.
				if (selectedPosition == position) {
					holder.dateTV.setTextColor(getResources().getColor(
							R.color.white));
					holder.dateTV.setBackgroundResource(R.drawable.shape_round_green);
				} else if (weekday.hasAppointment) {
					holder.dateTV.setTextColor(getResources().getColor(
							R.color.black));
					holder.dateTV
							.setBackgroundResource(R.drawable.shape_ring_green);
				} else {
					holder.dateTV.setTextColor(getResources().getColor(
							R.color.black));
					holder.dateTV.setBackgroundColor(getResources().getColor(
							R.color.white));
				}
			}
			return convertView;
		}

	}

	private class AppointmentAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<Appointment> appointmentList;

		AppointmentAdapter(Context context, List<Appointment> appointmentList) {
			inflater = LayoutInflater.from(context);
			this.appointmentList = appointmentList;
		}

		@Override
		public int getCount() {
			if (appointmentList != null) {
				return appointmentList.size();
			} else {
				return 0;
			}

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

			Appointment appintment = appointmentList.get(position);
			Holder holder;
			// The layout is chosen by row type. Recycled views come back only for the same type
			// from getItemViewType, so the cast holder always has the fields this row needs.
			if (convertView == null) {
				if (appintment.isHospital()) {
					convertView = inflater.inflate(
							R.layout.adaptor_worktime_address, null);
					holder = new Holder();
					holder.fullNameTV = (TextView) convertView
							.findViewById(R.id.time_tv);
				} else {
					convertView = inflater.inflate(
							R.layout.adaptor_appoint_patient, null);
					holder = new Holder();
					holder.fullNameTV = (TextView) convertView
							.findViewById(R.id.textview_2);
					holder.appointmentNoTV = (TextView) convertView
							.findViewById(R.id.textview_1);
					holder.mobileTV = (TextView) convertView
							.findViewById(R.id.textview_4);
					holder.genderTV = (TextView) convertView
							.findViewById(R.id.textview_3);
					holder.divider = (ImageView) convertView
							.findViewById(R.id.divider);
				}
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			if (appintment.isHospital()) {
				holder.fullNameTV.setText(appintment.getFullName());
			} else {
				holder.fullNameTV.setText(appintment.getFullName());
				holder.genderTV.setText(appintment.getSex());
				holder.mobileTV.setText(appintment.getMobile());
				// The appointment number is shown with a "#" after it, for example "12#".
				holder.appointmentNoTV.setText(appintment.getAppointmentNo()
						+ "#");
			}

			return convertView;
		}

		/**
		 * Must agree with getItemViewType, which returns only 0 or 1, so the ListView keeps
		 * hospital rows and patient rows in separate recycling pools.
		 */
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			if (appointmentList.get(position).isHospital()) {
				return 0;
			} else {
				return 1;// 不同的类型下标不同
			}
		}

	}

	/**
	 * One strip cell. weekString is the weekday label, dateString is the day of the month, date is
	 * the map key, and hasAppointment is set from the server's "dates".
	 */
	private class Weekday {
		String weekString;
		String dateString;
		String date;
		String dateShow;
		boolean hasAppointment;

	}
}
