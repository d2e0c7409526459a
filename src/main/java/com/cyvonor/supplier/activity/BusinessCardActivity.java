/*
 * Shows the logged-in doctor's business card: name, title, hospital and department, an avatar and
 * a QR-code image. onCreate first fills the views from doctor JSON cached in SharedPreferences
 * under a key built from the saved login name. It then requests fresh doctor data and records a
 * browse event on a background thread. A fresh response is written back to the cache together with
 * today's date and passed through MyHandler, so initView runs on the handler's thread. Each image
 * comes from ImageDownLoader's cache or from a download whose callback checks the view's tag
 * before drawing.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.Doctor;
import com.cyvonor.supplier.R;
import com.cyvonor.util.ImageCache;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.MyRoundImageView2;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

public class BusinessCardActivity extends BaseActivity implements WebRequestUtils.CallBack<String>
{
    /**
     * Holds the activity only through a weak reference, so a message arriving after the activity
     * is collected hits the null check and is dropped. Codes: 2 redraws every field, 1 reloads the
     * avatar from ImageCache, and 3 toasts the "errorMsg" string carried in the message data.
     */
    static class MyHandler extends Handler{//防止内存泄露
        WeakReference<BusinessCardActivity> mActivity;
        MyHandler(BusinessCardActivity activity){
            mActivity=new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            BusinessCardActivity theActivity=mActivity.get();
            if (theActivity==null)
                return;
            switch (msg.what){
                case 2: {
                    theActivity.initView();
                    break;
                }
                case 1:
                    theActivity.refreshHeaderPic();
                    break;
                case 3:
                {
                    Toast.makeText(theActivity,msg.getData().getString("errorMsg"),Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        }

    }

    @ViewInject(click = "click", id = R.id.toback)
    private ImageView backTV;
    @ViewInject(id = R.id.tv_doctor_name)
    private TextView tvDoctorName;
    @ViewInject(id = R.id.tv_hospital_name)
    private TextView tvHospitalName;
    @ViewInject(id = R.id.tv_professional)
    private TextView tvProfessional;
    @ViewInject(id = R.id.doctor_detail_iv_pic)
    private MyRoundImageView2 headerImg;
    @ViewInject(id = R.id.img_business_card)
    private ImageView ivBusinessCard;
    @ViewInject(click = "click", id = R.id.ll_share)
    private LinearLayout llShare;
    @ViewInject(click = "click", id = R.id.ll_download)
    private LinearLayout llDownload;
    /**
     * doctorAccountNo is part of both cache keys, "doctor"+account and "doctorupdatedate"+account,
     * so each login keeps its own cached record.
     */
    private String doctorAccountNo, headerPic;
    private SharedPreferences sharedata;
    private Doctor doctor;
    private Context context;
    private MyHandler handler;
    private ImageDownLoader mImageDownLoader;
    /**
     * Computed once in onCreate in UtilDate.DATE_EN form and stored as the update date each time a
     * fresh record is cached.
     */
    private String today;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_business_card);
        context = this;
        // The handler must exist before loadDoctor runs, because the network callback posts its
        // redraw to it.
        handler = new MyHandler(this);
        mImageDownLoader = new ImageDownLoader(this);
        //读取配置文件获取已经保存的doctor
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
        String doctorString = sharedata.getString("doctor" + doctorAccountNo, "");
        // If parsing fails, doctor stays null and the cached display is skipped, so the screen
        // waits for the network result.
        if (!doctorString.equals("")) {
            Gson gson = new Gson();
            try {
                doctor = gson.fromJson(doctorString, Doctor.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            if (doctor != null)
                initView();
        }
        String updatedate=sharedata.getString("doctorupdatedate"+doctorAccountNo,"");
        today=UtilDate.formateDateToString(new Date(),UtilDate.DATE_EN);
        Log.d("医生信息更新日期",today+"/"+updatedate);
        // The request is sent even when cached data was already shown, so the card is refreshed on
        // every open while a network is available.
        loadDoctor(doctorAccountNo);
        // The browse record uses synPost, which blocks, so it runs on its own thread instead of
        // the main thread.
        new saveBrowseRecordsThread().start();
    }



    /**
     * Bound by name through the ViewInject click attributes on the back, share and download views.
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.ll_share:
                Intent intent2 = new Intent();
                // putExtra with the Doctor object requires Doctor to be Serializable or
                // Parcelable; the fixed extras select the doctor-info share mode on the share
                // board.
                intent2.setClass(BusinessCardActivity.this, CustomShareBoard.class);
                intent2.putExtra("inviteOption", 1);
                intent2.putExtra("inviteDoctor", 0);
                intent2.putExtra("doctor",doctor);
                intent2.putExtra("shareType","doctorInfoShare");
                startActivity(intent2);
                break;
            case R.id.ll_download:
                Intent intent = new Intent();
                intent.setClass(context, DoctorMaterialActivity.class);
                startActivity(intent);
        }
    }


    private void loadDoctor(String doctorAccountNo) {
        // With no network the method returns without a message, leaving whatever the cache already
        // displayed.
        if(!NetworkUtil.isNetworkAvail(SupplierApplication.getInstance())) {
            return;
        }

        Map<String,String> params=new HashMap<>();
        params.put("doctorAccountNo",doctorAccountNo);
        // The call is asynchronous. The result arrives in onSuccess together with this same URL,
        // which is how onSuccess recognizes the response.
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.portal.example/gateway/getDoctorInfo.action", params,this);
    }

    /**
     * Requires a non-null doctor. It is called from onCreate with cached data and again from the
     * handler after a refresh, and each call overwrites the earlier text and images.
     */
    private void initView() {
        //显示文字信息
        tvDoctorName.setText(doctor.getName());
        String professional = doctor.getProfessional();
        tvProfessional.setText(professional==null?"":professional);
        tvHospitalName.setText(doctor.getHospitalName()+" "+doctor.getDepartmentName());
        //显示头像
        if(doctor.getPic()!=null&& !TextUtils.isEmpty(doctor.getPic()))
        {
            // The stored picture path is relative and is appended to the image host to form the
            // download URL.
            final String url= "http://image.portal.example"+doctor.getPic();
            if(url!=null&& !url.equals(""))
            {
                // The cache key removes every non-word character from the URL; for example, a URL
                // ending in "/a/b.png" contributes "abpng" to the key.
                String key=url.replaceAll("[^\\w]", "");
                Bitmap bitmap=mImageDownLoader.showCacheBitmap(key);
                if(bitmap==null) {
                    // The tag records which URL this view expects. The callback draws only while
                    // the tag still matches, so a late download started by an earlier initView
                    // call cannot replace a newer image.
                    headerImg.setTag(url);
                    mImageDownLoader.downloadImage(url, null, new ImageDownLoader.onImageLoaderListener() {
                        @Override
                        public void onImageLoader(Bitmap bitmap, String url) {
                            if (headerImg != null && bitmap != null && headerImg.getTag().equals(url)) {
                                headerImg.setImageBitmap(bitmap);
                            }
                        }
                    });
                }else{
                    headerImg.setImageBitmap(bitmap);
                }
            }
        }
        //显示二维码图片
        if(doctor.getQrcodePic()!=null&& !TextUtils.isEmpty(doctor.getQrcodePic()))
        {
            // The QR code follows the same cache-or-download steps as the avatar, with the tag
            // check on ivBusinessCard.
            final String url= "http://image.portal.example"+doctor.getQrcodePic();
            if(url!=null&& !url.equals(""))
            {
                String key=url.replaceAll("[^\\w]", "");
                Bitmap bitmap=mImageDownLoader.showCacheBitmap(key);
                if(bitmap==null) {
                    ivBusinessCard.setTag(url);
                    mImageDownLoader.downloadImage(url, null, new ImageDownLoader.onImageLoaderListener() {
                        @Override
                        public void onImageLoader(Bitmap bitmap, String url) {
                            if (ivBusinessCard != null && bitmap != null && ivBusinessCard.getTag().equals(url)) {
                                ivBusinessCard.setImageBitmap(bitmap);
                            }
                        }
                    });
                }else{
                    ivBusinessCard.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * Looks up ImageCache by account number rather than by the URL key; a miss returns null, and
     * setImageBitmap(null) clears the avatar.
     */
    private void refreshHeaderPic() {
        Bitmap bitmap= ImageCache.getInstance().getBitmap(doctor.getAccountNo());
        headerImg.setImageBitmap(bitmap);
    }



    @Override
    public void onSuccess(String url, String result) {
        // A blank response is ignored, so the card keeps its current contents.
        if (UtilString.isBlank(result))
            return;

        if(TextUtils.equals(url,"https://m.portal.example/gateway/getDoctorInfo.action"))
        //医生的信息
        {
            Gson gson=new Gson();
            try {
                Log.d("获得医生信息",result);
                // The raw JSON and today's date are written in one synchronous commit before
                // parsing, so a body that fails to parse is still cached and will be parsed again
                // on the next open.
                sharedata.edit().putString("doctor"+doctorAccountNo,result).putString("doctorupdatedate"+doctorAccountNo,today).commit();
                doctor=new Gson().fromJson(result,Doctor.class);
                // The redraw is posted as message 2 so that initView touches the views on the
                // handler's main-looper thread rather than on the callback's thread.
                Message msgStartApp =handler.obtainMessage(2);
                handler.sendMessage(msgStartApp);
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    private class saveBrowseRecordsThread extends Thread{
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", doctorAccountNo);
                params.put("objectType", "businessCard");
                // Sends the account number with the fixed object type "businessCard"; any
                // exception is only printed.
                WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.portal.example/gateway/saveBrowseRecords.action", params);
            }catch (Exception e)
            {
                e.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * Failures and progress are ignored, and the screen keeps whatever the cache showed.
     */
    @Override
    public void onFailure(String msg) {

    }

    @Override
    public void onLoading(long total, long current) {

    }

    //实现将视图转化为图片
    private static Bitmap convertViewToBitmap(View view, Display display) {
        // The bitmap matches the view's current size. Before layout, width and height are zero,
        // and createBitmap then throws IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(),
                view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    //实现将图片保存在本地
    private void saveImageToGallery(Context context, Bitmap bitmap)
    {
        // The folder sits directly under the external storage root; mkdir creates only this one
        // level.
        File appDir = new File(Environment.getExternalStorageDirectory(), "anansupplier");
        if (!appDir.exists())
        {
            appDir.mkdir();
        }
        // The file name is the current time in milliseconds, so repeated saves produce separate
        // files.
        String fileName = System.currentTimeMillis() + ".png";
        File file = new File(appDir, fileName);
        //保存到本地
        try
        {
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        //将图片插入到系统图库
        try
        {
            // Copies the saved file into MediaStore's image collection, using the file name as its
            // title.
            MediaStore.Images.Media.insertImage(context.getContentResolver(),
                    file.getAbsolutePath(),
                    fileName, null);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        //发送广播通知更新相册
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(file.getAbsolutePath())));

        // Completion is reported as message 3, which reuses the toast path to show the
        // saved-to-album text.
        Message msgSaveCardPic =handler.obtainMessage(3);
        msgSaveCardPic.getData().putString("errorMsg","您的名片已保存至相册");
        handler.sendMessage(msgSaveCardPic);
    }
}
