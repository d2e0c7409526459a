/*
 * Shows a doctor's patients in a list sorted by a pinyin key, keeping a local FinalDb table and
 * the in-memory list in step with the server and with app broadcasts. onCreate opens the database,
 * reads preferences and registers four receivers, which onDestroy must unregister. onCreateView
 * starts InitViewTask, which loads and sorts stored rows off the main thread, then builds the
 * adapter and, when nothing is stored, asks the server for the full list. Server replies reach
 * onSuccess by URL, are merged into a new list on a worker thread and come back through the
 * handler's message codes. The lists field is shared by the main thread, the receivers and the
 * workers.
 */
package com.cyvonor.supplier.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.Patient;
import com.cyvonor.model.PatientList;
import com.cyvonor.model.PatientState;
import com.cyvonor.model.Result;
import com.cyvonor.supplier.activity.NewPatientWayActivity;
import com.cyvonor.supplier.activity.PatientGroupActivity;
import com.cyvonor.supplier.activity.PatientRecordActivity;
import com.cyvonor.supplier.activity.R;
import com.cyvonor.supplier.activity.ReportToDoctorActivity;
import com.cyvonor.supplier.adapter.DoctorListAdapter;
import com.cyvonor.supplier.listener.FinalDbUpdateListener;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.SideBar;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class PatientListFragment extends Fragment implements WebRequestUtils.CallBack<String>
{

    /**
     * Filled by FinalActivity.initInjectedView in onCreateView; the handler and initView use it
     * only after that call.
     */
    @ViewInject(id = R.id.doctor_list)
    private ListView        recordslist;

    private Context         context;
    private DoctorListAdapter   doctorListAdapter;
    private LayoutInflater  inflater;
    private int             visibleLastIndex = 0;
    private int             pageNumber       = 1;              // 页面值
    private String            userId           = "";
    private FinalDb         finalDb;
    /**
     * Patients shown by the adapter, sorted by pinyin key. loadPatient and onSuccess replace the
     * whole list from worker threads, while the receivers and freshenList edit it in place. The
     * synchronized(lists) blocks lock whichever list object the field holds at that moment.
     */
    private List<Patient>   lists = new ArrayList<Patient>();
    /**
     * Login name read from preferences in onCreate; when it is empty, getData returns at once
     * without a request.
     */
    private String          doctorAccountNo  = "";
    private SharedPreferences sharedata;
    /**
     * Sent as latestQueryDate with the full-list request. It is read once in onCreate; onSuccess
     * only writes the preference, so a new value is used from the next onCreate on.
     */
    private String            latestQueryDate;
    private int               totalPage        = 1;
    /**
     * The receiver fields are kept so that onDestroy unregisters the same instances that onCreate
     * registered.
     */
    private NewPatientReceiver  newPatientReceiver;
    /**
     * Volley queue used only by NewPatientReceiver; the other requests go through WebRequestUtils.
     */
    private RequestQueue    requestQueue;
    private UpdatePatientReceiver   updatePatientReceiver;
    private DeletePatitentReceiver  deletePatientReceiver;
    private InvitePatientReceiver   invitePatientReceiver;
    /**
     * A new IntentFilter is built for each registration below, so reassigning this field never
     * changes an earlier registration's filter.
     */
    private IntentFilter            filter;
    /**
     * Title that shows the patient count; its click goes to click(), which ignores it.
     */
    @ViewInject(id = R.id.title_tv, click = "click")
    private TextView                mTitleTV;
    @ViewInject(id = R.id.doctorlist_iv_select_city, click = "click")
    private ImageView               selectCityIV;

    /**
     * The click is routed to click(), which opens the add-patient flow with request code 1.
     */
    @ViewInject(click = "click", id = R.id.add_patient)
    private ImageView                addPatientTV;
    /**
     * Computed once in onCreate. After a full sync, onSuccess stores it under the per-doctor
     * patientlistupdatedate2 key.
     */
    private String                  today;
    /**
     * Set true when InitViewTask starts a full fetch and set false when that request succeeds or
     * fails.
     */
    private boolean                 isUpdating;
    /**
     * Index side bar, bound to the list and to selectorTV in InitViewTask.onPostExecute.
     */
    private SideBar indexBar;
    private TextView                selectorTV;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Activity context kept for the life of the fragment. Receivers are registered and
        // unregistered on it, and Toasts and intents use it.
        context = getActivity();
        // Opens the database with schema version 4; the listener passed in gets afinal's upgrade
        // callback when the stored version differs.
        finalDb = FinalDb.create(SupplierApplication.getInstance(), "ananjiayouhaoyi_for_supplier.db", true, 4, new FinalDbUpdateListener());
        // The same "data" preferences file holds the login name, the sync timestamps and the
        // isFirstPatientList flag.
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");

        // Only the date part is kept for today; onSuccess stores it as the day of the last full
        // sync.
        Date now = new Date();
        today = UtilDate.formateDateToString(now, UtilDate.DATE_EN);//获取当天日期
        // 上次更新患者列表的时间
        // (none before the first sync, which then asks for every patient)
        latestQueryDate = sharedata.getString("lastdatetoupdatepatientlist", "");
        // Each receiver registered below is unregistered in onDestroy. Unregistering a receiver
        // that was never registered throws IllegalArgumentException, so add or remove both calls
        // together.
        newPatientReceiver = new NewPatientReceiver();
        updatePatientReceiver = new UpdatePatientReceiver();
        deletePatientReceiver = new DeletePatitentReceiver();
        invitePatientReceiver = new InvitePatientReceiver();

        // 实例化过滤器并设置要过滤的广播
        filter = new IntentFilter("chat.newpatientDoctor");
        // New-patient broadcasts; NewPatientReceiver further acts only when broadcastID is 1.
        context.registerReceiver(newPatientReceiver, filter);
        filter = new IntentFilter();
        // 实例化过滤器并设置要过滤的广播
        filter.addAction("action.updatePatient");
        context.registerReceiver(updatePatientReceiver, filter);

        filter = new IntentFilter();
        // 实例化过滤器并设置要过滤的广播
        filter.addAction("action.deletePatient");
        context.registerReceiver(deletePatientReceiver, filter);

        filter = new IntentFilter();
        // 实例化过滤器并设置要过滤的广播
        filter.addAction("activity.invitePatient");
        context.registerReceiver(invitePatientReceiver, filter);


        // One queue per fragment instance, created here before any receiver can fire a request.
        requestQueue = Volley.newRequestQueue(context);
        Log.e("patientListFragment", "onCreate");
        isUpdating = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_patientlist, container, false);
        // 同例化视图事件注解
        FinalActivity.initInjectedView(this, view);
        // The side bar and selector are looked up by hand; selectCityIV, already set by injection,
        // is set again here.
        selectorTV = (TextView) view.findViewById(R.id.selector_tv);
        selectCityIV = (ImageView) view.findViewById(R.id.doctorlist_iv_select_city);
        indexBar = (SideBar) view.findViewById(R.id.sideBar);

        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        // Loads rows off the main thread. The view tree above must exist before onPostExecute
        // calls initView.
        new InitViewTask().execute();
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks an invited patient as authorised: the first entry in lists with this account number
     * and guest 1 is set to guest 2 and written back. Other guest values are left alone, so a
     * repeated broadcast changes nothing. Example: entry p7 with guest 1 becomes guest 2; a second
     * call finds guest 2 and only refreshes the view.
     */
    public void freshenList(String fromaccountNo)
    {
        // A null or empty account does nothing, not even a refresh.
        if (fromaccountNo == null || fromaccountNo.length() <= 0)
        {
            return;
        }
        for (Patient patient : lists)
        {
            if ((patient.getAccountNo().equals(fromaccountNo))
                    && (patient.getGuest() == 1))
            {
                // 把被邀请的患者的状态设置为2：已授权
                patient.setGuest(2);
                // FinalDb.update with only the entity writes the row by the entity's primary key,
                // so the row this object was loaded from is the one changed.
                finalDb.update(patient);
                break;
            }
        }
        if (doctorListAdapter != null)
        {
            doctorListAdapter.notifyDataSetChanged();
        }
    }


    // 接收从详情返回的数据
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request 56 with a patientAccountNo extra makes the same guest 1 to 2 change as
        // freshenList, then refreshes the adapter.
        if (requestCode == 56 && resultCode == Activity.RESULT_OK && data != null)
        {
            Toast.makeText(context, "更新", Toast.LENGTH_SHORT).show();
            Log.e("更新", "更新啊");
            final String patientAccountNo = data.getStringExtra("patientAccountNo");
            if (patientAccountNo == null || patientAccountNo.length() <= 0)
            {
                return;
            }
            for (Patient patient : lists)
            {
                // 把被邀请接受邀请的患者的状态设置为2：已授权
                if ((patient.getAccountNo().equals(patientAccountNo))
                        && (patient.getGuest() == 1))
                {
                    patient.setGuest(2);
                    finalDb.update(patient);
                    break;
                }
            }
            // 重新过一下列表数据
            doctorListAdapter.notifyDataSetChanged();
        }
        // Request 1 comes from click(). A returned patient clears the per-doctor update date key
        // and opens that patient's record with request 27, the same code the list click uses.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK)
        {
            final Patient patient = (Patient) data.getSerializableExtra("patient");
            if (patient != null)
            {
                // 清空患者列表的更新时间戳
                sharedata.edit().putString("patientlistupdatedate2" + doctorAccountNo, "").commit();

                Intent intent = new Intent();
                intent.putExtra("doctorAccountNo", doctorAccountNo);
                intent.putExtra("patientAccountNo", patient.getAccountNo());
                intent.putExtra("userId", patient.getAccountNo());
                intent.putExtra("patient", patient);
                intent.putExtra("guest", "" + patient.getGuest());
                // The bundle repeats the patient under the same key; putExtras merges it into the
                // extras, so the record screen sees one value.
                Bundle bundle = new Bundle();
                bundle.putSerializable("patient", patient);
                intent.putExtras(bundle);
                intent.setClass(context, PatientRecordActivity.class);
                startActivityForResult(intent, 27);
            }
        }
    }

    /**
     * 处理显示逻辑
     */
    private void loadPatient()
    {
        // 从数据库中获取该医生的患者
        try
        {
            // Runs on the InitViewTask worker thread and replaces lists with this doctor's rows. A
            // stored key that starts with A to Z after trimming and upper-casing keeps its text
            // and gets its order from getPingYinOrderNo. Any other stored key becomes "{}" with
            // order 27. A missing key is derived from the full name by getPingYin, or set to "{}"
            // with 27 when the name is null too.
            lists = finalDb.findAllByWhere(Patient.class, "doctorAccountNo='" + escapeSqlValue(doctorAccountNo) + "'");
            Log.e("数据库中患者人数===", lists.size()+"");

            for (Patient patient : lists)
            {
                // Example: the stored key WANG gives order 'W' - 'A' + 1 = 23.
                if (patient.getPingyin() != null && !patient.getPingyin().equals(""))
                {
                    String s = patient.getPingyin();
                    String str = s.toUpperCase().trim();
                    if (str.toCharArray().length > 0)
                    {
                        char temp = str.toCharArray()[0];
                        if (temp >= 'A' && temp <= 'Z')
                        {
                            patient.setPingyinOrderNo(getPingYinOrderNo(s));
                        } else
                        {
                            // '{' comes after every ASCII letter under String.compareTo, so "{}"
                            // entries land at the end of the sorted list.
                            patient.setPingyin("{}");
                            patient.setPingyinOrderNo(27);
                        }
                    } else
                    {
                        patient.setPingyin("{}");
                        patient.setPingyinOrderNo(27);
                    }
                } else
                {
                    if (patient.getFullName() != null)
                    {
                        String pingYin = getPingYin(patient.getFullName());
                        patient.setPingyin(pingYin);
                        patient.setPingyinOrderNo(getPingYinOrderNo(pingYin));
                    } else
                    {
                        patient.setPingyin("{}");
                        patient.setPingyinOrderNo(27);
                    }
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            // Any failure during the read or the key pass leaves an empty list, which makes
            // onPostExecute start a full server fetch.
            lists = new ArrayList<Patient>();
        }
        if (lists.size() > 0)
        {
            // Ordered by the pinyin key text through ContentComparator.
            Collections.sort(lists, new ContentComparator());
            int length = lists.size();
            if(length>0)//将排序号为0的患者往末尾排
            {
                // Moves patients with order number 0 from the front to the end, one per pass. The
                // i < length bound stops after one pass over the list even if every entry has
                // order 0.
                for (int i=0;lists.get(0)!=null && lists.get(0).getPingyinOrderNo() == 0 && i<length;i++)
                {
                    Patient patient = lists.get(0);
                    lists.remove(patient);
                    lists.add(patient);
                }

            }
        }
    }

    /**
     * Does the same read, key pass, sort and zero-order move as loadPatient, but returns a new
     * list and leaves the lists field untouched. A failed read returns an empty list instead of
     * throwing.
     */
    public List<Patient> updatePatient()
    {
        List<Patient> patients;

        try
        {
            patients = finalDb.findAllByWhere(Patient.class, "doctorAccountNo='" + escapeSqlValue(doctorAccountNo) + "'");
            for (Patient patient : patients)
            {
                if (patient.getPingyin() != null && !patient.getPingyin().equals(""))
                {
                    String s = patient.getPingyin();
                    String str = s.toUpperCase().trim();
                    if (str.toCharArray().length > 0)
                    {
                        char temp = str.toCharArray()[0];
                        if (temp >= 'A' && temp <= 'Z')
                        {
                            patient.setPingyinOrderNo(getPingYinOrderNo(s));
                        } else
                        {
                            patient.setPingyin("{}");
                            patient.setPingyinOrderNo(27);
                        }
                    } else
                    {
                        patient.setPingyin("{}");
                        patient.setPingyinOrderNo(27);
                    }
                } else
                {
                    if (patient.getFullName() != null)
                    {
                        String pingYin = getPingYin(patient.getFullName());
                        patient.setPingyin(pingYin);
                        patient.setPingyinOrderNo(getPingYinOrderNo(pingYin));
                    } else
                    {
                        patient.setPingyin("{}");
                        patient.setPingyinOrderNo(27);
                    }
                }

            }
        } catch (Exception e)
        {
            e.printStackTrace();
            patients = new ArrayList<Patient>();
        }
        if (patients.size() > 0)
        {
            Collections.sort(patients, new ContentComparator());
            int length = patients.size();
            if(length>0)
            {
                for (int i=0; patients.get(0)!=null && patients.get(0).getPingyinOrderNo() == 0 && i<length; i++)
                {
                    Patient patient = patients.get(0);
                    patients.remove(patient);
                    patients.add(patient);
                }
            }
        }
        return patients;
    }


    /**
     * The no-argument Handler is bound to the looper of the thread that creates the fragment, so
     * workers and the adapter post here to change the list and adapter on that thread. Message
     * codes: 1 rebuilds the adapter over lists, 2 shows lists and re-saves the patients in
     * msg.obj, 3 reattaches the current adapter, and 4 refreshes it in place.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1:// 页面刷新
                    Log.e("页面刷新", "页面刷新");
                    // When the list is empty, the title keeps its previous count.
                    if (lists.size() > 0)
                    {
                        synchronized (lists)
                        {
                            mTitleTV.setText("患者  ( " + lists.size() + " )");
                        }
                    }
                    // A new adapter is built over the current lists and initCatalogMap is called
                    // before it is attached, the same order initView uses.
                    doctorListAdapter = new DoctorListAdapter(getActivity(), lists, 2, handler, doctorAccountNo,0);
                    doctorListAdapter.initCatalogMap();
                    recordslist.setAdapter(doctorListAdapter);
                    break;
                case 2:
                    // msg.obj holds the server's updated patients, which onSuccess has already
                    // merged into lists.
                    final List<Patient> newPatients = (List<Patient>) msg.obj;
                    Log.e("接口返回的患者数", (newPatients.size()+"")+"===");
                    // initView rebuilds the adapter over the list that onSuccess just installed.
                    initView();
                    new Thread()
                    {
                        public void run()
                        {
                            // Takes the finalDb lock that the onSuccess merge also holds, so these
                            // delete-then-save pairs never interleave with that merge.
                            synchronized (finalDb)//保证线程安全
                            {
                                List<Patient> tempPatients = new ArrayList<Patient>(newPatients);
                                if (tempPatients.size() > 0)
                                {
                                    for (Patient temp : tempPatients)
                                    {
                                        // Deleting by accountNo first keeps one row per account
                                        // when the patient is saved again. The doctor account is
                                        // set before saving so that loadPatient's query finds the
                                        // row.
                                        finalDb.deleteByWhere(Patient.class, "accountNo='" + escapeSqlValue(temp.getAccountNo()) + "'");
                                        temp.setDoctorAccountNo(doctorAccountNo);
                                        finalDb.save(temp);
                                    }
                                }
                            }
                        }

                        ;
                    }.start();

                    break;

                case 3:
                    recordslist.setAdapter(doctorListAdapter);
                    break;
                case 4:
                    // Used after the status sync edits entries in place; the adapter must already
                    // exist.
                    doctorListAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    /**
     * Called on the main thread from InitViewTask and from message 2. It builds a new adapter over
     * the current lists and installs the row click handling; exceptions are only printed.
     */
    private void initView()
    {
        try
        {
            if (lists.size() > 0)
            {
                synchronized (lists)
                {

                    mTitleTV.setText("患者  ( " + lists.size() + " )");
                }
            }
            //设置患者列表
            doctorListAdapter = new DoctorListAdapter(getActivity(), lists, 2, handler, doctorAccountNo, 0);
            doctorListAdapter.initCatalogMap();
            recordslist.setAdapter(doctorListAdapter);

            recordslist.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    Intent intent = new Intent();
                    // Position 1 opens the group screen. Position 0 does nothing, and positions
                    // from 2 up are patient rows read back from the adapter.
                    if (position == 1)
                    {
                        intent.setClass(context, PatientGroupActivity.class);
                        startActivity(intent);
                    } else if (position >= 2)
                    {
                        Patient patient = (Patient) parent.getItemAtPosition(position);
                        // An entry whose account number is the literal "patientreport" opens the
                        // report screen instead of a record.
                        if(TextUtils.equals(patient.getAccountNo(),"patientreport"))
                        {
                            intent.setClass(context,ReportToDoctorActivity.class);
                            startActivity(intent);
                        }else
                        {
                            intent.putExtra("doctorAccountNo", doctorAccountNo);
                            intent.putExtra("patientAccountNo", patient.getAccountNo());
                            intent.putExtra("userId", patient.getAccountNo());

                            intent.putExtra("patient", patient);
                            intent.putExtra("guest", "" + patient.getGuest());
                            intent.setClass(context, PatientRecordActivity.class);
                            startActivityForResult(intent, 27);
                        }

                    }
                }
            });
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Target of the click attribute on three injected views; only the add-patient view acts.
     * broadcastID 1 is the value NewPatientReceiver requires, and request 1 is the code
     * onActivityResult uses to open the created patient.
     */
    public void click(View v)
    {
        if (v.getId() == R.id.add_patient)
        {
            Intent intent = new Intent(getActivity(), NewPatientWayActivity.class);
            intent.putExtra("broadcastID", 1);
            startActivityForResult(intent, 1);
        }
    }

    /***
     * 网络请求，获取全部与本医生绑定的患者信息
     */
    private void getData(Context context, String doctorAccount)
    {
        // Checks the argument but sends the field; both callers pass doctorAccountNo, so the two
        // agree. Without a network connection nothing is sent and no callback runs.
        if (doctorAccount == null || ("").equals(doctorAccount))
        {
            return;
        } else
        {
            // 如果网络可用才直接去请求最新患者列表
            if (NetworkUtil.isNetworkAvail(SupplierApplication.getInstance()))
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("doctorAccountNo", doctorAccountNo);
                params.put("latestQueryDate", latestQueryDate);
                Log.e("患者列表上次更新事件",latestQueryDate);
                // The reply arrives in onSuccess or onFailure and is matched there by this same
                // URL string, so the strings must stay identical.
                WebRequestUtils.getInstance(getActivity().getApplicationContext()).asynPost("http://m.clinicserver.example/gateway/getDoctorPatients.action",
                        params, this);

            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        // Clears the flag that makes InitViewTask request a status sync. After the first stop,
        // that check is skipped until something stores true again.
        sharedata.edit().putBoolean("isFirstPatientList", false).commit();
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        // Unregisters on the same context used in onCreate. onCreate and onDestroy each run once
        // per instance, so each receiver is unregistered exactly once.
        context.unregisterReceiver(newPatientReceiver);
        newPatientReceiver = null;
        context.unregisterReceiver(updatePatientReceiver);
        updatePatientReceiver = null;
        context.unregisterReceiver(deletePatientReceiver);
        deletePatientReceiver = null;
        context.unregisterReceiver(invitePatientReceiver);
        invitePatientReceiver = null;
        super.onDestroy();
    }

    /**
     * 更新每个患者的绑定状态
     * 返回后，遍历各个标志，逐个更新患者的绑定信息
     */
    public void updatePatientState()
    {
        // Asks only for a summary of each patient's account and guest state. onSuccess compares
        // its count with lists and falls back to a full fetch when they differ. Without a network
        // connection nothing happens.
        if(NetworkUtil.isNetworkAvail(SupplierApplication.getInstance()))
        {
            Map<String, String> params = new HashMap<String, String>();
            params.put("doctorAccountNo", doctorAccountNo);
            WebRequestUtils.getInstance(getActivity().getApplicationContext()).
                    asynPost("http://m.clinicserver.example/gateway/getDoctorPatientsSummary.action",params,this);
        }
    }

    /**
     * Handles a broadcast that a patient was added. If the account is not already in lists, it
     * fetches the patient with Volley, derives the pinyin key, saves the row and inserts the
     * patient into lists at its sorted position.
     */
    private class NewPatientReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            // Any other broadcastID is ignored, including a missing extra, which reads as -1.
            int broadcastID = intent.getIntExtra("broadcastID", -1);
            if (broadcastID != 1)
            {
                return;
            }
            Log.e("新增患者广播1", "启动");
            // The "patient" extra here is an account number string, not a Patient object.
            final String patientAccountNo = intent.getStringExtra("patient");
            Log.e("新增患者号", patientAccountNo + "   ====");
            if (patientAccountNo != null)
            {
                boolean exists = false;
                // 新增逻辑，先根据参数查找列表中有无该数据
                for (final Patient temp : lists)
                {
                    if (temp != null)
                    {
                        if (temp.getAccountNo() != null)
                        {
                            if (patientAccountNo.equals(temp.getAccountNo()))
                            {
                                // 该成员已有，不能新增
                                exists = true;
                                Log.e("新增患者", "不可以新增");
                                break;
                            }
                        }
                    }
                }
                if (!exists)
                {
                    // 可以新增，从网络请求该患者信息
                    Log.e("新增患者", "可以新增");
                    // Volley runs onResponse and onErrorResponse on the main thread, so the list
                    // edits below happen on the adapter's thread.
                    StringRequest request = new StringRequest(Request.Method.POST,
                            "http://m.clinicserver.example/gateway/getPatient.action", new Response.Listener<String>()
                    {

                        @Override
                        public void onResponse(String response)
                        {
                            Gson gson = new Gson();
                            // The reply is parsed twice, first as Result for errorCode and then as
                            // Patient, so the patient fields sit at the top level of the JSON
                            // beside errorCode.
                            Result resultReceiver = gson.fromJson(response, Result.class);
                            Log.e("patientListFragment收到新患者信息", response);
                            if (resultReceiver == null || resultReceiver.getErrorCode() == null)
                            {
                                return;
                            }
                            if ("ACK".equals(resultReceiver.getErrorCode()))
                            {
                                Patient patient = gson.fromJson(response, Patient.class);
                                if (patient != null)
                                {
                                    Log.e("patient!=null", "来自网络");
                                    String s = patient.getPingyin();
                                    // The literal text "null" counts as no key, like null and the
                                    // empty string.
                                    if (s != null && !s.equals("") && !s.equals("null"))
                                    {
                                        String str = s.toUpperCase().trim();
                                        if (str.toCharArray().length > 0)
                                        {
                                            char temp = str.toCharArray()[0];
                                            if (temp >= 'A' && temp <= 'Z')
                                            {
                                                patient.setPingyinOrderNo(getPingYinOrderNo(s));
                                            } else
                                            {
                                                patient.setPingyin("{}");
                                                patient.setPingyinOrderNo(27);
                                            }
                                        } else
                                        {
                                            patient.setPingyin("{}");
                                            patient.setPingyinOrderNo(27);
                                        }
                                    } else
                                    {
                                        if (patient.getFullName() != null)
                                        {
                                            s = getPingYin(patient.getFullName());
                                            Log.e("拼音调用", s);
                                            patient.setPingyin(s);
                                            patient.setPingyinOrderNo(getPingYinOrderNo(s));
                                        } else
                                        {
                                            patient.setPingyin("{}");
                                            patient.setPingyinOrderNo(27);
                                        }
                                    }
                                    // Set before saving so that the row matches this doctor's
                                    // queries.
                                    patient.setDoctorAccountNo(doctorAccountNo);
                                    Log.e("新增患者信息", patient.toString() + "");
                                    // 数据库存储
                                    finalDb.save(patient);
                                    Log.e("新增患者信息插入数据库", "成功");
                                    synchronized (lists)
                                    {
                                        // 更新内存中列表
                                        if (lists != null)
                                        {
                                            if (lists.size() == 0)
                                            {
                                                lists.add(patient);
                                            } else
                                            {
                                                // Inserts before the first entry whose key is not
                                                // smaller, or appends after the last one. Example:
                                                // with keys CHEN and WANG and new key LI, LI > CHEN
                                                // continues, then LI < WANG inserts at 1, giving
                                                // CHEN, LI, WANG. A new key ZHAO passes both and is
                                                // appended at j = 1 = length - 1.
                                                int length = lists.size();
                                                Boolean flag = false;
                                                for (int j = 0; j < length; j++)
                                                {
                                                    Log.e(s, lists.get(j).getPingyin());
                                                    if (s.compareTo(lists.get(j).getPingyin()) > 0)
                                                    {
                                                        Log.e(s, "大于成立");
                                                        if (j == length - 1)
                                                        {
                                                            Log.e("加入集合中", "加入集合中,位置n-1");
                                                            lists.add(patient);
                                                            handler.sendEmptyMessage(1);
                                                        }
                                                        continue;
                                                    } else
                                                    {
                                                        // The account check keeps the patient from being
                                                        // inserted next to an entry for the same account; on
                                                        // such a match the loop moves on to the next entry.
                                                        if (!patient.getAccountNo().equals(lists.get(j).getAccountNo()))
                                                        {
                                                            Log.e("加入集合中", "加入集合中,位置" + j);
                                                            lists.add(j, patient);
                                                            // Message 1 rebuilds the adapter and the title for
                                                            // the new size.
                                                            handler.sendEmptyMessage(1);
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                    }
                                }
                            }
                        }
                    }, new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            // A failure only shows a toast; nothing is saved and lists is
                            // unchanged.
                            Toast.makeText(context, "加载新患者失败", Toast.LENGTH_SHORT).show();
                        }
                    })
                    {
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError
                        {
                            // Volley sends these as form fields. sign is the MD5 of the key and
                            // value pairs joined in a fixed order plus a constant suffix,
                            // hex-encoded and upper-cased. For doctor d1 and patient p2, the
                            // hashed text starts doctorAccountNod1fromAccountNop2partnerAPP. Any
                            // change to a field, or to the order of the fields, changes the sign.
                            Map<String, String> map = new HashMap<String, String>();
                            map.put("doctorAccountNo", doctorAccountNo);
                            map.put("fromAccountNo", patientAccountNo);
                            map.put("partner", "APP");
                            String sourse = "doctorAccountNo" + doctorAccountNo + "fromAccountNo" + patientAccountNo
                                    + "partner" + "APP" + "SIGN_SALT_PLACEHOLDER";
                            map.put("sign",
                                    new String(Hex.encodeHex(DigestUtils
                                            .md5(sourse.getBytes()))).toUpperCase());
                            return map;
                        }
                    };
                    requestQueue.add(request);
                }

            }
        }
    }

    /**
     * 更新条目广播，收到后从网络上取该患者的最新数据
     */
    private class UpdatePatientReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context2, Intent intent)
        {
            Log.e("更新患者广播", "启动");
            // The "patient" extra is an account number. The entry is removed from lists at once,
            // on the receiving thread. The fresh copy is added back only if the fetch below
            // returns ACK, and nothing in this receiver writes the database.
            final String patientAccountNo = intent.getStringExtra("patient");
            boolean exists = false;
            int patientGuest = intent.getIntExtra("patientGuest", 0);
            // 新增逻辑，先根据参数查找列表中有无该数据
            if (patientAccountNo != null)
            {
                for (final Patient temp : lists)
                {
                    if (temp != null)
                    {
                        if (temp.getAccountNo() != null)
                        {
                            // 这里说明该患者原先已存在，先删除
                            if (patientAccountNo.equals(temp.getAccountNo()))
                            {
                                exists = true;
                                Log.e("删除原成员", "删除原成员");
                                // The break right after remove ends the for-each before its
                                // iterator is used again, which would otherwise throw
                                // ConcurrentModificationException.
                                lists.remove(temp);
                                break;
                            }
                        }
                    }
                }

                // An account that is not in the list is not fetched.
                if (exists)
                {
                    // 从网络请求该患者的最新信息
                    Thread thread = new Thread()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("fromAccountNo", patientAccountNo);
                                map.put("doctorAccountNo", doctorAccountNo);
                                // synPost blocks until the reply arrives, so it runs on this
                                // worker thread.
                                String response = WebRequestUtils.getInstance(getActivity()
                                        .getApplicationContext()).synPost(
                                        "http://m.clinicserver.example/gateway/getPatient.action", map);
                                Gson gson = new Gson();
                                Result resultReceiver = gson.fromJson(response, Result.class);
                                Log.e("patientListFragment收到患者信息", response);
                                if (resultReceiver == null || resultReceiver.getErrorCode() == null)
                                {
                                    return;
                                }
                                if ("ACK".equals(resultReceiver.getErrorCode()))
                                {
                                    Patient patient = gson.fromJson(response, Patient.class);
                                    if (patient != null)
                                    {
                                        Log.e("patient!=null", "来自网络");
                                        String s = patient.getPingyin();
                                        if (s != null && !s.equals("") && !s.equals("null"))
                                        {
                                            String str = s.toUpperCase().trim();
                                            if (str.toCharArray().length > 0)
                                            {
                                                char temp = str.toCharArray()[0];
                                                if (temp >= 'A' && temp <= 'Z')
                                                {
                                                    patient.setPingyinOrderNo(getPingYinOrderNo(s));
                                                } else
                                                {
                                                    patient.setPingyin("{}");
                                                    patient.setPingyinOrderNo(27);
                                                }
                                            } else
                                            {
                                                patient.setPingyin("{}");
                                                patient.setPingyinOrderNo(27);
                                            }
                                        } else
                                        {
                                            if (patient.getFullName() != null)
                                            {
                                                s = getPingYin(patient.getFullName());
                                                Log.e("拼音调用", s);
                                                patient.setPingyin(s);
                                                patient.setPingyinOrderNo(getPingYinOrderNo(s));
                                            } else
                                            {
                                                patient.setPingyin("{}");
                                                patient.setPingyinOrderNo(27);
                                            }
                                        }
                                        // the list that the adapter shows changes on the main thread only
                                        final String sortKey = s;
                                        // sortKey is a final copy because s is reassigned above
                                        // and the anonymous Runnable can only capture final
                                        // locals.
                                        handler.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                synchronized (lists)
                                                {
                                                    // 更新内存中列表
                                                    if (lists != null)
                                                    {
                                                        if (lists.size() == 0)
                                                        {
                                                            lists.add(patient);
                                                        } else
                                                        {
                                                            int length = lists.size();
                                                            for (int j = 0; j < length; j++)
                                                            {
                                                                // Same ordered insert as NewPatientReceiver, here on
                                                                // the handler's thread; the doctor account is set
                                                                // only on the in-memory object.
                                                                if (sortKey.compareTo(lists.get(j).getPingyin()) > 0)
                                                                {
                                                                    if (j == length - 1)
                                                                    {
                                                                        lists.add(patient);
                                                                        handler.sendEmptyMessage(1);
                                                                        patient.setDoctorAccountNo(doctorAccountNo);
                                                                    }
                                                                    continue;
                                                                } else
                                                                {
                                                                    if (!patient.getAccountNo().equals(
                                                                            (lists.get(j).getAccountNo())))
                                                                    {
                                                                        lists.add(j, patient);
                                                                        handler.sendEmptyMessage(1);
                                                                        patient.setDoctorAccountNo(doctorAccountNo);
                                                                        break;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            super.run();
                        }
                    };
                    thread.start();
                }

            }
        }
    }

    /**
     * Removes the first entry with the broadcast account number from lists and rebuilds the
     * adapter through message 1. Only memory changes; the database row is not touched here.
     */
    public class DeletePatitentReceiver extends BroadcastReceiver
    {
        public DeletePatitentReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.e("删除患者广播", "启动");
            String patientAcccount = intent.getStringExtra("patient");
            Log.e("需要删除的患者", patientAcccount + "  =====");
            if (patientAcccount != null)
            {
                for (Patient patient : lists)
                {
                    if (patient != null)
                    {
                        if (patient.getAccountNo() != null)
                        {
                            if (patientAcccount.equals(patient.getAccountNo()))
                            {
                                Log.e("需要删除的患者", patientAcccount);
                                Log.e("页面删除成功", "成功");
                                // The break follows the removal so that the for-each iterator is
                                // not advanced after the list changed.
                                lists.remove(patient);
                                Log.e("已经删除的患者", patient.getFullName() + "");
                                handler.sendEmptyMessage(1);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads the stored patients on a background thread. On the main thread it then builds the
     * adapter, may start a status sync and, when nothing is stored, starts a full fetch.
     */
    class InitViewTask extends AsyncTask<Void, Void, Void>
    {

        @Override
        protected Void doInBackground(Void... params)
        {
            // Assigns lists from the worker thread. The main thread reads it in onPostExecute,
            // which AsyncTask runs only after doInBackground has finished.
            loadPatient();
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            initView();
            // Defaults to false, so the status sync runs only when some code has stored true;
            // onStop resets the flag.
            boolean isFirstPatientList = sharedata.getBoolean("isFirstPatientList", false);
            if (isFirstPatientList)
            {
                //从服务器上取一下患者的最新绑定状态
                updatePatientState();
            }
            indexBar.setListView(recordslist);
            indexBar.setTextView(selectorTV);
            // An empty local table triggers a full fetch. Otherwise the stored rows are shown, and
            // only the optional status sync contacts the server.
            if (lists != null && lists.size() == 0)
            {
                getData(context, doctorAccountNo);
                isUpdating = true;
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Builds an initials key. Each Chinese character contributes the first letter of its first
     * pinyin reading from pinyin4j, and any other character is kept as it is. The result is
     * upper-cased and trimmed and returned only when it starts with A to Z, else "{}". Example: 张三
     * gives zhang1 and san1, so ZS; Tom gives TOM; 3号 gives 3H, which starts with a digit and
     * becomes "{}". Callers pass a non-null name.
     */
    private String getPingYin(String inputString)
    {
        String finalPingYin = "";
        for (int i = 0; i < inputString.length(); i++)
        {
            char currentChar = inputString.charAt(i);
            // pinyin4j returns null for a character with no Chinese reading. For a character with
            // several readings, only the first entry is used.
            String[] pingYinArray = PinyinHelper.toHanyuPinyinStringArray(currentChar);
            if (pingYinArray != null)
            {
                finalPingYin = finalPingYin + pingYinArray[0].charAt(0);
            } else
            {
                finalPingYin = finalPingYin + currentChar;
            }
        }

        String str = finalPingYin.toUpperCase().trim();
        if (str.toCharArray().length > 0)
        {
            char temp = str.toCharArray()[0];
            if (temp >= 'A' && temp <= 'Z')
            {
                return str;
            } else
            {
                return "{}";
            }
        } else
        {
            return "{}";
        }

    }

    /**
     * Maps the first character after trimming to a letter rank: 'A' gives 1 and 'Z' gives 26.
     * Null, empty, lowercase or any other first character gives 27. Example: ZS gives 'Z' - 'A' +
     * 1 = 26.
     */
    private int getPingYinOrderNo(String pingYin)
    {
        int pingyinOrderNo = 27;
        if (pingYin != null && !pingYin.equals(""))
        {
            char temp = pingYin.trim().toCharArray()[0];
            if (temp >= 'A' && temp <= 'Z')
            {
                pingyinOrderNo = temp - 'A' + 1;
            }
        }
        return pingyinOrderNo;

    }

    // 转义SQL条件值中的单引号
    private static String escapeSqlValue(String value)
    {
        // Doubles each single quote so that the value stays inside the quoted literal of the where
        // clauses: O'Neil becomes O''Neil. Null comes back as null, which string concatenation
        // turns into the text null.
        if (value == null)
        {
            return null;
        }
        return value.replace("'", "''");
    }

    /**
     * Orders patients by pinyin key with String.compareTo, which compares UTF-16 code units and is
     * case sensitive. Null keys sort after all other keys and equal to each other. After the key
     * pass no key is null, and "{}" sorts last because '{' follows all ASCII letters.
     */
    private class ContentComparator implements Comparator<Patient>
    {

        @Override
        public int compare(Patient o1, Patient o2)
        {
            if (o1.getPingyin() == null)
            {
                return o2.getPingyin() == null ? 0 : 1;
            }
            if (o2.getPingyin() == null)
            {
                return -1;
            }
            return o1.getPingyin().compareTo(o2.getPingyin());
        }
    }

    /**
     * Passes the "account" extra to freshenList, which moves that patient from guest 1 to guest 2.
     */
    private class InvitePatientReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent == null)
            {
                return;
            }
            freshenList(intent.getStringExtra("account"));
        }
    }

    /**
     * Shared callback for both WebRequestUtils requests, told apart by exact URL string. The
     * full-list reply is merged on a worker thread under the finalDb lock and then handed to
     * message 2. The summary reply is applied on a worker thread and announced with message 4.
     */
    @Override
    public void onSuccess(String url, String response)
    {
        //获取患者列表数据成功
        if(TextUtils.equals(url,"http://m.clinicserver.example/gateway/getDoctorPatients.action"))
        {
            // Cleared as soon as a full-list reply arrives, before its content is checked.
            isUpdating = false;
            Log.e("获取患者列表", response);
            Gson gson = new Gson();
            final PatientList patientList = gson.fromJson(response, PatientList.class);
            // A reply that does not parse or has no errorCode is dropped; a code other than ACK is
            // dropped too.
            if (patientList == null || patientList.getErrorCode() == null)
            {
                return;
            }
            String errorCode = patientList.getErrorCode();
            if (errorCode.equals("ACK"))
            {
                // 下载完成任务开线程去做数据库存储及重新遍历的相关操作操作
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        synchronized (finalDb)// 与保存患者的线程互斥，库里的患者不会被读进列表两次
                        {
                        // 每次更新完成之后，都重新记一下本次更新的时间，在该接口的传参中，带上该时间即可
                        Date now = new Date();
                        String updateDate = UtilDate.formateDateToString(now, UtilDate.SOMEDATEANDTIME_EN);
                        // Committed at the start of the merge, so the new date is kept even if a
                        // later step throws.
                        sharedata.edit().putString("lastdatetoupdatepatientlist", updateDate).commit();

                        ArrayList<Patient> deletedPatients = patientList.getDeletedPatients();
                        ArrayList<Patient> updatedPatients = patientList.getPatients();
                        // a patient may come without a name, which Log does not take as its message

                        // 从库里删除服务端标记为已删除的患者
                        for (Patient temp : deletedPatients)
                        {
                            Log.e("被动删除患者1", temp.getFullName() + "");
                            try
                            {
                                // A failure on one row is printed, and the loop goes on with the
                                // next patient.
                                finalDb.deleteByWhere(Patient.class, "accountNo='" + escapeSqlValue(temp.getAccountNo()) + "'");
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }


                        // 先删除库里已有的同一患者
                        for (Patient temp : updatedPatients)
                        {
                            Log.e("被动删除患者2", temp.getFullName() + "");
                            try
                            {
                                // Deleting the updated patients too means the read below returns
                                // only untouched rows, so appending the server copies gives one
                                // entry per account.
                                finalDb.deleteByWhere(Patient.class, "accountNo='" + escapeSqlValue(temp.getAccountNo()) + "'");
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                            }

                        }
                        // 把原有列表中的与更新列表中的数据合在一起取排序
                        List patients = finalDb.findAllByWhere(Patient.class, "doctorAccountNo='" + escapeSqlValue(doctorAccountNo) + "'");
                        // The loop only logs each stored patient.
                        Iterator iterator = patients.iterator();
                        while (iterator.hasNext())
                        {
                            Patient temp = (Patient) iterator.next();
                            Log.e("现有患者", temp.getFullName() + "====");
                        }
                        // The server copies are added here; message 2 later sets their doctor
                        // account and saves them.
                        patients.addAll(updatedPatients);


                        for (int i = 0; i < patients.size(); i++)
                        {
                            Patient patient = (Patient) patients.get(i);
                            if (patient != null) {

                                String s = patient.getPingyin();
                                if (s != null && !s.equals("") && !s.equals("null"))
                                {
                                    // A stored "{}" is run through getPingYin, which keeps both
                                    // braces and returns "{}" again, so such a patient ends with
                                    // order 27 as before.
                                    if ("{}".equals(s.trim()))
                                    {
                                        s = getPingYin(s);
                                    }
                                    String str = s.toUpperCase().trim();
                                    if (str.toCharArray().length > 0)
                                    {
                                        char temp = str.toCharArray()[0];
                                        if (temp >= 'A' && temp <= 'Z')
                                        {
                                            patient.setPingyinOrderNo(getPingYinOrderNo(s));
                                        } else {
                                            patient.setPingyin("{}");
                                            patient.setPingyinOrderNo(27);
                                        }
                                    } else {
                                        patient.setPingyin("{}");
                                        patient.setPingyinOrderNo(27);
                                    }
                                } else {
                                    if (patient.getFullName() != null) {
                                        String pingYin = getPingYin(patient.getFullName());
                                        Log.e("拼音调用", pingYin);
                                        patient.setPingyin(pingYin);
                                        patient.setPingyinOrderNo(getPingYinOrderNo(pingYin));
                                    } else {
                                        patient.setPingyin("{}");
                                        patient.setPingyinOrderNo(27);
                                    }
                                }
                            }
                        }
                        Collections.sort(patients, new ContentComparator());

                        int length = patients.size();
                        if (length > 0) {
                            //从数组后面找，把排序号为0的患者移到第一位去
                            int index = length - 1;
                            // Each pass moves the current last entry to index 0 and then checks
                            // the new last entry for order 0.
                            while (patients.get(index) != null && ((Patient) patients.get(index)).getPingyinOrderNo() == 0 && length > 0) {
                                Patient patient = (Patient) patients.get(index);
                                patients.remove(patient);
                                patients.add(0, patient);
                            }
                        }
                        // a new list: the one the shown adapter holds changes only on the main thread
                        lists = patients;

                        // Message 2 carries the server's updated patients. The handler shows the
                        // new lists and re-saves those rows under the same lock once this block
                        // releases it.
                        handler.obtainMessage(2, updatedPatients).sendToTarget();
                        // Records today under a per-doctor key; onActivityResult clears the same
                        // key after a patient is added.
                        sharedata.edit().putString(
                                "patientlistupdatedate2" + doctorAccountNo, today)
                                .commit();
                        }

                        super.run();
                    }
                }.start();
            }
        }else if(TextUtils.equals(url,"http://m.clinicserver.example/gateway/getDoctorPatientsSummary.action"))
        {
            Log.e("成功获取医生所属患者的状态", "成功获取医生所属患者的状态");
            Gson gson = new Gson();
            final PatientState patientState = gson.fromJson(response, PatientState.class);
            final String errCode = patientState.getErrorCode();
            // Only an ACK reply is applied; other codes are ignored.
            if(!(TextUtils.isEmpty(errCode)) && errCode.equals("ACK"))
            {
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        Log.e("网络请求的患者数",patientState.getPatients().size()+"个");
                        Log.e("数据库保存的患者数",lists.size()+"个");
                        // When the server count differs from lists, a full fetch is started
                        // instead and no entry changes. Example: 12 patients on the server and 11
                        // in lists calls getData.
                        if(patientState.getPatients().size() != lists.size())
                        {
                            getData(context,doctorAccountNo);
                            return;
                        }

                        for (PatientState.State state : patientState.getPatients())
                        {
                            for(Patient patient : lists)
                            {
                                // state.getInitAccountNo() is matched against the current account,
                                // and a non-empty state.getAccountNo() replaces it. Example: p1
                                // with guest 1 and a state p1 to p9 with guest 2 becomes p9 with
                                // guest 2, and the row whose accountNo is p1 is updated.
                                if (patient.getAccountNo().equals(state.getInitAccountNo()))
                                {
                                    String accountNo = state.getAccountNo();
                                    int guest = state.getGuest();
                                    String patientAccountNo = patient.getAccountNo();
                                    // Nothing to change: there is no new account and the guest
                                    // value is the same.
                                    if (TextUtils.equals(accountNo, "")&&(patient.getGuest()==guest))
                                        continue;
                                    if(!TextUtils.isEmpty(accountNo))
                                    {
                                        patientAccountNo = patient.getAccountNo();
                                        patient.setAccountNo(accountNo);
                                    }
                                    patient.setGuest(guest);
                                    // Matches the row by the account number it had before this
                                    // loop changed it.
                                    finalDb.update(patient, "accountNo='" + escapeSqlValue(patientAccountNo) + "'");
                                    Log.e("数据库保存的患者(后)", patient.getAccountNo() + "---" + patient.getGuest());
                                    Log.e("更新","更新");
                                }
                            }

                        }
                        // Entries were changed in place, so a data-set refresh is enough.
                        handler.sendEmptyMessage(4);
                    }
                }.start();

            }
        }
    }

    @Override
    public void onFailure(String url)
    {
        //已经获取患者列表失败
        if(TextUtils.equals(url,"http://m.clinicserver.example/gateway/getDoctorPatients.action"))
        {
            // Only the full-list request clears the flag; a failed summary request is ignored.
            isUpdating = false;

        }
    }

    @Override
    public void onLoading(long count, long current)
    {

    }

}
