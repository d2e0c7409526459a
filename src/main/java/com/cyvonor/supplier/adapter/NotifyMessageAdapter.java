/*
 * Renders a list of NotifyMessage entries, choosing one of three row layouts from each item's flow
 * type: an article row with title, date, summary and a downloaded picture, a red-packet row with
 * title, content and a price tip, and a comment row with date, score text and five star images.
 * getView inflates a fresh row and a fresh ViewHolder on every call, finds the views for the
 * chosen layout, then fills them in a second switch on the same type. Article pictures go through
 * refreshImageView, which checks the ImageDownLoader cache first and otherwise starts a download
 * whose callback sets the bitmap only if the ImageView's tag still holds that URL.
 */
package com.cyvonor.supplier.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.model.NotifyMessage;
import com.cyvonor.supplier.activity.R;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.ImageDownLoader;

import java.util.List;

@SuppressLint("ViewHolder")
public class NotifyMessageAdapter extends BaseAdapter {
	
	/**
	 * Held by reference; a null list makes getCount report zero rows.
	 */
	private List<NotifyMessage> list;
	private LayoutInflater inflater;
	private Context context;
	private ImageDownLoader mImageDownLoader;
	
	public NotifyMessageAdapter(Context context,List<NotifyMessage> list) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.context = context;
		// One downloader per adapter, shared by every row's picture load.
		mImageDownLoader = new ImageDownLoader(context);
	}

	@Override
	public int getCount() {
		if(list!=null){
			return list.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Assumes position is below getCount, so the list must be non-null here.
		final NotifyMessage item = list.get(position);
		
		// A flow type other than the three matched ones keeps 0 and renders with the article
		// layout; getFlowType must not return null, since equals is called on it.
		int viewType = 0;//图文链接
		if(item.getFlowType().equals("article")){
			viewType = 0;
		}else if(item.getFlowType().equals("luckyMoney")){//红包
			viewType = 1;
		}else if(item.getFlowType().equals("comment")){//评论
			viewType = 2;
		}
		
		
		// The holder lives only for this call and is never attached as a tag, so nothing carries
		// over between rows.
		ViewHolder holder = new ViewHolder();
		
		switch (viewType) {
		case 0:
			// convertView is always replaced by a new inflation, so each row starts from the
			// layout's own default images and text, which the star logic below relies on.
			convertView = inflater.inflate(R.layout.adaptor_notify_message_news_pic, null);
			holder.titleTV = (TextView) convertView.findViewById(R.id.tv_news_title);
			holder.timeTV = (TextView) convertView.findViewById(R.id.tv_news_time);
			holder.picIV = (ImageView) convertView.findViewById(R.id.iv_news_pic);
			holder.contentTV = (TextView) convertView.findViewById(R.id.tv_content);
			break;
		case 1:
			convertView = inflater.inflate(R.layout.adaptor_notify_message_lucky, null);
			holder.titleTV = (TextView) convertView.findViewById(R.id.tv_news_title);
			holder.contentTV = (TextView) convertView.findViewById(R.id.tv_content);
			holder.rateTV = (TextView) convertView.findViewById(R.id.tv_rate);
			break;
		case 2:
			convertView = inflater.inflate(R.layout.adaptor_notify_message_comment, null);
			holder.timeTV = (TextView) convertView.findViewById(R.id.tv_times);
			holder.contentTV = (TextView) convertView.findViewById(R.id.tv_content);
			holder.start1IV = (ImageView) convertView.findViewById(R.id.iv_star1);
			holder.start2IV = (ImageView) convertView.findViewById(R.id.iv_star2);
			holder.start3IV = (ImageView) convertView.findViewById(R.id.iv_star3);
			holder.start4IV = (ImageView) convertView.findViewById(R.id.iv_star4);
			holder.start5IV = (ImageView) convertView.findViewById(R.id.iv_star5);
			holder.rateTV = (TextView) convertView.findViewById(R.id.tv_rate);
			break;

		default:
			break;
		}
		
		switch (viewType) {
		case 0:
			String title = item.getTitle();
			// Titles longer than 21 characters are cut, so a 30-character title shows its first 21
			// characters followed by "...".
			if(item.getTitle().length()>21){
				title  = title.substring(0, 21)+"...";
			}
			holder.titleTV.setText(title);
			
			// Keeps the first ten characters of createdOn; a shorter or null value throws here.
			String createAtTime = item.getCreatedOn().substring(0,10);
			holder.timeTV.setText(createAtTime);
			
			// The summary falls back to the content; when both are empty the content view is
			// hidden.
			String _sumary = item.getSumary();
			if(TextUtils.isEmpty(_sumary)){
				_sumary = item.getContent();
			}
			if(TextUtils.isEmpty(_sumary)){
				holder.contentTV.setVisibility(View.GONE);
			}else{
				if(_sumary==null){_sumary="";}
				// Same cut as the title but at 50 characters, so a 60-character summary shows 50
				// characters plus "...".
				if(_sumary.length()>50){
					_sumary = _sumary.substring(0,50)+"...";
				}
				holder.contentTV.setText(_sumary);
			}
			try {
				if(!TextUtils.isEmpty(item.getPic())){
					// The stored pic value is a path appended to a fixed host prefix; the full
					// string is both the download URL and the tag checked in the callback.
					String pic = "http://image.example"+item.getPic();
					refreshImageView(holder.picIV, pic);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 1:
			// A null title and a null price tip fall back to a fixed label and to empty text; the
			// content is set as is.
			holder.titleTV.setText(item.getTitle()!=null?item.getTitle():"红包奖励");
			holder.contentTV.setText(item.getContent());
			holder.rateTV.setText(item.getPriceTip()!=null?item.getPriceTip():"");			
			break;
		case 2:
			// A null or negative rate counts as 0.
			Integer rate = 0;
			if(item.getRate()!=null && item.getRate()>=0){
				rate = item.getRate();
			}
			
			
			String _createAtTime = item.getCreatedOn().substring(0,10);
			holder.timeTV.setText(_createAtTime);
			
			holder.rateTV.setText(rate+"分");
			holder.contentTV.setText(item.getContent());
			
			// Starting from the layout's star images, 5 minus rate images are swapped to
			// icon_xingxing from star5 downwards: rate 5 or more changes none, rate 3 changes
			// star5 and star4, rate 0 changes all five.
			if(rate>=5){
			}else if(rate>=4){
				holder.start5IV.setImageResource(R.drawable.icon_xingxing);
			}else if(rate>=3){
				holder.start5IV.setImageResource(R.drawable.icon_xingxing);
				holder.start4IV.setImageResource(R.drawable.icon_xingxing);
			}else if(rate>=2){
				holder.start5IV.setImageResource(R.drawable.icon_xingxing);
				holder.start4IV.setImageResource(R.drawable.icon_xingxing);
				holder.start3IV.setImageResource(R.drawable.icon_xingxing);
			}else if(rate>=1){
				holder.start5IV.setImageResource(R.drawable.icon_xingxing);
				holder.start4IV.setImageResource(R.drawable.icon_xingxing);
				holder.start3IV.setImageResource(R.drawable.icon_xingxing);
				holder.start2IV.setImageResource(R.drawable.icon_xingxing);
			}else if(rate>=0){
				holder.start5IV.setImageResource(R.drawable.icon_xingxing);
				holder.start4IV.setImageResource(R.drawable.icon_xingxing);
				holder.start3IV.setImageResource(R.drawable.icon_xingxing);
				holder.start2IV.setImageResource(R.drawable.icon_xingxing);
				holder.start1IV.setImageResource(R.drawable.icon_xingxing);
			}
			
			break;
		default:
			break;
		}
		
		return convertView;
	}
	
	/**
	 * Covers every layout; each layout fills only the fields it uses and the rest stay null.
	 */
	private class ViewHolder{
		TextView titleTV;//标题
		TextView timeTV;//时间
		ImageView picIV;//图文内的图片
		TextView contentTV;//内容
		TextView nicknameTV;//昵称
		RelativeLayout viewDetailRL;//查看详情
		ImageView start1IV;//评分图片
		ImageView start2IV;//评分图片
		ImageView start3IV;//评分图片
		ImageView start4IV;//评分图片
		ImageView start5IV;//评分图片
		TextView rateTV;//评分数字
	}
	
	
	
	
	public void refreshImageView(ImageView avatarView , String url){
		// The cache key is the URL with every non-word character removed, e.g. "a/b-1.jpg" becomes
		// "ab1jpg", so URLs differing only in punctuation share one cache entry.
		String _url = url.replaceAll("[^\\w]", "");
		Bitmap _bitmap = mImageDownLoader.showCacheBitmap(_url);
		if(_bitmap == null){
			// The tag records the requested URL so the asynchronous callback can tell whether this
			// view still wants that image.
			avatarView.setTag(url);
			// A default bitmap is read from resources and handed to the downloader together with
			// the URL.
			Bitmap defaultbmp = BitmapUtil.ReadBitmapById(context, R.drawable.index_news_default);
			mImageDownLoader.downloadImage(url, defaultbmp, 
				new ImageDownLoader.onImageLoaderListener() {
					@Override
					public void onImageLoader(Bitmap avatar, String imageUrl) {
						if(avatarView!=null && avatar!=null){
							// Sets the bitmap only when the tag equals the URL the callback
							// reports; the tag is non-null because it was set before the download
							// began.
							if(avatarView.getTag().equals(imageUrl)){
								avatarView.setImageBitmap(avatar);
							}
						}
				}
			});
		}else{
			avatarView.setImageBitmap(_bitmap);
		}
	}
	
	

}
