package com.cyvonor.supplier.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.PrescribeDetailList;
import com.cyvonor.supplier.activity.DepartmentSelectActivity;
import com.cyvonor.supplier.activity.DoctorFilterActivity;
import com.cyvonor.supplier.activity.DoctorIndexDetailActivity;
import com.cyvonor.supplier.activity.OpenCityActivity;
import com.cyvonor.supplier.activity.R;
import com.cyvonor.supplier.adapter.DoctorFriendAdapter;
import com.cyvonor.supplier.listener.FinalDbUpdateListener;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.LruCacheImageLoaderPullView;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.PermissionUtils;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogLoading;
import com.cyvonor.view.MyTextView;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  厂家   搜索医生  
 * 
 * */
public class DoctorListFragment extends Fragment {

	@ViewInject(id = R.id.chat_tv_tousername)
	private TextView pageTitleTV;
	@ViewInject(id = R.id.listview)
	private PullToRefreshListView mListView;
	
	private boolean isLoading;
	private boolean allLoaded;
	private boolean mFirstIn;
	private int mStart;
	private int mEnd;
	private int totalCount;
	private Intent intent;


	private String provinceId;
	private String cityId;
	private String cityName;

	protected Activity mainActivity;

	private int pageSize=5;
	private int pageNumber=1;
	private int totalPages=0;
	private int myPageNumber=1;
	private int refreshMode=1;
	private List<Doctor> detailList;
	private DoctorFriendAdapter mAdapter;
	private TextWatcher watcher0;
	private LruCacheImageLoaderPullView lruCacheImageLoader;
	@ViewInject(id = R.id.empty_tv)
	private MyTextView emptyTV;
	private String departmentId;
	private String deptName;
	private String professional;
	private String doctorName;
	private String city;
	private String shareTitle;
	private SharedPreferences sharedata;
	private String accountNo;
	private Bitmap defaultBitmap;
	private PullToRefreshListView listView;
	private PrescribeDetailList prescriptionDetailList;
	private FinalDb finalDb;
	private LocationManager locationManager;
	private String priceRange; //价格段

	//  医生 接口参数
	private String vedioValue; //视频问诊
	private String voiceValue;  //语音问诊
	private Integer startPrice;
	private Integer endPrice;
	private Integer vedioAvail;
	private Integer voiceAvail;

	@ViewInject(id = R.id.tv_city)
	private TextView cityTV;    //筛选区域	
	
	@ViewInject(id = R.id.tv_dept)
	private TextView deptTV;   //筛选科室
	
	@ViewInject(id = R.id.tv_professional)
	private TextView professionalTV;  //筛选接诊条件
	
	@ViewInject(id = R.id.search_edittext)
	private EditText mSearchET;    // 搜索框
	private DialogLoading loadingDialog;
	private Context context;
	private MyHandler handler;
	private ImageDownLoader mImageDownLoader;
	@ViewInject(click = "click", id = R.id.rl_filter_city)
	private RelativeLayout cityRL;		//  筛选区域 
	@ViewInject(click = "click", id = R.id.rl_filter_dept)
	private RelativeLayout deptRL;     //   筛选科室
	@ViewInject(click = "click", id = R.id.rl_filter_professional)
	private RelativeLayout professionalRL;  
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backTV;   //  返回
	@ViewInject(click = "click", id = R.id.rl_doctor_invite)
	private RelativeLayout inviteDoctorRL;   
	@ViewInject(click = "click", id = R.id.tv_cancel_search)
	private TextView cancelSearchTV;   //  取消搜索

	/**
	 * Dispatches results from the loader thread and permission callback onto the thread that
	 * created it. What 10 does: locate. What 1 does: parse the doctor page. What 3 does: toast an
	 * error. What 4 does: end the pull-to-refresh spinner. What 11 does: parse the city reply.
	 * Only the dismiss call checks the weak reference for null; every case after it dereferences
	 * the fragment directly.
	 */
	static class MyHandler extends Handler {
		
