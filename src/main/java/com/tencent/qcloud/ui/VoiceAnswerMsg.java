/*
 * Inflates a voice-answer bubble and sets its message only when the text is non-empty. The getters
 * expose the inflated message and play views so callers can act on them after construction.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.supplier.activity.R;

public class VoiceAnswerMsg extends RelativeLayout {
    private static final String TAG = "VoiceAnswerMsg";
    private TextView msgTV;
    private ImageView playIV;

    public VoiceAnswerMsg(Context context, String msg) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_voice_answer_msg, this);
        msgTV = (TextView)findViewById(R.id.tv_msg);
        playIV = (ImageView)findViewById(R.id.iv_play);

        // Empty or null text leaves the layout's default message in place.
        if (!TextUtils.isEmpty(msg)) {
            msgTV.setText(msg);
        }
    }

    public TextView getMsgTV() {
        return msgTV;
    }

    public void setMsgTV(TextView msgTV) {

    }

    /**
     * Returns the play icon view found in the inflated layout.
     */
    public ImageView getPlayIV() {
        return playIV;
    }

    public void setPlayIV(ImageView playIV) {

    }
}
