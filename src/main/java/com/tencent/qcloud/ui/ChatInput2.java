/*
 * A chat input bar that inflates chat_input and switches among text, voice, emoticon and
 * more-actions panels. It forwards the user's actions to a ChatView and a Handler. Every mode
 * change goes through updateView. updateView first undoes the old mode in leavingCurrentState and
 * then shows the new one, so inputMode names the mode whose views were last shown. Text changes
 * swap the add and send buttons and notify the ChatView, and holding the voice panel starts voice
 * sending while releasing it ends it. setChatView must be called before typing, touching the voice
 * panel or clicking send, and initHandler must be called before the quick-reply or paid-answer
 * clicks.
 */
package com.tencent.qcloud.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.supplier.activity.BottomSelectDialogActivity;
import com.cyvonor.supplier.activity.R;
import com.tencent.qcloud.presentation.viewfeatures.ChatView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ChatInput2 extends RelativeLayout implements TextWatcher, View.OnClickListener {
    private static final String TAG = "ChatInput";
    private final int REQUEST_CODE_ASK_PERMISSIONS = 100;
    /**
     * NONE is the starting mode. updateView has no entry branch for NONE or VIDEO, so switching to
     * either of them only hides the previous mode's views.
     */
    public enum InputMode {
        TEXT, VOICE, EMOTICON, MORE, VIDEO, NONE
    }
    //标记图标显示状态
    private boolean isHoldVoiceBtn;//是否按下了录音键
    /**
     * True while the input box holds text. setSendBtn reads it to show the send button instead of
     * the add button.
     */
    private boolean isSendVisible;//是否显示发送按钮
    /**
     * leavingCurrentState reads this to decide which views to hide, so it may change only after
     * that call has run.
     */
    private InputMode inputMode = InputMode.NONE;//输入状态

    //各个View
    private EditText editText;//输入框
    private ImageButton btnSend;//发送消息按钮
    private ImageButton btnAdd;//点击添加更多按钮
    private ImageButton btnVoice;//发送语音按钮
    private ImageButton btnKeyboard;//使用键盘按钮
    private ImageButton btnEmotion;//点击显示表情
    private TextView voicePanel;//语音录制面板
    private LinearLayout textPanel;//文本面板
    private LinearLayout morePanel;//更多操作面板
    private LinearLayout emoticonPanel;//表情面板
    /**
     * Set once prepareEmoticon has filled the panel, so the emoticon grid is built only the first
     * time EMOTICON is entered.
     */
    private boolean isEmoticonReady;//表情是否已准备好

    /**
     * Receives the send, voice and typing callbacks. It stays null until setChatView, and any
     * callback before then throws NullPointerException.
     */
    private ChatView chatView;
    /**
     * The hosting Activity, used to start the drug-type picker for a result.
     */
    private Activity context;

    /**
     * The context is cast to Activity, so this view must be inflated with an Activity context or a
     * ClassCastException is thrown.
     */
    public ChatInput2(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.chat_input, this);
        this.context = (Activity)context;

        initView();
    }

    /**
     * Receives empty messages 1 and 2 from the quick-reply and paid-answer clicks. It is set
     * through initHandler.
     */
    private Handler handler;

    public void initHandler(Handler handler) {
        this.handler = handler;
    }

    public void setInputContent(String content) {
        editText.setText(content);
    }

    /**
     * Looks up the child views and wires their listeners. This object is the click listener for
     * every button and the text watcher of the input box.
     */
    private void initView(){

        textPanel = (LinearLayout)findViewById(R.id.text_panel);

        //初始化按钮，添加监听器
        btnAdd = (ImageButton)findViewById(R.id.btn_add);
        btnAdd.setOnClickListener(this);

        btnSend = (ImageButton)findViewById(R.id.btn_send);
        btnSend.setOnClickListener(this);
        btnVoice = (ImageButton)findViewById(R.id.btn_voice);
        btnVoice.setOnClickListener(this);
        btnEmotion = (ImageButton)findViewById(R.id.btnEmoticon);
        btnEmotion.setOnClickListener(this);

        morePanel = (LinearLayout)findViewById(R.id.morePanel);

        LinearLayout rpOnlineView = (LinearLayout) findViewById(R.id.btn_rp_online);
        rpOnlineView.setOnClickListener(this);

        LinearLayout quickReply = (LinearLayout) findViewById(R.id.btn_quick_reply);
        quickReply.setOnClickListener(this);

        // Runs before isSendVisible is computed below, so with its default of false it shows the
        // add button. It needs only btnAdd and btnSend, which are found above.
        setSendBtn();
        btnKeyboard = (ImageButton)findViewById(R.id.btn_keyboard);
        btnKeyboard.setOnClickListener(this);

        voicePanel = (TextView)findViewById(R.id.voice_panel);
        // Pressing the panel starts voice sending, and lifting or cancelling the touch ends it,
        // each through updateVoiceView.
        voicePanel.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        isHoldVoiceBtn = true;
                        updateVoiceView();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        isHoldVoiceBtn = false;
                        updateVoiceView();
                        break;
                }
                // Consuming every event, including ACTION_DOWN, keeps the later ACTION_UP or
                // ACTION_CANCEL of the same gesture coming to this listener.
                return true;
            }
        });

        editText = (EditText)findViewById(R.id.input);
        editText.addTextChangedListener(this);
        // Gaining focus, for example by tapping the box while the emoticon or more panel is open,
        // switches to TEXT. Losing focus does nothing here.
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    updateView(InputMode.TEXT);
                }
            }
        });

        // Starts true only if the layout gives the box some initial text.
        isSendVisible = editText.getText().length() != 0 ? true : false;
        emoticonPanel = (LinearLayout)findViewById(R.id.emoticonPanel);
    }

    /**
     * 基于当前输入模式更新 View
     * @param newMode
     * 输入模式
     */
    private void updateView(InputMode newMode){
        // Returns early when the mode is unchanged, so a repeated request or the re-entrant focus
        // callback does no work.
        if(newMode == inputMode){
            return;
        }
        // Must run while inputMode still holds the old mode, because leavingCurrentState switches
        // on it.
        leavingCurrentState();
        inputMode = newMode;
        switch(inputMode){
            case TEXT:
                // requestFocus fires the focus listener, which calls updateView(TEXT) again.
                // inputMode is already TEXT by then, so that call returns at once. The keyboard is
                // shown only if focus was granted.
                if(editText.requestFocus()){
                    InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
                break;
            case VOICE:
                voicePanel.setVisibility(VISIBLE);
                textPanel.setVisibility(GONE);
                btnVoice.setVisibility(GONE);
                btnKeyboard.setVisibility(VISIBLE);
                break;
            case EMOTICON:
                if(!isEmoticonReady){
                    prepareEmoticon();
                }
                emoticonPanel.setVisibility(VISIBLE);
                break;
            case MORE:
                morePanel.setVisibility(VISIBLE);
                break;
        }
    }

    //从当前输入模式离开
    private void leavingCurrentState(){
        // Hides whatever the current mode showed. That is the emoticon or more panel, the soft
        // keyboard and input focus for TEXT, or the voice panel for VOICE, where the text panel
        // and voice button are restored.
        switch (inputMode){
            case EMOTICON:
                emoticonPanel.setVisibility(GONE);
                break;
            case MORE:
                morePanel.setVisibility(GONE);
                break;
            case TEXT:
                // The keyboard is hidden through the window of the Activity's currently focused
                // view.
                View view = ((Activity) getContext()).getCurrentFocus();
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm. hideSoftInputFromWindow(view.getWindowToken(),0);
                // Clearing focus does not re-enter updateView, because the focus listener reacts
                // only to gaining focus.
                editText.clearFocus();
                break;
            case VOICE:
                voicePanel.setVisibility(GONE);
                textPanel.setVisibility(VISIBLE);
                btnVoice.setVisibility(VISIBLE);
                btnKeyboard.setVisibility(GONE);
                break;
            case NONE:
            default:
                break;
        }
    }

    //更新录音面板显示状态
    private void updateVoiceView(){
        // Swaps the panel's label and background to match the pressed state, then tells chatView
        // to start or end voice sending.
        if(isHoldVoiceBtn){
            voicePanel.setText(getResources().getString(R.string.chat_release_send));
            voicePanel.setBackground(getResources().getDrawable(R.drawable.btn_voice_pressed));
            chatView.startSendVoice();
        }else{
            voicePanel.setText(getResources().getString(R.string.chat_press_talk));
            voicePanel.setBackground(getResources().getDrawable(R.drawable.btn_voice_normal));
            chatView.endSendVoice();
        }
    }

    /**
     * 设置 ChatView
     * @param chat
     * ChatView
     */
    public void setChatView(ChatView chat){
        chatView = chat;
    }

    /**
     * 文本输入状态改变，根据不同的状态改变 View
     * @param s
     * 文本
     * @param start
     * 开始
     * @param before
     * 被替换的长度
     * @param count
     * 新增的长度
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // A null or empty sequence hides send. Any non-empty change, including each keystroke,
        // calls chatView.sending again.
        isSendVisible = s != null && s.length() > 0;
        setSendBtn();
        if(isSendVisible) {
            chatView.sending();
        }
    }

    /** 根据输入框输入值的情况来切换右下响应按钮的显示*/
    private void setSendBtn() {
        if(isSendVisible){
            btnAdd.setVisibility(View.GONE);
            btnSend.setVisibility(View.VISIBLE);
        }else{
            btnAdd.setVisibility(View.VISIBLE);
            btnSend.setVisibility(View.GONE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }


    @Override
    public void afterTextChanged(Editable s) {
    }

    //显示表情面板
    private void prepareEmoticon(){
        // Builds 5 rows of 7 image views from the assets emoticon/0.gif to emoticon/34.gif,
        // numbered row*7+column. For example, row 2, column 3 loads 17.gif.
        if(emoticonPanel == null)
            return;
        // w counts the rows and h counts the images in each row.
        int w = 5;
        int h = 7;
        for(int i = 0; i< w;i++){
            LinearLayout emoticonRow = new LinearLayout(getContext());
            emoticonRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
            for(int j = 0; j< h;j++){
                InputStream is;
                try {
                    is = getContext().getAssets().open(String.format("emoticon/%d.gif",i*h+j));
                    Bitmap b = BitmapFactory.decodeStream(is);
                    Matrix matrix = new Matrix();
                    int width = b.getWidth();
                    int height = b.getHeight();
                    // Each bitmap is enlarged 3.5 times, so a 20x20 gif becomes 70x70.
                    float scale = 3.5f;
                    matrix.postScale(scale, scale);
                    final Bitmap rb = Bitmap.createBitmap(b, 0,0, width, height, matrix, true);
                    ImageView emoticon = new ImageView(getContext());
                    emoticon.setImageBitmap(rb);
                    emoticon.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
                    emoticonRow.addView(emoticon);
                    // Captured by the click listener as this emoticon's number.
                    final int index = i*h+j;
                    emoticon.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String key =  String.valueOf(index);
                            // The appended text is the index digits, for example "17", with one
                            // ImageSpan over all of them so the box shows the scaled image in
                            // their place.
                            SpannableString s = new SpannableString(String.valueOf(index));
                            ImageSpan span = new ImageSpan(getContext(), rb, ImageSpan.ALIGN_BASELINE);
                            s.setSpan(span, 0, key.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                            editText.append(s);
                        }
                    });
                    is.close();
                } catch (IOException e) {}
            }
            emoticonPanel.addView(emoticonRow);
        }
        isEmoticonReady = true;
    }


    /**
     * 点击事件回调函数
     * @param view
     * view
     */
    public void onClick(View view) {
        // Dispatches on the clicked view's id, testing each id in turn.
        final Activity context = (Activity)getContext();
        int id = view.getId();
        if(id == R.id.btn_send){
            chatView.sendText();
        }
        if(id == R.id.btn_add){
            // The add button toggles between MORE and TEXT.
            InputMode newMode = inputMode == InputMode.MORE ? InputMode.TEXT : InputMode.MORE;
            updateView(newMode);
        }
        if(id == R.id.btn_photo){
            // requestCamera, requestStorage and requestAudio each call afterM and then return
            // true, so these branches act whenever the context is non-null.
            if(context != null && requestCamera(context)){
                chatView.sendPhoto();
            }

        }
        if(id == R.id.btn_image){
            if(context != null && requestStorage(context)){
                chatView.sendImage();
            }

        }
        if(id == R.id.btn_voice){
            if(context != null && requestAudio(context)){
                updateView(InputMode.VOICE);
                // Clearing the box fires onTextChanged, which hides send and shows add again.
                editText.setText("");
            }
        }
        if(id == R.id.btn_keyboard){
            updateView(InputMode.TEXT);
        }
        if (id == R.id.btn_paid_answer) {
            // Both handler messages need initHandler to have been called first, or handler is
            // null.
            handler.sendEmptyMessage(2);
        }

        if (id == R.id.btn_rp_online) {
            showDrugTypeSelect();
        }

        if (id == R.id.btn_quick_reply) {
            handler.sendEmptyMessage(1);
        }

        if(id == R.id.btnEmoticon){
            // The emoticon button toggles between EMOTICON and TEXT.
            InputMode newMode =  inputMode == InputMode.EMOTICON ? InputMode.TEXT : InputMode.EMOTICON;
            updateView(newMode);
        }

    }

    /**
     * Starts BottomSelectDialogActivity with three fixed drug-type labels under the extra "list"
     * and with request code 12, so the choice returns to the hosting Activity's onActivityResult.
     * It then plays a slide-from-bottom transition.
     */
    private void showDrugTypeSelect() {
        Intent intent = new Intent();
        List<String> strList = new ArrayList<>();
        strList.add("西药及中成药");
        strList.add("中药饮片");
        strList.add("颗粒剂");

        intent.putStringArrayListExtra("list", (ArrayList<String>) strList);
        intent.setClass(context, BottomSelectDialogActivity.class);
        context.startActivityForResult(intent, 12);
        context.overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
    }

    /**
     * 获取输入框中的文本
     * @return
     * 文本内容
     */
    public Editable getText(){
        return editText.getText();
    }

    /**
     * 将指定的文本设置到输入框
     * @param text
     * 文本内容
     */
    public void setText(String text){
        editText.setText(text);
    }

    /**
     * 将输入模式设置为指定模式
     * @param mode
     * 输入模式
     */
    public void setInputMode(InputMode mode){
        // Takes the same path as the internal mode changes, so setting the current mode again does
        // nothing.
        updateView(mode);
    }

    private boolean requestVideo(Activity activity){
        afterM();
        return true;
    }

    private boolean requestCamera(Activity activity){
        afterM();
        return true;
    }

    private boolean requestAudio(Activity activity){
        afterM();
        return true;
    }

    private boolean requestStorage(Activity activity){
        afterM();
        return true;
    }

    /**
     * Returns false, and no caller reads the result.
     */
    private boolean afterM(){
        //省略权限申请后的业务处理
        return false;
    }

}
