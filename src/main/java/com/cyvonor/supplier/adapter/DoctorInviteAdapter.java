/*
 * Lists doctors for invitation, showing name, title, department, hospital, an optional invite
 * reward and an avatar. Rows are recycled with a holder found through the view's tag. Avatars are
 * reset to a placeholder, then drawn from the ImageDownLoader cache or downloaded, with a tag
 * check that keeps late results off rebound rows. Exceptions during binding are caught and
 * printed.
 */
package com.cyvonor.supplier.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonor.model.Doctor;
import com.cyvonor.supplier.activity.R;
import com.cyvonor.util.ImageDownLoader;

import java.util.List;

public class DoctorInviteAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private DoctorListHolder viewHolder;
	private ImageDownLoader mImageDownLoader;

	private Context context;

	/**
	 * Null is allowed and makes getCount return zero.
	 */
	protected List<Doctor> list = null;
	private Handler handler;

	public DoctorInviteAdapter(Context context, List<Doctor> list) {
		super();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		mImageDownLoader = new ImageDownLoader(context);
		this.list = list;
		this.handler = handler;
	}

	@Override
	public int getCount() {
		if (null != list) {
			return list.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);

	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return 1;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adaptor_doctor_invite, null);
		}

		// A freshly inflated view has no tag, so a holder is built and attached below; recycled
		// views reuse theirs.
		viewHolder = (DoctorListHolder) convertView.getTag();

		if (viewHolder == null) {
			viewHolder = new DoctorListHolder();
			viewHolder.doctorIcon = (ImageView) convertView
					.findViewById(R.id.chat_list_iv_icon);
			viewHolder.doctorName = (TextView) convertView
					.findViewById(R.id.tv_doctor_name);
			viewHolder.departmentName = (TextView) convertView
					.findViewById(R.id.tv_dept_name);
			viewHolder.hospitalNameTV = (TextView) convertView
					.findViewById(R.id.tv_hospital_info);
			viewHolder.divider = (ImageView) convertView
					.findViewById(R.id.divider_iv);
			viewHolder.profesionalTV = (TextView) convertView
					.findViewById(R.id.tv_professional);
			viewHolder.invitePriceTV = (TextView) convertView
					.findViewById(R.id.tv_invite_price);
			convertView.setTag(viewHolder);
		}


		// A failure during binding is printed, and the row is returned with whatever fields were
		// already set.
		try {

			Doctor doctor = list.get(position);
			if (doctor != null) {
				viewHolder.doctorName.setText(doctor.getName());
				viewHolder.profesionalTV.setText(doctor.getProfessional() != null ? doctor
						.getProfessional() : "");
				viewHolder.departmentName.setText(doctor.getDepartmentName());
				viewHolder.hospitalNameTV.setText(doctor.getHospitalName());

				String pic = doctor.getPic();
				// Relative paths get the image host prepended; a null pic is left as is.
				if (pic != null && pic.indexOf("http") < 0) {
					pic = "http://image.sample.example" + pic;
				}
				
				// The reward line shows only when the show flag is 1 and the reward is present and
				// positive, as a whole number from intValue. Otherwise the line is cleared and
				// hidden, so a recycled row drops the old reward.
				if(doctor.getShowRewardPrice()!=null&&doctor.getShowRewardPrice()==1&&doctor.getInviteRewardPrice()!=null&&doctor.getInviteRewardPrice()>0){
					viewHolder.invitePriceTV.setText("邀请奖励"+doctor.getInviteRewardPrice().intValue()+"元");
					viewHolder.invitePriceTV.setVisibility(View.VISIBLE);
				}else{
					viewHolder.invitePriceTV.setText("");
					viewHolder.invitePriceTV.setVisibility(View.GONE);
				}

				// Resetting to the placeholder before loading keeps a recycled row from showing
				// the previous doctor's avatar.
				viewHolder.doctorIcon.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.icon_doctor));
				viewHolder.doctorIcon.setTag(pic);

				// A null or empty pic skips loading and leaves the placeholder.
				if (pic != null && !pic.equals("")) {
					if (pic.indexOf("http") < 0) {
						pic = "http://image.sample.example" + pic;
					}
					// The cache key keeps only the word characters of the full URL.
					String path = pic.replaceAll("[^\\w]", "");
					Bitmap bitmap = mImageDownLoader.showCacheBitmap(path);

					if (bitmap == null) {
						final ImageView avatarView = viewHolder.doctorIcon;
						// The callback checks the view's tag against its own URL on arrival, so if
						// this row has been rebound to another doctor, the bitmap is dropped.
						avatarView.setTag(pic);
						mImageDownLoader.downloadImage(pic, null,
								new ImageDownLoader.onImageLoaderListener() {
									@Override
									public void onImageLoader(Bitmap bitmap,
											String url) {
										if (avatarView != null && bitmap != null) {
											String imageUrl = (String) avatarView
													.getTag();
											if (imageUrl != null && imageUrl.equals(url)) {
												avatarView
														.setImageBitmap(bitmap);
											}
										}
									}
								});

					} else {
						viewHolder.doctorIcon.setImageBitmap(bitmap);
					}
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	public List<Doctor> getList() {
		return list;
	}

	/**
	 * Swaps the reference only; this method does not call notifyDataSetChanged.
	 */
	public void setList(List<Doctor> list) {
		this.list = list;
	}

	/**
	 * Per-row cache of child views, attached as the row view's tag.
	 */
	class DoctorListHolder {
		ImageView doctorIcon = null;
		TextView doctorName = null;
		TextView departmentName = null;
		ImageView divider = null;
		TextView profesionalTV = null;
		TextView invitePriceTV = null;
		TextView hospitalNameTV = null;
	}

}
