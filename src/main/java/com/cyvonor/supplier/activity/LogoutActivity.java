/*
 * Signs the user out of the Tencent IM SDK as soon as the screen is created. It then clears the
 * cached user, message and friendship state, blanks the stored login name and that account's IM
 * signature entries, and ends the process. The account name is read from the "data" preferences in
 * onCreate before logout starts, because logoutSuccess builds its preference keys from it.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager.LayoutParams;

import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMManager;
import com.tencent.qcloud.presentation.event.MessageEvent;
import com.tencent.qcloud.timchat.model.FriendshipInfo;
import com.tencent.qcloud.timchat.model.UserInfo;

public class LogoutActivity extends BaseActivity {
    private Context context;
    private SharedPreferences sharedata ;
    private String doctorAccountNo;    


	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logout_dialog); 
        context = this;
		this.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		sharedata   = this.getSharedPreferences("data", Context.MODE_PRIVATE);
        
        doctorAccountNo = sharedata.getString("loginname", ""); 
        
        // Logout is asynchronous, so the dialog layout stays on screen until one of the callbacks
        // runs.
        logout();
               
    }
    
    private void logout(){
    	    	
		TIMManager.getInstance().logout(new TIMCallBack() {//登出
            @Override
            public void onError(int code, String desc) {
                //错误码 code 和错误描述 desc，可用于定位请求失败原因
                Log.d("TIMManager out", "logout failed. code: " + code + " errmsg: " + desc);
                
                // Local sign-out goes ahead even when the IM logout fails, so a failed server call
                // still clears the session on the device.
                logoutSuccess();
            }

            @Override
            public void onSuccess() {
                Log.e("", "MI PUSH REGISTER SUCCESS");
                
                logoutSuccess();
            }
		});
    }  
    
    private void logoutSuccess(){
    	UserInfo.getInstance().setId(null);
    	MessageEvent.getInstance().clear();
    	FriendshipInfo.getInstance().clear();
     	
     	// Keys carry the account read in onCreate, so for account "a1" this blanks "IMUserSig_a1"
     	// and "IMUserSigExpireTime_a1".
     	SharedPreferences.Editor editor =  getSharedPreferences().edit(); 
     	editor.putString("loginname", "");
     	editor.putString("IMUserSig_"+doctorAccountNo, "");
     	editor.putString("IMUserSigExpireTime_"+doctorAccountNo, "");
     	editor.commit();   
     	
     	this.finish();
     	// commit writes synchronously, so the cleared values are stored before the process is
     	// killed.
     	System.exit(0);
    }
    
	

}
