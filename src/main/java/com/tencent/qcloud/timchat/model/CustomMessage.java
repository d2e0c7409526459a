/*
 * Wraps an instant-messaging message whose first element is a custom element. It reads that
 * element's data bytes as JSON to decide whether the message is a typing status, and its ext bytes
 * as JSON to decide how the message is drawn in the chat list. showMessage takes one of two paths.
 * Ext with a pushType, or with one of a fixed list of businessType values, gets a card view
 * (prescription, quoted order, pushed image, pushed news) or a plain summary; anything else
 * becomes text built by getString and parseCustomContent. Tapping a card starts a detail activity
 * through the goto helpers. Voice playback reports its state through MyHandler, which calls
 * clickPlay, clickStop or downloading.
 */
package com.tencent.qcloud.timchat.model;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.SupplierApplication;
import com.cyvonor.supplier.activity.BalanceDetailActivity;
import com.cyvonor.supplier.activity.ConsultCommentAddActivity;
import com.cyvonor.supplier.activity.ConsultRewardAddActivity;
import com.cyvonor.supplier.activity.DoctorFriendDetailActivity;
import com.cyvonor.supplier.activity.DoctorStoreSelectActivity;
import com.cyvonor.supplier.activity.InquiryDetailActivity;
import com.cyvonor.supplier.activity.MedicalServiceDetailActivity;
import com.cyvonor.supplier.activity.MedicineInquiryDetailActivity;
import com.cyvonor.supplier.activity.PrescribeHistoryDetailActivity;
import com.cyvonor.supplier.activity.QuotedOrderDetailActivity;
import com.cyvonor.supplier.activity.R;
import com.cyvonor.supplier.activity.ReferralRecordDetailActivity;
import com.cyvonor.supplier.activity.VeidoOrderDetailActivity;
import com.cyvonor.supplier.activity.VoiceOrderDetailActivity;
import com.cyvonor.supplier.activity.WebViewActivity;
import com.cyvonor.thirdparty.zoomimage.PictureShowActivity;
import com.cyvonor.util.FileUtil;
import com.cyvonor.util.UtilString;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMMessage;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;
import com.tencent.qcloud.timchat.utils.MediaUtil;
import com.tencent.qcloud.ui.CommonMsg;
import com.tencent.qcloud.ui.MedicalRecordMsg;
import com.tencent.qcloud.ui.PrescriptionMsg;
import com.tencent.qcloud.ui.PushImageMsg;
import com.tencent.qcloud.ui.PushNewsMsg;
import com.tencent.qcloud.ui.VoiceAnswerMsg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomMessage extends Message {

    private String TAG = getClass().getSimpleName();
    /**
     * userAction code that marks a typing-status payload, both when the Type constructor builds
     * one and when parse reads one.
     */
    private final int TYPE_TYPING = 14;

    /**
     * Set by parse: TYPING while the sender is typing, INVALID for the end-of-typing status, VALID
     * for every other payload, including empty or unparsable data.
     */
    public enum Type {
        TYPING,
        INVALID,
        VALID,
    }

    /**
     * Holds the actionParam of a typing payload; parse assigns it only for userAction TYPE_TYPING.
     */
    private String data;
    /**
     * When non-empty, showMessage puts it in front of the fallback text, ahead of the leading
     * space added when no element is custom.
     */
    private String desc;
    /**
     * Sender id of a received message; the medicine-inquiry and drug-store launchers pass it on as
     * an account number.
     */
    private String identity;
    /**
     * The custom element's ext bytes decoded as UTF-8. Every classifier and showMessage parse it
     * as JSON again on each call. It stays null for messages built with the Type constructor, so
     * all those checks return false.
     */
    private String extData;
    private MediaPlayer mediaPlayer;
    private Type type;
    /**
     * Assigned on each showMessage call; clickPlay and clickStop read resources and show toasts
     * through it, so they rely on showMessage having run first.
     */
    private Context context;
    /**
     * Created in both constructors. Playback callbacks from MediaUtil and the download callback
     * reach the UI methods by posting to it instead of touching views directly.
     */
    private MyHandler handler;
    /**
     * Set true by clickPlay and false by clickStop, so it mirrors the playback state last shown.
     */
    private boolean playing = false;
    /**
     * View whose label and icon show playback progress; the three UI methods do nothing while it
     * is null.
     */
    private VoiceAnswerMsg voiceAnswerMsg = null;

    /**
     * What codes understood by MyHandler: SHOW_PLAY, SHOW_STOP and SHOW_DOWNLOAD each map to one
     * UI method.
     */
    private static final int SHOW_PLAY = 1;
    private static final int SHOW_STOP = 2;
    private static final int SHOW_DOWNLOAD = 3;

    /**
     * Holds the message only through a weak reference, so a queued status update does not keep the
     * message alive. Each known what code calls one UI method; other codes are ignored.
     */
    static class MyHandler extends Handler {
        WeakReference<CustomMessage> mActivity;

        MyHandler(CustomMessage activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            CustomMessage activity = mActivity.get();
            switch (msg.what) {
                case SHOW_PLAY:
                    activity.clickPlay();
                    break;
                case SHOW_STOP:
                    activity.clickStop();
                    break;
                case SHOW_DOWNLOAD:
                    activity.downloading();
                    break;
            }
        }

    }

    /**
     * Shows the loading label while the audio file is fetched; playVoice posts SHOW_DOWNLOAD just
     * before it starts downloadFile.
     */
    private void downloading() {
        if (voiceAnswerMsg != null) voiceAnswerMsg.getMsgTV().setText("正在加载语音文件");
    }

    /**
     * Marks playback stopped and shows the replay prompt with the play icon. If the view has no
     * text view, it shows the same prompt as a short toast instead.
     */
    private void clickStop() {
        if (voiceAnswerMsg != null) {
            playing = false;
            if (voiceAnswerMsg.getMsgTV() != null) {
                voiceAnswerMsg.getMsgTV().setText("点击重新播放");
                voiceAnswerMsg.getPlayIV().setImageDrawable(context.getResources().getDrawable(R.drawable.icon_bofang_touming));
            } else {
                Toast.makeText(context, "点击重新播放", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Counterpart of clickStop: it marks playback running and shows the playing label with the
     * stop icon, or a toast when there is no text view.
     */
    private void clickPlay() {
        if (voiceAnswerMsg != null) {
            playing = true;
            if (voiceAnswerMsg.getMsgTV() != null) {
                voiceAnswerMsg.getMsgTV().setText("播放中");
                voiceAnswerMsg.getPlayIV().setImageDrawable(context.getResources().getDrawable(R.drawable.icon_tingzhi));
            } else {
                Toast.makeText(context, "播放中", Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Constructor for received messages. Element 0 must be a TIMCustomElem, since it is cast
     * without a check. Ext is decoded first and data is parsed last, so type is already known once
     * construction ends.
     */
    public CustomMessage(TIMMessage message) {
        this.message = message;
        handler = new MyHandler(this);
        identity = message.getSender();

        TIMCustomElem elem = (TIMCustomElem) message.getElement(0);

        try {
            // If decoding fails, extData stays null and every ext-based check treats the message
            // as having no ext.
            extData = new String(elem.getExt(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        parse(elem.getData());
    }

    /**
     * Builds an outgoing status message. Only TYPING produces a payload, e.g.
     * {"userAction":14,"actionParam":"EIMAMSG_InputStatus_Ing"}; any other type leaves text empty,
     * so the element carries zero bytes. The type field is not set here, so getType returns null
     * until setType is called.
     */
    public CustomMessage(Type type) {
        message = new TIMMessage();
        handler = new MyHandler(this);
        String text = "";
        JSONObject data = new JSONObject();
        try {
            switch (type) {
                case TYPING:
                    data.put("userAction", TYPE_TYPING);
                    data.put("actionParam", "EIMAMSG_InputStatus_Ing");
                    text = data.toString();
                    break;
            }
        } catch (JSONException e) {
            Log.e(TAG, "generate json error");
        }
        TIMCustomElem elem = new TIMCustomElem();
        elem.setData(text.getBytes());
        message.addElement(elem);
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * Starts from VALID, so null, empty or malformed data, a missing userAction, or any userAction
     * other than TYPE_TYPING all leave the message VALID. Example:
     * {"userAction":14,"actionParam":"EIMAMSG_InputStatus_End"} gives INVALID, while any other
     * actionParam gives TYPING.
     */
    private void parse(byte[] data) {
        type = Type.VALID;
        try {
            if (data != null && data.length > 0) {
                String str = new String(data, "UTF-8");
                Log.e(TAG, str);
                JSONObject jsonObject = new JSONObject(str);
                int userAction = jsonObject.getInt("userAction");
                switch (userAction) {
                    case TYPE_TYPING:
                        // type is set before actionParam is read, so a typing payload without
                        // actionParam throws here but still ends as TYPING.
                        type = Type.TYPING;
                        this.data = jsonObject.getString("actionParam");
                        if (this.data.equals("EIMAMSG_InputStatus_End"))
                            type = Type.INVALID;
                        break;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "parse json error");
        } catch (JSONException e) {
            Log.e(TAG, "parse json error");
        }

    }

    //此类自定义消息用于结束聊天
    public boolean isEndMsg() {
        // True only when the ext JSON has a businessType equal to one of the three listed values.
        // Empty ext, a missing key or a parse error all give false.
        if (extData != null && extData.length() > 0) {

            try {
                JSONObject jsonObject = new JSONObject(extData);

                if (jsonObject.has("businessType")) {
                    String businessType = jsonObject.getString("businessType");
                    if (businessType == null) businessType = "";
                    return businessType.equals("freeConsultClosed") || businessType.equals("commentConsult") || businessType.equals("consultReward");
                }

            } catch (Exception e) {
            }
        }

        return false;
    }

    /**
     * True only when the ext JSON's businessType is "quotedOrder"; empty or unparsable ext, or a
     * missing key, gives false.
     */
    public boolean isQuotedOrderMsg() {
        if (extData != null && extData.length() > 0) {

            try {
                JSONObject jsonObject = new JSONObject(extData);

                if (jsonObject.has("businessType")) {
                    String businessType = jsonObject.getString("businessType");
                    if (businessType == null) businessType = "";
                    return businessType.equals("quotedOrder") || businessType.equals("quotedOrder");
                }

            } catch (Exception e) {
            }
        }

        return false;
    }

    /**
     * True when the ext businessType is "voiceConnecting" or "vedioConnecting", spelled as the
     * compared strings are; any parse failure gives false.
     */
    public boolean isVoiceCallMsg() {
        if (extData != null && extData.length() > 0) {

            try {
                JSONObject jsonObject = new JSONObject(extData);

                if (jsonObject.has("businessType")) {
                    String businessType = jsonObject.getString("businessType");
                    if (businessType == null) businessType = "";
                    return businessType.equals("voiceConnecting") || businessType.equals("vedioConnecting");
                }

            } catch (Exception e) {
            }
        }

        return false;
    }

    /**
     * Returns a new JSONObject on each call, so changes to it do not touch extData. Returns null
     * for null, empty or malformed ext.
     */
    public JSONObject getExtDataJson() {

        if (extData != null && extData.length() > 0) {

            try {
                return new JSONObject(extData);
            } catch (Exception e) {
                return null;
            }
        }

        return null;
    }

    /**
     * Counterpart of isVoiceCallMsg for the disconnected types "voiceDisconnected" and
     * "vedioDisconnected".
     */
    public boolean isVoiceCallEndMsg() {
        if (extData != null && extData.length() > 0) {

            try {
                JSONObject jsonObject = new JSONObject(extData);

                if (jsonObject.has("businessType")) {
                    String businessType = jsonObject.getString("businessType");
                    if (businessType == null) businessType = "";
                    return businessType.equals("voiceDisconnected") || businessType.equals("vedioDisconnected");
                }

            } catch (Exception e) {
            }
        }

        return false;
    }


    @Override
    public void showMessage(final ChatAdapter.ViewHolder holder, final Context context) {
        clearView(holder);


        // Stored for the playback UI methods, which run later from the handler.
        this.context = context;
        boolean uiHandled = false;

        String pushType = "";
        String businessType = "";
        String drugType = "";
        String processingWay = "";
        String patientPrescriptionId = "";
        String orderNo = "";
        String diagnosis = "";
        String price = "";
        String content = "";
        String drugTypeName = "";
        String voiceUrl = "";

        // Restores the avatars and the 10/10/60/10 left-panel margins that the PushNews branch
        // changes, so a holder that earlier showed pushed news is drawn with the defaults.
        holder.rightAvatar.setVisibility(View.VISIBLE);
        holder.leftAvatar.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.leftPanel.getLayoutParams();
        layoutParams.setMargins(10, 10, 60, 10);
        holder.leftPanel.setLayoutParams(layoutParams);

        JSONObject jsonObject = null;
        if (extData != null && extData.length() > 0) {
            try {
                jsonObject = new JSONObject(extData);
                if (jsonObject.has("pushType")) pushType = jsonObject.getString("pushType");
                if (jsonObject.has("disagnosis"))
                    diagnosis = jsonObject.getString("disagnosis");
                if (jsonObject.has("businessType"))
                    businessType = jsonObject.getString("businessType");
                if (jsonObject.has("patientPrescriptionId"))
                    patientPrescriptionId = jsonObject.getString("patientPrescriptionId");
                if (jsonObject.has("orderNo"))
                    orderNo = jsonObject.getString("orderNo");
                if (jsonObject.has("processingWay"))
                    processingWay = jsonObject.getString("processingWay");
                // drugType is read only alongside drugTypeName and must then be present too.
                // Otherwise JSONException skips the remaining reads, and content, voiceUrl and
                // price keep "".
                if (jsonObject.has("drugTypeName")) {
                    drugTypeName = jsonObject.getString("drugTypeName");
                    drugType = jsonObject.getString("drugType");
                }

                if (jsonObject.has("content"))
                    content = jsonObject.getString("content");

                if (jsonObject.has("voiceUrl"))
                    voiceUrl = jsonObject.getString("voiceUrl");

                if (jsonObject.has("price")) {
                    price = jsonObject.getString("price");
                    try {
                        // Truncates a numeric price to an integer string, e.g. "12.8" becomes
                        // "12"; a non-numeric price is kept as read.
                        price = "" + Double.valueOf(price).intValue();
                    } catch (NumberFormatException e) {

                    }
                }


            } catch (JSONException e) {
                // Fields read before the error keep their values; jsonObject itself stays null
                // only when the ext text could not be parsed at all.
                e.printStackTrace();
            }
        }
        // Final copies so the click listeners' anonymous classes can capture them.
        final String prescriptionIdFinal = patientPrescriptionId;
        final String prescriptionOrderNoFinal = orderNo;
        final String drugTypeFinal = drugType;

        // Negated list of ext kinds that have a view of their own. The text path runs when there
        // is neither a pushType nor a listed businessType, which includes messages with no ext.
        // The card path therefore only runs when ext parsed, so jsonObject is non-null there.
        if (!(!TextUtils.isEmpty(pushType)
                ||
                (businessType != null && businessType.equals("InquirySheet"))
                || (businessType != null && businessType.equals("quotedOrder"))
                || (businessType != null && businessType.equals("InquirySheetCompleted"))
                || (businessType != null && businessType.equals("voiceComm"))
                || (businessType != null && businessType.equals("vedioWorkTime"))
                || (businessType != null && businessType.equals("MedicineInquiry"))
                || (businessType != null && businessType.equals("medicalServiceOrder"))
                || (businessType != null && businessType.equals("MedicalServiceConfirm"))
                || (businessType != null && businessType.equals("PushNews"))
                || (businessType != null && businessType.equals("recommendDoctorToPatient"))
                || (businessType != null && businessType.equals("msgWithdrawal"))
                || (businessType != null && businessType.equals("PatientEducation"))
                || (businessType != null && businessType.equals("DoctorWorktimeInfo"))
                || (businessType != null && businessType.equals("TransferRecord"))
                || (businessType != null && businessType.equals("patientReward"))
                || (businessType != null && businessType.equals("ReferralRecord"))
                || (businessType != null && businessType.equals("DoctorStoreDrugs"))
                || (businessType != null && businessType.equals("PushImage"))
                || (businessType != null && businessType.equals("consultReward"))
                || (businessType != null && businessType.equals("commentConsult"))))

        {
            // Text fallback: 14sp, white text on the sender's own messages and black on received
            // ones.
            TextView textView = new TextView(SupplierApplication.getContext());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            textView.setLineSpacing(5.0f, 1.0f);
            textView.setTextColor(SupplierApplication.getContext().getResources().getColor(isSelf() ? R.color.white : R.color.black));


            SpannableStringBuilder spannableStringBuilder;
            List<TIMElem> tmp = new ArrayList<>();
            boolean hasCustomMsg = false;
            // Collects every element and notes whether any is custom; only custom elements produce
            // text in getString.
            for (int i = 0; i < message.getElementCount(); i++) {
                tmp.add(message.getElement(i));
                if (message.getElement(i).getType() == TIMElemType.Custom) {
                    hasCustomMsg = true;
                }
            }

            spannableStringBuilder = getString(tmp, context);
            if (!hasCustomMsg) {
                // When no element is custom, the text starts with a single space, so the bubble is
                // not empty.
                spannableStringBuilder.insert(0, " ");
            }

            if (desc != null && desc.length() > 0) {
                spannableStringBuilder.insert(0, desc);
            }


            String contentStr = spannableStringBuilder.toString();

            textView.setText(contentStr);

            if (message.isSelf()) {
                holder.rightMessage.setBackgroundResource(R.drawable.chat_buddle_green);

                // Text of 16 or more characters gets the larger 40/20/40/30 padding; shorter text
                // keeps the bubble's current padding.
                if (contentStr.length() >= 16){
                    holder.rightMessage.setPadding(40,20,40,30);
                }
            } else {
                holder.leftMessage.setBackgroundResource(R.drawable.chat_buddle_white);
                if (contentStr.length() >= 16){
                    holder.leftMessage.setPadding(40,20,40,30);
                }

            }

            getBubbleView(holder).addView(textView);

        } else {
            // Marks the card path; the parsed fields above drive which card is built.
            uiHandled = true;
        }

        if (uiHandled) {
            // Own messages lose the bubble background and padding, except PatientEducation, which
            // gets its own background with 10px padding. Received messages are always shown bare.
            if (message.isSelf()) {
                if (businessType != null && businessType.equals("PatientEducation")) {
                    holder.rightMessage.setBackgroundResource(R.drawable.chat_huanjiaowenzhang);
                    holder.rightMessage.setPadding(10,10,10,10);
                } else {
                    holder.rightMessage.setBackground(null);
                    holder.rightMessage.setPadding(0,0,0,0);
                }
                holder.rightAvatar.setVisibility(View.VISIBLE);

            } else {
                holder.leftMessage.setBackground(null);
                holder.leftMessage.setPadding(0,0,0,0);
            }

            // pushType "prescription" is tested before any businessType, so it wins when both are
            // present.
            if (pushType.equals("prescription")) {

                // drugType "ZL" shows a medical-record card with content; any other drugType shows
                // a prescription card titled with drugTypeName. In both cases, tapping opens
                // details only when patientPrescriptionId is non-empty.
                if (drugType != null && drugType.equals("ZL")) {
                    MedicalRecordMsg customMsg = new MedicalRecordMsg(SupplierApplication.getContext(), drugTypeName, content);
                    if (!TextUtils.isEmpty(patientPrescriptionId)) {
                        customMsg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                gotoPrescriptionDetail(context, prescriptionIdFinal, prescriptionOrderNoFinal, drugTypeFinal);
                            }
                        });

                        // Returning false leaves the long press unconsumed, so the event falls
                        // through to other long-press handling.
                        customMsg.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                return false;
                            }
                        });
                    }
                    getBubbleView(holder).addView(customMsg);
                } else {
                    String prescriptionTitle = "已发送一张" + drugTypeName + "处方";
                    PrescriptionMsg customMsg = new PrescriptionMsg(SupplierApplication.getContext(), prescriptionTitle, drugType, processingWay, true);
                    if (!TextUtils.isEmpty(patientPrescriptionId)) {
                        customMsg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                gotoPrescriptionDetail(context, prescriptionIdFinal, prescriptionOrderNoFinal, drugTypeFinal);
                            }
                        });

                        customMsg.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                return false;
                            }
                        });
                    }
                    getBubbleView(holder).addView(customMsg);
                }


            } else if (businessType != null && businessType.equals("quotedOrder")) {

                try {

                    // businessTitle, description and quotedId are all optional and default to "".
                    // The local desc hides the desc field inside this branch.
                    String title = "";
                    if (jsonObject.has("businessTitle"))
                        title = jsonObject.getString("businessTitle");
                    String desc = "";
                    if (jsonObject.has("description"))
                        desc = jsonObject.getString("description");

                    String quotedId = "";
                    if (jsonObject.has("quotedId"))
                        quotedId = jsonObject.getString("quotedId");
                    final String quotedIdFinal = quotedId;


                    CommonMsg customMsg = new CommonMsg(SupplierApplication.getContext(), businessType, title, desc, "查看详情");
                    // Without a quotedId the card is shown but has no tap action.
                    if (!TextUtils.isEmpty(quotedId)) {
                        customMsg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                gotoQuotedOrderDetail(context, quotedIdFinal);
                            }
                        });
                    }

                    customMsg.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            return false;
                        }
                    });

                    getBubbleView(holder).addView(customMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (businessType != null && businessType.equals("PushImage")) {

                try {
                    // imageUrl is required: if it is missing, JSONException is caught and nothing
                    // is added to the bubble.
                    final String imageUrl = jsonObject.getString("imageUrl");

                    PushImageMsg customMsg = new PushImageMsg(SupplierApplication.getContext(), imageUrl);
                    customMsg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            gotoPreviewPushImage(context, imageUrl);
                        }
                    });
                    getBubbleView(holder).addView(customMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (businessType != null && businessType.equals("PushNews")) {

                try {
                    String title = "";
                    String summary = "";
                    // Two ext layouts are accepted. With summary, the title comes from content;
                    // with only title, the summary comes from content. For example
                    // {"title":"A","content":"B",...} gives title A and summary B. With neither,
                    // both stay "".
                    if (jsonObject.has("summary")) {
                        title = jsonObject.getString("content");
                        summary = jsonObject.getString("summary");
                    } else if (jsonObject.has("title")) {
                        title = jsonObject.getString("title");
                        summary = jsonObject.getString("content");
                    }

                    String shareAvail = "";

                    if (jsonObject.has("shareAvail")) {
                        try {
                            shareAvail = jsonObject.getString("shareAvail");
                            if (shareAvail == null) shareAvail = "";
                        } catch (Exception e) {
                        }
                    }

                    final String shareAvailFinal = shareAvail;

                    // time, picUrl and pageUrl are required; if any is missing, no card is added
                    // and avatars and margins stay at their defaults.
                    String time = jsonObject.getString("time");
                    String picUrl = jsonObject.getString("picUrl");
                    final String pageUrl = jsonObject.getString("pageUrl");

                    final String titleFinal = title;
                    PushNewsMsg customMsg = new PushNewsMsg(SupplierApplication.getContext(), title, time, summary, picUrl);
                    // The card opens the page only when pageUrl is non-empty; shareAvail decides
                    // whether the page can be shared.
                    if (!UtilString.isEmpty(pageUrl)) {
                        customMsg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                gotoWebview(context, pageUrl, titleFinal, shareAvailFinal);
                            }
                        });
                    }

                    customMsg.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            return false;
                        }
                    });

                    getBubbleView(holder).addView(customMsg);
                    // Hides both avatars and sets symmetric 40px margins so the news card spans
                    // the panel; the reset at the top of showMessage undoes this.
                    holder.rightAvatar.setVisibility(View.GONE);
                    holder.leftAvatar.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) holder.leftPanel.getLayoutParams();
                    layoutParams1.setMargins(40, 10, 40, 10);
                    holder.leftPanel.setLayoutParams(layoutParams1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {

                // Listed types without a dedicated card (e.g. InquirySheet or ReferralRecord) show
                // getSummary text in black with the default avatars and margins.
                holder.rightAvatar.setVisibility(View.VISIBLE);
                holder.leftAvatar.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) holder.leftPanel.getLayoutParams();
                layoutParams1.setMargins(10, 10, 60, 10);
                holder.leftPanel.setLayoutParams(layoutParams1);
                // a handled type without a view of its own shows its text (content or description)
                TextView textView = new TextView(SupplierApplication.getContext());
                textView.setTextColor(SupplierApplication.getContext().getResources().getColor(R.color.black));
                textView.setText(getSummary());
                getBubbleView(holder).addView(textView);
            }
        }
        showStatus(holder);
    }

    /**
     * Acts as a toggle. If MediaUtil's player is playing, it stops it and posts SHOW_STOP;
     * otherwise it prefixes the relative voiceUrl with the media host and starts playback. An
     * empty url does nothing.
     */
    private void gotoPlayVoiceAnswer(Context context, String voiceUrl) {
        if (TextUtils.isEmpty(voiceUrl)) return;

        if (MediaUtil.getInstance().getPlayer().isPlaying()) {
            handler.sendEmptyMessage(SHOW_STOP);
            MediaUtil.getInstance().stop();
        } else {

            voiceUrl = "http://media.example" + voiceUrl;
            playVoice(voiceUrl, context);
        }

    }

    private void playVoice(final String url, final Context context) {
        // The cache file name is everything after the last '/', e.g. ".../a/b/x.mp3" gives
        // "x.mp3". Two urls ending in the same name therefore share one cached file in the audio
        // directory.
        String fileName = url.substring(url.lastIndexOf("/") + 1);

        String localPath = FileUtil.getFileDirPathByType("audio") + "/" + fileName;
        // On a cache miss, the loading label is shown first and playback starts only from the
        // download's success callback.
        if (!new File(localPath).exists()) {
            handler.sendEmptyMessage(SHOW_DOWNLOAD);
            downloadFile(url, localPath);
        } else {
            play(localPath);
        }
    }

    /**
     * Opens the cached file and hands the stream to MediaUtil, then registers a listener that
     * posts SHOW_STOP when playback ends. If the file cannot be opened, only the stack trace is
     * printed and no UI message is posted.
     */
    private void play(String localPath) {

        FileInputStream fis;
        try {
            fis = new FileInputStream(localPath);
            MediaUtil.getInstance().play(fis);
            MediaUtil.getInstance().setEventListener(new MediaUtil.EventListener() {

                @Override
                public void onStop() {
                    handler.sendEmptyMessage(SHOW_STOP);
                }
            });
            // SHOW_PLAY is posted only after MediaUtil.play returned without an exception.
            handler.sendEmptyMessage(SHOW_PLAY);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Downloads with FinalHttp straight to localPath. onSuccess plays the file; onFailure only
     * calls the superclass, so the label stays at the loading text.
     */
    private void downloadFile(String fileUrl, final String localPath) {
        FinalHttp finalHttp = new FinalHttp();
        finalHttp.download(fileUrl, localPath, new AjaxCallBack<File>() {
            @Override
            public void onLoading(long count, long current) {
                super.onLoading(count, current);
            }

            @Override
            public void onSuccess(File file) {

                play(localPath);

                super.onSuccess(file);
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
            }
        });

    }


    /**
     * "ZL" prescriptions open MedicalServiceDetailActivity and all others open
     * PrescribeHistoryDetailActivity; both get prescriptionId and orderNo. drugType must not be
     * null, and showMessage always passes at least "".
     */
    private void gotoPrescriptionDetail(Context context, String patientPrescriptionId, String orderNo, String drugType) {

        Intent intent;
        if (drugType.equals("ZL")) {
            intent = new Intent(context, MedicalServiceDetailActivity.class);
            intent.putExtra("prescriptionId", patientPrescriptionId);
            intent.putExtra("orderNo", orderNo);
            context.startActivity(intent);
        } else {
            intent = new Intent(context, PrescribeHistoryDetailActivity.class);
            intent.putExtra("prescriptionId", patientPrescriptionId);
            intent.putExtra("orderNo", orderNo);
            context.startActivity(intent);
        }


    }

    /**
     * Opens the voice-order detail for orderNo; an empty orderNo does nothing.
     */
    private void gotoDoctorVoiceCommDetail(Context context, String orderNo) {

        if (TextUtils.isEmpty(orderNo)) return;
        Intent intent = new Intent();
        intent.setClass(context, VoiceOrderDetailActivity.class);
        intent.putExtra("orderNo", orderNo);
        context.startActivity(intent);

    }

    /**
     * Same as the voice variant, but for video orders; the call record id is passed as detailId.
     */
    private void gotoDoctorVedioCommDetail(Context context, String orderNo, String tccallRecordId) {

        if (TextUtils.isEmpty(orderNo)) return;
        Intent intent = new Intent();
        intent.setClass(context, VeidoOrderDetailActivity.class);
        intent.putExtra("orderNo", orderNo);
        intent.putExtra("detailId", tccallRecordId);
        context.startActivity(intent);

    }

    /**
     * Opens the quoted-order detail with an empty title; an empty quotedId does nothing.
     */
    private void gotoQuotedOrderDetail(Context context, String quotedId) {

        if (TextUtils.isEmpty(quotedId)) return;
        Intent intent = new Intent();
        intent.setClass(context, QuotedOrderDetailActivity.class);
        intent.putExtra("title", "");
        intent.putExtra("quotedId", quotedId);
        context.startActivity(intent);

    }

    /**
     * The plan number is passed under the medicalRecordId key; an empty one does nothing.
     */
    private void gotoInquirySheetDetail(Context context, String planNo) {
        if (TextUtils.isEmpty(planNo)) return;
        Intent intent = new Intent(context, InquiryDetailActivity.class);
        intent.putExtra("medicalRecordId", planNo);
        context.startActivity(intent);
    }

    /**
     * Passes the sender identity as patientAccountNo along with the order and diagnosis; an empty
     * evaluateNo does nothing.
     */
    private void gotoMedicineInquiryDetail(Context context, String evaluateNo, String orderNo, String diagnosis) {
        if (TextUtils.isEmpty(evaluateNo)) return;
        Intent intent = new Intent(context, MedicineInquiryDetailActivity.class);
        intent.putExtra("medicalRecordId", evaluateNo);
        intent.putExtra("orderNo", orderNo);
        intent.putExtra("patientAccountNo", identity);
        intent.putExtra("diagnosis", diagnosis);
        context.startActivity(intent);
    }

    /**
     * Passes the drug JSON text unchanged and the sender identity as doctorAccountNo.
     */
    private void gotoDrugStore(Context context, String drugStoreJsonStr) {
        Intent intent = new Intent(context, DoctorStoreSelectActivity.class);
        intent.putExtra("drugJsonStr", drugStoreJsonStr);
        intent.putExtra("doctorAccountNo", identity);
        context.startActivity(intent);
    }

    /**
     * needShare is added only when shareAvail is exactly "1"; otherwise the extra is absent. An
     * empty url does nothing.
     */
    private void gotoWebview(Context context, String url, String title, String shareAvail) {
        if (TextUtils.isEmpty(url)) return;
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("pageUrl", url);
        intent.putExtra("title", title);
        if (shareAvail != null && shareAvail.equals("1")) {
            intent.putExtra("needShare", true);
        }
        context.startActivity(intent);
    }



    /**
     * Maps the doctor fields onto the comment screen's extra keys, e.g. doctorHos goes under
     * hosName and doctorDept under professional.
     */
    private void gotoCommentDoctor(Context context, String doctorAccountNo, String doctorName, String doctorSmallPic, String doctorHos, String doctorDept, String orderNo){
        Intent intent = new Intent(context, ConsultCommentAddActivity.class);
        intent.putExtra("doctorAccountNo", doctorAccountNo);
        intent.putExtra("doctorName", doctorName);
        intent.putExtra("doctorPic", doctorSmallPic);
        intent.putExtra("hosName", doctorHos);
        intent.putExtra("professional", doctorDept);
        intent.putExtra("orderNo", orderNo);
        context.startActivity(intent);
    }

    /**
     * A null reward number becomes "", and a blank doctor account does nothing, so the screen
     * always gets a non-null patientRewardNo.
     */
    private void gotoRewardDoctor(Context context, String doctorAccountNo, String patientRewardNo) {
        if (patientRewardNo == null) patientRewardNo = "";

        if (UtilString.isBlank(doctorAccountNo)) return;

        Intent intent = new Intent(context, ConsultRewardAddActivity.class);
        intent.putExtra("patientRewardNo", patientRewardNo);
        intent.putExtra("doctorAccountNo", doctorAccountNo);
        context.startActivity(intent);
    }

    /**
     * Opens the friend detail screen, with accountNo as friendAccountNo and workTimeId as
     * doctorId.
     */
    private void gotoWorktimeSetting(Context context, String accountNo, String workTimeId) {
        Intent intent = new Intent(context, DoctorFriendDetailActivity.class);
        intent.putExtra("friendAccountNo", accountNo);
        intent.putExtra("doctorId", workTimeId);
        context.startActivity(intent);
    }

    private void gotoBalanceDetail(Context context) {
        context.startActivity(new Intent(context, BalanceDetailActivity.class));
    }

    /**
     * Opens the referral record detail; referralRecordId is passed through without an emptiness
     * check.
     */
    private void gotoReferralRecordDetail(Context context, String referralRecordId) {
        Intent intent = new Intent(context, ReferralRecordDetailActivity.class);
        intent.putExtra("referralRecordId", referralRecordId);
        context.startActivity(intent);
    }

    /**
     * Uses the same url for both the full image and the small preview.
     */
    private void gotoPreviewPushImage(Context context, String url) {
        Intent intent = new Intent(context, PictureShowActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("smallPath", url);
        intent.putExtra("isDemo", "N");
        context.startActivity(intent);
    }


    @Override
    public String getSummary() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < message.getElementCount(); ++i) {
            TIMElem elem = message.getElement(i);
            switch (elem.getType()) {
                case Custom:
                    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                    parseCustomContent((TIMCustomElem) elem, spannableStringBuilder);
                    builder.append(spannableStringBuilder.toString());
                    break;
            }
        }
        return builder.toString();
    }


    @Override
    public void save() {

    }

    /**
     * Appends display text for one custom element. If ext has a businessType, a content field
     * wins. Otherwise hospital, doctor and drug lists add one "\r\n"-prefixed line per entry, and
     * other businessTypes use the element's desc. Ext with only a pushType also uses desc, ext
     * with neither key appends nothing, and empty ext uses desc.
     */
    public static void parseCustomContent(TIMCustomElem customElem, SpannableStringBuilder spannableStringBuilder) {
        try {
            String ext = new String(customElem.getExt(), "utf-8");

            if (ext.length() > 0) {
                JSONObject object = new JSONObject(ext);
                if (object.has("businessType")) {
                    String businessType = object.getString("businessType");
                    if (object.has("content")) {
                        String content = object.getString("content");
                        spannableStringBuilder.append(content);
                    } else if ("hospital".equals(businessType)) {
                        JSONArray array = object.getJSONArray("hospitals");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject hos = array.getJSONObject(i);
                            String hosName = hos.getString("name");
                            spannableStringBuilder.append("\r\n" + hosName);
                        }
                    } else if ("doctor".equals(businessType)) {
                        JSONArray array = object.getJSONArray("doctors");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject doc = array.getJSONObject(i);
                            String docName = doc.getString("name");
                            String professional = doc.getString("professional");
                            String hospitalName = doc.getString("hospitalName");
                            String departmentName = doc.getString("departmentName");
                            // Each doctor line has the form "\r\nN P [H D]" for name N,
                            // professional P, hospitalName H and departmentName D. A missing key
                            // stops the loop after the lines already appended.
                            spannableStringBuilder.append("\r\n" + docName + " " + professional + " [" + hospitalName + " " + departmentName + "]");
                        }
                    } else if ("drug".equals(businessType)) {
                        JSONArray array = object.getJSONArray("drugs");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject drug = array.getJSONObject(i);
                            String name = drug.getString("name");

                            spannableStringBuilder.append("\r\n" + name);
                        }
                    } else {
                        spannableStringBuilder.append(customElem.getDesc());
                    }
                } else if (object.has("pushType")) {
                    spannableStringBuilder.append(customElem.getDesc());
                }
            } else
                spannableStringBuilder.append(customElem.getDesc());

        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the text of every custom element in elemList into one builder; all other element
     * types are skipped.
     */
    public static SpannableStringBuilder getString(List<TIMElem> elemList, Context context) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        for (int i = 0; i < elemList.size(); ++i) {
            switch (elemList.get(i).getType()) {
                case Custom:
                    parseCustomContent((TIMCustomElem) elemList.get(i), spannableStringBuilder);
                    break;
                default:
                    break;
            }
        }
        return spannableStringBuilder;
    }

}
