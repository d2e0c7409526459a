/*
 * Inflates the work-time bubble and shows the given content, but only when it is non-empty.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.supplier.activity.R;

public class WorktimeMsg extends RelativeLayout {
    private static final String TAG = "WorktimeMsg";
    private TextView msgTV;

    public WorktimeMsg(Context context, String content) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_worktime_msg, this);
        msgTV = (TextView)findViewById(R.id.tv_content);
        // Null or empty content keeps whatever text the layout defines.
        if (!TextUtils.isEmpty(content)){
            msgTV.setText(content);
        }
    }

}
