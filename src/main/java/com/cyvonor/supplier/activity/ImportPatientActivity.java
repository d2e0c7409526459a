/*
 * Lets the user pick phone contacts and register each one as a patient of the logged-in doctor. On
 * creation, LoadContact reads the phone contacts off the UI thread and flags numbers that already
 * exist in the local Patient table. It then sorts the contacts by pinyin initials and hands the
 * list and flags to the adapter. Taps toggle a contact in addedList and in the adapter's map.
 * Saving starts one AddPatientThread per chosen contact, and each thread posts a result message to
 * handler, which counts the replies and closes the screen when all have arrived.
 */
package com.cyvonor.supplier.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.ContactBean;
import com.cyvonor.model.Patient;
import com.cyvonor.supplier.R;
import com.cyvonor.supplier.adapter.ImportContactAdapter;
import com.cyvonor.supplier.listener.FinalDbUpdateListener;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

/**
 * 功能: 添加电话联系人作为患者
 *
 */
public class ImportPatientActivity extends BaseActivity {

    /**
     * The column order here must match the *_INDEX constants below, because the cursors are read
     * by position rather than by column name.
     */
    private static final String[] PHONES_PROJECTION = new String[]{
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID};
    private static final int PHONES_DISPLAY_NAME_INDEX = 0;

    private static final int PHONES_NUMBER_INDEX = 1;

    private static final int PHONES_PHOTO_ID_INDEX = 2;

    private static final int PHONES_CONTACT_ID_INDEX = 3;

    /**
     * Number of AddPatientThread replies handled so far; handler compares it with addedList.size()
     * to know when every save has answered.
     */
    private int count = 0;
    /**
     * Phone numbers that already match a stored Patient row; onPostExecute turns them into entries
     * of flagMap with value 1.
     */
    private ArrayList<String> tempList = new ArrayList<String>();

    private Context context;

    // 左上角返回
    @ViewInject(id = R.id.toback, click = "click")
    private ImageView mBackIV;

    // 标题
    @ViewInject(id = R.id.chat_tv_tousername)
    private TextView tv_Title;

    // 保存
    @ViewInject(id = R.id.save_tv, click = "click")
    private TextView mAddIV;

    // 加载中
    @ViewInject(id = R.id.rl_loading)
    private RelativeLayout RLloading;

    @ViewInject(id = R.id.selector_tv)
    private TextView selectorTV;//对话框显示

    @ViewInject(id = R.id.sideBar)
    private SideBar sideBar;

    //搜索
    @ViewInject(id = R.id.search_edittext)
    private EditText searchET;

    // 电话联系人显示列表
    @ViewInject(id = R.id.patient_listview)
    private ListView mListView;

    /**
     * Created in initView once loading finishes, so click handlers that use it only work after
     * LoadContact has completed.
     */
    private ImportContactAdapter mAdapter;
    private SharedPreferences sharedata;

    private ArrayList<ContactBean> mContactsList = new ArrayList<>();
    /**
     * Contacts the user has ticked on this screen; it is created in onPostExecute, so it is null
     * until the contact list has loaded.
     */
    private ArrayList<ContactBean> addedList;

    /**
     * Login name read from the "data" preferences, or "" if none is stored; it is sent as
     * doctorAccountNo with every new patient.
     */
    private String mAccountNo;
    /**
     * Maps a phone number to a state: 1 means already a stored patient and 2 means selected here;
     * it is passed to the adapter.
     */
    private HashMap<String, Integer> flagMap;
    private FinalDb finalDb;

