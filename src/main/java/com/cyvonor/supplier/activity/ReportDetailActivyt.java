/*
 * Shows one patient report handed over in the "reportLog" extra and lets the doctor approve or
 * reject it. The picture is looked up first in ImageCache, then as a file under picDir, and
 * otherwise downloaded on the shared thread pool. Each load posts message 1 to the handler, which
 * calls showPic again until the cached bitmap is on screen. The confirm and reject buttons open a
 * dialog and then post the report id with status 1 or 2. An ACK reply posts message 2, which hands
 * the list position back as RESULT_OK and closes the screen.
 */
package com.cyvonor.supplier.activity;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.ReportToDoctorBean.ReportToDoctor;
import com.cyvonor.model.ReportToDoctorBean.Reports;
import com.cyvonor.model.Result;
import com.cyvonor.thirdparty.zoomimage.PicturePreviewActivity;
import com.cyvonor.thread.FixedThreadPool;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.FileUtil;
import com.cyvonor.util.ImageCache;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.util.WebRequestUtils.CallBack;
import com.cyvonor.view.TitleImageView;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * Network replies arrive through onSuccess and onFailure, which tell requests apart by the URL
 * passed back as visitor.
 */
public class ReportDetailActivyt extends BaseActivity implements CallBack<String>{
	
	@ViewInject(id=R.id.rl_loading)
	private RelativeLayout rlLoading;
	
	@ViewInject(id=R.id.tv_report_name)
	private TextView fullNameTV;
	
	@ViewInject(id=R.id.tv_report_mobile)
	private TextView mobileTV;
	
	@ViewInject(id=R.id.tv_report_visitDate)
	private TextView tvReportVisitDate;
	
	@ViewInject(id=R.id.tv_report_diagnosis)
	private TextView memoTV;
	
	@ViewInject(id=R.id.et_report_content)
	private TextView tvReportContent;
	
	/**
	 * The tag holds the local file path of the picture, and click reads it to open the preview.
	 * When the report has no picture the tag stays null, so a tap does nothing.
	 */
	@ViewInject(id=R.id.add_iv,click="click")
	private ImageView addIV;
	
	@ViewInject(id=R.id.btn_confirm_report,click="click")
	private Button btnConfirm;
	
	@ViewInject(id=R.id.btn_reject_report,click="click")
	private Button btnReject;
	
	
	  @ViewInject(id=R.id.toback,click="click")
	  private TitleImageView toBack;
	
	/**
	 * Login name from the "data" preferences. It is an empty string when none was saved, and it is
	 * sent unchanged as doctorAccountNo.
	 */
	private String accountNo;
	/**
	 * Index of this report in the caller's list, or -1 when the extra is absent; it is returned
	 * unchanged in the result intent.
	 */
	private int position;
	/**
	 * Stays 0 when no report arrived, because only initView sets it.
	 */
	private int reportId;
	private Reports report;
    private ReportToDoctor reportToDoctor;
	private SharedPreferences sharedata;
	
