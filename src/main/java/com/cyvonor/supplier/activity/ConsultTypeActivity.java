/*
 * Shows a picker of up to three consultation types, text, voice and video, each with its price,
 * and returns the choice to the caller. onCreate reads availability flags and price strings from
 * the launching Intent, and a row is shown only when its flag is 1. Tapping a row or the close row
 * finishes with RESULT_OK and the same Intent carrying "content" set to "consult", "voice",
 * "vedio" or "" for close.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.tsz.afinal.annotation.view.ViewInject;

public class ConsultTypeActivity extends BaseActivity {
    private Context context;
    private LayoutInflater inflater;
    private Intent intent;

    /**
     * 问诊类型
     */
    @ViewInject(click = "click", id = R.id.rl_consult)
    private RelativeLayout consultRL;
    //问诊价格
    @ViewInject(id = R.id.tv_consult_price)
    private TextView consultPriceTV;

    /**
     * 语音通话
     */
    @ViewInject(click = "click", id = R.id.rl_voice)
    private RelativeLayout voiceRL;
    //语音通话价格
    @ViewInject(id = R.id.tv_voice_price)
    private TextView voicePriceTV;

    /**
     * 视频通话
     */
    @ViewInject(click = "click", id = R.id.rl_vedio)
    private RelativeLayout vedioRL;
    //视频通话价格
    @ViewInject(id = R.id.tv_vedio_price)
    private TextView vedioPriceTV;

    @ViewInject(click = "click", id = R.id.rl_close)
    private RelativeLayout closeRL;

    /**
     * A flag of 1 shows its row; any other value, including the default 0 when the extra is
     * absent, hides it.
     */
    private int consultAvail, voiceAvail, vedioAvail;
    private String consultPrice, vedioPrice, voicePrice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_consult_type);
        // Stretches the window to fill the screen whatever size the theme would give it.
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        inflater = LayoutInflater.from(this);
        // Kept so afterSelected can reuse it as the result, which sends the original extras back
        // along with "content".
        intent = this.getIntent();
        consultAvail = intent.getIntExtra("consultAvail", 0);
        voiceAvail = intent.getIntExtra("voiceAvail", 0);
        vedioAvail = intent.getIntExtra("vedioAvail", 0);
        consultPrice = intent.getStringExtra("consultPrice");
        vedioPrice = intent.getStringExtra("vedioPrice");
        voicePrice = intent.getStringExtra("voicePrice");

        if (consultAvail == 1) {
            consultRL.setVisibility(View.VISIBLE);
            consultPriceTV.setText(consultPrice);
        } else {
            consultRL.setVisibility(View.GONE);
        }

        if (voiceAvail == 1) {
            voiceRL.setVisibility(View.VISIBLE);
            voicePriceTV.setText(voicePrice);
        } else {
            voiceRL.setVisibility(View.GONE);
        }

        if (vedioAvail == 1) {
            vedioRL.setVisibility(View.VISIBLE);
            vedioPriceTV.setText(vedioPrice);
        } else {
            vedioRL.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        return super.onTouchEvent(event);
    }

    public void click(View v) {
        switch (v.getId()) {
            case R.id.rl_vedio:
                afterSelected("vedio");
                break;
            case R.id.rl_voice:
                afterSelected("voice");
                break;
            case R.id.rl_consult:
                afterSelected("consult");
                break;
            case R.id.rl_close:
                afterSelected("");
                break;
        }
    }

    /**
     * overridePendingTransition is called right after finish so the closing uses the slide
     * animations instead of the default.
     */
    private void afterSelected(String selectedContent) {
        intent.putExtra("content", selectedContent);
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.activity_open_from_bottom,
                R.anim.activity_close_from_top);
    }

    /**
     * Only calls through; leaving by the system back key skips afterSelected, so the caller gets
     * RESULT_CANCELED and no custom animation.
     */
    @Override
    public void finish() {
        super.finish();
    }
}
