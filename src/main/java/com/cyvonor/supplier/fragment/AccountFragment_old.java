/*
 * Shows the logged-in account's doctor profile, first from a JSON copy kept in the "data"
 * preferences and then, at most once per calendar day, from a network request. onCreateView reads
 * the stored JSON into doctor and calls initView, and loadDoctor posts the request. onSuccess
 * parses and stores the reply with today's date, then messages the handler so initView runs on the
 * handler's thread. initView fills the text views and looks for the portrait in the in-memory
 * ImageCache, then in a file on external storage, and otherwise downloads it on a background
 * thread that posts message 1 and writes the file.
 */
package com.cyvonor.supplier.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.Doctor;
import com.cyvonor.supplier.activity.R;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.ImageCache;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 显示当前登录账号对应的医生信息
 */
public class AccountFragment_old extends Fragment implements WebRequestUtils.CallBack<String>{

	private Context context;
	private SharedPreferences sharedata;
	private String doctorAccountNo;
	private Doctor doctor;// 该管理员账号对应的医生详细信息对象
	/**
	 * Bound to the looper of the thread that constructs the fragment, so the download thread and
	 * the web callback post here rather than touching views directly; message 1 sets the cached
	 * portrait and, having no break, continues into case 2 and refreshes every field.
	 */
	private Handler handler= new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				doctorIconIV.setImageBitmap(ImageCache.getInstance().getBitmap(doctor.getAccountNo()));
			case 2:
				initView();
				break;
			default:
				break;
			}
		};
	};
	private DialogSelect dialog;	//注销账户
	private String doctorName;
	private String iconFilePath;
	private Bitmap iconBitmap;
	private String today;

	@ViewInject(click = "click", id = R.id.account_button_left)
	private Button leftBtn;//注销按钮
	
	// 医生头像
	@ViewInject(id = R.id.doctor_detail_iv_pic)
	private ImageView doctorIconIV;
	// 医生名
	@ViewInject(id = R.id.doctor_detail_tv_fullname)
	private TextView doctorFullNameTV;
	// 医生职称
	@ViewInject(id = R.id.doctor_detail_tv_professional)
	private TextView doctorProTV;
	// 医生医院科室
	@ViewInject(id = R.id.doctor_detail_tv_dep)
	private TextView doctorDepTV;
	// 医生擅长
	@ViewInject(id = R.id.doctor_detail_tv_desc)
	private TextView doctorDescTV;
	// 医生简介
	@ViewInject(id = R.id.doctor_detail_tv_summary)
	private TextView doctorSummaryTV;
	// 医生门诊时间
	@ViewInject(id = R.id.doctor_detail_tv_worktime)
	private TextView doctorWorkTimeTV;
	// 医生即时通讯按钮
	@ViewInject(click = "click", id = R.id.doctor_detail_btn_chat)
	private Button chatBtn;
	
	// 返回箭头
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView goBackIV;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// getActivity is already set when onCreate runs, and every later preference and dialog
		// call uses this context.
		context = getActivity();
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_account, container, false);
		// Must follow inflate and precede any use of the view fields, since it fills the
		// @ViewInject fields and routes the marked buttons to click.
		FinalActivity.initInjectedView(this, view);			
		//如果该医生在本地已有存储,直接从本地直接获取
		sharedata = context.getSharedPreferences("data", context.MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");
		// Keys carry the account number, so each login keeps its own stored profile and update
		// date.
		String doctorjson = sharedata.getString("doctor"+doctorAccountNo, "");
		if(!doctorjson.equals("")){
			Gson gson=new Gson();
			try {
				// Malformed JSON leaves doctor null, so initView is skipped and only the network
				// reply can fill the screen.
				doctor = gson.fromJson(doctorjson,Doctor.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
			if(doctor!=null){
				initView();
			}
		}
		//网络更新医生信息,今日尚未更新时才更新
		String doctorupdatedate = sharedata.getString("doctorupdatedate"+doctorAccountNo, "");
		// Kept in a field because onSuccess saves it as the update date; if the stored date equals
		// today, that day's fetch already succeeded and no request is sent.
		today = UtilDate.formateDateToString(new Date(),UtilDate.DATE_EN);
		Log.e("医生信息更新日期", today+"/"+doctorupdatedate);
		if(!today.equals(doctorupdatedate)){
			loadDoctor(doctorAccountNo);
		}
		return view;
	}

	private void initView() {
		if(doctor!=null){
			// 为每个字段设置医生信息
			doctorFullNameTV.setText(doctor.getName());
			doctorProTV.setText(doctor.getProfessional());
			doctorDepTV.setText(doctor.getHospitalName() + " " + doctor.getDepartmentName());
			doctorDescTV.setText(doctor.getDescription());
			doctorSummaryTV.setText(doctor.getSummary());
			doctorWorkTimeTV.setText((doctor.getWorkTime()));

			doctorName = doctor.getName();

			String path = Environment.getExternalStorageDirectory() + "/.anansupplier/account/icon/";
			File dir = new File(path);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			if (doctor.getPic() != null) {
				if(doctor.getPic().contains(".")){
					// The file takes the account number plus the picture's extension, e.g. account
					// D01 with pic x/y.jpg becomes D01.jpg in the icon directory.
					String suffix = doctor.getPic().substring(doctor.getPic().lastIndexOf("."));
					iconFilePath = path + File.separator + doctor.getAccountNo() + suffix;
					final File iconFile = new File(iconFilePath);
					//两级缓存:ImageCache内存缓存与本地文件存储
					if (ImageCache.getInstance().getBitmap(doctor.getAccountNo()) != null) {			
						doctorIconIV.setImageBitmap(ImageCache.
								getInstance().getBitmap(doctor.getAccountNo()));
					} else if (iconFile.exists()) {
						ImageCache.getInstance().save(doctor.getAccountNo(),
								BitmapUtil.getBitmap(iconFilePath));
						doctorIconIV.setImageBitmap(ImageCache.
								getInstance().getBitmap(doctor.getAccountNo()));
					} else {
						String url = doctor.getPic();
						// A bare file name is placed under the account media path on the image
						// host, while a value containing a slash is appended to the host as a
						// path.
						if (url.indexOf("/") < 0) {
							url = "http://image.vendor.example/media/account/" + url;
						} else {
							url = "http://image.vendor.example" + url;
						}
						// 每次都检查url是否正在下载
						if (!ImageCache.getInstance().isDownloading(url)) {
							ImageCache.getInstance().addDownloadingUrl(url);
							final String downloadUrl = url;		
							// 新建线程,下载医生头像
							new Thread() {
								public void run() {
									try {
										InputStream is = new URL(downloadUrl).openStream();
										Bitmap bitmap = BitmapFactory.decodeStream(is);
										is.close();
										if (bitmap == null) {
											throw new IOException("icon could not be decoded");
										}
										ImageCache.
										getInstance().save(doctor.getAccountNo(),bitmap);
										// Posted before the disk write so the portrait appears
										// without waiting on storage; the write then runs at
										// minimum priority.
										handler.sendEmptyMessage(1);
										
										// 存储头像在本地  
										this.setPriority(Thread.MIN_PRIORITY);
										Thread.yield();
										try {
											iconFile.createNewFile();
											FileOutputStream fos = new FileOutputStream(iconFile);								
											// Saved as PNG whatever the file's extension; the next
											// initView finds the file and loads it through
											// BitmapUtil into the memory cache.
											bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
											fos.flush();
											fos.close();
										} catch (FileNotFoundException e) {
											e.printStackTrace();
										}

									} catch (IOException e) {										
										// An undecodable stream is thrown above as an
										// IOException, so it is recorded as a failure too.
										ImageCache.getInstance().recordDownloadFailure(downloadUrl);
										e.printStackTrace();
									}
									super.run();
								};
							}.start();
						}

					}
				}
			}
		}
	}
	/**
	 * 从网络加载医生信息
	 * @param doctorAccountNo2
	 */
	private void loadDoctor(String doctorAccountNo2) {
		// With no network the stored profile stays on screen and the update date is unchanged, so
		// the next onCreateView tries again.
		if(!NetworkUtil.isNetworkAvail(SupplierApplication.getInstance())){
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("doctorAccountNo", doctorAccountNo2);
		WebRequestUtils.getInstance(getActivity().getApplicationContext()).asynPost(
				"https://m.vendor.example/gateway/getDoctorInfo.action", params, this);
	}
	@Override
	public void onSuccess(String url, String result) {
		// The callback receives replies for any request, so only this endpoint's result is parsed
		// here.
		if(TextUtils.equals(url, "https://m.vendor.example/gateway/getDoctorInfo.action")){
			Gson gson=new Gson();

			Log.e("获得医生信息", result);
			// The reply replaces doctor, and message 2 redraws it on the handler's thread; the
			// date is stored only here, so a request that never succeeds is retried on the next
			// onCreateView.
			doctor = gson.fromJson(result,Doctor.class);
			handler.sendEmptyMessage(2);
			//更新医生信息
			sharedata.edit()
			.putString("doctor"+doctorAccountNo, result)
			.putString("doctorupdatedate"+doctorAccountNo, today)
			.commit();
		}
	}

	@Override
	public void onFailure(String result) {
		
	}

	@Override
	public void onLoading(long count, long current) {
		
	}
	
	
	/**
	 * Named in the ViewInject annotations, so the chat and back buttons also arrive here, but only
	 * the logout button matches a case.
	 */
	public void click(View view) {		
		switch(view.getId()){
		//注销按钮
		case R.id.account_button_left:
			showExitDialog();
			break;
		}
	}
	
	//注销账户
	private void showExitDialog() {
		// Held in a field so onDestroyView can dismiss it; the listener handles only the cancel
		// button.
		dialog = new DialogSelect(context, "是否确认注销此账户","",null,null,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch(v.getId()){							
						//取消
						case R.id.rl_cancel:				
							dialog.dismiss();						
							break;
						}
					}
				});
		dialog.show();
	}
	
	//视图销毁
		@Override
		public void onDestroyView() {	
			//myDialog取消
			try {
				// dialog is null if the logout button was never pressed, and the catch absorbs the
				// resulting exception so super.onDestroyView still runs.
				dialog.dismiss();

			} catch (Exception e) {
				System.out.println("myDialog取消，失败！");
			}
			super.onDestroyView();

		}
}
