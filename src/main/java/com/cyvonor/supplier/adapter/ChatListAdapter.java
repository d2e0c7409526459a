/*
 * Binds a list of conversation entries to chat-list rows, each split into a left part and a right
 * part. Rows are inflated once and then recycled through a holder kept in the row's tag. Each bind
 * stretches the left part to full size, sizes the right part to its content, and wires the right
 * part's click to the registered listener with the row's position. The constructor puts a default
 * avatar into the shared ImageCache if none is there yet.
 */
package com.cyvonor.supplier.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.model.Patient;
import com.cyvonor.supplier.activity.R;
import com.cyvonor.util.ImageCache;

import java.util.HashMap;
import java.util.List;

public class ChatListAdapter extends BaseAdapter {

    /**
     * Caches a row's child views in the row tag so recycled rows skip findViewById; getView fills
     * in only the two halves.
     */
    static class ChatListHolder {
        RelativeLayout leftItem = null; // 左半部分布局
        RelativeLayout rightItem = null; // 右半部分布局
        // 左半部分
        ImageView doctorIcon = null; // 头像
        TextView lastTimeTV = null; // 收发时间
        TextView lastMessageTV = null; // 最后一条消息
        TextView doctorNameTV = null; // 医生名字
        TextView userInfoTV = null; // 用户基本信息
        ImageView newMessageIcon = null; // 上次查看后是否有新信息
        ImageView divider = null; // 头像的分割线
    }

    private Context context;
    private LayoutInflater inflater;
    private List<Object> conversationList;
    private Handler handler;
    HashMap<String, Patient> patientMap;

    // 右侧点击回调
    private onRightItemClickListener mListener = null;

    // 接口
    public interface onRightItemClickListener {
        void onRightItemClick(View v, int position);
    }

    public ChatListAdapter(Context context, List<Object> conversationList, HashMap<String, Patient> patientMap,
                           Handler hand) {
        this.context = context;
        this.conversationList = conversationList;
        this.handler = hand;
        this.patientMap = patientMap;

        // The default avatar is decoded only when the process-wide cache lacks the "defaultIcon"
        // key, so adapters share one bitmap.
        if (ImageCache.getInstance().getBitmap("defaultIcon") == null) {
            ImageCache.getInstance().save("defaultIcon",
                    BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_man));
        }
    }

    @Override
    public int getCount() {
        // The list is held by reference, so the caller's later changes appear once the list view
        // is refreshed.
        return conversationList.size();
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup arg2) {
        ChatListHolder holder = null;
        if (convertView == null) {
            holder = new ChatListHolder();
            // Passing the parent with attachToRoot false applies the parent's layout params while
            // leaving attachment to the list view.
            convertView = LayoutInflater.from(context).inflate(R.layout.adaptor_chatlist, arg2, false);

            holder.leftItem = (RelativeLayout) convertView.findViewById(R.id.item_left);
            holder.rightItem = (RelativeLayout) convertView.findViewById(R.id.item_right);

            convertView.setTag(holder);
        } else {
            holder = (ChatListHolder) convertView.getTag();
        }

        // 设置左侧的宽高属性(全屏)
        LinearLayout.LayoutParams layoutLinearParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        // Params are set again on every bind, so recycled rows get the same sizing as new ones.
        holder.leftItem.setLayoutParams(layoutLinearParams);

        // 设置右侧的宽高属性(根据按钮的大小变化)
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
        holder.rightItem.setLayoutParams(layoutParams);

        // 设置删除点击事件
        holder.rightItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onRightItemClick(v, position);
                }
            }
        });

        return convertView;
    }

    // 设置右侧点击回调
    public void setOnRightItemClickListener(onRightItemClickListener listener) {
        // Passing null is allowed; right-part clicks are then ignored.
        mListener = listener;
    }
}
