/*
 * Receives WeChat SDK callbacks for login authorization and message sharing, turns each result
 * into an in-app broadcast or a toast, and then closes itself. onCreate registers the app with the
 * SDK and passes the launching intent to handleIntent, which calls back onResp on this activity;
 * onReq ignores requests.
 */
package com.cyvonor.supplier.activity.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	
	private IWXAPI api;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
    	api.registerApp("YOUR_WECHAT_APP_ID");
    	api.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq arg0) {
		
	}

	/**
	 * Authorization results take their error code from a SendAuth.Resp rebuilt from this
	 * activity's intent extras, while share results read baseResp directly. Only the share branch
	 * fills errMsg, so only it can show a toast.
	 */
	@Override
	public void onResp(BaseResp baseResp) {
        Bundle bundle = getIntent().getExtras();
        SendAuth.Resp authResp = new SendAuth.Resp(bundle);
        String errMsg = "";

        if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
        	String resultCode = "";
        	String wxCode = "";
            // Denied and unknown codes both map to "failure". Only ERR_OK carries the
            // authorization code, so wxCode stays empty in every other case.
            switch (authResp.errCode) {
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                	resultCode = "failure";  //用户拒绝授权
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                	resultCode = "cancel";  //用户取消
                    break;
                case BaseResp.ErrCode.ERR_OK:
                	resultCode = "success";
                	wxCode = authResp.code;
                    break;
                default:
                	resultCode = "failure";
            }
			Intent intent = new Intent();
			intent.setAction("weixin_auth_result");
			// Limiting the broadcast to this app's package means only receivers inside the app get
			// the result and code.
			intent.setPackage(getPackageName());
			intent.putExtra("resultCode", resultCode);
			intent.putExtra("wxCode", wxCode);
			sendBroadcast(intent);
	        finish();
        }
        else if(baseResp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {

            // Codes other than the three listed leave errMsg empty, so no toast appears. Success
            // also broadcasts a separate action that a listener can react to.
            switch (baseResp.errCode) {
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    errMsg = "分享失败";  //用户拒绝授权
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    errMsg = "分享已取消";  //用户取消
                    break;
                case BaseResp.ErrCode.ERR_OK:
                    errMsg = "分享成功";
					Intent intent = new Intent();
					intent.setAction("prescription_send_to_wx_success");
					sendBroadcast(intent);
                    break;
            }
        }
        else {
        	int type = authResp.getType();

        }
        if(!errMsg.equals("")){
        	Toast.makeText(this,errMsg,Toast.LENGTH_SHORT).show();
        }
        finish();
	}
}
