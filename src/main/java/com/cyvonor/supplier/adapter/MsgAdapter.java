/*
 * Shows push messages in a list using one of three layouts. When `showDetail` is 0, every message
 * gets the compact summary layout. Otherwise, "comment" messages get a rating layout and all other
 * messages get a detail layout. Each `getView` call inflates a fresh view of the chosen layout and
 * builds a `ViewHolder` for it. It then parses `createdOn` into a `Date` and fills that layout's
 * fields.
 */
package com.cyvonor.supplier.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvonor.model.PushMessage;
import com.cyvonor.supplier.activity.R;
import com.cyvonor.util.TimeUtils;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;

import java.util.Date;
import java.util.List;

public class MsgAdapter extends BaseAdapter{
    /**
     * 0 selects the summary layout for every row, and any other value chooses the layout by
     * message type.
     */
    private int showDetail = 0;
    /**
     * Held by reference, so the caller's later edits show after `notifyDataSetChanged`.
     */
    private List<PushMessage> mList;
    private Context context;
    private ViewHolder viewHolder;
    private LayoutInflater inflater;

    public MsgAdapter(Context context, List<PushMessage> list, int showDetail) {
        inflater = LayoutInflater.from(context);
        this.mList = list;
        this.context = context;
        this.showDetail = showDetail;
    }

    @Override
    public int getCount() {
        if(mList != null)
            return mList.size();
        return 0;
    }

    @Override
    public PushMessage getItem(int position) {
        // No null check: the list view calls this only for positions below `getCount`.
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // One type is reported for three layouts. That has no effect on which layout a row gets,
        // because `getView` below ignores the recycled view.
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PushMessage msg = mList.get(position);
        // Layout codes: 0 is the summary, 1 the detail view and 2 the comment rating.
        int layout = 0;
        if(showDetail == 0){
            layout = 0;
        }else{
            if("comment".equals(msg.getMessageType())){
                layout = 2;
            }else {
                layout = 1;
            }

        }
        // 每次都新建视图，不复用 convertView（布局可能不同）
        if(layout == 0) {
            convertView = inflater.inflate(R.layout.adapter_msg, null);
        }else if(layout == 2){
            convertView = inflater.inflate(R.layout.adaptor_msg_comment, null);
        }else {
            convertView = inflater.inflate(R.layout.adaptor_msg_detail, null);
        }

        // The view was just inflated, so its tag is empty and a new holder is always built for the
        // chosen layout.
        viewHolder = (ViewHolder) convertView.getTag();
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            if(layout == 0) {
                viewHolder.contentTV = (TextView) convertView.findViewById(R.id.tv_desc);
                viewHolder.timeTV = (TextView)convertView.findViewById(R.id.tv_news_time);
            }else if(layout == 2){
                viewHolder.timeTV = (TextView)convertView.findViewById(R.id.tv_news_time);
                viewHolder.msgTypeNameTV = (TextView)convertView.findViewById(R.id.tv_msg_type_name);
                viewHolder.contentTV = (TextView)convertView.findViewById(R.id.tv_content);
                viewHolder.msgTypeIV = (ImageView)convertView.findViewById(R.id.iv_msg_type);
                viewHolder.start1IV = (ImageView)convertView.findViewById(R.id.iv_star1);
                viewHolder.start2IV = (ImageView)convertView.findViewById(R.id.iv_star2);
                viewHolder.start3IV = (ImageView)convertView.findViewById(R.id.iv_star3);
                viewHolder.start4IV = (ImageView)convertView.findViewById(R.id.iv_star4);
                viewHolder.start5IV = (ImageView)convertView.findViewById(R.id.iv_star5);
                viewHolder.rateTV = (TextView)convertView.findViewById(R.id.tv_rate);

            }else {
                viewHolder.timeTV = (TextView)convertView.findViewById(R.id.tv_news_time);
                viewHolder.msgTypeNameTV = (TextView)convertView.findViewById(R.id.tv_msg_type_name);
                viewHolder.msgTitleTV = (TextView)convertView.findViewById(R.id.tv_msg_title);
                viewHolder.contentTV = (TextView)convertView.findViewById(R.id.tv_content);
                viewHolder.msgTypeIV = (ImageView)convertView.findViewById(R.id.iv_msg_type);
                viewHolder.viewDetailLL = (LinearLayout) convertView.findViewById(R.id.ll_view_detail);
            }
            convertView.setTag(viewHolder);
        }

