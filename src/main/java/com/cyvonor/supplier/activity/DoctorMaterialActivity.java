/*
 * Shows the logged-in doctor's material list, lets the user pick one row, and opens the add screen
 * for the picked material. onCreate reads the login name from the "data" preferences, binds an
 * adapter over detailList and posts a request whose reply reaches onSuccess. The reply is sent
 * through MyHandler to afterLoadMaterials, which parses it, appends to detailList and asks the
 * handler to refresh the list. Row taps go to onClick, which records lookupId. click reads
 * lookupId to decide between a prompt dialog and starting the add screen.
 */
package com.cyvonor.supplier.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.DoctorMaterial;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.MyTextView;
import com.cyvonor.view.TitleImageView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two click paths coexist: onClick receives taps on each row's radio area, registered by the
 * adapter, while click receives the title views wired through the ViewInject click attribute.
 */
public class DoctorMaterialActivity extends BaseActivity implements View.OnClickListener, WebRequestUtils.CallBack<String> {
	
	private Context context;
	private SharedPreferences sharedata;	
	private String  accountNo;
	/**
	 * Stays null until a row is selected; click relies on that null to show the prompt instead of
	 * starting the add screen.
	 */
	private Long lookupId;
	
	private DoctorMaterialActivity.MyHandler handler;
	
	private ImageDownLoader mImageDownLoader;
	@ViewInject(id=R.id.listview)
	private ListView mListView;
	private DetailAdapter mAdapter; 
	/**
	 * The same instance is handed to the adapter, so appending here and then notifying the adapter
	 * is what updates the screen; entries are appended, never removed.
	 */
	private List<DoctorMaterial> detailList = new ArrayList<DoctorMaterial>();
	
	@ViewInject(id=R.id.empty_tv)
	private MyTextView emptyTV;
	
	@ViewInject(id=R.id.empty_rl)
	private RelativeLayout emptyRL;
	
	@ViewInject(click = "click", id = R.id.toback)
	private TitleImageView backIV;
	
	@ViewInject(click = "click", id = R.id.tv_startchat)
	private TextView sendTV;
	
