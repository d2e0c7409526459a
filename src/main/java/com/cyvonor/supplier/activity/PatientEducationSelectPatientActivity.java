/*
 * Lets the logged-in doctor pick patients from the local database and returns them as JSON to the
 * screen that started it. onCreate loads and sorts that doctor's patients, then marks the ones
 * already named in the incoming "userJson" extra. The marks live in a map keyed by account number
 * with the value 2. The same map is handed to the list adapter. Row taps toggle entries in the
 * adapter's map, and the save button reads flagMap to build the result.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.model.Patient;
import com.cyvonor.supplier.adapter.EditGroupAdapter;
import com.cyvonor.supplier.listener.FinalDbUpdateListener;
import com.cyvonor.util.UtilString;
import com.cyvonor.view.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatientEducationSelectPatientActivity extends BaseActivity {

    @ViewInject(id = R.id.patient_listview)
    private ListView mListView;
    @ViewInject(click = "click", id = R.id.save_tv)
    private TextView mAddIV;
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView mBackIV;

    /**
     * Patients owned by the logged-in account, kept in pinyin order; it is also the adapter's data
     * and sets the order of the saved result.
     */
    private List<Patient> list;

    /**
     * Account number to 2 for each selected patient; seeded from the incoming JSON before the
     * adapter is built.
     */
    private HashMap<String, Integer> flagMap;

    private EditGroupAdapter mAdapter;

    /**
     * Rebuilt on every save tap, so earlier taps leave nothing behind.
     */
    private ArrayList<Patient> addedList;

    private SharedPreferences sharedata;
    private String mAccountNo;
    private FinalDb finalDb;

    private EditText searchET;
    private Context context;
    private SideBar sideBar;
    private TextView selectorTV;

    private String userType;
    private String userJson;

    /**
     * The adapter receives this handler; any message it posts only redraws the list.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            mAdapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_patient_education_select_patient);
        sideBar = (SideBar) this.findViewById(R.id.sideBar);
        selectorTV = (TextView) this.findViewById(R.id.selector_tv);
        searchET = (EditText) this.findViewById(R.id.search_edittext);
        finalDb = FinalDb.create(SupplierApplication.getInstance(), "ananjiayouhaoyi_for_supplier.db", true, 4, new FinalDbUpdateListener());
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        mAccountNo = sharedata.getString("loginname", "");

        try {
            // Doubling single quotes keeps the account inside the SQL literal, e.g. o'n becomes
            // 'o''n'. If the query or sort throws, the list falls back to empty so the screen
            // still opens.
            list = finalDb.findAllByWhere(Patient.class, "doctorAccountNo='" + mAccountNo.replace("'", "''") + "'");
            Collections.sort(list, new ContentComparator());
        } catch (Exception e) {
            e.printStackTrace();
            list = new ArrayList<Patient>();
        }
        addedList = new ArrayList<Patient>();
        flagMap = new HashMap<String, Integer>();

        Intent intent = getIntent();
        userType = intent.getStringExtra("userType");
        userJson = intent.getStringExtra("userJson");
        if (!UtilString.isBlank(userJson)) {
            JSONObject jUser = null;
            try {
                jUser = new JSONObject(userJson);
                if (jUser.has("patients")) {
                    JSONArray jpatient = jUser.getJSONArray("patients");
                    if (jpatient != null && jpatient.length() > 0) {
                        for (int i = 0; i < jpatient.length(); i++) {
                            // jUser is reused for each array element; a missing "accountNo" throws
                            // and stops the loop, but marks already added stay.
                            jUser = jpatient.getJSONObject(i);
                            String accountNo = jUser.getString("accountNo");
                            flagMap.put(accountNo, 2);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        // Must run after flagMap is filled, because the adapter is built with it.
        initView();

        sideBar.setListView(mListView);
        sideBar.setTextView(selectorTV);
    }


    private void initView() {

        mAdapter = new EditGroupAdapter(context, list, 1, handler, flagMap);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                ImageView checkIV = (ImageView) view.findViewById(R.id.check_icon_iv);

                String accountNo = ((Patient) parent.getItemAtPosition(position)).getAccountNo();


                // Unmarked rows become marked (2) and marked rows are cleared; a row with any
                // other value is left as it is. The icon is set directly on the tapped row.
                if (!mAdapter.getMap().containsKey(accountNo)) {
                    mAdapter.getMap().put(accountNo, 2);
                    checkIV.setImageResource(R.drawable.icon_gou3x);
                } else if (mAdapter.getMap().get(accountNo) == 2) {
                    mAdapter.getMap().remove(accountNo);
                    checkIV.setImageResource(R.drawable.unselected);
                }
            }
        });

    }

    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                this.finish();
                break;

            case R.id.save_tv:
                addedList.clear();

                // Walking the sorted list, not the map, keeps result order alphabetical and drops
                // marked accounts that are not in this doctor's list.
                for (Patient p : list) {
                    if (flagMap.containsKey(p.getAccountNo())) {
                        addedList.add(p);
                    }
                }

                // With nothing selected, save does nothing and the screen stays open.
                if (addedList.size() > 0) {
                    Intent intent = new Intent();
                    try {
                        // Result shape:
                        // {"userType":"patient","patients":[{"patientId","accountNo","patientName"}]}.
                        JSONObject jUserJson = new JSONObject();
                        jUserJson.put("userType", "patient");
                        JSONArray jArray = new JSONArray();
                        for (Patient p : addedList) {
                            JSONObject jPatientJson = new JSONObject();
                            jPatientJson.put("patientId", p.getPatientId());
                            jPatientJson.put("accountNo", p.getAccountNo());
                            jPatientJson.put("patientName", p.getFullName());
                            jArray.put(jPatientJson);
                        }
                        jUserJson.put("patients", jArray);
                        intent.putExtra("userJson", jUserJson.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A JSONException still returns RESULT_OK, but the intent then has no
                    // "userJson" extra.
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
        }
    }

    /**
     * Orders by pinyin ascending and puts null pinyin last, e.g. "li" before null gives -1; two
     * nulls compare equal.
     */
    private class ContentComparator implements Comparator<Patient> {

        public int compare(Patient arg0, Patient arg1) {
            if (arg0.getPingyin() == null) {
                return arg1.getPingyin() == null ? 0 : 1;
            } else if (arg1.getPingyin() == null) {
                return -1;
            } else {
                return arg0.getPingyin().compareTo(arg1.getPingyin());
            }
        }

    }

}
