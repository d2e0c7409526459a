/*
 * Collects up to three prescription photos, a dose count, an inquiry fee and a memo, then uploads
 * each photo on its own thread and, once every upload has reported back, posts the prescription.
 * Photos come from the "path" extra and from CameraActivity results; each one is shown as a
 * thumbnail in picLL and kept in pathList, whose order decides its upload slot. Upload threads
 * report to handler with message 3, carrying the slot in arg1. handler counts these replies and
 * starts UploadPrescriptionThread when the count reaches upLoadThreadCount. That thread answers
 * with message 1, 2 or 5, and each of these closes the loading dialog and re-enables submit.
 */
package com.cyvonor.supplier.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.thirdparty.zoomimage.PicturePreviewActivity;
import com.cyvonor.util.FileUploadUtil;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogLoading;
import com.cyvonor.view.MyLinearLayout4;
import com.cyvonor.view.MyXYImageView;
import com.cyvonor.view.MyXYImageView16;
import com.cyvonor.view.TitleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图片处方
 */
public class PicPrescriptionActivity extends Activity implements View.OnClickListener {

	public static final String IMAGE_PATH = "anansupplier";// 保存的文件夹名称

	public static final File FILE_SDCARD = Environment
			.getExternalStorageDirectory();// 获取SDCard卡的位置
	public static final File FILE_LOCAL = new File(FILE_SDCARD, IMAGE_PATH);// 保存位置的目录
	public static final File FILE_PIC_SCREENSHOT = new File(FILE_LOCAL,
			"images/screenshots");// 保存截屏文件的目录

	private MyXYImageView prescriptionDemoIV;// 处方笺图片
	private MyLinearLayout4 picLL;// 添加的图片IV
	private MyXYImageView addIV;// 添加图片
	private EditText qtyET;// 处方付数
	private RelativeLayout processingWayLL;// 加工方式
	private TextView processingWayTV;
	private RelativeLayout inqueryFeeRL;// 咨询费
	private EditText inqueryFeeTV;
	private RelativeLayout memoLL;// 备注
	private TextView memoTV;
	private Button submitBtn;// 提交

	/**
	 * Order matches the thumbnails in picLL, and at submit the entry at index i is uploaded into
	 * urls[i].
	 */
	private List<String> pathList;// 存放图片路径的list

	private DialogLoading dialog_load;
	/**
	 * Three upload slots filled by handler message 3 and posted as picPath, picPath2 and picPath3;
	 * they are reset to empty strings on each submit, so an unused slot is posted as "".
	 */
	private String[] urls;
	private int screenWidth;
	private String drugType;// 药品种类(KLJ、ZCY、ZY)
	/**
	 * Overwritten in onCreate by the "processWay" extra, which may be null.
	 */
	private String processWay = "";// 加工方式(0饮片 1制丸 2打粉 3膏方)
	private String memo;

	private LayoutInflater inflater;
	private RelativeLayout amountRL;

	private SharedPreferences sharedata;
	private String patientAccountNo;
	private TitleImageView backTV;

	/**
	 * Set at submit to the number of pictures being uploaded, capped at three; resultNumber counts
	 * upload replies against it.
	 */
	private int upLoadThreadCount;
	private int resultNumber;
	
	private String mAccountNo;
	private int qty;
	private int inquiryFee;
	
