/*
 * Shows CommentBean reviews as rows with a date, nickname, numeric rating, comment text and a bar
 * of five star icons. Each row view is inflated once and reused through a ViewHolder tag. On every
 * bind the stars are first reset to the drawables captured at inflation. Trailing stars are then
 * swapped for a second icon according to the rating.
 */
package com.cyvonor.supplier.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonor.model.CommentBean;
import com.cyvonor.supplier.activity.R;
import com.cyvonor.util.UtilString;

import java.util.List;

public class CommentAdapter extends BaseAdapter {
	
	private LayoutInflater inflater;
	private List<CommentBean> commentList;
	
	/**
	 * The list is stored by reference under the name commentList.
	 */
	public CommentAdapter(Context context,List<CommentBean> commentList){
		this.inflater = LayoutInflater.from(context);
		this.commentList = commentList;
	}
	
	@Override
	public int getCount() {
		if(commentList != null){
			return commentList.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position, so callers must read beans from their own list.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		
		if(convertView == null){
			convertView = inflater.inflate(R.layout.adapter_commens, null);
			viewHolder = new ViewHolder();
			viewHolder.dateTV = (TextView) convertView.findViewById(R.id.date_tv);
			viewHolder.nicknameTV = (TextView) convertView.findViewById(R.id.tv_nickname);
			viewHolder.rateTV = (TextView) convertView.findViewById(R.id.rate_tv);
			viewHolder.commentTV = (TextView) convertView.findViewById(R.id.comment_tv);
			viewHolder.startIV1 = (ImageView)convertView.findViewById(R.id.iv_star1);
			viewHolder.startIV2 = (ImageView)convertView.findViewById(R.id.iv_star2);
			viewHolder.startIV3 = (ImageView)convertView.findViewById(R.id.iv_star3);
			viewHolder.startIV4 = (ImageView)convertView.findViewById(R.id.iv_star4);
			viewHolder.startIV5 = (ImageView)convertView.findViewById(R.id.iv_star5);
			// Remembers each star's drawable as the layout supplied it, so a recycled row can be
			// restored to five full stars before its rating is applied.
			viewHolder.fullStars = new Drawable[] { viewHolder.startIV1.getDrawable(), viewHolder.startIV2.getDrawable(),
					viewHolder.startIV3.getDrawable(), viewHolder.startIV4.getDrawable(), viewHolder.startIV5.getDrawable() };
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		CommentBean item = commentList.get(position);
		if (!UtilString.isBlank(item.getCreatedOn())) {
			// Shows only the first ten characters of the creation time; a blank value clears the
			// field.
			viewHolder.dateTV.setText(item.getCreatedOn().substring(0, 10));
		} else {
			viewHolder.dateTV.setText("");
		}
		viewHolder.nicknameTV.setText(item.getNickName());
		// The rating is printed as returned, followed by the score suffix.
		viewHolder.rateTV.setText(item.getRate() + "分");
		viewHolder.commentTV.setText(item.getContent());
		
		// Resetting all five stars first is needed because a recycled row may still show icons
		// replaced for a lower-rated comment.
		viewHolder.startIV1.setImageDrawable(viewHolder.fullStars[0]);
		viewHolder.startIV2.setImageDrawable(viewHolder.fullStars[1]);
		viewHolder.startIV3.setImageDrawable(viewHolder.fullStars[2]);
		viewHolder.startIV4.setImageDrawable(viewHolder.fullStars[3]);
		viewHolder.startIV5.setImageDrawable(viewHolder.fullStars[4]);
		//评分越低，从第五颗起替换的星星图标越多
		if (item.getRate() >= 5.0) {
			
		} else if (item.getRate() >= 4.0) {
			// The thresholds are tested from the top and only the first match runs. A rate of 3.5
			// fails 5.0 and 4.0, matches 3.0, and replaces stars four and five. A rate of 5 or
			// more replaces none, and a negative rate matches no branch and keeps all five as
			// reset.
			viewHolder.startIV5.setImageResource(R.drawable.icon_xingxing);
		} else if (item.getRate() >= 3.0) {
			viewHolder.startIV5.setImageResource(R.drawable.icon_xingxing);
			viewHolder.startIV4.setImageResource(R.drawable.icon_xingxing);
		} else if (item.getRate() >= 2.0) {
			viewHolder.startIV5.setImageResource(R.drawable.icon_xingxing);
			viewHolder.startIV4.setImageResource(R.drawable.icon_xingxing);
			viewHolder.startIV3.setImageResource(R.drawable.icon_xingxing);
		} else if (item.getRate() >= 1.0) {
			viewHolder.startIV5.setImageResource(R.drawable.icon_xingxing);
			viewHolder.startIV4.setImageResource(R.drawable.icon_xingxing);
			viewHolder.startIV3.setImageResource(R.drawable.icon_xingxing);
			viewHolder.startIV2.setImageResource(R.drawable.icon_xingxing);
		} else if (item.getRate() >= 0) {
			viewHolder.startIV5.setImageResource(R.drawable.icon_xingxing);
			viewHolder.startIV4.setImageResource(R.drawable.icon_xingxing);
			viewHolder.startIV3.setImageResource(R.drawable.icon_xingxing);
			viewHolder.startIV2.setImageResource(R.drawable.icon_xingxing);
			viewHolder.startIV1.setImageResource(R.drawable.icon_xingxing);
		}
		
		return convertView;
	}
	
	/**
	 * Per-row view cache, holding the star drawables captured when the row was inflated.
	 */
	static class ViewHolder {
		TextView dateTV;
		TextView nicknameTV;
		TextView rateTV;
		TextView commentTV;
		ImageView startIV1;
		ImageView startIV2;
		ImageView startIV3;
		ImageView startIV4;
		ImageView startIV5;
		Drawable[] fullStars;
	}

}
