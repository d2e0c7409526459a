package com.tencent.qcloud.timchat.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonor.model.Doctor;
import com.cyvonor.model.Patient;
import com.cyvonor.supplier.activity.R;
import com.cyvonor.util.ChatStatusLoader;
import com.cyvonor.util.UtilDate;
import com.tencent.qcloud.timchat.model.Conversation;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 会话列表：头像、名称（患者姓名、医生姓名或会话名）、最后一条消息、时间、未读数。
 * 头像 ImageView 以会话账号为 tag，由 ChatStatusLoader 加载
 */
public class ConversationAdapter extends ArrayAdapter<Conversation> {

	private final int resourceId;
	private final Map<String, Patient> patientMap;
	private final Map<String, Doctor> doctorMap;

	public ConversationAdapter(Context context, int resource, List<Conversation> objects, Map<String, Patient> patientMap,
			Map<String, Doctor> doctorMap) {
		super(context, resource, objects);
		resourceId = resource;
		this.patientMap = patientMap;
		this.doctorMap = doctorMap;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
		}
		Conversation conversation = getItem(position);
		String identify = conversation.getIdentify();
		ImageView avatar = (ImageView) convertView.findViewById(R.id.avatar);
		avatar.setTag(identify);
		Bitmap bitmap = ChatStatusLoader.getInstance(getContext()).getCachedAvatar(identify);
		if (bitmap != null) {
			avatar.setImageBitmap(bitmap);
		} else {
			avatar.setImageResource(R.drawable.icon_man);
		}
		((TextView) convertView.findViewById(R.id.name)).setText(getName(conversation));
		((TextView) convertView.findViewById(R.id.last_message)).setText(conversation.getLastMessageSummary());
		long time = conversation.getLastMessageTime() * 1000;
		String day = UtilDate.formateDateToString(new Date(time), UtilDate.DATE_EN);
		boolean today = day.equals(UtilDate.formateDateToString(new Date(), UtilDate.DATE_EN));
		((TextView) convertView.findViewById(R.id.message_time)).setText(time == 0 ? ""
				: today ? UtilDate.formateDateToString(new Date(time), "HH:mm") : day);
		long unread = conversation.getUnreadNum();
		TextView unreadTV = (TextView) convertView.findViewById(R.id.unread_num);
		unreadTV.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
		unreadTV.setText(unread > 99 ? "99+" : String.valueOf(unread));
		return convertView;
	}

	private String getName(Conversation conversation) {
		Patient patient = patientMap.get(conversation.getIdentify());
		String name = patient == null ? null
				: TextUtils.isEmpty(patient.getFullName()) ? patient.getNickName() : patient.getFullName();
		if (!TextUtils.isEmpty(name)) {
			return name;
		}
		Doctor doctor = doctorMap.get(conversation.getIdentify());
		if (doctor != null && !TextUtils.isEmpty(doctor.getName())) {
			return doctor.getName();
		}
		return conversation.getName();
	}
}
