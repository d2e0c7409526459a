/*
 * Lets a user edit a patient record handed in through the intent, then saves it to a remote
 * service and to a local database. Each field picker (sex, marriage, birthday, location and
 * avatar) is a separate activity launched for a result, and onActivityResult writes its answer
 * back into the views. Results come from the UpdatePatientInfo thread, from an upload thread and
 * from the WebRequestUtils callback, and each is passed on as a numbered message to MyHandler.
 * MyHandler hides the loading overlay, then shows a picker or a toast, or finishes the screen.
 * Saving checks the view texts and posts them, and only after an ACK does it update the local row,
 * broadcast the change and return the patient to the caller.
 */
package com.cyvonor.supplier.activity;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.Patient;
import com.cyvonor.model.Result;
import com.cyvonor.supplier.listener.FinalDbUpdateListener;
import com.cyvonor.thirdparty.icon.CropImageActivity;
import com.cyvonor.util.FileUploadUtil;
import com.cyvonor.util.ImageCache;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.MyRoundImageView2;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every tappable row and as the WebRequestUtils callback for the
 * province and city download; ACTIVITY_REQUEST_TAKE_PICTRUE and FILE_PIC_SCREENSHOT are inherited,
 * not declared here.
 */
public class UpdatePatientInfoActivity extends BaseActivity implements
        View.OnClickListener, WebRequestUtils.CallBack<String> {

    // 相册、拍照、裁剪完成、地址、婚姻、性别、日期的请求标识
    private final static int FLAG_CHOOSE_IMG = 5;
    private final static int FLAG_CHOOSE_PHONE = 6;
    /**
     * FLAG_MODIFY_FINISH has two roles: it is the request code for CropImageActivity, and it is
     * also the handler message that starts checking and submitting the form.
     */
    private final static int FLAG_MODIFY_FINISH = 7;
    private final static int FLAG_PICK_LOCATION = 8;
    private final static int FLAG_PICK_MARRIAGE = 9;
    private final static int FLAG_PICK_GENDER = 10;
    private final static int FLAG_PICK_DATE = 11;


    // 定义全局变量

    private static String localTempImageFileName = "";
    private Context context;
    /**
     * cityLists and cityIdLists hold one inner list per province, in the same order as
     * provinceList and provinceIdList, so one (province, city) index pair selects both a name and
     * an id.
     */
    public ArrayList<ArrayList<String>> cityLists;
    public ArrayList<String> provinceList;
    private String sex;
    private String marriage;
    private String province;
    private String city;
    /**
     * cityId is set only when a location is picked on this screen; until then it is null, and that
     * null is what the update request sends.
     */
    private String cityId;
    private ArrayList<String> sexList = new ArrayList<String>();
    private ArrayList<String> marriageList = new ArrayList<String>();
    private ArrayList<String> provinceIdList;
    private ArrayList<ArrayList<String>> cityIdLists;

    /**
     * Read from the "loginname" preference, and only when a patient was passed in; it is sent as
     * doctorAccountNo on save.
     */
    private String doctorAccountNo;
    /**
     * Comes from the "account" extra; it keys the image cache and the saved icon file name, goes
     * into the upload URL and is sent as patientAccountNo on save.
     */
    private String accountNo;
    private Patient patient;
    private String mobile;
    private SharedPreferences sharedata;// 共享参数

    private ImageView accountIconChangeIV;
    private MyRoundImageView2 accountIconIV;
    private TextView accountNoTV;
    private EditText fullNameET;
    private TextView sexTV;
    private TextView mgeTV;
    private EditText mobileEt;
    private EditText memoEt;
    private TextView tvupdateInfo;
    private TextView birthdayTV;
    private TextView locationTV;
    private Button exitBtn, mShareBtn;
    private ImageView backIV;
    /**
     * Cloud path of the uploaded avatar, written by the upload thread and copied into the patient
     * when the form is saved.
     */
    private String pic;
    /**
     * Reused by the birthday and location pickers; each one builds a new Intent before use.
     */
    private Intent intent2;
    private RelativeLayout rlName, rlSex, rlBirthday, rlMarriage, rlLocation,
            rlLoading;

    /**
     * Created in onCreate on the main thread, so its messages are handled there and may touch
     * views.
     */
    private MyHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be called before setContentView, or the window feature request is rejected.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_patient_update);

        context = this;

        handler = new MyHandler(this);
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);

        // initView must run first, because initData reads locationTV and fills the views, and
        // initEvent attaches listeners to the views it has found.
        initView();
        initData();
        initEvent();

    }

    private void initEvent() {
        accountIconIV.setOnClickListener(this);
        accountIconChangeIV.setOnClickListener(this);
        rlName.setOnClickListener(this);
        rlSex.setOnClickListener(this);
        rlBirthday.setOnClickListener(this);
        rlMarriage.setOnClickListener(this);
        rlLocation.setOnClickListener(this);
        backIV.setOnClickListener(this);
        tvupdateInfo.setOnClickListener(this);
    }

    private void initData() {

        sexList.add("男");
        sexList.add("女");
        marriageList.add("未婚");
        marriageList.add("已婚");

        provinceList = new ArrayList<String>();
        cityLists = new ArrayList<ArrayList<String>>();

        provinceIdList = new ArrayList<String>();
        cityIdLists = new ArrayList<ArrayList<String>>();

        // city starts as the layout's location text and is replaced by the patient's city name
        // when a patient arrives; the update request sends this field as cityName.
        city = locationTV.getText().toString();

        accountNo = getIntent().getStringExtra("account");
        patient = (Patient) getIntent().getSerializableExtra("patient");

        // Without a patient, only an error is logged and the views keep their layout text.
        if(patient != null){
            doctorAccountNo = sharedata.getString("loginname", "");
            setIcon();
            accountNoTV.setText(patient.getAccountNo());
            fullNameET.setText(patient.getFullName());
            sexTV.setText(patient.getSex());
            birthdayTV.setText(patient.getBirthday());
            locationTV.setText(patient.getCityName());
            city = patient.getCityName();
            mgeTV.setText(patient.getMarriage());
            mobileEt.setText(patient.getMobile());
            memoEt.setText(patient.getMemo());
        }else{
            Log.e("患者数据传送失败","患者数据传送失败");
        }

    }

    /**
     * Hides the keyboard, then opens BottomSelectDialogActivity with sexList; the chosen entry
     * comes back in the content extra under FLAG_PICK_GENDER.
     */
    private void showSexSelect() {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(sexTV.getWindowToken(), 0);

        Intent intent = new Intent();
        intent.putStringArrayListExtra("list", sexList);
        intent.setClass(UpdatePatientInfoActivity.this,
                BottomSelectDialogActivity.class);
        startActivityForResult(intent, FLAG_PICK_GENDER);
        overridePendingTransition(R.anim.activity_open_from_bottom,
                R.anim.activity_close_from_top);
    }

    /**
     * Same flow as showSexSelect, using marriageList and FLAG_PICK_MARRIAGE.
     */
    private void showMarriageSelect() {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mgeTV.getWindowToken(), 0);

        Intent intent = new Intent();
        intent.putStringArrayListExtra("list", marriageList);
        intent.setClass(UpdatePatientInfoActivity.this,
                BottomSelectDialogActivity.class);
        startActivityForResult(intent, FLAG_PICK_MARRIAGE);
        overridePendingTransition(R.anim.activity_open_from_bottom,
                R.anim.activity_close_from_top);
    }

    /**
     * Loads the avatar from the image host using the patient's stored pic path. When that path is
     * empty, a default icon is chosen by sex, and an empty sex counts as the first sexList entry.
     * A sex that matches neither option leaves pic empty, so only the host itself is requested;
     * any exception is printed.
     */
    private void setIcon() {
        String pic = patient.getPic();
        //云端图片不存在，根据性别设定默认图片
        if (TextUtils.isEmpty(pic)) {
            String sex = patient.getSex();
            if (TextUtils.isEmpty(sex)) {
                sex = "男";
            }
            if (sex.equals("男")) {
                pic = "/media/account/icon_man.png";
            } else if (sex.equals("女")) {
                pic = "/media/account/icon_women.png";
            }
        }

        try {
            ((BaseActivity) context).refreshImageView(accountIconIV, "http://image.supplier.example" + pic);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up every view field that is used later; the other methods assume these fields are
     * non-null.
     */
    private void initView() {

        accountIconIV = (MyRoundImageView2) findViewById(R.id.account_iv_pic);
        accountIconChangeIV = (ImageView) findViewById(R.id.account_iv_1);
        accountNoTV = (TextView) findViewById(R.id.account_tv_account_no);
        fullNameET = (EditText) findViewById(R.id.fullname_et);
        sexTV = (TextView) findViewById(R.id.account_tv_sex);
        mgeTV = (TextView) findViewById(R.id.account_tv_marriage);
        mobileEt = (EditText) findViewById(R.id.mobile_et);
        memoEt = (EditText) findViewById(R.id.memo_et);
        tvupdateInfo = (TextView) findViewById(R.id.tst_updateInfo);
        tvupdateInfo.setText("保存");
        birthdayTV = (TextView) findViewById(R.id.account_tv_birthday);
        locationTV = (TextView) findViewById(R.id.account_tv_location);

        rlName = (RelativeLayout) findViewById(R.id.rl_name);
        rlSex = (RelativeLayout) findViewById(R.id.rl_sex);
        rlBirthday = (RelativeLayout) findViewById(R.id.rl_birthday);
        rlMarriage = (RelativeLayout) findViewById(R.id.rl_Marriage);
        rlLocation = (RelativeLayout) findViewById(R.id.rl_location);
        rlLoading = (RelativeLayout) findViewById(R.id.rl_loading);

        backIV = (ImageView) findViewById(R.id.toback);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.account_iv_pic:
            case R.id.account_iv_1:
                showTakePictureSelect();
                break;
            case R.id.rl_sex:
                showSexSelect();
                break;
            case R.id.rl_birthday:
                // 日期
                intent2 = new Intent();
                // The date picker opens on the patient's stored birthday, or on 1990-01-01 when
                // none is stored; it returns its value in the birthday extra.
                intent2.putExtra("birthday",
                        !TextUtils.isEmpty(patient.getBirthday()) ?
                                patient.getBirthday()
                                : "1990-01-01");
                intent2.setClass(UpdatePatientInfoActivity.this,
                        DatePickActivity.class);
                intent2.putExtra("title", "请选择出生日期");
                startActivityForResult(intent2, FLAG_PICK_DATE);
                break;
            case R.id.rl_Marriage:
                showMarriageSelect();
                break;
            case R.id.rl_location:
                // 地址
                if (rlLocation != null) {
                    rlLocation.setEnabled(false);
                }
                rlLoading.setVisibility(View.VISIBLE);
                if (NetworkUtil.isNetworkAvail(getApplicationContext())) {
                    getCityList();
                } else {
                    Toast.makeText(this, "网络无法连接", Toast.LENGTH_SHORT).show();
                    if (rlLocation != null) {
                        rlLocation.setEnabled(true);
                        rlLoading.setVisibility(View.GONE);
                    }
                }
                break;
            case R.id.toback:
                finish();
                break;
            case R.id.tst_updateInfo:
                //保存
                Log.e("确认提交", "确认提交");
                // Saving goes through the handler as message FLAG_MODIFY_FINISH, so closeLoading
                // runs first and then checkInfoAndUpdate, as for every other message.
                handler.sendEmptyMessage(FLAG_MODIFY_FINISH);

                break;
        }

    }

    /**
     * Offers camera or gallery in the bottom dialog. onActivityResult compares the returned
     * content text with these two labels, so the labels must stay identical in both places.
     */
    protected void showTakePictureSelect() {
        Intent intent = new Intent();
        ArrayList<String> list = new ArrayList<String>();
        list.add("拍照");
        list.add("从相册选择");
        intent.putStringArrayListExtra("list", list);
        intent.setClass(UpdatePatientInfoActivity.this,
                BottomSelectDialogActivity.class);
        startActivityForResult(intent, ACTIVITY_REQUEST_TAKE_PICTRUE);
        overridePendingTransition(R.anim.activity_open_from_bottom,
                R.anim.activity_close_from_top);
    }

    /**
     * Dispatches on the request code. The avatar results form a chain: the choice dialog leads to
     * the camera or the gallery, then to CropImageActivity under FLAG_MODIFY_FINISH, and finally
     * to saving and uploading the image.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 with result code 1 carries a name in the content extra.
        if (requestCode == 2 && resultCode == 1) {// 姓名
            String content = data.getStringExtra("content");
            fullNameET.setText(content);
        } else if (requestCode == FLAG_PICK_GENDER && resultCode == RESULT_OK) {// 性别选择
            // A null content leaves the text view unchanged, but the sex field still takes the
            // null value.
            sex = data.getStringExtra("content");
            if (sex != null) {
                sexTV.setText(sex);
            }
        } else if (requestCode == FLAG_PICK_DATE && resultCode == RESULT_OK) {// 日期选择
            if (data != null) {
                birthdayTV.setText(data.getStringExtra("birthday"));
            }
        } else if (requestCode == FLAG_PICK_MARRIAGE && resultCode == RESULT_OK) {// 婚姻选择
            marriage = data.getStringExtra("content");
            if (marriage != null) {
                mgeTV.setText(marriage);
            }

        } else if (requestCode == FLAG_PICK_LOCATION) {// 地址选择
            if (resultCode == RESULT_OK && data != null) {
                // The picker returns indices, not names; for example, province 2 and city 0 select
                // cityIdLists.get(2).get(0) and cityLists.get(2).get(0). A missing extra defaults
                // to index 0.
                int pos = data.getIntExtra("province", 0);
                province = provinceList.get(pos);
                int cityPos = data.getIntExtra("city", 0);
                cityId = cityIdLists.get(pos).get(cityPos);
                city = cityLists.get(pos).get(cityPos);
                locationTV.setText(province + " , " + city);
            }
            // The row is re-enabled and the overlay hidden whatever the result code, since the
            // click handler disabled the row before downloading.
            if (rlLocation != null) {
                rlLocation.setEnabled(true);
            }
            rlLoading.setVisibility(View.GONE);
        } else if (requestCode == FLAG_CHOOSE_IMG && resultCode == RESULT_OK) {// 相册获取头像
            if (data != null) {
                Uri uri = data.getData();
                // A URI with an authority is resolved through the media store's DATA column to a
                // file path; a URI without one is used through its path directly.
                if (!TextUtils.isEmpty(uri.getAuthority())) {
                    // 查询选择图片
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = context.getContentResolver().query(uri,
                            filePathColumn, null, null, null);
                    // 返回 没找到选择图片
                    if (null == cursor || !cursor.moveToFirst() || cursor.getColumnIndex(MediaStore.Images.Media.DATA) < 0) {
                        if (null != cursor) cursor.close();
                        Toast.makeText(context, "图片没找到", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // 光标移动至开头 获取图片路径
                    cursor.moveToFirst();
                    String pathString = cursor.getString(cursor
                            .getColumnIndex(MediaStore.Images.Media.DATA));
                    cursor.close();

                    Log.i("iamge path", "path=" + pathString);

                    Intent intent = new Intent(context, CropImageActivity.class);
                    intent.putExtra("path", pathString);
                    startActivityForResult(intent, FLAG_MODIFY_FINISH);
                } else {
                    Log.i("iamge path", "path=" + uri.getPath());

                    Intent intent = new Intent(context, CropImageActivity.class);
                    intent.putExtra("path", uri.getPath());
                    startActivityForResult(intent, FLAG_MODIFY_FINISH);
                }
            }
        } else if (requestCode == FLAG_CHOOSE_PHONE && resultCode == RESULT_OK) {// 拍照获取头像
            // The photo is read back by the static file name chosen when the camera was launched,
            // because the capture result carries no path of its own.
            File file = new File(FILE_PIC_SCREENSHOT, localTempImageFileName);

            Intent intent = new Intent(context, CropImageActivity.class);
            intent.putExtra("path", file.getAbsolutePath());
            startActivityForResult(intent, FLAG_MODIFY_FINISH);

        } else if (requestCode == FLAG_MODIFY_FINISH && resultCode == RESULT_OK) {// 保存裁剪之后的图片数据
            // CropImageActivity returns the cropped file's path in the path extra.
            if (data != null) {
                // 获取裁剪的图片保存的路径
                String path = data.getStringExtra("path");
                Log.i("image path", "截取到的图片路径是 = " + path);
                File file = new File(path);

                if (file.exists()) {// 判断图片是否存在
                    // The decoded bitmap is cached under accountNo so uploadPicSuccess can show it
                    // once the upload reports success.
                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                    //保存到内存中
                    ImageCache.getInstance().save(accountNo, bitmap);

                    // Takes the extension from the last dot; for example, ".../crop.jpg" gives
                    // ".jpg" and a saved file name of accountNo plus ".jpg".
                    String pictureType = path.substring(path.lastIndexOf("."));
                    String savePath = Environment.getExternalStorageDirectory()
                            + "/.anansupplier/account/icon/";
                    String fileNameString = accountNo + pictureType;
                    String filePathString = savePhotoToSDCard(savePath,
                            fileNameString, bitmap);
                    // The preference keeps the path relative to external storage, under the key
                    // "iconfilepath" plus accountNo.
                    String profileString = "/.anansupplier/account/icon" + "/" + accountNo + pictureType;
                    sharedata.edit().putString("iconfilepath" + accountNo, profileString).commit();
                    Log.e("上传图片路径", filePathString);
                    // Uploads from the absolute path that savePhotoToSDCard returned; the result
                    // arrives later as message 1 or 2.
                    uploadFile(filePathString, fileNameString);
                }
            }
        } else if (requestCode == ACTIVITY_REQUEST_TAKE_PICTRUE) {// 头像弹框选择
            // A cancelled dialog with null data becomes an empty string, which matches neither
            // label, so nothing happens.
            String pictureString = data != null ? data.getStringExtra("content") : null;
            if (pictureString == null) {
                pictureString = "";
            }
            if (pictureString.equals("拍照")) {// 拍照选择头像
                // 判断sd卡是否存在
                if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    try {
                        localTempImageFileName = "";
                        // The name is the current time in milliseconds plus ".png". Because the
                        // field is static, it outlives this activity instance and is still there
                        // when the FLAG_CHOOSE_PHONE result arrives.
                        localTempImageFileName = String.valueOf((new Date()).getTime())
                                + ".png";
                        File filePath = FILE_PIC_SCREENSHOT;
                        if (!filePath.exists()) {
                            filePath.mkdirs();
                        }
                        Intent intent = new Intent(
                                android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                        File file = new File(filePath, localTempImageFileName);
                        Uri u = Uri.fromFile(file);
                        intent.putExtra("orientation", 0);
                        // From Android N on, passing a file URI to another app throws, so a media
                        // store row is inserted with the target path and its content URI is passed
                        // instead.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
                        } else {//兼容7.0系统之上
                            ContentValues contentValues = new ContentValues(1);
                            contentValues.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues));
                        }
                        // If no app handles the capture intent, the ActivityNotFoundException is
                        // caught and nothing happens.
                        startActivityForResult(intent, FLAG_CHOOSE_PHONE);
                    } catch (ActivityNotFoundException e) {
                    }
                }
            } else if (pictureString.equals("从相册选择")) {// 相册选择头像
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, FLAG_CHOOSE_IMG);
            }
        }
        // Every branch except the early return for a missing gallery image reaches this call.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 保存获取截取的图片
    public String savePhotoToSDCard(String path, String photoName,
                                    Bitmap photoBitmap) {
        String fileNameString = "";
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File photoFile = new File(path, photoName);
            fileNameString = photoFile.getAbsolutePath();
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(photoFile);
                if (photoBitmap != null) {
                    if (photoBitmap.compress(Bitmap.CompressFormat.PNG, 100,
                            fileOutputStream)) {
                        fileOutputStream.flush();
                    }
                }
            } catch (FileNotFoundException e) {
                photoFile.delete();
                e.printStackTrace();
            } catch (IOException e) {
                photoFile.delete();
                e.printStackTrace();
            } finally {
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return fileNameString;
    }

    /**
     * Asynchronous POST. onSuccess tells its response apart by comparing this exact URL, so the
     * two strings must stay equal.
     */
    private void getCityList() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("fromAccountType", "doctor");
        WebRequestUtils.getInstance(getApplicationContext()).asynPost(
                "http://m.supplier.example/gateway/getProvincesWithCities.action",
                params, this);
    }

    // 检测输入信息，再次更新
    private void checkInfoAndUpdate() {
        // Reads the values to save from the views, not from the picker fields, so text loaded in
        // initData counts as already filled.
        String fullName = fullNameET.getText().toString();
        String sex = sexTV.getText().toString();
        String birthday = birthdayTV.getText().toString();
        String marriagei = mgeTV.getText().toString();
        String city = locationTV.getText().toString();
        String mobile = mobileEt.getText().toString();
        String memo = memoEt.getText().toString();

        //相册选择图片后
        if(!TextUtils.isEmpty(pic)) {
            // This runs before the checks, so the patient's pic changes even when a check below
            // stops the save.
            patient.setPic(pic);
        }

        // The checks run in order (name, sex, birthday, marriage, city), and the first empty one
        // shows a toast and stops; mobile and memo may be empty.
        if (TextUtils.isEmpty(fullName)) {
            Toast.makeText(this, "姓名不可以为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(sex)) {
            Toast.makeText(this, "性别不可以为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(birthday)) {
            Toast.makeText(this, "生日不可以为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(marriagei)) {
            Toast.makeText(this, "婚姻不可以为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(city)) {
            Toast.makeText(this, "居住地不可以为空", Toast.LENGTH_SHORT).show();
            return;
        }
        patient.setFullName(fullName);

        // The initial-letter string and its 1 to 27 order number are stored on the patient
        // alongside the name.
        String pingyin = getPingYin(fullName);
        patient.setPingyin(pingyin);
        int pingyinNO = getPingYinOrderNo(pingyin);
        patient.setPingyinOrderNo(pingyinNO);
        Log.e("患者姓名", fullName);
        Log.e("患者拼音", pingyin);
        Log.e("患者拼音号码", "" + pingyinNO);

        patient.setSex(sex);
        patient.setBirthday(birthday);
        patient.setMarriage(marriagei);
        patient.setMobile(mobile);
        // The patient stores the full location text, such as "province , city", while the request
        // below receives the city field, which holds only the city name.
        patient.setCityName(city);
        patient.setMemo(memo);


        // The overlay stays visible until the handler receives the update thread's result message.
        rlLoading.setVisibility(View.VISIBLE);

        //调用更新
        UpdatePatientInfo info = new UpdatePatientInfo(fullName, mobile, sex, birthday,
                marriagei, cityId, UpdatePatientInfoActivity.this.city, memo, patient.getPic());
        // The thread's constructor gets the activity's city field through
        // UpdatePatientInfoActivity.this, not the local view text of the same name.
        info.setHandler(handler);
        info.start();
    }

    /**
     * Builds a string of initials: each character with a pinyin reading adds the first letter of
     * its first reading, and any other character is kept as it is. The result is upper-cased and
     * trimmed.
     */
    private String getPingYin(String inputString) {
        char[] input = inputString.toCharArray();
        String output = "";

        for (char curchar : input) {
            String[] temp = PinyinHelper.toHanyuPinyinStringArray(curchar);
            if (temp != null) {
                output += temp[0].charAt(0);

            } else
                output += java.lang.Character.toString(curchar);
        }
        Log.e("姓名字母", output.toUpperCase().trim() + "----------------");
        String pingyin = output.toUpperCase().trim();
        // The result is returned only if it starts with A to Z; otherwise "{}" is returned. For
        // example, "Wang" gives "WANG", while "1A" or a name made only of spaces gives "{}". The
        // result is therefore never empty.
        if (pingyin.toCharArray().length > 0) {
            char firstLetter = pingyin.toCharArray()[0];
            if (firstLetter >= 'A' && firstLetter <= 'Z') {
                return pingyin;
            } else {
                return "{}";
            }
        } else {
            return "{}";
        }
    }

    /**
     * Maps the first letter to its place in the alphabet, so A gives 1 and Z gives 26; a null
     * string, an empty string or any other first character gives 27.
     */
    private int getPingYinOrderNo(String pingYin) {

        if (pingYin == null || pingYin.equals("")) {
            return 27;
        }
        char[] chars = pingYin.trim().toCharArray();
        char firstLetter = chars[0];
        Log.e("char", firstLetter + "");

        // Example: "WANG" starts with 'W', so 'W' - 'A' + 1 = 23. "{}" starts with '{', so it
        // gives 27.
        if (firstLetter >= 'A' && firstLetter <= 'Z')
            return (firstLetter - 'A') + 1;
        else
            return 27;
    }

    /**
     * On a failed download no message is sent to the handler, so the overlay and the disabled
     * location row keep their current state.
     */
    @Override
    public void onFailure(String msg) {

    }

    @Override
    public void onLoading(long loadSize, long fileSize) {

    }

    /**
     * Handles only the province and city response; other URLs are ignored.
     */
    @Override
    public void onSuccess(String url, String results) {
        if (TextUtils.equals(url,
                "http://m.supplier.example/gateway/getProvincesWithCities.action")) {
            Log.e("省", results);
            JSONArray provinces = null;
            try {
                // Expects a provinces array in which each item has locId, name and a cities array,
                // and each city has locId and name.
                provinces = new JSONObject(results).getJSONArray("provinces");
                provinceIdList.clear();
                provinceList.clear();
                cityIdLists.clear();
                cityLists.clear();

                // The four lists are cleared first so a repeated download does not add duplicates.
                // After all provinces are read, message 5 opens the picker; a JSON error sends
                // message 10, which re-enables the row instead.
                for (int a = 0; a < provinces.length(); a++) {
                    provinceIdList.add(provinces.getJSONObject(a).getString("locId"));
                    provinceList.add(provinces.getJSONObject(a).getString("name"));
                    JSONArray cities = provinces.getJSONObject(a)
                            .getJSONArray("cities");
                    ArrayList<String> indexCityId = new ArrayList<String>();
                    ArrayList<String> indexCity = new ArrayList<String>();
                    for (int b = 0; b < cities.length(); b++) {
                        indexCityId.add(provinces.getJSONObject(a)
                                .getJSONArray("cities").getJSONObject(b)
                                .getString("locId"));

                        indexCity.add(provinces.getJSONObject(a)
                                .getJSONArray("cities").getJSONObject(b)
                                .getString("name"));
                    }
                    cityIdLists.add(indexCityId);
                    cityLists.add(indexCity);
                }
                //通知主线程显示地址选择界面
                handler.sendEmptyMessage(5);

            } catch (JSONException e) {
                // 失败
                handler.sendEmptyMessage(10);
                e.printStackTrace();
            }
        }

    }

    /**
     * Called by MyHandler before every message, so each result hides the overlay.
     */
    private void closeLoading() {
        rlLoading.setVisibility(View.GONE);
    }

    /**
     * Shows the cached cropped bitmap and clears the "profilestring" preference for this account.
     */
    private void uploadPicSuccess() {
        Toast.makeText(context, "头像上传服务器成功", Toast.LENGTH_SHORT).show();
        //更新ImageCache缓存
        accountIconIV.setImageBitmap(ImageCache.getInstance().getBitmap(accountNo));
        sharedata.edit().putString("profilestring" + accountNo, "").commit();
    }

    private void syncPatientToLocalDB() {
        // Opens the local database (version 4, debug on) with FinalDbUpdateListener handling
        // upgrades.
        FinalDb db = FinalDb.create(SupplierApplication.getInstance(), "ananjiayouhaoyi_for_supplier.db", true, 4, new FinalDbUpdateListener());
        // 转义单引号，避免条件语句被篡改
        String condition = "accountNo='" + String.valueOf(patient.getAccountNo()).replace("'", "''") + "'";
        // For account O'Neil the condition reads accountNo='O''Neil'; a null account number
        // becomes the text "null".
        db.update(patient, condition);
        // Tells registered receivers which patient changed, sending its account number and its
        // guest value.
        Intent intent = new Intent();
        intent.putExtra("patient", patient.getAccountNo());
        intent.putExtra("patientGuest", patient.getGuest());
        intent.setAction("action.updatePatient");
        sendBroadcast(intent);
        Log.e("患者信息更新完成", "患者信息更新完成");
        // Returns the updated patient to the caller and closes the screen, so this runs only after
        // the server has acknowledged the update.
        Intent intent4 = new Intent(this, PatientActivity.class);
        intent4.putExtra("patient", patient);
        setResult(RESULT_OK, intent4);
        finish();
    }

    /**
     * Undoes the click handler's disabling when the province data can't be parsed.
     */
    private void hideLocation() {
        if (rlLocation != null) {
            rlLocation.setEnabled(true);
        }
        rlLoading.setVisibility(View.GONE);
    }

    /**
     * Opens the picker with the province and city names only; the location result maps the chosen
     * indices back to ids and re-enables the row.
     */
    private void showLocation() {
        rlLoading.setVisibility(View.GONE);
        intent2 = new Intent();
        intent2.setClass(UpdatePatientInfoActivity.this,
                LocationPickActivity.class);
        intent2.putExtra("isUpdate", true);
        intent2.putExtra("provinceList", provinceList);
        intent2.putExtra("cityLists", cityLists);
        startActivityForResult(intent2, FLAG_PICK_LOCATION);
    }

    /**
     * Runs the save request off the main thread and reports the outcome to the handler: 6 on ACK,
     * 11 with the server's message on any other code, and 100 otherwise.
     */
    private class UpdatePatientInfo extends Thread {
        private String fullName;
        private String mobile;
        private String sex;
        private String birthdate;
        private String marriage;
        private String cityId;

        private String cityName;
        private String memo;
        private String pic;

        private Handler mHandler;

        public UpdatePatientInfo(String fullName, String mobile, String sex, String birthdate, String marriage,
                                 String cityId, String cityName, String memo, String pic) {
            this.fullName = fullName;
            this.mobile = mobile;
            this.sex = sex;
            this.birthdate = birthdate;
            this.marriage = marriage;
            this.cityId = cityId;
            this.cityName=cityName;
            this.memo = memo;
            this.pic = pic;
        }

        public void setHandler(Handler handler) {
            mHandler = handler;
        }

        /**
         * Reads accountNo and doctorAccountNo from the activity when it runs, and takes everything
         * else from its constructor.
         */
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("patientAccountNo", accountNo);
                params.put("fullName", fullName);
                params.put("mobile", mobile);
                params.put("sex", sex);
                params.put("marriage", marriage);
                params.put("cityId", cityId);
                params.put("cityName", cityName);
                params.put("birthday", birthdate);
                params.put("memo", memo);
                params.put("doctorAccountNo", doctorAccountNo);
                params.put("pic", pic);

                Log.e("pic", String.valueOf(pic));
                String responseString = WebRequestUtils.getInstance(
                        getApplicationContext()).synPost(
                        "https://m.supplier.example/gateway/updatePatientInfo.action",
                        params);
                // A null response, a response without errorCode, or any exception (including a
                // JSON parse error) ends in message 100, which the handler shows as a network
                // error.
                if (responseString != null) {
                    JSONObject jsonObject = new JSONObject(responseString);
                    if (jsonObject.has("errorCode")) {
                        String errorCode = jsonObject
                                .getString("errorCode");
                        if (errorCode != null && errorCode.equals("ACK")) {
                            handler.sendEmptyMessage(6);

                        } else {
                            String errormsg = jsonObject
                                    .getString("message");
                            Log.e("错误信息", errormsg);
                            //通知主线程，提交失败，及原因
                            handler.obtainMessage(11, errormsg).sendToTarget();
                        }
                    } else {
                        handler.sendEmptyMessage(100);
                    }
                } else {
                    handler.sendEmptyMessage(100);
                }
            } catch (Exception e) {
                e.printStackTrace();
                //通知主线程网络异常
                handler.sendEmptyMessage(100);
            }
            // Thread.run does nothing when no Runnable was given, so this call has no effect.
            super.run();
        }
    }


    /**
     * Static and holding only a weak reference, so pending messages don't keep a finished activity
     * alive; messages that arrive after it is collected are dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<UpdatePatientInfoActivity> mActivity;

        MyHandler(UpdatePatientInfoActivity activity) {
            mActivity = new WeakReference<UpdatePatientInfoActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final UpdatePatientInfoActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            if (theActivity != null) {
                theActivity.closeLoading();
            }
            // Message codes: 5 shows the location picker, 10 re-enables the location row, 1 and 2
            // report upload success and failure, 6 syncs to the local database, 11 shows the
            // server's message, FLAG_MODIFY_FINISH checks and submits the form, and anything else
            // shows a network error.
            switch (msg.what) {
                case 5:
                    theActivity.showLocation();
                    break;
                case 10:
                    theActivity.hideLocation();
                    break;
                case 1:
                    theActivity.uploadPicSuccess();
                    break;
                case 2:
                    Toast.makeText(theActivity, "头像上传服务器失败", Toast.LENGTH_SHORT).show();
                    break;
                case 6:
                    theActivity.syncPatientToLocalDB();
                    break;
                case 11:
                    Toast.makeText(theActivity, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
                case FLAG_MODIFY_FINISH:
                    Log.e("更新个人信息", "更新个人信息");
                    theActivity.checkInfoAndUpdate();
                    break;
                default:
                    Toast.makeText(theActivity, "网络异常", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
		
	/* 上传文件至Server的方法 */

    public void uploadFile(final String filePathString,
                           final String fileNameString) {
        try {
            // The account number is appended to the upload URL as its only query parameter.
            final String requestUrl = "http://upload.supplier.example/uploadServlet?fromAccountNo=" + accountNo;

            // 上传结果通知：1 上传图片成功，2 上传图片失败
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The blocking upload runs on its own thread; the result is reported as
                    // message 1 (success) or 2 (failure).
                    String result = FileUploadUtil.uploadFile(requestUrl,
                            filePathString,
                            fileNameString);
                    if (result != null && !result.equals("")) {
                        Gson json = new Gson();
                        Result responseResult = json.fromJson(result,
                                Result.class);
                        // Success needs a non-empty body that Gson parses into a Result whose
                        // errorCode is ACK; any other body leads to message 2.
                        if (responseResult != null
                                && responseResult.getErrorCode() != null
                                && "ACK".equals(responseResult.getErrorCode())) {
                            //图片云端保存地址
                            if (!TextUtils.isEmpty(responseResult.getResult())) {
                                // The cloud path is kept only when it is non-empty, so an ACK
                                // without a result keeps the previous pic.
                                pic = responseResult.getResult();
                            }
                            handler.sendEmptyMessage(1);
                        } else {
                            //图片保存到服务器失败，显示本地图片
                            handler.sendEmptyMessage(2);
                        }
                    } else {
                        handler.sendEmptyMessage(2);
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