        // The parsed time feeds `format3` in the summary layout and `format` in the other two.
        Date createTime = UtilDate.stringToDate(msg.getCreatedOn(), UtilDate.SOMEDATEANDTIME_EN);
        if(layout == 0) {
            String messageContent = msg.getSummary();
            viewHolder.contentTV.setText(messageContent + "");
            viewHolder.timeTV.setText(TimeUtils.format3(createTime));
        }else if(layout == 2){
            viewHolder.timeTV.setText(TimeUtils.format(createTime));
            viewHolder.msgTypeNameTV.setText(msg.getMessageTitle());
            viewHolder.contentTV.setText(msg.getContent());

            // Stays 0 if the message has no ext, if ext has no integer "rate", or if reading it
            // throws. Negative values are then clamped to 0.
            Integer rate = 0;
            try {
                rate = msg.getExt().getInt("rate");
            } catch (Exception e) {

            }
            if(rate == null || rate < 0)
                rate = 0;
            viewHolder.rateTV.setText(rate + "分");
            // The `icon_xingxing` image is set on 5 - rate stars, counting down from the fifth.
            // Example: rate 3 sets it on star4 and star5, while star1 to star3 keep the layout's
            // image. A rate of 5 or more changes no star.
            if(rate < 5){
                if(rate >= 4){
                    viewHolder.start5IV.setImageResource(R.drawable.icon_xingxing);
                }else if(rate >= 3){
                    viewHolder.start5IV.setImageResource(R.drawable.icon_xingxing);
                    viewHolder.start4IV.setImageResource(R.drawable.icon_xingxing);
                }else if(rate >= 2){
                    viewHolder.start5IV.setImageResource(R.drawable.icon_xingxing);
                    viewHolder.start4IV.setImageResource(R.drawable.icon_xingxing);
                    viewHolder.start3IV.setImageResource(R.drawable.icon_xingxing);
                }else if(rate >= 1){
                    viewHolder.start5IV.setImageResource(R.drawable.icon_xingxing);
                    viewHolder.start4IV.setImageResource(R.drawable.icon_xingxing);
                    viewHolder.start3IV.setImageResource(R.drawable.icon_xingxing);
                    viewHolder.start2IV.setImageResource(R.drawable.icon_xingxing);
                }else if(rate >= 0){
                    viewHolder.start5IV.setImageResource(R.drawable.icon_xingxing);
                    viewHolder.start4IV.setImageResource(R.drawable.icon_xingxing);
                    viewHolder.start3IV.setImageResource(R.drawable.icon_xingxing);
                    viewHolder.start2IV.setImageResource(R.drawable.icon_xingxing);
                    viewHolder.start1IV.setImageResource(R.drawable.icon_xingxing);
                }
            }
        }else {
            viewHolder.timeTV.setText(TimeUtils.format(createTime));
            viewHolder.msgTypeNameTV.setText(msg.getMessageTitle());
            viewHolder.msgTitleTV.setText(msg.getTitle());
            viewHolder.contentTV.setText(msg.getContent());
            // Blank content hides its text view, so the detail row shrinks to title and time.
            if(UtilString.isBlank(msg.getContent())){
                viewHolder.contentTV.setVisibility(View.GONE);
            }else{
                viewHolder.contentTV.setVisibility(View.VISIBLE);
            }
            String messageType = msg.getMessageType();
            // A null type becomes "", so the `equals` calls below cannot throw and the message
            // falls through to the default icon.
            if(messageType == null)
                messageType = "";
            // Any type not listed here gets the notices icon. "withdraw" and "reward" share one
            // icon.
            if(messageType.equals("drugShortage")){
                viewHolder.msgTypeIV.setImageDrawable(context.getResources().getDrawable(R.drawable.ico_queyao3x));
            }else if(messageType.equals("express")){
                viewHolder.msgTypeIV.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_express3x));
            }else if(messageType.equals("withdraw") || messageType.equals("reward")){
                viewHolder.msgTypeIV.setImageDrawable(context.getResources().getDrawable(R.drawable.ico_withdraw3x));
            }else if(messageType.equals("addFriendRequest")){
                viewHolder.msgTypeIV.setImageDrawable(context.getResources().getDrawable(R.drawable.ico_verification3x));
            }else{
                viewHolder.msgTypeIV.setImageDrawable(context.getResources().getDrawable(R.drawable.ico_notices3x));
            }

            // Set only in the detail layout. "CommonPushMsg" messages hide the view-detail area,
            // and every other type shows it.
            if(viewHolder.viewDetailLL != null){
                if(messageType.equals("CommonPushMsg")){
                    viewHolder.viewDetailLL.setVisibility(View.GONE);
                }else{
                    viewHolder.viewDetailLL.setVisibility(View.VISIBLE);
                }
            }
        }

        return convertView;
    }

    /**
     * Which fields are filled depends on the layout the holder was built for. The summary layout
     * fills only `contentTV` and `timeTV`.
     */
    class ViewHolder {
        ImageView msgTypeIV = null;
        TextView msgTypeNameTV = null;
        TextView msgTitleTV = null;
        TextView contentTV = null;
        TextView timeTV = null;
        TextView nicknameTV = null;
        LinearLayout viewDetailLL = null;
        ImageView start1IV;
        ImageView start2IV;
        ImageView start3IV;
        ImageView start4IV;
        ImageView start5IV;
        TextView rateTV;
    }
}
