/*
 * Reads the phone contacts that have a number, shows them in a two-line list, and then acts on the
 * tapped contact according to opt. Loading starts in onResume once READ_CONTACTS is granted and
 * the list is still empty, so a grant from the permission dialog triggers loading when the screen
 * resumes. The query runs on a background thread, and its rows are copied into the adapter's list
 * on the UI thread. A successful doctor invite closes this screen with RESULT_OK.
 */
package com.cyvonor.supplier.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.Doctor;
import com.cyvonor.model.Patient;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 从手机通讯录选一个联系人。附加数据 "opt" 决定选中后做什么：
 * <ul>
 * <li>"add"：把联系人作为 Patient（姓名、手机号）放在 "contactPatient" 里返回 RESULT_OK；</li>
 * <li>"inviteDoctor"：打开短信邀请同行页（带上 "initDoctorId"），发送成功后返回 RESULT_OK；</li>
 * <li>其它（添加患者）：打开系统短信，填好邀请患者的短信，由医生确认发送。</li>
 * </ul>
 */
public class InviteContactActivity extends BaseActivity {

	/**
	 * onActivityResult acts only on this request code together with RESULT_OK.
	 */
	private static final int REQUEST_INVITE_DOCTOR = 1;
	/**
	 * Map keys shared by queryContacts and the adapter's from-array, which binds the name to text1
	 * and the number to text2.
	 */
	private static final String KEY_NAME = "name";
	private static final String KEY_NUMBER = "number";

	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backIV;
	@ViewInject(id = R.id.tv_page_title)
	private TextView titleTV;
	@ViewInject(id = R.id.listview)
	private ListView listView;
	@ViewInject(id = R.id.empty_tv)
	private TextView emptyTV;

	private String opt;
	private String initDoctorId;
	/**
	 * Backing list of the adapter. It is cleared and refilled but never replaced, because the
	 * SimpleAdapter holds this same reference.
	 */
	private final List<Map<String, String>> contacts = new ArrayList<Map<String, String>>();
	private SimpleAdapter adapter;
	/**
	 * True while a background read runs; it is set and cleared only on the main thread.
	 */
	private boolean loading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_invite_contact);
		opt = getIntent().getStringExtra("opt");
		// A missing opt is replaced so later comparisons need no null checks; it then selects the
		// patient SMS branch.
		if (opt == null) {
			opt = "";
		}
		initDoctorId = getIntent().getStringExtra("initDoctorId");
		titleTV.setText("inviteDoctor".equals(opt) ? "邀请同行" : "手机联系人");

		adapter = new SimpleAdapter(this, contacts, android.R.layout.simple_list_item_2,
				new String[] { KEY_NAME, KEY_NUMBER }, new int[] { android.R.id.text1, android.R.id.text2 });
		listView.setAdapter(adapter);
		listView.setEmptyView(emptyTV);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, String> contact = contacts.get(position);
				onContactSelected(contact.get(KEY_NAME), contact.get(KEY_NUMBER));
			}
		});
		// Without permission, explain why the list is empty and ask for it; loading waits for
		// onResume.
		if (!hasContactPermission()) {
			emptyTV.setText("需要【通讯录】权限才能显示联系人");
			requestContactPermission();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 授权对话框关闭后也会回到这里
		if (contacts.isEmpty() && hasContactPermission()) {
			loadContacts();
		}
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful invite closes this screen; cancelling there returns to the contact
		// list.
		if (requestCode == REQUEST_INVITE_DOCTOR && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	private boolean hasContactPermission() {
		return ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
				== PackageManager.PERMISSION_GRANTED;
	}

	private void onContactSelected(String name, String number) {
		if ("add".equals(opt)) {
			Patient patient = new Patient();
			patient.setFullName(name);
			patient.setMobile(number);
			Intent data = new Intent();
			data.putExtra("contactPatient", patient);
			setResult(RESULT_OK, data);
			finish();
		} else if ("inviteDoctor".equals(opt)) {
			Intent intent = new Intent(this, DoctorFriendInviteActivity.class);
			intent.putExtra("sendType", "sms");
			intent.putExtra("mobile", number);
			intent.putExtra("fullName", name);
			intent.putExtra("initDoctorId", initDoctorId);
			startActivityForResult(intent, REQUEST_INVITE_DOCTOR);
		} else {
			// sms_body is the extra SMS apps read as prefilled text. If no app handles SENDTO, a
			// toast is shown instead of a crash.
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
			intent.putExtra("sms_body", patientInviteMessage());
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, "没有可以发送短信的应用", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Builds the patient invitation text. It names the doctor only when the cached Doctor JSON
	 * parses and has a name; missing, unparsable or nameless data gives the plain greeting.
	 */
	private String patientInviteMessage() {
		SharedPreferences sp = getSharedPreferences("data", MODE_PRIVATE);
		String doctorJson = sp.getString("doctor" + sp.getString("loginname", ""), "");
		String doctorName = null;
		if (!TextUtils.isEmpty(doctorJson)) {
			try {
				Doctor doctor = new Gson().fromJson(doctorJson, Doctor.class);
				doctorName = doctor == null ? null : doctor.getName();
			} catch (JsonSyntaxException e) {
				doctorName = null;
			}
		}
		String greeting = TextUtils.isEmpty(doctorName) ? "您好，" : "您好，我是" + doctorName + "医生。";
		return greeting + "我在家有好医为患者提供在线问诊、随访和送药到家服务，欢迎下载家有好医，随时与我联系。";
	}

	/**
	 * 在子线程读取通讯录中有号码的联系人（按系统排序键排序），读完在主线程刷新列表
	 */
	private void loadContacts() {
		// Prevents a second thread from starting when onResume runs again before the first read
		// finishes.
		if (loading) {
			return;
		}
		loading = true;
		emptyTV.setText("正在读取通讯录...");
		new Thread() {
			@Override
			public void run() {
				// The query runs off the main thread; the list and adapter are changed only inside
				// runOnUiThread, since the adapter must change on the UI thread.
				final List<Map<String, String>> result = queryContacts();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The empty view appears only if the list is still empty, so at this point
						// the text means no contacts were found.
						loading = false;
						contacts.clear();
						contacts.addAll(result);
						adapter.notifyDataSetChanged();
						emptyTV.setText("通讯录中没有联系人");
					}
				});
			}
		}.start();
	}

	private List<Map<String, String>> queryContacts() {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		Cursor cursor = null;
		try {
			// Queries phone-number rows, sorted by the system sort key, so a contact with two
			// numbers appears twice, once per number.
			cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
							ContactsContract.CommonDataKinds.Phone.NUMBER },
					null, null, ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY);
			while (cursor != null && cursor.moveToNext()) {
				// Column indexes follow the projection order: 0 is the display name and 1 is the
				// number.
				String number = cursor.getString(1);
				if (TextUtils.isEmpty(number)) {
					continue;
				}
				String name = cursor.getString(0);
				Map<String, String> contact = new HashMap<String, String>();
				contact.put(KEY_NAME, TextUtils.isEmpty(name) ? "联系人" : name);
				// Strips whitespace and dashes before the number is shown or used, e.g. "010-1234
				// 5678" becomes "01012345678".
				contact.put(KEY_NUMBER, number.replaceAll("[\\s-]", ""));
				result.add(contact);
			}
		} catch (SecurityException e) {
			// 读取期间权限被收回
		} finally {
			// Closing in finally releases the cursor even when permission is revoked mid-read; in
			// that case the rows read so far are still returned.
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
}