    /**
     * Root of the local picture copies. A picture's relative URL is appended to it to form the
     * file path, and loadPic refuses paths that resolve outside it.
     */
    private final String picDir =  Environment.getExternalStorageDirectory()+"/.anansupplier";
    /**
     * Screen width in pixels, the base for every thumbnail size. It is read before init so that
     * loadPic already has it.
     */
    private int width;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, or the window feature request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_detail);
		width = getResources().getDisplayMetrics().widthPixels;
		sharedata=getSharedPreferences("data",Context.MODE_PRIVATE);
		accountNo=sharedata.getString("loginname", "");
		
		FileUtil.createSaveDir();
		init();
	}

	private void init(){
		// initData has to run first because initView reads the report it fills in.
		initData();
		initView();
	}
	
	private void initView() {
		// Without the report extra the views keep their layout texts and reportId stays 0.
		if(report!=null){
			reportToDoctor=report.getReportToDoctor();
			reportId=reportToDoctor.getReportId();
			
			fullNameTV.setText(reportToDoctor.getFullName());
			mobileTV.setText(reportToDoctor.getMobile());
			tvReportVisitDate.setText(reportToDoctor.getVisitDate());
			memoTV.setText(reportToDoctor.getDiagnosis());
			tvReportContent.setText(reportToDoctor.getContent());
			
		
			String picUrl = reportToDoctor.getPicUrl();
			if(!TextUtils.isEmpty(picUrl)){
			    // The tag is set before loading starts, so a tap can open the preview while the
			    // thumbnail is still loading.
			    addIV.setTag(picDir + picUrl);
				showPic(picUrl, addIV);
			}
			
		
			
		}
	}
	
	/**
	 * An empty URL hides the view. A cache hit, keyed by the image host prefix plus the relative
	 * path, is shown at once. Otherwise loadPic fills the cache and posts message 1, and the
	 * handler calls this method again.
	 */
	public void showPic(String imageUrl,ImageView imageView){
        if(imageUrl == null || imageUrl.equals("")){
            imageView.setVisibility(View.GONE);
            return;
        }
        
        if(ImageCache.getInstance().getBitmap("http://image.medsupply.example"+imageUrl) != null){
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(ImageCache.getInstance().getBitmap("http://image.medsupply.example"+imageUrl));
        }else{
            // false selects the square-thumbnail path rather than the round-icon path.
            loadPic("http://image.medsupply.example"+imageUrl,imageUrl,false);
        }
    }
    /**
     * uri 为图片下载地址，imgUrl 为相对于本地图片目录的路径；本地存在则直接读取，否则下载
     */
    public void loadPic(final String uri,final String imgUrl,final boolean isAccountIcon){
        final String localUri =  picDir + imgUrl;
        final File file = new File(localUri);
        // Canonical paths are compared, so a relative URL containing ".." that resolves outside
        // picDir returns here without loading anything.
        if(!isInsidePicDir(file)){
            return;
        }
        if(file.exists()){
        	Log.e("==getBitmapFromUrl==","从本地获取图片");
            if(!isAccountIcon){
                // Decodes at about a fifth of the screen width. Example at width 1080: a decoded
                // 216x300 bitmap has a minimum side of 216, which is capped to 180, and
                // extractThumbnail centre-crops the bitmap to 180x180.
                Bitmap bitmap = BitmapUtil.decodeWantedBitmap(localUri,width / 5,width / 5);
                if(bitmap != null){
                    
                    int ww = bitmap.getWidth();
                    int hh = bitmap.getHeight();
                    
                    int minWH = Math.min(ww, hh);
                    if(minWH > width / 6){
                        minWH = width / 6;
                    }
                    
                    
                    bitmap = ThumbnailUtils.extractThumbnail(bitmap, minWH, minWH);
                    // Keyed by the full download URL, which is the same key showPic looks up.
                    ImageCache.getInstance().save(uri, bitmap);
                    Message msg = handler.obtainMessage(1, imgUrl);
                    msg.sendToTarget();
                }
            }else{
                Bitmap bitmap = BitmapUtil.getBitmap(localUri);
                if(bitmap != null){
                    ImageCache.getInstance().save(uri, bitmap);
                    Message msg = handler.obtainMessage(1, imgUrl);
                    msg.sendToTarget();
                }
            }
        }else{
            // A URL that ImageCache already marks as downloading is not fetched a second time.
            if(ImageCache.getInstance().isDownloading(uri))
                return;
            ImageCache.getInstance().addDownloadingUrl(uri);
            Log.e("ImageCache.getInstance()添加下载url", uri);
            FixedThreadPool.getInstance().getFixedThreadPool().execute(new Thread() {
                @Override
                public void run() {
                    URL imageurl = null;
                    Bitmap bitmap = null;
                    try {
                        imageurl = new URL(uri);
                        InputStream is = imageurl.openStream();
                        Log.e("执行图片下载", uri);
                        // The round-icon path decodes the whole stream and closes it here. Because
                        // of that, the save below writes the decoded bitmap as PNG instead of
                        // copying bytes.
                        if (isAccountIcon) {
                            bitmap = BitmapFactory.decodeStream(is);
                            is.close();
                            if (bitmap == null) {
                                // An undecodable stream jumps to the outer catch, which deletes
                                // the file and records the failure.
                                throw new IOException("not an image: " + uri);
                            }
                            
                            
                            
                            int ww = bitmap.getHeight();
                            int hh = bitmap.getWidth();
                            // Example at width 1080: the cap is 1080*7/65 = 116. A 300x400 picture
                            // has a minimum side of 300, which becomes 116, and its top-left
                            // 300x300 square is scaled into the 116x116 target.
                            int minWordW = Math.min(ww, hh);
                            int srcWH = minWordW;
                            if (minWordW > width * 7 / 65) {
                                minWordW = width * 7 / 65;
                            }
                            
                            // 裁剪为圆形头像
                            Bitmap circleBitmap = Bitmap.createBitmap(minWordW, minWordW, Bitmap.Config.ARGB_8888);
                            Canvas canvas2 = new Canvas(circleBitmap);
                            Paint paint2 = new Paint();
                            paint2.setAntiAlias(true);
                            // The circle is drawn first, then SRC_IN keeps bitmap pixels only
                            // where the circle is opaque. The result is a round icon with
                            // transparent corners.
                            canvas2.drawCircle(minWordW / 2, minWordW / 2, minWordW / 2, paint2);
                            paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                            Rect rect3 = new Rect(0, 0, minWordW, minWordW);
                            canvas2.drawBitmap(bitmap, new Rect(0, 0, srcWH, srcWH), rect3, paint2);
                            bitmap = circleBitmap;
                            ImageCache.getInstance().save(uri, bitmap);
                        }

                        try {
                            file.createNewFile();
                            FileOutputStream fileOutputStream = new FileOutputStream(file);
                            // For ordinary pictures the raw bytes are copied to the file without
                            // decoding. The cache is filled only when the next showPic pass reads
                            // the file back.
                            if (!isAccountIcon) {
                                byte[] buffer = new byte[1024];
                                int length = 0;
                                while ((length = is.read(buffer, 0, buffer.length)) > 0) {
                                    fileOutputStream.write(buffer, 0, length);
                                }
                                is.close();
                            } else {
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                            }

                            fileOutputStream.flush();
                            fileOutputStream.close();
                            Log.e("图片下载线程"+uri, "完成");
                            // 通知UI线程刷新
                            Message msg = handler.obtainMessage(1, imgUrl);
                            msg.sendToTarget();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    } catch (IOException e) {
                        // Removes a partial file so that a later call does not take it for a
                        // finished download.
                        file.delete();
                        ImageCache.getInstance().recordDownloadFailure(uri);
                        e.printStackTrace();
                    }
                    super.run();
                }
            });
        }
        
        
    }
    
    
    /**
     * Returns true only when the canonical target lies strictly below picDir. picDir itself, or a
     * path that cannot be resolved, gives false.
     */
    private boolean isInsidePicDir(File file) {
        try {
            String base = new File(picDir).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
    
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                String pathName = (String) msg.obj;

                // Only the current report's picture is redrawn; messages carrying other paths are
                // dropped.
                if (TextUtils.equals(pathName, reportToDoctor.getPicUrl()))
                    showPic(pathName, addIV);

                break;

            case 2:
                Intent intent=new Intent();
                // The position lets the list screen remove the entry that was just handled.
                intent.putExtra("position", position);
                setResult(Activity.RESULT_OK,intent);
                finish();
                break;
            }
        };
    };
	
	private void initData() {
		report=(Reports) getIntent().getSerializableExtra("reportLog");
		position=getIntent().getIntExtra("position", -1);
	}




	@SuppressWarnings("deprecation")
	public void click(View v){
		switch (v.getId()) {
		case R.id.add_iv:
		    String url = (String) addIV.getTag();
		    if(!TextUtils.isEmpty(url)){
		        Intent intent=new Intent(this,PicturePreviewActivity.class);
		        intent.putExtra("url", url);
		        intent.putExtra("isDemo", "N");
		        startActivity(intent);
		    }
			break;
			
		case R.id.toback:
			finish();
			break;
		case R.id.btn_confirm_report:
			dialogShow("您确认同意该患者的报道吗?",true);
			break;
			
		case R.id.btn_reject_report:
			dialogShow("您确认拒绝该患者的报道吗?",false);
			break;
		}
	}
	
	private void dialogShow(String title,final boolean isConfirm){
		Builder builder=new Builder(this);
		builder.setTitle("提示");
		builder.setMessage(title);
		builder.setNegativeButton("取消", new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	
		builder.setPositiveButton("确认", new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Both buttons share this dialog, and isConfirm picks the status that is sent.
				if(isConfirm)
				confirmReport(reportId,true);
				else 
				confirmReport(reportId,false);
			}
		});
	
		builder.show();
		
	}
	
	private void confirmReport(int reportId,boolean isConfirm) {
		// Offline: shows a toast, hides the overlay and sends no request.
		if (!NetworkUtil.isNetworkAvail(SupplierApplication.getInstance())) {
			Toast.makeText(this, "网络出现异常", Toast.LENGTH_SHORT).show();
			rlLoading.setVisibility(View.GONE);
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("reportId", reportId+"");
		params.put("doctorAccountNo", accountNo);
		// 1 approves the report and 2 rejects it.
		params.put("reportStatus", isConfirm?"1":"2");
		WebRequestUtils.getInstance(getApplicationContext()).asynPost("http://m.medsupply.example/gateway/confirmReportToDoctor.action", params, this);
	}
	
	
	
	
	@Override
	public void onLoading(long total, long loading) {
		
	}

	@Override
	public void onSuccess(String visitor, String response) {
		// Replies to other URLs are ignored.
		if (TextUtils.equals(visitor, "http://m.medsupply.example/gateway/confirmReportToDoctor.action")) {
			rlLoading.setVisibility(View.GONE);
			Log.e("报到结果", response);
			// only a reply of ACK closes the detail and takes the report off the list; another shows its reason
			Result result = new Gson().fromJson(response, Result.class);
			if (result != null && "ACK".equals(result.getErrorCode())) {
				handler.sendEmptyMessage(2);
			} else {
				Toast.makeText(this, result != null && !TextUtils.isEmpty(result.getErrorMsg()) ? result.getErrorMsg() : "操作失败", Toast.LENGTH_SHORT).show();
			}
			
		}
	}

	@Override
	public void onFailure(String visitor) {
		// The overlay is hidden and the screen stays open, so the doctor can try again.
		if (TextUtils.equals(visitor, "http://m.medsupply.example/gateway/confirmReportToDoctor.action")) {
			rlLoading.setVisibility(View.GONE);
		} 
		
	}
	
	
	
	
	
	
	

}
