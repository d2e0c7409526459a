/*
 * Lists doctors in rows showing name, title, hospital and department, summary, video, voice and
 * first-visit prices, rating, consultation count and an avatar. Each bind resets the avatar to a
 * placeholder, then paints it from the ImageDownLoader cache or starts a download. The download
 * callback paints only if the view's tag still holds the same URL. setList only swaps the list
 * reference. Binding exceptions are caught and printed, and the row is returned in whatever state
 * it had reached.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.model.Doctor;
import com.cyvonor.supplier.activity.R;
import com.cyvonor.util.ImageDownLoader;

import java.util.List;

public class DoctorFriendAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Holds the holder of the row being bound; each getView call overwrites it, so its value is
	 * meaningful only during a single bind.
	 */
	private DoctorListHolder viewHolder;
	private ImageDownLoader mImageDownLoader;

	private Context context;

	/**
	 * May be null, in which case getCount reports zero rows.
	 */
	protected List<Doctor> list = null;
	private Handler handler;

	public DoctorFriendAdapter(Context context, List<Doctor> list) {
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
			convertView = inflater.inflate(R.layout.adaptor_doctor_friend,
					null);
		}

		// The holder is found through the view's tag rather than by whether the view was just
		// inflated; a fresh view has no tag and gets a holder built and attached below.
		viewHolder = (DoctorListHolder) convertView.getTag();

		if (viewHolder == null) {
			viewHolder = new DoctorListHolder();
			viewHolder.doctorIcon = (ImageView) convertView
					.findViewById(R.id.chat_list_iv_icon);
			viewHolder.doctorName = (TextView) convertView
					.findViewById(R.id.tv_doctor_name);
			viewHolder.doctorDetail = (TextView) convertView
					.findViewById(R.id.tv_summary);
			viewHolder.departmentName = (TextView) convertView
					.findViewById(R.id.tv_hospital_info);
			viewHolder.divider = (ImageView) convertView
					.findViewById(R.id.divider_iv);
			viewHolder.profesionalTV = (TextView) convertView
					.findViewById(R.id.tv_professional);

			viewHolder.otherInfoRL = (RelativeLayout) convertView
					.findViewById(R.id.rl_other_info);

			viewHolder.rateTV = (TextView) convertView
					.findViewById(R.id.tv_rate);
			viewHolder.questionNumTV = (TextView) convertView
					.findViewById(R.id.tv_question_num);
			viewHolder.priceTV = (TextView) convertView
					.findViewById(R.id.tv_price);

			viewHolder.vedioPriceTV = (TextView) convertView
					.findViewById(R.id.tv_vedio_price);

			viewHolder.vedioPriceRL = (RelativeLayout) convertView
					.findViewById(R.id.rl_vedio_price);

			viewHolder.voicePriceTV = (TextView) convertView
					.findViewById(R.id.tv_voice_price);

			viewHolder.voicePriceRL = (RelativeLayout) convertView
					.findViewById(R.id.rl_voice_price);
			convertView.setTag(viewHolder);
		}


		// Any exception thrown while binding is printed, and the row is returned with only the
		// fields set before the exception.
		try {

			Doctor doctor = list.get(position);
			if (doctor != null) {
				viewHolder.doctorName.setText(doctor.getName());
				viewHolder.profesionalTV.setText(doctor.getProfessional() != null ? doctor
						.getProfessional() : "");
				viewHolder.departmentName.setText(doctor.getHospitalName()
						+ " " + doctor.getDepartmentName());
				// The summary gets a fixed label prefix only when a summary exists; otherwise the
				// line is blank.
				viewHolder.doctorDetail.setText((doctor.getSummary() != null ? "擅长："
						+ doctor.getSummary() : ""));

				String pic = doctor.getPic();
				// A null pic keeps the placeholder; the later null check skips the download.
				if (pic != null && pic.indexOf("http") < 0) {
					pic = "http://image.sample.example" + pic;
				}
				// The placeholder is drawn first, so a recycled row does not show the previous
				// doctor's avatar while the new one loads.
				viewHolder.doctorIcon.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.icon_doctor));
				viewHolder.doctorIcon.setTag(pic);

				// Counts how many of rating and consultation count are positive; a count of zero
				// hides the whole other-info block further down.
				int otherInfoCount = 0;
				// The video price shows only when present and above zero, and intValue drops any
				// fraction from the displayed amount.
				if (doctor.getVedioPrice() != null
						&& doctor.getVedioPrice() > 0) {
					viewHolder.vedioPriceRL.setVisibility(View.VISIBLE);
					viewHolder.vedioPriceTV.setText("¥"
							+ (doctor.getVedioPrice().intValue()));
				} else {
					viewHolder.vedioPriceRL.setVisibility(View.GONE);
				}

				// The voice price also requires the voice-available flag to equal 1; otherwise the
				// voice block is hidden.
				if (doctor.getVoiceAvail() != null
						&& doctor.getVoiceAvail() == 1
						&& doctor.getVoicePrice() != null
						&& doctor.getVoicePrice() > 0) {
					viewHolder.voicePriceRL.setVisibility(View.VISIBLE);
					viewHolder.voicePriceTV.setText("¥"
							+ (doctor.getVoicePrice().intValue()));
				} else {
					viewHolder.voicePriceRL.setVisibility(View.GONE);
				}

				// A null first-visit price shows an empty price text.
				viewHolder.priceTV.setText(doctor.getFirstVisitPrice() != null ? "¥"
						+ doctor.getFirstVisitPrice().intValue() : "");

				// An empty pic skips loading and keeps the placeholder.
				if (pic != null && !pic.equals("")) {
					if (pic.indexOf("http") < 0) {
						pic = "http://image.sample.example" + pic;
					}
					// Strips every non-word character from the full URL to form the cache key.
					String path = pic.replaceAll("[^\\w]", "");
					Bitmap bitmap = mImageDownLoader.showCacheBitmap(path);

					if (bitmap == null) {
						final ImageView avatarView = viewHolder.doctorIcon;
						// The callback compares its URL with the view's tag when the result
						// arrives, so if the row has been rebound to another doctor by then, the
						// bitmap is dropped.
						avatarView.setTag(pic);
						mImageDownLoader.downloadImage(pic, null,
								new ImageDownLoader.onImageLoaderListener() {
									@Override
									public void onImageLoader(Bitmap bitmap,
											String url) {
										if (avatarView != null && bitmap != null) {
											String imageUrl = (String) avatarView
													.getTag();
											if (url != null && url.equals(imageUrl)) {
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

				// A missing or non-positive rating shows "0.0" and does not count toward the
				// other-info block.
				if (doctor.getRate() == null || doctor.getRate() <= 0) {
					viewHolder.rateTV.setText("0.0");
				} else {
					viewHolder.rateTV.setText("" + doctor.getRate());
					otherInfoCount++;
				}

				if (doctor.getQuestionNum() == null
						|| doctor.getQuestionNum() <= 0) {
					viewHolder.questionNumTV.setText("问诊量 0");
				} else {
					otherInfoCount++;
					viewHolder.questionNumTV.setText("问诊量 "
							+ doctor.getQuestionNum());
				}

				// For example, a rating of 4.5 with no consultations gives a count of 1, so the
				// block stays visible.
				if (otherInfoCount == 0) {
					viewHolder.otherInfoRL
							.setVisibility(RelativeLayout.GONE);
				} else {
					viewHolder.otherInfoRL
							.setVisibility(RelativeLayout.VISIBLE);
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
	 * Replaces only the reference; this method does not call notifyDataSetChanged.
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
		TextView doctorDetail = null;
		ImageView divider = null;
		TextView profesionalTV = null;
		RelativeLayout otherInfoRL = null;
		TextView rateTV = null;
		TextView questionNumTV = null;
		TextView priceTV = null;
		TextView vedioPriceTV = null;
		RelativeLayout vedioPriceRL = null;
		TextView voicePriceTV = null;
		RelativeLayout voicePriceRL = null;
	}

}