    private DialogMsgOpt forceDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_doctor_material);
		context = this;
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		accountNo = sharedata.getString("loginname", "");
		mImageDownLoader = new ImageDownLoader(context);
		handler = new DoctorMaterialActivity.MyHandler(this);
		mListView = (ListView) findViewById(R.id.listview);
		mAdapter = new DetailAdapter(context, detailList);
		mListView.setAdapter(mAdapter);
		
		loadDoctorMaterials();
	}
	
	/**
	 * Sends the stored account number, which is an empty string if no login name was saved, with
	 * the account type "doctor". The reply arrives through this activity's CallBack methods.
	 */
	private void loadDoctorMaterials(){
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("fromAccountNo", accountNo);
		parameters.put("fromAccountType", "doctor");
		
		WebRequestUtils.getInstance(getApplicationContext()).asynPost("http://m.service.example/gateway/getDoctorMaterialList.action", parameters, this);
	}
	
	/**
	 * Runs on the handler's thread. On success it returns before the toast; every other outcome
	 * falls through to show errorMsg.
	 */
	private void afterLoadMaterials(String jsonStr) {
		JSONObject jsonObj;
		String errorCode = "";
		String errorMsg = "";
		
		try {
			jsonObj = new JSONObject(jsonStr);
			errorCode = jsonObj.getString("errorCode");
			// Only "ACK" counts as success; any other code shows the server's "message" field.
			if (errorCode != null && errorCode.equals("ACK")) {
				JSONArray contentJsonArray = jsonObj.getJSONArray("materials");
				if (contentJsonArray != null && contentJsonArray.length() > 0) {
					for (int i = 0; i < contentJsonArray.length(); i++) {
						JSONObject contentJsonObj = contentJsonArray.getJSONObject(i);
						// Each element is parsed on its own, so a malformed entry is skipped while
						// the rest are still added.
						try {
							DoctorMaterial doctorMaterial = new Gson().fromJson(contentJsonObj.toString(), DoctorMaterial.class);
							detailList.add(doctorMaterial);
						} catch (JsonSyntaxException e) {
							try {
								e.printStackTrace();
							} catch (JsonSyntaxException e2) {
								e2.printStackTrace();
							}
						}
					}
					
					// Refreshes through the handler instead of calling the adapter directly,
					// keeping list updates in message order.
					handler.sendEmptyMessage(2);
					
					return;
				}
			}else{
				errorMsg = jsonObj.getString("message");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Missing keys or unparsable text end here, and a fixed network error text replaces
			// any earlier message.
			errorMsg = "网络异常，请稍后再试";
		}
		
		Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
	}
	
	private void refeshListView() {
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onFailure(String erroInfo) {
	}

	@Override
	public void onSuccess(String arg0, String result) {
		// Parsing and list updates happen on the handler's looper, which is the main thread
		// because the handler was created in onCreate; a null result is dropped.
		if (result != null) {
			Message msg = handler.obtainMessage(5);
			msg.getData().putString("resultJsonStr", result);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onLoading(long count, long current) {
		
	}
	
	/**
	 * Enforces single selection: for rows with ids 7 and 9, tapping 9 sets 7 to 0 and 9 to 1, and
	 * lookupId becomes 9.
	 */
	@Override
	public void onClick(View v) {
		if (v.getTag() != null) {

			if (v.getTag() instanceof DoctorMaterial) {
				DoctorMaterial doctorMaterial = (DoctorMaterial) v.getTag();
				if (doctorMaterial != null) {
					for (DoctorMaterial dm:detailList) {
						if(dm.getLookupId() == doctorMaterial.getLookupId()) {
							dm.setSelected(1);
							lookupId = dm.getLookupId();
						} else {
							dm.setSelected(0);
						}
					}
					
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Dispatches on view id; only the back and start views are handled.
	 */
	public void click(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.tv_startchat:
			// With nothing selected, a dialog is shown whose confirm button only closes it, and
			// the add screen is not opened.
			if (lookupId == null) {
                forceDialog = new DialogMsgOpt(context, "请选择物料", "确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_confirm_btn:
                                forceDialog.dismiss();
                                break;
                        }
                    }
                });
                forceDialog.show();
			    return;
            }
			intent = new Intent();
			intent.setClass(context, DoctorMaterialAddActivity.class);
			// Passed as a Long extra under "lookupId".
			intent.putExtra("lookupId", lookupId);
			startActivity(intent);
			break;
		}
	}

    @Override
    protected void onDestroy() {
        // Closes any prompt still showing, so the dialog is not left attached to a window that is
        // being destroyed.
        if (forceDialog != null) {
            forceDialog.dismiss();
        }
        super.onDestroy();

    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep the activity alive.
     * Once the activity is collected, messages are ignored. Code 5 parses a reply, code 2
     * refreshes the list, and codes 1 and 3 show toasts.
     */
    static class MyHandler extends Handler {
		WeakReference<DoctorMaterialActivity> mActivity;
		
		MyHandler(DoctorMaterialActivity activity) {
			mActivity = new WeakReference<DoctorMaterialActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			DoctorMaterialActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			
			switch (msg.what) {
			case 1:
				Toast.makeText(theActivity, "更新成功", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				theActivity.refeshListView();
				break;
			case 3:
				Bundle data = msg.getData();
				String errorMsg = data.getString("errorMsg");
				Toast.makeText(theActivity, errorMsg, Toast.LENGTH_SHORT).show();
				break;
			case 5:
				theActivity.afterLoadMaterials(msg.getData().getString("resultJsonStr"));
				break;
			}
		}
	}
	
	@SuppressLint("InflateParams")
	private class DetailAdapter extends BaseAdapter {
		private LayoutInflater inflater;
        private List<DoctorMaterial> materialList;
        
        DetailAdapter(Context context, List<DoctorMaterial> list) {
            this.inflater = LayoutInflater.from(context);
            this.materialList = list;
        }
        
		@Override
		public int getCount() {
			if (materialList != null) {
				return materialList.size();
			}
			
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
		 * Reuses recycled rows through the ViewHolder kept in the row's tag, then rebinds every
		 * field, because a recycled row still carries the previous item's state.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adapter_doctor_material, null);
				holder = new ViewHolder();
				holder.nameTV = (TextView) convertView.findViewById(R.id.tv_name);
				holder.descTV = (TextView) convertView.findViewById(R.id.tv_desc);
				holder.radioIV = (ImageView) convertView.findViewById(R.id.iv_radio);
				holder.demoIV = (ImageView) convertView.findViewById(R.id.iv_pic);
				holder.radioRL = (RelativeLayout) convertView.findViewById(R.id.rl_radio);
				holder.demoLL = (LinearLayout) convertView.findViewById(R.id.ll_demo);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			DoctorMaterial doctorMaterial = materialList.get(position);
			if (doctorMaterial != null) {
				holder.nameTV.setText(doctorMaterial.getName());
				holder.descTV.setText(doctorMaterial.getDescription());
				// The listener and tag are reset on every bind so that a tap on a recycled row
				// reports the item now shown.
				holder.radioRL.setOnClickListener(DoctorMaterialActivity.this);
				holder.radioRL.setTag(doctorMaterial);
				
				// Colours only the first occurrence: for the description "abc def" and highlight
				// "def", start is 4 and end is 7. If the description lacks the highlight, the
				// spannable is shown uncoloured.
				String descText = doctorMaterial.getDescription();
				String highLightText = doctorMaterial.getHightLight();
				if (!Util.isEmpty(highLightText)) {
					SpannableString spannable = new SpannableString(descText);
					int start = descText.indexOf(highLightText);
					int end = start + highLightText.length();
					
					// only colour the highlight when the description contains it
					if (start >= 0) {
						spannable.setSpan(new ForegroundColorSpan(
								Color.parseColor("#3789E8")), start, end,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					
					holder.descTV.setText(spannable);
				} else {
					holder.descTV.setText(descText);
				}
				
				// A null selection flag is drawn as unselected.
				if (doctorMaterial.getSelected() != null && doctorMaterial.getSelected().intValue() == 1) {
					holder.radioIV.setBackground(context.getResources().getDrawable(R.drawable.radio_button_light_3x));
				} else {
					holder.radioIV.setBackground(context.getResources().getDrawable(R.drawable.radio_button_3x));
				}
				
				// A relative path gets the image host prepended; a URL already containing the host
				// anywhere is left as is.
				String url = doctorMaterial.getPic();		            
		        if (url != null && url.indexOf("http://image.service.example") < 0) {
					url = "http://image.service.example" + url;
				}
		            
				if(url != null && !url.equals("")){
					final ImageView avatarView = holder.demoIV;
					final LinearLayout avatarLL = holder.demoLL;
					// cache key derived from the URL
					String nativeUrl = url.replaceAll("[^\\w]", "");
				    Bitmap bitmap = mImageDownLoader.showCacheBitmap(nativeUrl);
				    if(bitmap == null) { 
				    	// The URL is stored in the view's tag so that the callback applies the
				    	// bitmap only if the row has not since been rebound to another image.
				    	avatarView.setTag(url);
				    	mImageDownLoader.downloadImage(url,null, new ImageDownLoader.onImageLoaderListener(){            	 
			                @Override
			                public void onImageLoader(Bitmap bitmap, String url) {
			                	if (avatarView != null && bitmap != null && ((String)avatarView.getTag()).equals(url)){
			                		avatarView.setImageBitmap(bitmap);
			                		
			                		DisplayMetrics dm = getResources().getDisplayMetrics();
			        				// Fits the image to the screen width minus 60 pixels and keeps
			        				// its aspect ratio. For a 400x200 bitmap on a 1080-pixel
			        				// screen, the width is 1020 and the height is 200*1020/400 =
			        				// 510; multiplying before dividing avoids integer truncation.
			        				int width = dm.widthPixels - 60;
			        				ViewGroup.LayoutParams para = avatarView.getLayoutParams();
			        				para.height = bitmap.getHeight() * width / bitmap.getWidth();
			        				para.width = width;
			        				avatarView.setLayoutParams(para);
			        				avatarView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			        				avatarView.setBackgroundColor(context.getResources().getColor(R.color.white));
			                	}
			                }
			                
				    	});
				    } else {
				    	// Cache hit: same tagging and sizing as the download callback, applied at
				    	// once.
				    	holder.demoIV.setTag(url);
				    	holder.demoIV.setImageBitmap(bitmap);
				    	
				    	DisplayMetrics dm = getResources().getDisplayMetrics();
        				int width = dm.widthPixels - 60;
        				ViewGroup.LayoutParams para = holder.demoIV.getLayoutParams();
        				para.height = bitmap.getHeight() * width / bitmap.getWidth();
        				para.width = width;
        				holder.demoIV.setLayoutParams(para);
        				holder.demoIV.setScaleType(ImageView.ScaleType.FIT_CENTER);
        				holder.demoIV.setBackgroundColor(context.getResources().getColor(R.color.white));
				    }
	            }
			}

			return convertView;
		}
		
	}

	/**
	 * Caches a row's child views so that rebinding does not repeat the lookups.
	 */
	class ViewHolder {
		TextView nameTV;
		TextView descTV;
		ImageView demoIV;
		ImageView radioIV;
		RelativeLayout radioRL;
		LinearLayout demoLL;
	}
}