    /**
     * Set from the "gone" extra of a request-2 result; when true, submit skips the dose-count and
     * processing-way checks.
     */
    private boolean noShow = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_picture_prescription);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		upLoadThreadCount = 0;
		resultNumber = 0;
		inquiryFee = 0;
		memo = "";
		urls = new String[] { "", "", "" };
		float xdpi = dm.scaledDensity;

		pathList = new ArrayList<String>();

		backTV = (TitleImageView) this.findViewById(R.id.toback);
		backTV.setOnClickListener(this);
		picLL = (MyLinearLayout4) this.findViewById(R.id.pic_ll);
		inflater = LayoutInflater.from(this);
		prescriptionDemoIV = (MyXYImageView) this
				.findViewById(R.id.prescriptionDemoPic);
		prescriptionDemoIV.setOnClickListener(this);

		addIV = (MyXYImageView) this.findViewById(R.id.add_iv);
		addIV.setOnClickListener(this);

		qtyET = (EditText) findViewById(R.id.et_qty);
		processingWayTV = (TextView) findViewById(R.id.tv_processing_way);
		inqueryFeeRL = (RelativeLayout) findViewById(R.id.inquery_fee_rl);
		inqueryFeeTV = (EditText) findViewById(R.id.inquery_fee_tv);

		memoLL = (RelativeLayout) findViewById(R.id.memo_rl);
		memoLL.setOnClickListener(this);
		memoTV = (TextView) findViewById(R.id.memo_tv);

		submitBtn = (Button) this.findViewById(R.id.btn_submit);
		submitBtn.setOnClickListener(this);

		String path = this.getIntent().getStringExtra("path");
		patientAccountNo = this.getIntent().getStringExtra("patientAccountNo");
		// A picture passed in by the caller becomes the first thumbnail and the first upload slot.
		if (path != null && path.length() > 0) {
			addPic(path, 0);
			pathList.add(path);
		}
		sharedata = getSharedPreferences("data", MODE_PRIVATE);
		mAccountNo = sharedata.getString("loginname", "");

		dialog_load = new DialogLoading(this);
		drugType = this.getIntent().getStringExtra("drugType");
		processWay = this.getIntent().getStringExtra("processWay");
		initDrugType();
	}

	private void initDrugType() {
		// Leaves the label unset if either extra is empty. "KLJ" and "ZCY" ignore the processWay
		// value, and for "ZY" the value picks a label, e.g. "2" selects the third one; an unknown
		// value sets nothing.
		if(TextUtils.isEmpty(drugType) || TextUtils.isEmpty(processWay)){
			return;
		}
		if("KLJ".equals(drugType)){
			processingWayTV.setText("颗粒剂");
		}else if("ZCY".equals(drugType)){
			processingWayTV.setText("西药及中成药");
		}else if("ZY".equals(drugType)){
			if(processWay.equals("0")){
				processingWayTV.setText("饮片");
			}else if(processWay.equals("1")){
				processingWayTV.setText("制丸");
			}else if(processWay.equals("2")){
				processingWayTV.setText("打粉");
			}else if(processWay.equals("3")){
				processingWayTV.setText("膏方");
			}
		}
	}

	/**
	 * Runs on the main thread, so the worker threads use it for every UI change and for every
	 * write to urls and resultNumber.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				submitBtn.setEnabled(true);
				if (dialog_load.isShowing()) {
					dialog_load.dismiss();
				}
				String result = (String) msg.obj;
				showResultDialog(result, true);
				break;
			case 2:
				submitBtn.setEnabled(true);
				if (dialog_load.isShowing()) {
					dialog_load.dismiss();
				}
				String resultViewInfo = (String) msg.obj;
				Toast.makeText(PicPrescriptionActivity.this, resultViewInfo,
						Toast.LENGTH_SHORT).show();
				break;
			case 3:
				// Each message 3 counts as one reply whether or not it carries a URL; a failed
				// upload arrives with obj null, and that null is written into its slot.
				resultNumber++;
				urls[msg.arg1] = (String) msg.obj;
				// With two pictures, upLoadThreadCount is 2, so the second reply (in either order)
				// starts the post.
				if (resultNumber >= upLoadThreadCount) {
					new UploadPrescriptionThread().start();
				}
				prescriptionDemoIV.setVisibility(View.GONE);
				break;
			case 5:
				submitBtn.setEnabled(true);
				if (dialog_load.isShowing()) {
					dialog_load.dismiss();
				}
				Toast.makeText(PicPrescriptionActivity.this, "上传处方失败",
						Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};

	/**
	 * When isFinish is true, OK returns RESULT_OK to the caller and closes the screen; otherwise
	 * it only dismisses the dialog.
	 */
	private void showResultDialog(String title, final boolean isFinish) {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
				PicPrescriptionActivity.this);
		builder.setMessage(title);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (isFinish) {
					setResult(RESULT_OK);
					finish();
				} else {
					dialog.dismiss();
				}
			}
		});
		builder.show();
	}

	private class UploadPrescriptionThread extends Thread {
		@Override
		public void run() {
			// Tracks whether message 1 or 2 was sent; if neither was, message 5 is sent so the
			// loading dialog still closes.
			boolean hasSend = false;
			try {
				Map<String, String> datas = new HashMap<String, String>();
				datas.put("fromAccountNo", mAccountNo);
				datas.put("fromAccountType", "doctor");
				datas.put("patientAccountNo", patientAccountNo);
				datas.put("picType", "picture");
				datas.put("picPath", urls[0]);
				datas.put("picPath2", urls[1]);
				datas.put("picPath3", urls[2]);
				datas.put("processingWay", processWay);
				datas.put("inquiryFee", inquiryFee + "");
				datas.put("memo", memo);
				datas.put("qty", qty + "");
				Log.e("付数", qty+"");
				Log.e("processWay", processWay);
				WebRequestUtils requestUtils = WebRequestUtils.getInstance(getApplicationContext());
				String result = requestUtils.synPost(
						"https://m.pharmacy.example/gateway/addPicturePrescription.action", datas);
				if (result != null) {
					Log.e("收到上传图片处方返回值", result);
					JSONObject json = new JSONObject(result);
					// errorCode "ACK" leads to message 1 with the server message. Any other
					// errorCode that comes with a message leads to message 2. A missing errorCode,
					// or a null result, falls through to message 5.
					if (json.has("errorCode")) {
						if (json.getString("errorCode") != null
								&& json.getString("errorCode").equals("ACK")) {
							hasSend = true;
							String resultMsg = json.getString("message");
							Message msg = handler.obtainMessage(1);
							msg.obj = resultMsg;
							msg.sendToTarget();
						} else if (json.has("message")) {
							String resultMsg = json.getString("message");
							if (resultMsg != null) {
								hasSend = true;
								Message msg = handler.obtainMessage(2);
								msg.obj = resultMsg;
								msg.sendToTarget();
							}
						}
					}
				}
				if (!hasSend) {
					handler.sendEmptyMessage(5);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(5);
			}
			super.run();
		}
	}

	private String getIdentify() {
		// Builds an android.resource path from the package, type and entry names of the demo
		// drawable, for the preview screen.
		String path = "android.resource://" + getResources().getResourcePackageName(R.drawable.prescription_demo) + "/" + getResources().getResourceTypeName(R.drawable.prescription_demo) + "/" + getResources().getResourceEntryName(R.drawable.prescription_demo);
		File file = new File(path);
		return file.getAbsolutePath();
	}

	@Override
	public void onClick(View v) {
		// Reuses the launching intent, so its extras, such as drugType and patientAccountNo, are
		// passed on to the child screens started with it.
		Intent intent = getIntent();
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.add_iv:
			// A size above 2 means three pictures are already added.
			if (pathList.size() > 2) {
				Toast.makeText(this, "最多只能添加三张图片", Toast.LENGTH_SHORT).show();
			} else {
				intent.setClass(this, CameraActivity.class);
				intent.putExtra("isFirst", false);
				this.startActivityForResult(intent, 1);
			}
			break;
		case R.id.prescriptionDemoPic:
			Intent intent2 = new Intent(this,
					PicturePreviewActivity.class);
			intent2.putExtra("url", getIdentify());
			intent2.putExtra("isDemo", "Y");
			startActivity(intent2);
			break;
		case R.id.btn_submit:
			// An empty dose-count or fee field counts as 0.
			qty = 0;
			String qtyStr = qtyET.getText().toString().trim();
			if (qtyStr != null && qtyStr.length() > 0) {
				qty = Integer.parseInt(qtyStr);
			}else{
				qty = 0;
			}
			String feeStr = inqueryFeeTV.getText().toString().trim();
			if(feeStr != null && feeStr.length() > 0){
				inquiryFee = Integer.parseInt(feeStr);
			}else{
				inquiryFee = 0;
			}

            if(!noShow) {

                if (qty < 1) {
                    Toast.makeText(PicPrescriptionActivity.this, "请输入处方付数",Toast.LENGTH_SHORT).show();
                    return;
                }
                if (processWay == null || processWay.length() == 0) {
                    Toast.makeText(PicPrescriptionActivity.this, "请选择中药剂型",Toast.LENGTH_SHORT).show();
                    return;
                }
            }

			// The picture check applies even when noShow skips the other checks.
			if (pathList.size() == 0) {
				Toast.makeText(PicPrescriptionActivity.this, "请添加至少一张图片",
						Toast.LENGTH_SHORT).show();
				return;
			}
			// The dialog and the disabled button stay in place until handler receives message 1, 2
			// or 5.
			dialog_load.show();
			submitBtn.setEnabled(false);
			upLoadThreadCount = Math.min(3, pathList.size());
			resultNumber = 0;
			urls = new String[] { "", "", "" };
			// Each picture is uploaded on its own thread, with its pathList index as the slot.
			for (int i = 0; i < upLoadThreadCount; i++) {
				uploadFile(pathList.get(i), i);
			}
			break;
		case R.id.memo_rl:
			intent.setClass(this, NameEditActivity.class);
			intent.putExtra("title", "请输入备注");
			intent.putExtra("number", false);
			intent.putExtra("content", memoTV.getText().toString());
			this.startActivityForResult(intent, 3);
			break;
		case R.id.inquery_fee_rl:
			intent.setClass(this, EditActivity.class);
			intent.putExtra("title", "请输入咨询费");
			intent.putExtra("number", true);
			this.startActivityForResult(intent, 4);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A camera result with an empty or null path is ignored.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			String path = data.getStringExtra("path");
			if (path == null || path.equals("")) {
			} else {
				prescriptionDemoIV.setVisibility(View.GONE);
				addPic(path, pathList.size());
				pathList.add(path);
			}
		} else if (requestCode == 2 && resultCode == RESULT_OK) {
            data.getStringExtra("drugType");
            noShow = data.getBooleanExtra("gone",false);
		} else if (requestCode == 3 && resultCode == 1) {
			memo = data.getStringExtra("content");
			memoTV.setText(memo);
		} else if (requestCode == 4 && resultCode == RESULT_OK) {
			// If the text cannot be parsed, the fee stays 0; the field then shows the number
			// followed by the currency suffix.
			inquiryFee = 0;
			String priceStr = data.getStringExtra("content");
			if (priceStr != null && priceStr.length() > 0) {
				try {
					inquiryFee = Integer.parseInt(priceStr);
				} catch (Exception e) {
					e.printStackTrace();
				}
				inqueryFeeTV.setText(inquiryFee + "元");
			}
		}else if(requestCode == 27 && resultCode == RESULT_OK){
			setResult(RESULT_OK, data);
			finish();
		}
	}

	/**
	 * Inserts the thumbnail at position index in picLL; tapping it previews the full file, and its
	 * delete button removes both the view and the path.
	 */
	private void addPic(final String path, int index) {
		final View view = inflater.inflate(R.layout.view_forum_pic, null);
		MyXYImageView image = (MyXYImageView) view.findViewById(R.id.image);
		image.setImageBitmap(createBitmap(path));
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent2 = new Intent(PicPrescriptionActivity.this,
						PicturePreviewActivity.class);
				intent2.putExtra("url", path);
				intent2.putExtra("isDemo", "N");
				startActivity(intent2);
			}
		});
		picLL.addView(view, index);

		final MyXYImageView16 delete = (MyXYImageView16) view
				.findViewById(R.id.delete_iv);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				picLL.removeView(view);
				// Removes by value, so if the same path was added twice, the first matching entry
				// goes.
				pathList.remove(path);
				if (pathList.size() <= 0) {
					prescriptionDemoIV.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Decodes a downsampled thumbnail and crops it to a square. For example, with screenWidth 1080
	 * the threshold is 270; a 4000x3000 image doubles be through 2, 4, 8 and 16, where 250 is no
	 * longer above 270, so be is 16. The image decodes at about 250x187 and is cropped to 187x187.
	 * Any exception, including a file that does not decode, returns null.
	 */
	public Bitmap createBitmap(String path) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			int width = options.outWidth;
			int height = options.outHeight;
			int beWidth = width;
			int beHeight = height;
			int be = 1;
			// Doubles the sample size while both scaled sides are still larger than a quarter of
			// the screen width.
			while (true) {
				if (beWidth / be > screenWidth / 4
						&& beHeight / be > screenWidth / 4) {
					be = be * 2;
				} else {
					break;
				}
			}
			BitmapFactory.Options newOpts = new BitmapFactory.Options();
			newOpts.inSampleSize = be;// 设置缩放比例
			// 开始读入图片，此时把options.inJustDecodeBounds 设回false了
			newOpts.inJustDecodeBounds = false;
			newOpts.outHeight = 0;
			newOpts.outWidth = 0;
			Bitmap bitmap = BitmapFactory.decodeFile(path, newOpts);
			// Center-crops to a square of the shorter side.
			if (bitmap.getHeight() == bitmap.getWidth()) {
				return bitmap;
			} else if (bitmap.getHeight() > bitmap.getWidth()) {
				return ThumbnailUtils.extractThumbnail(bitmap,
						bitmap.getWidth(), bitmap.getWidth());
			} else {
				return ThumbnailUtils.extractThumbnail(bitmap,
						bitmap.getHeight(), bitmap.getHeight());
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Uploads one file under the name after its last "/". On an ACK reply, the thread sends
	 * message 3 with the server's "result" as obj. On an empty or non-ACK reply, or a
	 * JSONException, it sends message 3 without obj, so handler's reply count still advances.
	 */
	public void uploadFile(final String filePath, final int order) {
		final String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
		Log.e("上传文件名", fileName);
		new Thread(new Runnable() {
			public void run() {
				boolean isSuccess = false;
				try {
					String path = FileUploadUtil.uploadForumPicFile(
							"https://upload.pharmacy.example/uploadServlet?picType=prescription", filePath,
							fileName);
					if (path != null && !path.equals("")) {
						Log.e("上传图片返回值", path);
						JSONObject json = new JSONObject(path);
						if (json.getString("errorCode") != null
								&& json.getString("errorCode").equals("ACK")) {
							String temp = json.getString("result");
							if (temp != null) {
								Message msg = handler.obtainMessage(3);
								msg.arg1 = order;
								msg.obj = temp;
								msg.sendToTarget();
								isSuccess = true;
							}
						}
					} else {
						Log.e("上传图片返回值", "为空");
					}
					if (!isSuccess) {
						Message msg = handler.obtainMessage(3);
						msg.arg1 = order;
						msg.sendToTarget();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Message msg = handler.obtainMessage(3);
					msg.arg1 = order;
					msg.sendToTarget();
				}
			}
		}).start();
	}
}
