/*
 * Receives WeChat Pay results and rebroadcasts them inside the app, then finishes. Each result is
 * reduced to "success" when errCode is 0 and to "failure" for any other code. Both onCreate and
 * onNewIntent pass the intent to handleIntent, which calls onResp here.
 */
package com.cyvonor.supplier.activity.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	
	private static final String TAG = "com.cyvonor.patient.activity.wxapi.WXPayEntryActivity";
	
    private IWXAPI api;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
    	api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
    	api.registerApp("YOUR_WECHAT_APP_ID");
    	api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Updating the stored intent before dispatch keeps getIntent in step with the result now
		// being handled when the activity is reused.
		this.setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		
		// Responses of any other type are ignored and leave the activity open.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			String resultCode = "";
			if (resp.errCode == 0) {  //支付成功
				resultCode = "success";
            } else {
            	resultCode = "failure";
            }
			
			Intent intent = new Intent();
			intent.setAction("prescription_wx_pay_success");
			intent.putExtra("resultCode", resultCode);
			sendBroadcast(intent);
			finish();
        }
		
	}
}
