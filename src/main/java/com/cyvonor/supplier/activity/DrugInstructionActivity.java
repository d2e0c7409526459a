/*
 * Shows one drug's detail page (banner images, name, spec, price, a quantity stepper, an HTML
 * description and a list of basic and detail rows) and hands the chosen quantity back to the
 * caller. onCreate fills the header from Intent extras, optionally a Medicine. A worker thread
 * then posts to the drug-instruction gateway, overwrites those fields and signals MyHandler with
 * codes 0, 1, 2 or 3, so the UI thread refreshes the header, banner or rows, or reports failure.
 * Sharing starts two more threads: one records the drug for the logged-in account, the other
 * fetches a mini-code image whose success (code 4) opens the share board. Worker threads write
 * shared fields such as name, stockQty and picUrls, and the UI thread reads them again once the
 * matching message arrives.
 */
package com.cyvonor.supplier.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.DrugInfoItem;
import com.cyvonor.model.Medicine;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.tencent.mid.util.Util;
import com.youth.banner.Banner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.nightwhistler.htmlspanner.HtmlSpanner;
import net.nightwhistler.htmlspanner.LinkMovementMethodExt;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrugInstructionActivity extends BaseActivity{
	
	private Context context = null;
	
	@ViewInject(id = R.id.lv_druginfo)
	private ListView itemsLV;
					
	@ViewInject(id = R.id.banner1)
    private Banner banner;
	
	@ViewInject(id = R.id.tv_drug_name)
	private TextView nameTV;
	
	@ViewInject(id = R.id.tv_drug_price)
	private TextView priceTV;
	
	@ViewInject(id = R.id.tv_drug_spec)
	private TextView specTV;
	
	@ViewInject(id = R.id.et_drug_qty)
	private EditText qtyET;
	
	@ViewInject(id = R.id.tv_delay_tips)
	private TextView displayTipsTV;
	
	@ViewInject(id = R.id.tv_functions)
	private TextView functionsTV;
	
	@ViewInject(id = R.id.tv_desc)
	private TextView descTV;
	
    @ViewInject(id = R.id.iv_default)
    private ImageView ivDefault;
	
	@ViewInject(id = R.id.rl_bottom_menu)
	private LinearLayout bottomRL;
	
	@ViewInject(id = R.id.rl_prescription_confirm, click = "click")
	private RelativeLayout confirmRL;
	
	@ViewInject(id = R.id.rl_minus, click = "click")
	private RelativeLayout minusRL;
	
	@ViewInject(id = R.id.rl_plus, click = "click")
	private RelativeLayout plusRL;
	
	private DialogSelect existDialog;
	
	@ViewInject(id = R.id.toback, click = "click")
	private ImageView backIV;
	
	@ViewInject(id = R.id.share_iv, click = "click")
	private ImageView shareIV;
	
	private DrugInfoAdater difAdater;
	
	private String name;
	private String spec;
	private String unit;
	private String price;
	
	private String functions;
	private String description;
	
	private Intent intent;
	/**
	 * Overwritten by the Medicine extra when one is passed; an empty id stops loadDrugInstruction
	 * before any request.
	 */
	private String drugId = "";
	
	/**
	 * Current quantity, from the "qty" extra (0 if absent); the plus and minus buttons change it,
	 * while text typed into qtyET is only read when confirming.
	 */
	private Integer qty;
	
	/**
	 * Quantity at launch; the back button compares qty against it with equals to decide whether to
	 * ask before discarding.
	 */
	private Integer oriqty;
	
	/**
	 * Stays 0 unless the Medicine extra or the response supplies a value; 0 or less disables
	 * quantity editing, the plus and minus buttons and confirm.
	 */
	private Integer stockQty = 0;
	private List<String> picUrls;	
	private List<DrugInfoItem> itemsList;
	
	private String miniCodePicUrl;
	private String sharePicUrl;
	private String shareUrl;
	private String shareTitle;
	private String shareContent;
	
	private String doctorAccountNo;
	private String displayTips = "";
	/**
	 * Any non-empty value hides the bottom menu, skips the back confirmation and adds 50 px to the
	 * estimated list height.
	 */
	private String hideOpt = null;
	
	/**
	 * Blank means the share icon stays hidden and the list keeps a 45 px bottom margin; any other
	 * value shows the icon and removes the margin.
	 */
	private String fromPage;
	
	private SharedPreferences sharedata;
	
	private ArrayList<String> descImglist;
	private ClipboardManager myClipboard;
	private HtmlSpanner htmlSpanner;
	
	/**
	 * Receives message codes from the worker threads and runs the matching UI update on the main
	 * thread.
	 */
	private MyHandler handler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_drug_instruction);
		// Created before HtmlSpanner and the load thread, which both use it.
		handler = new MyHandler(DrugInstructionActivity.this);
		
		sharedata = context.getSharedPreferences("data",
			    Context.MODE_PRIVATE);
		// Falls back to an empty string when nothing is stored; it is sent as fromAccountNo in
		// every request here.
		doctorAccountNo = sharedata.getString("loginname", "");
		myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		intent = this.getIntent();
		picUrls = new ArrayList<String>();
		
		banner.isAutoPlay(false);
		banner.setIndicatorGravity(6);

		drugId = intent.getStringExtra("drugId");
		qty = intent.getIntExtra("qty", 0);
		oriqty = qty;
		qtyET.setText(""+qty);
		
		hideOpt = intent.getStringExtra("hideOpt");
		fromPage = intent.getStringExtra("fromPage");
		// The cast assumes the ListView sits directly in a LinearLayout; the margin is set in
		// pixels.
		LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams) itemsLV.getLayoutParams();
		if(UtilString.isBlank(fromPage)){
			lparams.bottomMargin = 45;
		}else{
			lparams.bottomMargin = 0;
		}
		itemsLV.setLayoutParams(lparams);
		
		// A Medicine extra wins over the plain drugId extra and fills the header immediately, so
		// the page shows data before the network reply.
		Medicine med = (Medicine) intent.getSerializableExtra("medicine");
		if(med != null){
			drugId = med.getDrugId();
			name = med.getName();
			spec = med.getSpec();
			unit = med.getUnit();
			price = ""+med.getUnitPrice();
			stockQty = med.getStockQty();
			shareTitle = med.getName();
			displayTips = med.getDeliveryDelayTip();
		}
		
		// description is still unset here, so this pass hides descTV; message 0 from the reply
		// runs initView again with the loaded fields.
		initView();
		if(!Util.isEmpty(hideOpt)){
			bottomRL.setVisibility(View.GONE);
		}
		// Uses qty from the Intent, so a delay tip shows at once only when the caller passed a
		// positive quantity.
		showDisplayTips();
		
		// The adapter keeps this same list object, so later clear and add calls on itemsList
		// appear after notifyDataSetChanged.
		itemsList = new ArrayList<DrugInfoItem>();
		difAdater = new DrugInfoAdater(DrugInstructionActivity.this, itemsList);
		itemsLV.setAdapter(difAdater);

		// HtmlSpanner按屏幕宽度缩放说明中的图片
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		descImglist = new ArrayList<String>();
		htmlSpanner = new HtmlSpanner(DrugInstructionActivity.this, dm.widthPixels, handler);
		// With the list still empty and functions unset, the height comes only from the tip
		// allowance: 0, dip2px(30) or 50.
		setListViewHeight();
		loadDrugInstruction();
	}
	
	/**
	 * The tip needs both non-blank text and a positive qty: with a tip set, qty 0 hides it, and
	 * pressing plus to 1 shows it.
	 */
	private void showDisplayTips(){
		if(UtilString.isBlank(displayTips)){
			displayTipsTV.setText("");
			displayTipsTV.setVisibility(View.GONE);
		}else{
			displayTipsTV.setText(displayTips);
			if(qty > 0){
				displayTipsTV.setVisibility(View.VISIBLE);
			}else{
				displayTipsTV.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Returns early with descTV hidden when there is no description; otherwise converts the HTML
	 * on a new thread and applies it on the UI thread, since views may only be changed there.
	 * Every call starts its own thread.
	 */
	private void showDrugDescription(){
		if(UtilString.isBlank(description)){
			descTV.setVisibility(View.GONE);
			return;
		}else{
			descTV.setVisibility(View.VISIBLE);
		}
		new Thread(new Runnable() {
		    @Override
		    public void run() {
		        final Spannable sp = htmlSpanner.fromHtml(description);
		        runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		            	descTV.setText(sp);
		            	descTV.setMovementMethod(LinkMovementMethodExt
								.getInstance(handler, ImageSpan.class));
		            }
		        });
		    }
		}).start();
	}
	
	/**
	 * Runs from onCreate and again for message 0, rebuilding the header from the current fields;
	 * null spec and unit become empty, so both missing give "规格：/".
	 */
	private void initView(){
    	hideLoadingDialog();
    	nameTV.setText(name);
    	specTV.setText("规格："+(spec!=null?spec:"")+"/"+(unit!=null?unit:""));
    	
    	// An empty price hides the price line and leaves its text untouched.
    	if(Util.isEmpty(price)){
    		priceTV.setVisibility(View.GONE);
    	}
    	else{
    		priceTV.setVisibility(View.VISIBLE);
    		priceTV.setText("单价："+"¥"+price);
    	}
    	
    	if(Util.isEmpty(functions)){
    		functionsTV.setVisibility(View.GONE);
    	}else{
    		functionsTV.setVisibility(View.VISIBLE);
    		functionsTV.setText(functions);
    	}
    	
    	// stockQty also sets the confirm background: green when in stock, gray otherwise, matching
    	// the early return in returnToParent.
    	if(stockQty != null && stockQty > 0){
    		qtyET.setFocusable(true);
    		qtyET.setFocusableInTouchMode(true);
    		confirmRL.setBackgroundColor(getResources().getColor(R.color.green_default));
    	}
    	else{
    		qtyET.setFocusable(false);
    		qtyET.setFocusableInTouchMode(false);
    		confirmRL.setBackgroundColor(getResources().getColor(R.color.line_gray));
    	}
    	showDrugDescription();
    }
	
    /**
     * Turns each relative picture path into a full address on the image host and picks style 0 for
     * zero or one image, 1 otherwise; any exception is ignored, leaving the banner as it was.
     */
    private void initPic(){
		try{
			String images[] = new String[picUrls.size()];
			for(int i=0; i<picUrls.size(); i++){
				images[i] = "https://image.pharmacy.example"+picUrls.get(i);
			}
			if(images.length <= 1){
				banner.setBannerStyle(0);
			}
			else{
				banner.setBannerStyle(1);
			}
	        banner.setImages(images);
		}
		catch(Exception e){
			
		}
    }
    
    /**
     * Runs for message 2 after the rows were added on the UI thread; refreshes visibility, the
     * adapter and the estimated height.
     */
    private void initItems(){
    	if(UtilString.isBlank(fromPage)){
    		shareIV.setVisibility(View.GONE);
    	}else{
    		shareIV.setVisibility(View.VISIBLE);
    	}
    	if(itemsList != null && itemsList.size() > 0){
    		itemsLV.setVisibility(View.VISIBLE);
    	}else{
    		itemsLV.setVisibility(View.GONE);
    	}
    	difAdater.notifyDataSetChanged();
    	setListViewHeight();
    }
    
	/**
	 * Estimates the list height instead of measuring rows: 65 px per row plus 85 px per
	 * 26-character line of all row content and functions. Example: 3 rows with 60 characters give
	 * 3 lines, 3*65 + 3*85 = 450, then dip2px(30) more if hideOpt is empty and a tip exists, or 50
	 * if hideOpt is set.
	 */
	public void setListViewHeight() {
		int totalHeight = 0;
		StringBuffer sb = new StringBuffer();
		for(int i=0; i<itemsList.size(); i++){
			DrugInfoItem item = itemsList.get(i);
			if(!UtilString.isBlank(item.getContent())) {
                sb.append(item.getContent());
			}
		}
		if(!UtilString.isBlank(functions))
        {
            sb.append(functions);
        }
        int textLen = sb.toString().length();
        // Integer division plus the remainder check rounds up, so 52 characters give 2 lines and
        // 53 give 3.
        int c = textLen/26;
        if(textLen % 26 > 0)
        {
            c++;
        }
        totalHeight = itemsList.size()*65;
        totalHeight += c*85;
        if(Util.isEmpty(hideOpt)){
        	if(!UtilString.isBlank(displayTips)){
        		totalHeight += ScreenUtil.dip2px(context, 30);
        	}
        }else{
        	totalHeight += 50;
        }
		
		ViewGroup.LayoutParams params = itemsLV.getLayoutParams();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = totalHeight;
		itemsLV.setLayoutParams(params);

	}
    
    /**
     * Shared failure path for message 3, sent by both the load thread and the mini-code thread.
     */
    private void loadError(){
    	hideLoadingDialog();
		Toast.makeText(context, "获取数据失败", Toast.LENGTH_SHORT).show();
    }
	
    /**
     * Bound through the click attribute of the ViewInject annotations above.
     */
    public void click(View v) {
        switch (v.getId()) {
	        case R.id.toback:
				// With hideOpt set, or with qty unchanged, back finishes at once; otherwise a
				// dialog asks first and only its confirm button finishes.
				if(Util.isEmpty(hideOpt)){
					if(qty.equals(oriqty)){
					}else{
						existDialog = new DialogSelect(context, "药品数量已改变，确认要放弃更改吗？", "", "确定", "取消", new View.OnClickListener() {
							@Override
							public void onClick(View v){
								switch (v.getId()){
									case R.id.rl_cancel:
										existDialog.dismiss();
										break;
									case R.id.rl_confirm:
										existDialog.dismiss();
										finish();
										break;
								}
							}
						});
						existDialog.show();
						return;
					}
				}
	          	finish();
	        	break;
	        case R.id.rl_plus:
	        	// Without stock neither button changes qty; plus has no upper limit here.
	        	if(stockQty <= 0){
	        		return;
	        	}
	        	qty++;
	        	qtyET.setText(""+qty);
	        	showDisplayTips();
	        	break;
	        case R.id.rl_minus:
	        	if(stockQty <= 0){
	        		return;
	        	}
	        	// Minus clamps at 0, so pressing it at 0 leaves 0.
	        	qty--;
	        	if(qty < 0){
	        		qty = 0;
	        	}
	        	qtyET.setText(""+qty);
	        	showDisplayTips();
	        	break;
	        case R.id.rl_prescription_confirm:
	        	returnToParent();
	        	break;
			case R.id.share_iv:
				startShare();
				break;
        }
    }
	
	/**
	 * The two threads run at the same time; handleMessage hides the loading dialog for every code,
	 * so a code 100 from the first thread can close it before the mini-code reply arrives.
	 */
	public void startShare(){
        new addPopDrugThread().start();
        showLoadingDialog();
		new loadDrugDoctorMiniCodeThread().start();
	}
	
	/**
	 * Builds the drug payload with a fixed qty of "1", copies shareTitle to the clipboard when
	 * present and opens CustomShareBoard with the share fields, including the mini-code address
	 * set by loadDrugDoctorMiniCodeThread.
	 */
	private void shareDrug(){
		String drugs = "";
		try {
			JSONObject dp = new JSONObject();
			dp.put("drugId", drugId);
			dp.put("drugName", name);
			dp.put("qty", "1");
			drugs = dp.toString();
		}
		catch (JSONException e1) {
			e1.printStackTrace();
		}
		if(!UtilString.isBlank(shareTitle)){
			ClipData myClip;
			String text;
			text = shareTitle;
			myClip = ClipData.newPlainText("text", text);
			myClipboard.setPrimaryClip(myClip);
		}
		Intent intent = new Intent();
		intent.setClass(context, CustomShareBoard.class);
		intent.putExtra("inviteDoctor", -2);
		intent.putExtra("title", shareTitle);
		intent.putExtra("content", shareTitle);
		intent.putExtra("shareUrl", shareUrl);
		intent.putExtra("picUrl", sharePicUrl);
		intent.putExtra("miniCodePicUrl", miniCodePicUrl);
		intent.putExtra("doctorAccountNo", doctorAccountNo);
		intent.putExtra("drugs", drugs);
		intent.putExtra("shareType", "drugShare");
		startActivity(intent);
		//定义进入和退出动画
		overridePendingTransition(R.anim.activity_open_from_bottom,R.anim.activity_close_from_top);
	}
	
	/**
	 * Out of stock, confirm does nothing. The typed quantity wins when it parses; text such as ""
	 * or "abc" keeps the qty set by the buttons. The caller receives qty and drugId with
	 * RESULT_OK.
	 */
	private void returnToParent(){
		if(stockQty <= 0){
			return;
		}
		try{
			qty = Integer.parseInt(qtyET.getText().toString().trim());
		}catch(NumberFormatException e){
		}
		Intent intent = new Intent();
		intent.putExtra("qty", qty);
		intent.putExtra("drugId", drugId);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Without a drug id a toast shows and no request is sent, so the page keeps only the Intent
	 * data.
	 */
	private void loadDrugInstruction(){
		if(Util.isEmpty(drugId)){
			Toast.makeText(context, "问诊单不存在", Toast.LENGTH_SHORT).show();
			return;
		}
		showLoadingDialog();
		new loadDrugInstructionThread().start();
	}
	
	/**
	 * Records drugId for the logged-in account. An ACK reply ends with no message; any other error
	 * code, an empty reply or an exception sends code 100, which only hides the loading dialog.
	 */
	private class addPopDrugThread extends Thread{
	    @Override
	    public void run()
	    {
	        try{
	            Map<String,String> params = new HashMap<String,String>();
				params.put("fromAccountNo", doctorAccountNo);//医生账号
				params.put("drugId", drugId);
				String resultStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.pharmacy.example/gateway/saveDoctorStoreDrugs.action", params);
                if (resultStr != null && resultStr.length() > 0) {
                    Log.e("医生用药===", resultStr);
                    JSONObject json;
                    json = new JSONObject(resultStr);
                    String errorCode = json.getString("errorCode");
                    if (!Util.isEmpty(errorCode)) {
                        if (errorCode.equals("ACK")) {
                        	return;
                        }else{
                        	handler.sendEmptyMessage(100);
                        	return;
                        }
                    }
                }
	        }catch(Exception e){
	            e.printStackTrace();
	        }
	        handler.sendEmptyMessage(100);
	        super.run();
	    }
	}
	
	@Override
	protected void onDestroy()
	{
		// Dismissing the dialog here keeps its window from outliving the activity.
		if(existDialog != null){
			existDialog.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * Fetches the full instruction and reports in stages: code 0 after the header fields, code 1
	 * after picture paths, code 2 after rows, and code 3 on a non-ACK reply, a null reply or any
	 * exception.
	 */
	private class loadDrugInstructionThread extends Thread{
	
		@Override
		public void run()
		{
			try
			{
	            Map<String,String> params = new HashMap<String,String>();
	            params.put("drugId", drugId);
	            params.put("fromAccountNo", doctorAccountNo);
				params.put("fromAccountType", "doctor");
	            // synPost blocks until the reply arrives, which is why this runs on its own
	            // thread.
	            String resultStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.pharmacy.example/gateway/getDrugInstruction.action", params);
				if(resultStr!=null){
					Log.e("收到明细列表", resultStr);
					JSONObject json = new JSONObject(resultStr);
					String ack = json.getString("errorCode");
					if (ack != null && ack.equals("ACK")) {
						JSONObject obj = json.getJSONObject("drugInstruction");
						// getString throws when name, spec or unit is missing, which lands in the
						// catch and sends code 3.
						name = obj.getString("name");
	                    spec = obj.getString("spec");
	                    unit = obj.getString("unit");
	                    price = obj.optString("price", "");
						// A reply without stockQty resets it to 0, disabling ordering even if the
						// Medicine extra had stock.
						if(obj.has("stockQty")){
		                    stockQty = obj.getInt("stockQty");
						}
						else{
							stockQty = 0;
						}
	                    //售价
	                    if(obj.has("price")){
							// Replaces the optString result above: the price string when present,
							// otherwise empty.
							price = obj.getString("price");
	                    }
	                    else {
	                    	price = "";
						}
	                    
	                    if(obj.has("functions")) {
							functions = obj.getString("functions");
	                        if(!UtilString.isBlank(functions)) {
                                // Appends functions to the share text, so "Name" becomes
                                // "Name,functions text".
                                shareTitle += ("," + functions);
                            }
	                    }
	                    else {
	                    	functions = "";
						}
	                    
	                    if(obj.has("description")) {
							description = obj.getString("description");
	                    }
	                    else {
	                    	description = "";
						}
	                    
						if(obj.has("sharePic")){
							sharePicUrl = obj.getString("sharePic");
						}
						else{
							sharePicUrl = "";
						}
						// Sent before pictures and rows are parsed so the header and description
						// refresh first; a later exception still sends code 3 as well.
						handler.sendEmptyMessage(0);
						
						//图片列表
	                    if(obj.has("picList")) {
							JSONArray picList = obj.getJSONArray("picList");
	                        if(picList != null && picList.length() > 0){
	                        	for(int i=0; i<picList.length(); i++) {
	                        		picUrls.add(picList.getString(i));
	                            }
	                        }
	                        // Sent whenever picList exists, even when it is empty, so initPic then
	                        // sets style 0 with no images.
	                        handler.sendEmptyMessage(1);
	                    }
	                    
						final List<JSONObject> rowObjs = new ArrayList<JSONObject>();
						final List<Integer> rowTypes = new ArrayList<Integer>();
						// Each list starts with an empty type 0 row; the detail block gets its own
						// type 0 row only if it has entries. Example: 2 basic and 3 detail items
						// give types 0,1,1,0,2,2,2.
						rowObjs.add(null);
						rowTypes.add(0);
	                    //基础信息列表
	                    if(obj.has("basicItems"))
	                    {
	                        JSONArray basicItems = obj.getJSONArray("basicItems");
	                        if(basicItems!=null && basicItems.length()>0){
	                            for (int i = 0; i <basicItems.length() ; i++) {
	                                JSONObject tmp = basicItems.getJSONObject(i);
	                                rowObjs.add(tmp);
	                                rowTypes.add(1);
	                            }
	                        }
	                    }
	                    //详细信息列表
	                    if(obj.has("detailItems"))
	                    {
	                        JSONArray detailItems = obj.getJSONArray("detailItems");
	                        if(detailItems!=null && detailItems.length()>0)
	                        {
	                        	rowObjs.add(null);
	                        	rowTypes.add(0);
	                            for (int i = 0; i < detailItems.length() ; i++)
	                            {
	                            	JSONObject tmp = detailItems.getJSONObject(i);
	                                rowObjs.add(tmp);
	                                rowTypes.add(2);
	                            }
	                        }
	                    }
						// itemsList is changed only on the UI thread because the adapter reads it
						// there; this Runnable is queued on the main thread before message 2, so
						// initItems sees the filled list.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								itemsList.clear();
								for(int i=0; i<rowObjs.size(); i++){
									initInfoItem(rowObjs.get(i), rowTypes.get(i));
								}
							}
						});
						handler.sendEmptyMessage(2);
					}
					else{
						handler.sendEmptyMessage(3);
					}
				}
				else{
					handler.sendEmptyMessage(3);
				}
			}
			catch(Exception e){
				e.printStackTrace();
				handler.sendEmptyMessage(3);
			}
			super.run();
		}
	}
	
	private class loadDrugDoctorMiniCodeThread extends Thread{
		
		@Override
		public void run()
		{
			try
			{
	            Map<String,String> params = new HashMap<String,String>();
	            params.put("drugId", drugId);
	            params.put("fromAccountNo", doctorAccountNo);
				params.put("fromAccountType", "doctor");
	            // Asks for the mini-code image of this drug for the account; a non-blank "result"
	            // is a path on the image host.
	            String resultStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.pharmacy.example/gateway/getProductMiniCodeForDoctor.action", params);
				if(resultStr!=null){
					Log.e("收到明细列表", resultStr);
					JSONObject json = new JSONObject(resultStr);
					String miniCodeUrl = json.getString("result");
					if (!UtilString.isBlank(miniCodeUrl)) {
						miniCodePicUrl = "https://image.pharmacy.example"+miniCodeUrl;
						// Code 4 opens the share board; any other outcome falls through to code 3
						// and a failure toast.
						handler.sendEmptyMessage(4);
						return;
					}
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
			handler.sendEmptyMessage(3);
			super.run();
		}
	}
    
    /**
     * A null object yields an empty row of the given type, used for section headers; a
     * JSONException from a missing name or content skips the row without shifting later types,
     * since rows are paired with types by index.
     */
    private void initInfoItem(JSONObject obj, Integer infoType){
    	try{
			DrugInfoItem item = new DrugInfoItem();
			item.setInfoType(infoType);
			if(obj != null){
				item.setName(obj.getString("name"));
				item.setContent(obj.getString("content"));
			}
			else{
				item.setName("");
				item.setContent("");
			}
			itemsList.add(item);
    	}
    	catch(JSONException e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Inflates a fresh row view for types 0 to 2 on every call instead of reusing convertView, so
     * the fixed getItemViewType and the count of 3 do not decide which layout a row gets.
     */
    private class DrugInfoAdater extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;
		private List<DrugInfoItem> mList;

		DrugInfoAdater(Context context, List<DrugInfoItem> mList) {
			this.inflater = LayoutInflater.from(context);
			this.mList = mList;	
			this.context = context;
		}
		@Override
		public int getCount() {
			if(mList != null){
				return mList.size();
			}
			else{
				return 0;
			}
		}

		@Override
		public DrugInfoItem getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getItemViewType(int viewType) {
			return 1;
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DrugInfoItem currItem = mList.get(position);
			Integer infoType = currItem.getInfoType();
			// A missing type is treated as 0, which inflates the plain layout and binds no text.
			if(infoType == null){
				infoType = 0;
			}
			if (infoType == 0)
			{
				convertView = inflater.inflate(R.layout.adapter_drug_info0,
						null);
			}
			else if (infoType == 1)
			{
				convertView = inflater.inflate(R.layout.adapter_drug_info1,
						null);
			}
			else if (infoType == 2)
			{
				convertView = inflater.inflate(R.layout.adapter_drug_info2,
						null);
			}
			
			if(infoType > 0){
				TextView nameTV = (TextView) convertView.findViewById(R.id.tv_name);
				TextView contentTV = (TextView) convertView.findViewById(R.id.tv_content);

				String name = currItem.getName();
				String content = currItem.getContent();
				
				if(Util.isEmpty(name)){
					name = "";
				}
				
				if(Util.isEmpty(content)){
					content = "无";
				}
				
				//name为空时显示空串，content为空时显示“无”
				//detail_info_type == 2的项目，名称需要在文句上附件“【】”
				if(nameTV != null){
					nameTV.setText( (infoType == 2)?("【" + name +"】"):name );
				}
				//detail_info_type == 1的项目,内容过长的进行省略处理
				if(infoType == 1 && content.length() > 18){
					// For example, content of 25 characters keeps its first 18 characters plus
					// "...", 21 in total.
					content = content.substring(0, 18)+"...";
				}
				if(contentTV !=null){
					contentTV.setText(content);
				}
			}
			return convertView;
		}
	}
    
    /**
     * Static, and holding the activity only weakly, so queued messages do not keep a destroyed
     * page alive; once the activity is collected, messages are dropped.
     */
    static class MyHandler extends Handler {
		WeakReference<DrugInstructionActivity> mActivity;
		
		MyHandler(DrugInstructionActivity activity){
			 mActivity = new WeakReference<DrugInstructionActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			DrugInstructionActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			// Every code, including 100, hides the loading dialog before its own action.
			if (theActivity != null) {
				theActivity.hideLoadingDialog();
			}
			switch (msg.what) {
			case 0:
				theActivity.initView();
				break;
			case 1:
				theActivity.initPic();
				break;
			case 2:
				theActivity.initItems();
				break;
			case 3:
				theActivity.loadError();
				break;
			case 4:
				theActivity.shareDrug();
				break;
			case 100:
				break;
			}
		}
    }
}