		/**
		 * Held weakly so a queued message does not keep a destroyed fragment reachable.
		 */
		WeakReference<DoctorListFragment> mActivity;

		MyHandler(DoctorListFragment activity) {
			mActivity = new WeakReference<DoctorListFragment>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			DoctorListFragment theActivity = mActivity.get();
			if(null!=theActivity)
				theActivity.hideLoading();
			switch (msg.what) {
			case 10:
				theActivity.locate();
				break;
			case 1:
				String resultJsonStr = msg.getData().getString("resultJsonStr");
				theActivity.afterGetDataSuccess(resultJsonStr);
				break;
			case 3:
				theActivity.showToast(msg.getData().getString("errorMsg"));
				break;
			case 4:
				theActivity.closeLoadingRL();
				break;
			case 11:
				String rsJsonStr= msg.getData().getString("resultJsonStr");
				theActivity.afterGetCityName(rsJsonStr);
				break;
			}
		}
	}


	/**
	 * Everything needing a Context is built here; with the no-arg one, onAttach supplies context,
	 * handler and sharedata, while finalDb stays null. mainActivity is still
	 * null at this point because onAttach has not run, which is why onCreateView builds the dialog
	 * again.
	 */
	@SuppressLint("ValidFragment")
	public DoctorListFragment(Context context) {
		this.context = context;
		handler = new MyHandler(this);
		mImageDownLoader = new ImageDownLoader(context);
		defaultBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_default_pic);
		finalDb = FinalDb.create(SupplierApplication.getInstance(), "homedoctor_for_supplier.db",true, 4, new FinalDbUpdateListener());
		sharedata=context.getSharedPreferences("data", Context.MODE_PRIVATE);
		accountNo=sharedata.getString("loginname", "");
		try {
			loadingDialog=new DialogLoading(mainActivity);
		} catch (Exception e) {}
	}

	public DoctorListFragment() {
	}

	/**
	 * 初始化
	 * */
	private void initView() {
		
		cityId="";
		departmentId="";
		professional="";
		doctorName="";
		// Filters are keyed per login name, so each account on the device keeps its own saved
		// region. cityName falls back to "全国" when nothing was saved.
		this.provinceId=sharedata.getString("provinceId_"+accountNo,"");
		this.cityId=sharedata.getString("cityId_"+accountNo,"");
		this.cityName=sharedata.getString("cityName_"+accountNo,"全国");
		cityTV.setText(cityName);
		
		if(UtilString.isBlank(cityId)){	
			if(!UtilString.isBlank(provinceId)){
			}
		}
		
		lruCacheImageLoader=LruCacheImageLoaderPullView.getInstance(this.context);
		mFirstIn=true;
		pageNumber=1;
		isLoading=false;
		detailList=new ArrayList<Doctor>();
		mAdapter=new DoctorFriendAdapter(context, detailList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// the pull-to-refresh header takes the first row
				int index=position;
				if(detailList!=null&&detailList.size()>0){
					index=position-1;
				}
				Doctor doctor = detailList.get(index);
				if(doctor!=null){
					
					Intent intent=new Intent();
					intent.setClass(mainActivity, DoctorIndexDetailActivity.class);
					intent.putExtra("doctor", doctor);
					intent.putExtra("doctorAccountNo", doctor.getAccountNo());
					intent.putExtra("doctorId", "" + doctor.getDoctorId());
					startActivityForResult(intent, 27);

				}
			}
		});

		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down restarts from page 1; afterGetDataSuccess clears the list again when
				// pageNumber is 1.
				pageNumber=1;
				isLoading=true;
				detailList.clear();
				mAdapter.notifyDataSetChanged();
				loadDoctors();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.e("上拉加载","上拉加载");
				// pageNumber is advanced before the check, so once past totalPages it stays
				// advanced until the next pull-down, a search or a filter change resets it.
				// Example: totalPages=3 and pageNumber=3 gives 4, so no request is made.
				pageNumber++;
				if(pageNumber<=totalPages){
					isLoading=true;
					loadDoctors();
				}else{
					Log.e("总大小",""+detailList.size());
					// The spinner is closed by a delayed message rather than directly, presumably
					// so the refresh animation completes before onRefreshComplete is called.
					mListView.postDelayed(new Runnable() {
						@Override
						public void run() {
							handler.sendEmptyMessage(4);
						}
					}, 1000);
				}
			}
		});

		this.mListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				showRowPic();
			}
		});
		
		watcher0 = new TextWatcher() {  
        @Override  
        public void onTextChanged(CharSequence s, int start, int before, int count) {}  
          
        @Override  
        public void beforeTextChanged(CharSequence s, int start, int count,int after) {}  
          
        @Override  
        public void afterTextChanged(Editable s) {
        		// Every keystroke triggers a page-1 request; responses can arrive out of order,
        		// and the last one to arrive wins.
        		doctorName=s.toString().trim();
        		pageNumber=1;
        		loadDoctors();
        		
        		mFirstIn = true;
        		mStart = mListView.getRefreshableView().getFirstVisiblePosition();
        		mEnd = mListView.getRefreshableView().getLastVisiblePosition();
        }

        	}; 

    	this.mSearchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean isFocus) {
				if(isFocus){
                    cancelSearchTV.setVisibility(View.VISIBLE);
					SpannableString ss = new SpannableString("");//定义hint的值  
					AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14,true);//设置字体大小 true表示单位是sp  
					ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
					mSearchET.setHint(ss);
				}else{
                    cancelSearchTV.setVisibility(View.GONE);
					SpannableString ss = new SpannableString("搜索");//定义hint的值  
					AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14,true);//设置字体大小 true表示单位是sp  
					ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
					mSearchET.setHint(ss);
				}
			}
    		});
    	
		this.mSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH){
					cancelSearchTV.setVisibility(View.VISIBLE);
					hideSoftKeyboard();
					return true;
				}
				return false;
			}
		});

    	this.mSearchET.addTextChangedListener(watcher0);
		
		searchDoctor();
		mFirstIn = true;
		mStart = mListView.getRefreshableView().getFirstVisiblePosition();
		mEnd = mListView.getRefreshableView().getLastVisiblePosition();
	}




	/**
	 * 医生查询
	 */
	private void searchDoctor() {

		// With no network the request is skipped silently, leaving the current list as it is.
		if(!NetworkUtil.isNetworkAvail(SupplierApplication.getInstance())){
			return;
		}
		showLoading();
		pageNumber=1;
		loadDoctors();
	}

	private void showRowPic() {
		// A 0/0 pair is taken as the layout not being measured yet; positions are only refreshed
		// after one of the loaders has recorded them.
		if ((mStart == 0) && (mEnd == 0)){
			return;
		}
		mStart = mListView.getRefreshableView().getFirstVisiblePosition();
		mEnd = mListView.getRefreshableView().getLastVisiblePosition();
	}
	
	private void closeLoadingRL() {
		this.mListView.onRefreshComplete();
	}
	
	/**
	 * 从服务器获取医生数据
	 * */
	private void loadDoctors() {
		GetDoctorsThread getDoctorsThread=new GetDoctorsThread();
		getDoctorsThread.start();
	}
	
	/**
	 * Reads the filter fields and pageNumber at run time, not when the thread was started, so a
	 * change made meanwhile lands in this request. The result is posted to the handler because the
	 * list and adapter must be touched on the UI thread.
	 */
	private class GetDoctorsThread extends Thread{
		@Override
		public void run() {
			try {
				Map<String, String> params=new HashMap<String, String>();
				params.put("fromAccountNo", accountNo);
				params.put("pageNumber",""+pageNumber);
				params.put("pageSize",""+pageSize);
				params.put("provinceId",provinceId!=null?provinceId:"");
				params.put("cityId",""+cityId);
				params.put("departmentId",""+departmentId);
				params.put("professional",""+professional);
				params.put("doctorName", "" + doctorName);

				// Price bounds are sent only as a pair; they are set together in onActivityResult.
				if(startPrice!=null&&endPrice!=null){
					params.put("startPrice", ""+ startPrice+"");
					params.put("endPrice", ""+ endPrice+"");
				}

				// A flag of 0, meaning not requested, is omitted entirely rather than sent as 0.
				if(voiceAvail !=null && voiceAvail >0 ){
					params.put("voiceAvail", ""+ voiceAvail+"");
				}

				if(vedioAvail !=null && vedioAvail >0 ){
					params.put("vedioAvail", ""+ vedioAvail+"");
				}

				String resultJsonStr= WebRequestUtils.getInstance(mainActivity).synPost("http://m.clinic-gateway.example/gateway/getOnlineConsultDoctorsV2.action", params);
				isLoading=false;
				// A null reply and an exception both fall through to message 4, which only ends
				// the refresh spinner without an error toast.
				if(resultJsonStr!=null){
					Message message1 = handler.obtainMessage(1);
					message1.getData().putString("resultJsonStr", resultJsonStr);
					handler.sendMessage(message1);
					return;
				}

			} catch (Exception e) {
				e.printStackTrace();
				isLoading=false;
			}
			handler.sendEmptyMessage(4);
			super.run();
		}
	}	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	private View viewRoot = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root view is cached across view recreation. It is detached from its old parent so it
		// can be returned again without a second initView.
		if (viewRoot != null) {
			if (viewRoot.getParent() != null) {
				((ViewGroup) viewRoot.getParent()).removeAllViews();
			}
		}
		if (viewRoot == null) {
			viewRoot = inflater.inflate(R.layout.doctor_list_fragment, container, false);
			try {
				// Injection must come before initView because initView uses the @ViewInject
				// fields.
				FinalActivity.initInjectedView(this, viewRoot);
				initView();
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("==initFragmentView==","出错啦");
			}
			try {
				if(loadingDialog==null){
					loadingDialog=new DialogLoading(mainActivity);
				}
				if(loadingDialog!=null)loadingDialog.show();
			} catch (Exception e) {}

		}
		return viewRoot;
	}

	private Long articleId=null;

	private List<String> picUrls= new ArrayList<String>();

	public void click(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
			case R.id.rl_filter_city:
				intent.setClass(context, OpenCityActivity.class);
				// this.city is set only after a region has been picked this session; before that
				// it is null.
				intent.putExtra("city", this.city);
				startActivityForResult(intent, 2);
				break;

			case R.id.rl_filter_dept:
				intent.setClass(context, DepartmentSelectActivity.class);
				startActivityForResult(intent, 1);
				break;

			case R.id.rl_filter_professional:
				intent.setClass(context, DoctorFilterActivity.class);
				intent.putExtra("priceRange",priceRange);  // 价格段
				intent.putExtra("professional",professional);  // 擅长
				intent.putExtra("voiceValue",voiceValue);  // 语音
				intent.putExtra("vedioValue",vedioValue);  // 视频
				startActivityForResult(intent, 3);
				break;

			case R.id.tv_cancel_search:
				cancelSearch();
				break;
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Request codes: 1 is department, 2 is region, 3 is consult filters. Cancelled results
		// change nothing.
		if (resultCode==Activity.RESULT_OK){
			if (requestCode == 1) {   // 选择科室
				
				this.deptName=data.getStringExtra("name");
				this.departmentId=data.getStringExtra("departmentId");
				if(this.departmentId==null){
					this.departmentId="";
				}
				
				if(!UtilString.isBlank(deptName)){
					deptTV.setText(deptName);
					searchDoctor();
				}
				
			}else if(requestCode==2){   //地区
				
				this.city=data.getStringExtra("name");    //城市名
				if(!UtilString.isBlank(city)){
					cityTV.setText(city);
					this.cityId=data.getStringExtra("cityId");   
					this.provinceId=data.getStringExtra("provinceId");
					searchDoctor();
					
					// The region is saved under account-scoped keys, the same keys initView reads.
					// Null ids are stored as "".
					SharedPreferences.Editor editor=sharedata.edit();
					editor.putString("provinceId_"+accountNo, provinceId!=null?provinceId:"");
					editor.putString("cityId_"+accountNo, cityId!=null?cityId:"");
					editor.putString("cityName_"+accountNo, city);
					editor.commit();
				}

			}else if(requestCode==3){   // 接诊条件
				priceRange = data.getStringExtra("priceRange");  // 价格带
				//  0-19   20-29   30-50   51 以上
				if(priceRange.equals("0-19")){
					startPrice=0;endPrice=19;
				}else if(priceRange.equals("20-29")){
					startPrice=20;endPrice=29;
				}else if(priceRange.equals("30-50")){
					startPrice=30;endPrice=50;
				}else if(priceRange.equals("51以上")){
					startPrice=51;endPrice=10000;
				}else{
					startPrice=null;endPrice=null;
				}

				// Builds the comma-joined button label from price, specialty, phone and video
				// choices. Example: "20-29" with phone selected gives "20-29,电话问诊". It falls back
				// to "筛选" when all are empty.
				String text = priceRange.trim();
				//主要擅长
				professional=data.getStringExtra("professional");
				if(!UtilString.isBlank(professional))
				{
					if(text.equals("")){
						text=professional;
					}else{
						text+=","+professional;
					}
				}

				voiceValue=data.getStringExtra("voiceValue");
				vedioValue=data.getStringExtra("vedioValue");
				// Only the exact value "可预约" enables the flag; anything else resets it to 0, so it
				// is not sent.
				if(voiceValue.equals("可预约")){
					voiceAvail=1;
					if(text.equals("")){
						text="电话问诊";
					}else{
						text+=","+"电话问诊";
					}
				} else  voiceAvail=0;

				if(vedioValue.equals("可预约")){
					vedioAvail=1;
					if(text.equals("")){
						text="视频问诊";
					}else{
						text+=","+"视频问诊";
					}
				} else vedioAvail=0;

				if(text.equals("")) text="筛选";

				professionalTV.setText(text);
				searchDoctor();
			}
		 }
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Clearing the text also fires the text watcher, so two page-1 requests are made. pageNumber
	 * is not reset here and relies on that watcher request.
	 */
	private void cancelSearch() {
		hideSoftKeyboard();
		mSearchET.setText("");
		this.doctorName = "";
		this.mSearchET.clearFocus();
		loadDoctors();
	}

	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mainActivity.getWindow().getDecorView().getWindowToken(), 0);
	}

	private void hideLoading() {
		try {
			if(loadingDialog!=null)loadingDialog.dismiss();
		} catch (Exception e) {}
	}
	
	private void showLoading() {
		try {
			if(loadingDialog!=null)	loadingDialog.show();
		} catch (Exception e) {}
	}

	
	

	private void closeLoading()
	  {
	    this.listView.onRefreshComplete();
	  }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mainActivity=activity;
		if(handler==null){
			context=activity;
			handler = new MyHandler(this);
			sharedata=activity.getSharedPreferences("data", Context.MODE_PRIVATE);
			accountNo=sharedata.getString("loginname", "");
		}
	}

	private void afterGetCityName(String resultJsonStr) {
		try {
			// the response is only parsed here, nothing is taken from it
			JSONObject jsonObject = new JSONObject(resultJsonStr);
			// errorCode, errorMsg and the ACK comparison are evaluated and discarded; a missing
			// key only logs.
			String errorCode = jsonObject.getString("errorCode");
			jsonObject.getString("errorMsg");
			errorCode.equals("ACK");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void showToast(String message) {
		Toast.makeText(mainActivity, message, Toast.LENGTH_SHORT).show();
	}
	

	/**
	 * 根据从服务器获取的数据.
	 * */
	private void afterGetDataSuccess(String resultJsonStr) {
		
		 if(TextUtils.isEmpty(resultJsonStr)) { //防止 resultJsonStr 为空
	            return;
	     }
		try {
			JSONObject jsonObject = new JSONObject(resultJsonStr);
			String errorCode = jsonObject.getString("errorCode");
			
			// Only "ACK" counts as success; any other code, or a parse failure, falls to the
			// "获取数据失败" toast.
			if(!Util.isEmpty(errorCode)&&errorCode.equals("ACK")){
				// Page 1 replaces the list, and later pages append to it.
				if(pageNumber==1) {
					detailList.clear();
					picUrls.clear();
				}
				
				totalPages=jsonObject.getInt("totalPages");
				JSONArray doctorArray = jsonObject.getJSONArray("doctors");

					if(doctorArray!=null&&doctorArray.length()>0){
						for (int i = 0; i <doctorArray.length();i++) {

							try {
								// A malformed entry is skipped, and the rest of the page still
								// loads.
								Gson gson = new Gson();
								JSONObject jsonDoctor = doctorArray.getJSONObject(i);
								Doctor doctor = gson.fromJson(jsonDoctor.toString(), Doctor.class);
								detailList.add(doctor);

								String picPath = doctor.getPic();
								// Relative picture paths get the image host prepended; values that
								// already contain "http" are kept as they are.
								if (picPath != null && picPath.indexOf("http") < 0){
									picPath = "http://image.clinic-gateway.example" + picPath;
								}
								picUrls.add(picPath);
							}catch (JSONException e) {
								e.printStackTrace();
							}

						}
					}

					showListView();
					return;
			}
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		 // 错误提示框   
		Message message = handler.obtainMessage(3);
		message.getData().putString("errorMsg", "获取数据失败");
		handler.sendMessage(message);
	}

	private void showListView() {

		// The lock guards nothing else in this class, since all list changes already run on the UI
		// thread via the handler.
		synchronized (detailList) {
			mAdapter.notifyDataSetChanged();
			mListView.onRefreshComplete();
			mFirstIn = true;
			mStart = mListView.getRefreshableView().getFirstVisiblePosition();
			mEnd = mListView.getRefreshableView().getLastVisiblePosition();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	private void locate(){
		String serviceName = Context.LOCATION_SERVICE;
		// 获取系统LocationManager服务
		locationManager = (LocationManager) context.getSystemService(serviceName);

		/**************************** 6.0权限处理 **********************************/
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			//检查权限（NEED_PERMISSION）是否被授权 PackageManager.PERMISSION_GRANTED表示同意授权
			if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED) {
				// Without the permission, this asks for it with request code 5 and returns.
				// mPermissionGrant posts message 10 on a grant, which runs this method again.
				ActivityCompat.requestPermissions(mainActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
						5);
				return;
			}
		}
		Location position = null;
		// Takes the first enabled provider with a cached fix. No fresh update is requested, and
		// the result is only logged.
		List<String> providers = locationManager.getProviders(true);
		for (String provider : providers) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null) {
				position = location;
				break;
			}
		}


		if (position != null) {
			double latitude = position.getLatitude();
			double longitude = position.getLongitude();
			double altitude = position.getAltitude();
			Log.i("的点点滴滴","LastKnownLocation latitude="+latitude+",longitude="+longitude+",altitude="+altitude);
		}

	}
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		PermissionUtils.getInstantce().requestPermissionsResult(mainActivity, requestCode, permissions, grantResults,
				mPermissionGrant);
	}

	/**
	 * Code 5 matches the request made in locate.
	 */
	private PermissionUtils.PermissionGrant mPermissionGrant = new PermissionUtils.PermissionGrant() {
		@Override
		public void onPermissionGranted(int requestCode) {
			switch (requestCode) {
				case 5:
					Toast.makeText(context, "【位置】权限授权成功", Toast.LENGTH_SHORT).show();
					handler.sendEmptyMessage(10);
					break;
			}
		}
	};

}