    /**
     * Created without a Looper argument, so it runs on the thread that builds the activity, which
     * is the main thread. Worker threads use it to touch the UI.
     */
    private Handler handler = new Handler() {// handle主要接受子线程发送的数据, 并用此数据配合主线程更新UI.
        @Override
        public void handleMessage(Message msg) {
            // The counter is bumped before the switch, so the reply that completes the batch hides
            // the loading view and finishes the activity, and its own toast or broadcast is still
            // produced afterwards.
            if (++count == addedList.size()) {
                RLloading.setVisibility(View.GONE);
                finish();
            }
            Patient patient;
            switch (msg.what) {
                // What 1 means: the server accepted the patient. A returned accountNo is announced
                // to the rest of the app, while a missing one is reported as an already registered
                // mobile number.
                case 1:
                    if (null != msg.obj && msg.obj instanceof Patient) {
                        patient = (Patient) msg.obj;
                        if (patient.getAccountNo() != null) {

                            Intent intent = new Intent();
                            // The broadcast carries the new account number and the broadcastID
                            // this activity was started with, which is -1 when the launching
                            // intent had none.
                            intent.setAction("chat.newpatientDoctor");
                            intent.putExtra("patient", patient.getAccountNo());
                            intent.putExtra("broadcastID", broadcastID);
                            sendBroadcast(intent);
                        } else {
                            // 没有返回accountNo, 手机号码已被注册
                            Toast.makeText(ImportPatientActivity.this, patient.getFullName() + "的手机号码已被注册", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                // What 2 means: the server replied with an error code other than ACK, and the
                // payload is its message text.
                case 2:
                    String message = (String) msg.obj;
                    Toast.makeText(ImportPatientActivity.this, message, Toast.LENGTH_SHORT).show();
                    break;
                // What 5 means: any other failure, including no response, a reply without
                // errorCode, unparsable JSON or an error without a message.
                case 5:
                    Toast.makeText(ImportPatientActivity.this, "添加患者失败", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    private int broadcastID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_edit_patient_group);

        // Opens the app's local database through FinalDb with version 4 and an upgrade listener;
        // doInBackground queries its Patient table.
        finalDb = FinalDb.create(SupplierApplication.getInstance(), "ananjiayouhaoyi_for_supplier.db", true, 4, new FinalDbUpdateListener());

        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        mAccountNo = sharedata.getString("loginname", "");

        tv_Title.setText("添加手机联系人");

        // Read once here and echoed in every success broadcast, so a receiver can tell which
        // request this screen answers.
        broadcastID = getIntent().getIntExtra("broadcastID", -1);

        // Contacts are read and checked against the database on a background thread, and the list
        // is built in onPostExecute on the UI thread.
        new LoadContact().execute();
    }

    /**
     * 得到手机通讯录联系人信息
     **/
    private ArrayList<ContactBean> getPhoneContacts() {
        ContentResolver resolver = getContentResolver();

        // 获取手机联系人
        Cursor phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONES_PROJECTION, null, null, null);

        if (phoneCursor != null) {
            // Each phone row becomes one bean, so a contact with several numbers shows up once per
            // number. Rows with an empty number are skipped.
            while (phoneCursor.moveToNext()) {
                // 得到手机号码
                String phoneNumber = phoneCursor.getString(PHONES_NUMBER_INDEX);
                // 当手机号码为空的或者为空字段 跳过当前循环
                if (TextUtils.isEmpty(phoneNumber))
                    continue;
                // 得到联系人名称
                String contactName = phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX);
                // 得到联系人ID
                Long contactid = phoneCursor.getLong(PHONES_CONTACT_ID_INDEX);

                // 得到联系人头像ID
                Long photoid = phoneCursor.getLong(PHONES_PHOTO_ID_INDEX);

                // The bean carries only the name, the number and the pinyin sort keys; the contact
                // id and photo id read above are not stored on it.
                ContactBean contactBean = new ContactBean();
                contactBean.setName(contactName);
                contactBean.setNumber(phoneNumber);

                contactBean.setPingyin(getPingYin(contactBean.getName()));
                contactBean.setPingyinOrderNo(getPingYinOrderNo(contactBean.getPingyin()));

                // Beans are appended to the field and the same list is returned, so doInBackground
                // and the adapter both work on mContactsList.
                mContactsList.add(contactBean);

            }

            phoneCursor.close();
        }
        return mContactsList;
    }

    /**
     * 得到手机SIM卡联系人人信息
     **/
    private void getSIMContacts() {
        ContentResolver resolver = getContentResolver();
        // 获取Sims卡联系人
        Uri uri = Uri.parse("content://icc/adn");
        // The SIM provider is queried with the phone projection, and the beans built in the loop
        // are not added to any list.
        Cursor phoneCursor = resolver.query(uri, PHONES_PROJECTION, null, null, null);

        if (phoneCursor != null) {
            while (phoneCursor.moveToNext()) {

                // 得到手机号码
                String phoneNumber = phoneCursor.getString(PHONES_NUMBER_INDEX);
                // 当手机号码为空的或者为空字段 跳过当前循环
                if (TextUtils.isEmpty(phoneNumber))
                    continue;
                // 得到联系人名称
                String contactName = phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX);

                // Sim卡中没有联系人头像

                ContactBean contactBean = new ContactBean();
                contactBean.setName(contactName);
                contactBean.setNumber(phoneNumber);

                contactBean.setPingyin(getPingYin(contactBean.getName()));
                contactBean.setPingyinOrderNo(getPingYinOrderNo(contactBean.getPingyin()));

            }

            phoneCursor.close();
        }
    }

    /**
     * 初始化listview控件
     **/
    private void initView(List<ContactBean> list) {
        // The adapter gets handler and flagMap, so flagMap must be filled before this call, as
        // onPostExecute does.
        mAdapter = new ImportContactAdapter(context, list, 1, handler, flagMap);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImageView flagImageView = (ImageView) view.findViewById(R.id.check_icon_iv);
                ContactBean mContact = (ContactBean) parent.getItemAtPosition(position);
                String phoneNumber = mContact.getNumber();
                // A number not yet in the map gets value 2 and is added to addedList. A second tap
                // removes it only if its value is 2, so contacts flagged 1 as existing patients
                // cannot be selected or cleared.
                if (!mAdapter.getMap().containsKey(phoneNumber)) {
                    mAdapter.getMap().put(phoneNumber, 2);
                    addedList.add(mContact);
                    Log.e("标记患者", mContact.getName());
                    flagImageView.setImageResource(R.drawable.selected_green);
                } else {
                    if (mAdapter.getMap().get(phoneNumber).intValue() == 2) {
                        mAdapter.getMap().remove(phoneNumber);
                        Log.e("移除患者", mContact.getName());
                        // List.remove(Object) matches by equals, so it finds the bean taken from
                        // the adapter when it was added.
                        addedList.remove(mContact);
                        flagImageView.setImageResource(R.drawable.unselected);
                    }
                }
                // The save button is shown only while at least one contact is selected.
                if (addedList.size() > 0) {
                    mAddIV.setVisibility(View.VISIBLE);
                } else {
                    mAddIV.setVisibility(View.GONE);
                }
            }
        });
    }

    // 点击事件处理
    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.save_tv:
                // Each selected contact gets its own thread with gender, age and memo left null.
                // The loading view stays visible until handler has counted one reply per contact.
                if (addedList.size() > 0) {
                    RLloading.setVisibility(View.VISIBLE);
                    for (ContactBean mContact : addedList) {
                        new AddPatientThread(mContact.getName(), mContact.getNumber(), null, null, null).start();
                    }

                }
                break;
            default:
                break;
        }
    }

    /**
     * 将字符串中的中文转化为大写拼音首字母,其他字符不变;
     * 结果为空或首字符不是字母时返回"{}"
     */
    private String getPingYin(String inputString) {
        // Each character that pinyin4j recognises as Chinese is replaced by the first letter of
        // its first reading, and other characters are kept. For example, 张三 gives "zs" and then
        // "ZS", and "Tom" gives "TOM".
        String output = "";

        for (int i = 0; i < inputString.length(); i++) {
            char curchar = inputString.charAt(i);
            String[] temp = PinyinHelper.toHanyuPinyinStringArray(curchar);
            if (temp != null) {
                output += temp[0].charAt(0);
            } else {
                output += curchar;
            }
        }

        output = output.toUpperCase().trim();
        char[] namedChars = output.toCharArray();

        if (namedChars.length > 0) {
            char first = namedChars[0];
            // If the result is empty or does not start with A–Z (for example "123"), it becomes
            // "{}". The character '{' follows 'Z' in character order, so these names sort after
            // every letter.
            if (first >= 'A' && first <= 'Z') {
                return output;
            }
        }
        return "{}";
    }

    /**
     * Maps the first letter to 1–26, so "ZS" gives 'Z' - 'A' + 1 = 26. Any other start, including
     * "{}", an empty string or null, gives 27.
     */
    private int getPingYinOrderNo(String pingyin) {
        if (null != pingyin && !pingyin.equals("")) {
            char[] chars = pingyin.trim().toCharArray();
            char first = chars[0];
            Log.e("char", first + "");

            if (first >= 'A' && first <= 'Z') {
                return (first - 'A' + 1);
            }
        }
        return 27;
    }

    /**
     * Orders contacts by their pinyin string, with null keys placed last. getPingYin never returns
     * null, so in practice this is a plain string order that places "{}" entries at the end.
     */
    private class ContentComparator implements Comparator<ContactBean> {
        @Override
        public int compare(ContactBean object1, ContactBean object2) {
            if (object1.getPingyin() == null) {
                return 1;// 正数从小到大
            }
            if (object2.getPingyin() == null) {
                return -1;
            }
            return object1.getPingyin().compareTo(object2.getPingyin());
        }
    }

    // 增加新的病人
    private class AddPatientThread extends Thread {
        private String name, mobile, gender, age, memo;

        public AddPatientThread(String name, String mobile, String gender, String age, String memo) {
            this.name = name;
            this.mobile = mobile;
            this.gender = gender;
            this.age = age;
            this.memo = memo;
        }

        /**
         * Each branch leaves exactly one message for handler: 1 or 2 once the server reply is
         * handled, otherwise 5 at the end. This keeps the handler's reply count equal to the
         * number of threads started.
         */
        public void run() {
            boolean isCallHandler = false;
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("doctorAccountNo", mAccountNo);
                params.put("fullName", name);
                params.put("mobile", mobile);
                params.put("sex", gender);
                params.put("age", age);
                params.put("memo", memo);

                Log.e("新增患者的提交参数", "doctorAccountNo=" + mAccountNo + ",fullName=" + name + ",mobile=" + mobile + ",sex=" + gender + ",age=" + age + ",memo=" + memo);

                // synPost blocks this worker thread until the server answers. A null result is
                // treated as a failure and leads to message 5.
                String json = WebRequestUtils.getInstance(getApplicationContext()).synPost("http://m.gateway.example/gateway/addDoctorPatient.action", params);
                if (json != null) {
                    Log.e("收到添加患者返回值", json);
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.has("errorCode")) {
                        // Any errorCode other than "ACK" counts as an error. Only an error that
                        // comes with a message becomes message 2, and one without a message falls
                        // through to message 5.
                        if (jsonObject.getString("errorCode") == null || !jsonObject.getString("errorCode").equals("ACK")) {
                            if (jsonObject.has("message")) {
                                String errorString = jsonObject.getString("message");
                                if (errorString != null) {
                                    Message msg = handler.obtainMessage(2);
                                    msg.obj = errorString;
                                    msg.sendToTarget();
                                    isCallHandler = true;
                                }
                            }
                        } else {
                            // The Patient is built from the values that were sent plus the
                            // accountNo and pinYin returned by the server, and it is marked with
                            // setGuest(1).
                            Patient patient = new Patient();
                            patient.setSex(gender);
                            patient.setFullName(name);
                            patient.setMobile(mobile);
                            patient.setGuest(1);
                            if (jsonObject.has("accountNo")) {
                                patient.setAccountNo(jsonObject.getString("accountNo"));
                            }
                            if (jsonObject.has("pinYin")) {
                                patient.setPingyin(jsonObject.getString("pinYin"));
                            }
                            patient.setDoctorAccountNo(mAccountNo);

                            Message msg = handler.obtainMessage(1);
                            msg.obj = patient;
                            msg.sendToTarget();
                            isCallHandler = true;
                        }
                    }
                }
            } catch (Exception e) {
                // A JSON or network exception resets the flag, so the failure is reported once
                // through message 5.
                e.printStackTrace();
                isCallHandler = false;
            }
            if (!isCallHandler) {
                handler.sendEmptyMessage(5);
            }

            super.run();
        }
    }

    /**
     * 获取手机通讯录联系人的异步任务
     */
    class LoadContact extends AsyncTask<Void, Void, List<ContactBean>> {

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground starts, so the loading view covers the
            // list while contacts are read.
            RLloading.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected List<ContactBean> doInBackground(Void... params) {

            ArrayList<ContactBean> contactList = getPhoneContacts();

            for (ContactBean contactBean : contactList) {
                // 单引号转义, 避免号码中的引号破坏查询语句
                String number = contactBean.getNumber().replace("'", "''");
                List<Patient> plist = finalDb.findAllByWhere(Patient.class, "mobile = '" + number + "'");
                // A match means this number is already a stored patient, so it is recorded in
                // tempList and later flagged 1.
                if (plist.size() > 0) {
                    tempList.add(contactBean.getNumber());
                }
            }
            return contactList;
        }

        @Override
        protected void onPostExecute(List<ContactBean> result) {
            RLloading.setVisibility(View.GONE);
            // The list is sorted before it is shown, so entries go alphabetically by pinyin
            // initials with non-letter names last, which the side bar index relies on.
            Collections.sort(result, new ContentComparator());
            // A new addedList and flagMap are created here, on the UI thread, before initView
            // passes flagMap to the adapter.
            addedList = new ArrayList<ContactBean>();
            flagMap = new HashMap<>();
            if (null != tempList) {
                for (String string : tempList) {
                    flagMap.put(string, 1);
                }
            }
            // 通讯录联系人显示
            initView(result);
            // The side bar is linked to the list and to selectorTV only after the adapter is set.
            sideBar.setListView(mListView);
            sideBar.setTextView(selectorTV);
            super.onPostExecute(result);
        }

    }

}
