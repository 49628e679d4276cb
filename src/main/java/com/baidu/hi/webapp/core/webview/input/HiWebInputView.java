/*
 * Android input bar for web-app pages: a text box with a switchable emoji panel, an optional page
 * of bottom-bar operations (album, camera, file, voice input) and a send button, plus drafts kept
 * per inputId. The constructors only inflate the layout and attach the text watcher; a caller must
 * then run initKeyboardPanels or initOperationPanels with an Activity, which creates
 * expressionPanel and wires the keyboard/panel switching, before setupExpressionListener,
 * openInMode or showInputWithDraft, since these dereference expressionPanel. Drafts live in
 * inputContents, written by the text watcher in fixed mode, by emoji clicks and by
 * closeAndSaveDraft, and read back by showInputWithDraft. Operation taps arrive through
 * onOperationListener, and the voice stub reports back through the VoiceInputListener methods,
 * with onMsgSender forwarding text to the InputCallBack.
 */
package com.baidu.hi.webapp.core.webview.input;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.common.ExpressionPanel;
import com.baidu.hi.common.chat.viewstub.DefaultVoiceInputStub;
import com.baidu.hi.common.chat.viewstub.IVoiceInputStubCallBack;
import com.baidu.hi.emoji.EmojiManager;
import com.baidu.hi.entity.ChatImageEntity;
import com.baidu.hi.entity.ChatOperation;
import com.baidu.hi.file.view.FileSendChooser;
import com.baidu.hi.kpswitch.util.KeyboardUtil;
import com.baidu.hi.kpswitch.util.PanelUtil;
import com.baidu.hi.kpswitch.widget.KPSwitchPanelLinearLayout;
import com.baidu.hi.listener.ChatEventListener;
import com.baidu.hi.listener.ChatStateListener;
import com.baidu.hi.logic.ChatManager;
import com.baidu.hi.logic.ChatOperationBuilder;
import com.baidu.hi.logic.CustomFaceManager;
import com.baidu.hi.utils.ActivityLauncher;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.voiceinput.VoiceInputListener;
import com.baidu.hi.widget.OperationGridView;
import com.baidu.hi.widget.OperationScrollLayout;
import com.baidu.hi.widget.WebEditText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements ChatStateListener so the operation grids can report taps to onOperationListener, and
 * VoiceInputListener so the voice stub can return results and restore the layout.
 */
public class HiWebInputView extends LinearLayout implements ChatStateListener, VoiceInputListener {
    private static final String TAG = "HiWebInputView";

    /**
     * One grid per operation page; the array is kept across rebuilds only while its length still
     * matches ChatOperationBuilder.getPageNum().
     */
    private OperationGridView[] operationGridViews;
    private RelativeLayout editAndExpressionLayout;
    private OperationScrollLayout operationScrollLayout;
    private KPSwitchPanelLinearLayout rootPanel;
    private RelativeLayout chatExpressionLayout;
    private RelativeLayout chatOperationLayout;
    private View expressMaskLine;
    WebEditText inputEditText;


    /**
     * External listener that receives every emoji-panel event after this view has applied its own
     * text edits.
     */
    ChatEventListener expressListener;
    /**
     * Null until initKeyboardPanels or initOperationPanels runs; onCacheCleared and
     * refreshExpressionPanel check for null, while setEmojiMode and setupExpressionListener do
     * not.
     */
    ExpressionPanel expressionPanel;
    CheckBox expressionKeyboard;
    CheckBox operationKeyboard;
    Button chatSendButton;
    /**
     * Shows how far the text exceeds inputLimit, as a negative count.
     */
    TextView limitText;
    /**
     * Starts as a DefaultVoiceInputStub in both constructors and can be swapped with
     * setVoiceInputStub.
     */
    private IVoiceInputStubCallBack voiceInputStub;

    /**
     * Passed to the file chooser as "inputbarFileMaxSize".
     */
    private int maxSize;

    Context mContext;

    private InputCallBack callBack;

    // text length limit
    int inputLimit = 2000;
    /**
     * File-type filter handed to both the album and the file chooser; null unless setAccepts is
     * called.
     */
    private List<String> accepts = null;
    /**
     * Names of bottom-bar operations; a non-empty list makes the text watcher swap the send button
     * and operation toggle, and drives getOperationLists.
     */
    ArrayList<String> customBar;
    /**
     * Multi-select count handed to the album and file chooser.
     */
    private int multiple = 1;

    /**
     * When true the text watcher stores every edit as the draft for inputId, and
     * showInputWithDraft hides the keyboard and panel after setting the mode.
     */
    boolean fixed = false;

    private int disabled = 0;

    private String value = "";

    /**
     * Key for drafts written by the watcher and emoji clicks; null until setInputId, and HashMap
     * accepts a null key.
     */
    String inputId;
    /**
     * Draft text per inputId.
     */
    final HashMap<String, String> inputContents = new HashMap<>();

    /**
     * Both constructors run the same setup; panel wiring waits for an Activity in
     * initKeyboardPanels or initOperationPanels.
     */
    public HiWebInputView(Context context) {
        super(context);
        voiceInputStub = new DefaultVoiceInputStub();
        mContext = context;
        initView();
    }

    public HiWebInputView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        voiceInputStub = new DefaultVoiceInputStub();
        mContext = context;
        initView();
    }

    /**
     * Inflates view_emoji_input into this layout, caches its children, starts customBar as an
     * empty list and hides the operation toggle until setSendButtonVisible(false) or the watcher
     * shows it.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_emoji_input, this);

        chatExpressionLayout = (RelativeLayout) findViewById(R.id.chat_expression_layout);
        editAndExpressionLayout = (RelativeLayout) findViewById(R.id.chat_editAndexpression_layout);

        inputEditText = (WebEditText) findViewById(R.id.chatEditContent);

        expressionKeyboard = (CheckBox) findViewById(R.id.chat_expressionbutton);
        chatSendButton = (Button) findViewById(R.id.chatSendButton);
        rootPanel = (KPSwitchPanelLinearLayout) findViewById(R.id.root_panel);

        limitText = (TextView) findViewById(R.id.tv_limit);
        expressMaskLine = findViewById(R.id.express_mask_line);
        customBar = new ArrayList<>();

        operationKeyboard = (CheckBox) findViewById(R.id.chat_operationbutton);
        operationKeyboard.setVisibility(GONE);

        chatOperationLayout = (RelativeLayout) findViewById(R.id.chat_operation_layout);
        operationScrollLayout = (OperationScrollLayout) findViewById(R.id.chat_operation_scrollviews);

        // The watcher is attached here, so it already runs for text set before any panel is
        // initialised.
        initListener();

    }

    /**
     * Must follow initKeyboardPanels or initOperationPanels, since expressionPanel is null before
     * them.
     */
    public void setupExpressionListener(){
        expressionPanel.setExpressListener(new ChatEventListener() {
            @Override
            public void onExpressClickListener(ChatImageEntity chatImageEntity) {
                // Text edits apply only outside MODE_EXPRESSION; in expression mode the event is
                // only forwarded.
                if(!isExpressionMode()){
                    int start = inputEditText.getSelectionStart();
                    Editable _Editable = inputEditText.getEditableText();
                    // displayType 0 with isEmoji inserts the parsed emoji span; displayType 1 acts
                    // as backspace; other values change no text but still save the draft and
                    // forward.
                    if (chatImageEntity.displayType == 0) {
                        if (chatImageEntity.isEmoji) {
                            CharSequence spanned = EmojiManager.getInstance().parseEmoji(chatImageEntity.emojiText);
                            // Cursor at or past the end, or no selection (-1), appends; e.g.
                            // length 5 and cursor 5 appends, cursor 2 inserts at index 2.
                            if (start < 0 || start >= _Editable.length()) {
                                _Editable.append(spanned);
                            } else {
                                _Editable.insert(start, spanned);
                            }
                        }
                    } else if (chatImageEntity.displayType == 1) {
                        // A synthetic DEL key press lets the editor remove the character or span
                        // before the cursor, as the soft keyboard's backspace would.
                        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                        inputEditText.onKeyDown(KeyEvent.KEYCODE_DEL, event);
                    }
                    // Saved even when fixed is false, so emoji edits always update the draft for
                    // the current inputId.
                    inputContents.put(inputId,  _Editable.toString());
                }
                // Forwarded in every mode, after any local text change.
                if (expressListener != null) {
                    expressListener.onExpressClickListener(chatImageEntity);
                }

            }

            @Override
            public void onExpressLongClickListener(View anchor, View target, ChatImageEntity chatImageEntity) {
                if (expressListener != null) {
                    expressListener.onExpressLongClickListener(anchor, target, chatImageEntity);
                }
            }

            @Override
            public void onExpressUpListener() {
                if (expressListener != null) {
                    expressListener.onExpressUpListener();
                }
            }
        });
    }

    /**
     * Expression-only setup: a single PanelTrigger of type 2 for the emoji toggle, and the
     * operation layout is hidden.
     */
    public void initKeyboardPanels(Activity activity){
        this.expressionPanel = new ExpressionPanel(activity);
        KeyboardUtil.attach(activity, rootPanel, new KeyboardUtil.KeyboardStateListener() {
            @Override
            public void onKeyboardShowing(boolean isShow) {
                // When the soft keyboard appears the emoji toggle is unchecked, so toggle state
                // follows whichever of keyboard or panel is showing.
                if (isShow) {
                    if (expressionKeyboard.isChecked()) {
                        expressionKeyboard.setChecked(false);
                    }
                } else {
                    // Only this setup tells the panel the keyboard was hidden; initOperationPanels
                    // does not.
                    expressionPanel.onKeyboardHidden();
                }
            }
        });

        // Opening the panel hides the keyboard and removes focus from the text box; closing it
        // returns focus so the keyboard can come back.
        PanelUtil.attach(rootPanel, inputEditText, new PanelUtil.PanelFocusListener() {
            @Override
            public void onPanelSwitch(boolean show, int type) {
                if (show) {
                    KeyboardUtil.hideKeyboard(inputEditText);
                    expressionKeyboard.setChecked(true);
                    inputEditText.clearFocus();
                } else {
                    inputEditText.requestFocus();
                }
            }

        }, new PanelUtil.PanelTrigger(chatExpressionLayout, expressionKeyboard, 2));
        this.chatOperationLayout.setVisibility(GONE);
        // Counts cached custom faces off the main thread and then reloads expressionPanel, which
        // was created at the start of this method.
        startCacheTask(false);

    }


    /**
     * Like initKeyboardPanels, but registers two triggers, type 1 for the operation layout and
     * type 2 for the emoji layout, and leaves the operation layout visible.
     */
    public void initOperationPanels(Activity activity){
        this.expressionPanel = new ExpressionPanel(activity);

        KeyboardUtil.attach(activity, rootPanel, new KeyboardUtil.KeyboardStateListener() {
            @Override
            public void onKeyboardShowing(boolean isShow) {
                if (isShow) {
                    if (expressionKeyboard.isChecked()) {
                        expressionKeyboard.setChecked(false);
                    }
                }

            }
        });

        PanelUtil.attach(rootPanel, inputEditText, new PanelUtil.PanelFocusListener() {
            @Override
            public void onPanelSwitch(boolean show, int type) {
                // Any panel opening hides the keyboard; the emoji toggle is checked only when the
                // type-2 emoji panel is the one shown.
                if (show) {
                        // focus event
                        if(type== 2){
                            // 表情键盘
                            KeyboardUtil.hideKeyboard(inputEditText);
                            expressionKeyboard.setChecked(true);
                            inputEditText.clearFocus();
                        }else{
                            // 其它键盘
                            KeyboardUtil.hideKeyboard(inputEditText);
                            expressionKeyboard.setChecked(false);
                            inputEditText.clearFocus();
                        }
                }else{
                    inputEditText.requestFocus();
                }
            }
        }, new PanelUtil.PanelTrigger(chatOperationLayout, operationKeyboard, 1), new PanelUtil.PanelTrigger(chatExpressionLayout, expressionKeyboard, 2));
        startCacheTask(false);

    }

    /**
     * Builds operation pages from customBar, so setCustomBar should come first.
     */
    public void initOperationLayout(Activity activity) {
        if(operationScrollLayout!=null){
            populateOperationPages(operationScrollLayout,activity);
        }
    }

    @SuppressLint("InflateParams")
    private void populateOperationPages(OperationScrollLayout operationPagerFlipper,Activity activity){

        LayoutInflater inflater = activity.getLayoutInflater();
        operationPagerFlipper.removeAllViews();
        List<ChatOperation> lists = getOperationLists();

        int dataNum = ChatOperationBuilder.getPageNum();
        if (operationGridViews == null || operationGridViews.length != dataNum) {
            operationGridViews = new OperationGridView[dataNum];
        }
        for (int i = 0; i < dataNum; i++) {
            operationGridViews[i] = (OperationGridView) inflater.inflate(R.layout.chat_operation_gridview, null);
            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            operationGridViews[i].setGravity(Gravity.CENTER_VERTICAL);
            operationGridViews[i].setBaseOperationListener(this);
            operationPagerFlipper.addView(operationGridViews[i], layoutParams);
            // getChildAt(i) is the grid added just above, because removeAllViews emptied the
            // container before the loop.
            initOperationGridView((OperationGridView) operationPagerFlipper.getChildAt(i), i ,lists);
        }
        operationPagerFlipper.setmCurScreen(0);
    }


    /**
     * Returns null when customBar is null or empty; otherwise adds operations in customBar order
     * using substring matches, so one entry such as "camera_image" adds both the photo and picture
     * operations.
     */
    private List<ChatOperation> getOperationLists(){
        List<ChatOperation> lists = null;
        // 底部栏不存在或者内容为空则走原逻辑 否则按客户端定制化处理
        if (customBar != null && customBar.size() > 0) {
            int chatType = 2;

            ChatOperationBuilder operationBuilder = new ChatOperationBuilder(chatType);
            for (String bar : customBar){
                if(bar.contains("file")){
                    operationBuilder.addFileOperation();
                }
                if(bar.contains("camera")){
                    operationBuilder.addPhotoOperation();
                }
                if(bar.contains("image")){
                    operationBuilder.addPicOperation();
                }
                if(bar.contains("voice")){
                    operationBuilder.addVoiceInputOperation();
                }
            }
            lists = operationBuilder.getOperationLists();
        }
        return  lists;
    }
    /**
     * Page position p holds operations from index 8p up to 8p+8; e.g. page 1 holds 8 through 15.
     */
    private void initOperationGridView(OperationGridView operationGridView,int position,List<ChatOperation> list) {
        operationGridView.setOperations(position * 8, (position + 1) * 8, operationGridView.list, list);
        operationGridView.refreshView();
    }

    // 设置发送按钮隐藏或显示，隐藏时展示图标
    public void setSendButtonVisible(boolean show){
        // Exactly one of the send button and the operation toggle is visible after this call.
        if(show){
            chatSendButton.setVisibility(VISIBLE);
            operationKeyboard.setVisibility(GONE);
        }else{
            chatSendButton.setVisibility(GONE);
            operationKeyboard.setVisibility(VISIBLE);
        }
    }

    // 设置输入框监听
    private void initListener() {
        // One watcher handles the over-limit counter, the send/operation swap, send enabling and
        // fixed-mode draft saving.
        inputEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // E.g. with inputLimit 2000 and 2010 characters the counter reads "-10"; at 2000
                // or fewer it is hidden.
                if (s.length() > inputLimit) {
                    limitText.setText("-" + (s.length() - inputLimit));
                    limitText.setVisibility(View.VISIBLE);
                } else {
                    limitText.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Only with a custom bar: typed text shows the send button, empty text shows the
                // operation toggle; the toggle is unchecked both ways.
                if (customBar != null && customBar.size() > 0) {
                    if (s != null && s.toString().length() > 0) {
                        operationKeyboard.setChecked(false);
                        operationKeyboard.setVisibility(GONE);
                        chatSendButton.setVisibility(VISIBLE);
                    } else {
                        operationKeyboard.setChecked(false);
                        operationKeyboard.setVisibility(VISIBLE);
                        chatSendButton.setVisibility(GONE);
                    }
                }

                // Sending is enabled only for non-empty text within the limit.
                boolean bSendEnable = (s != null && 0 < s.length() && s.length() <= inputLimit);
                chatSendButton.setEnabled(bSendEnable);

                // Every change is stored, including clears, so clearInputText in fixed mode leaves
                // an empty draft under inputId.
                if(s!=null&&fixed){
                    inputContents.put(inputId,s.toString());
                }
            }
        });

    }

    /**
     * clear caches to release space
     *
     * @param bClear a flag indicates whether caches need to be cleared
     * @return the size of caches
     */
    int clearInputCache(boolean bClear) {
        // Runs on the CacheSizeTask background thread and returns the cache count taken before any
        // clearing; cache files are deleted only when that count was positive, while reload always
        // follows a clear.
        int size = CustomFaceManager.getInstance().getCacheCount();
        if (bClear) {
            CustomFaceManager.getInstance().clearCache();
            if (0 < size) {
                CustomFaceManager.getInstance().deleteCacheFiles();
            }
            CustomFaceManager.getInstance().reload(mContext);
        }
        return size;
    }

    /**
     * The size is only logged by the caller; the panel is reloaded and its input-mode flag
     * reapplied from the current mode.
     */
    void onCacheCleared(int size) {
        if (expressionPanel != null) {
            expressionPanel.reload();
            expressionPanel.setInputMode(mode != MODE_EXPRESSION);
        }
    }

    /**
     * Holds the view weakly so a pending task does not keep it alive; if it has been collected,
     * the task returns 0 and skips the reload.
     */
    static class CacheSizeTask extends AsyncTask<String, Integer, Integer> {

        private final WeakReference<HiWebInputView> viewRef;
        private final boolean clearFlag;

        CacheSizeTask(HiWebInputView view, boolean clearFlag) {
            viewRef = new WeakReference<>(view);
            this.clearFlag = clearFlag;
        }

        @SuppressLint("WrongThread")
        @Override
        protected Integer doInBackground(String... params) {
            Integer size = 0;
            HiWebInputView view = viewRef.get();
            if (view != null) {
                size = view.clearInputCache(clearFlag);
            }
            return size;
        }

        @Override
        protected void onPostExecute(Integer size) {
            LogUtil.d(TAG, "onPostExecute size: " + size);
            HiWebInputView view = viewRef.get();
            if (view != null) {
                view.onCacheCleared(size);
            }
        }
    }

    /**
     * Each call builds a new task, and it runs on the shared thread pool, so tasks from repeated
     * calls may run in parallel.
     */
    private void startCacheTask(boolean bClear) {
        final CacheSizeTask task = new CacheSizeTask(this, bClear);
        if (!task.getStatus().equals(AsyncTask.Status.RUNNING)) {
            executeAsyncTask(task);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void executeAsyncTask(AsyncTask<String, Integer, Integer> task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //隐藏软键盘
    public void hideInputMethod(){
        // Closes both the panel and the soft keyboard and unchecks the emoji toggle so its state
        // matches.
        PanelUtil.hidePanel(rootPanel);
        KeyboardUtil.hideKeyboard(inputEditText);
        if(expressionKeyboard.isChecked()){
            expressionKeyboard.setChecked(false);
        }
    }

    /**
     * The watcher reads the new limit on the next text change; current text is not rechecked until
     * then.
     */
    public void setInputLimit(int inputLimit){
        this.inputLimit = inputLimit;
    }


    public int getmInputLimit() {
        return inputLimit;
    }

    public void setPlaceHolder(String placeHolder){
        inputEditText.setHint(placeHolder);
    }

    public String getInputContent(){
        return inputEditText.getText().toString();
    }

    public void clearInputText(){
        // Goes through the watcher, so in fixed mode it also stores an empty draft.
        inputEditText.setText("");
    }


    /**
     * Set by the album and camera actions from ActivityLauncher.getFileName and readable through
     * getFileName.
     */
    private String fileName;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public List<String> getAccepts() {
        return accepts;
    }

    public void setAccepts(List<String> accepts) {
        this.accepts = accepts;
    }

    public int getMultiple() {
        return multiple;
    }

    public void setMultiple(int multiple) {
        this.multiple = multiple;
    }

    public void setOnSendClickListtener (View.OnClickListener listener) {
        // Replaces any click listener set earlier on the send button.
        chatSendButton.setOnClickListener(listener);
    }

    // 表情区模式
    public static final int MODE_EXPRESSION = 2;

    // 文字输入模式
    public static final int MODE_INPUT = 1;

    // 初始状态
    public static final int MODE_INIT = 0;

    /**
     * Current MODE_* value, set only through setEmojiMode; it gates emoji text insertion and the
     * panel's input flag.
     */
    int mode = MODE_INIT;

    /**
     * Needs expressionPanel to exist. Input mode hides the emoji toggle and panel and shows the
     * keyboard; expression mode hides the edit row and mask line and shows the panel; init shows
     * toggle, mask line and edit row with the keyboard. Other values only update mode and the
     * panel flag.
     */
    private void setEmojiMode(int mMode){
        mode = mMode;
        // True for both MODE_INPUT and MODE_INIT, false only for MODE_EXPRESSION.
        expressionPanel.setInputMode(mode != MODE_EXPRESSION);
        if(mode == MODE_INPUT){
            expressionKeyboard.setVisibility(GONE);
            editAndExpressionLayout.setVisibility(VISIBLE);
            rootPanel.setVisibility(GONE);
            KeyboardUtil.showKeyboard(inputEditText);
            expressionKeyboard.setChecked(false);
        }else if(mode == MODE_EXPRESSION){
            editAndExpressionLayout.setVisibility(GONE);
            expressMaskLine.setVisibility(GONE);
            PanelUtil.showPanel(rootPanel);
            KeyboardUtil.hideKeyboard(inputEditText);
            expressionKeyboard.setChecked(true);
        }else if(mode == MODE_INIT){
            expressionKeyboard.setVisibility(VISIBLE);
            expressMaskLine.setVisibility(VISIBLE);
            editAndExpressionLayout.setVisibility(VISIBLE);
            rootPanel.setVisibility(GONE);
            KeyboardUtil.showKeyboard(inputEditText);
            expressionKeyboard.setChecked(false);
        }
    }

    public boolean isExpressionMode(){
        return mode==MODE_EXPRESSION;
    }

    public void setExpressListener(ChatEventListener expressListener) {
        this.expressListener = expressListener;
    }

    public void removeDraft(String inputId){
        inputContents.remove(inputId);
    }

    private String getDraft(String inputId){
        return inputContents.get(inputId);
    }

    /**
     * Clearing text before hiding the keyboard means that in fixed mode the watcher has already
     * stored an empty draft.
     */
    public void close(){
        setVisibility(GONE);
        rootPanel.setVisibility(GONE);
        clearInputText();
        hideInputMethod();
    }

    public void openInMode(int mode){
        // The mode is applied before the view becomes visible.
        setEmojiMode(mode);
        setVisibility(VISIBLE);
    }

    /**
     * Empty text removes the draft instead of storing "", so a later getDraft returns null. The
     * view is closed before the draft is stored, so the empty draft the fixed-mode watcher keeps
     * when close clears the text does not replace it.
     */
    public void closeAndSaveDraft(String inputId){
        // Read before close, because close clears the text box.
        String inputContent = inputEditText.getText().toString();
        close();
        if (TextUtils.isEmpty(inputContent)) {
            removeDraft(inputId);
        } else {
            inputContents.put(inputId, inputContent);
        }
    }

    /**
     * Applies the mode, shows the view and replaces the text with the stored draft for inputId; in
     * fixed mode the keyboard or panel just shown by setEmojiMode is hidden again.
     */
    public void showInputWithDraft(int mode,String inputId){

        setEmojiMode(mode);
        if(fixed){
            hideInputMethod();
        }
        setVisibility(VISIBLE);
        // Fetched before clearInputText, because in fixed mode clearing stores an empty draft
        // under the field inputId, which may be the same key.
        String draft = getDraft(inputId);
        clearInputText();
        if(!TextUtils.isEmpty(draft)){
            CharSequence spanned = EmojiManager.getInstance().parseEmoji(draft);
            inputEditText.getEditableText().append(spanned);
            // 光标移到草稿文字的后面
            inputEditText.setSelection(draft.length());
        }
    }

    //应用输入草稿，并更新状态
    public void applyInputState(int disabled, String value, boolean showKeyboard){
        // Zero enables the text box and all three buttons; any other value disables them.
        if(disabled==0){
            inputEditText.setFocusable(true);
            inputEditText.setFocusableInTouchMode(true);
            inputEditText.setClickable(true);
            expressionKeyboard.setClickable(true);
            chatSendButton.setClickable(true);
            operationKeyboard.setClickable(true);
        }else{
            inputEditText.setFocusable(false);
            inputEditText.setFocusableInTouchMode(false);
            inputEditText.setClickable(false);
            expressionKeyboard.setClickable(false);
            chatSendButton.setClickable(false);
            operationKeyboard.setClickable(false);
        }

        // value must not be null; an empty value keeps the current text, a non-empty one replaces
        // it.
        if(value.length()>0){
            clearInputText();
            inputEditText.setText(value);
        }
        // Hides the panel, shows the keyboard and moves the cursor to the end of the text.
        if(showKeyboard){
            rootPanel.setVisibility(GONE);
            KeyboardUtil.showKeyboard(inputEditText);
            inputEditText.setSelection(inputEditText.getText().length());
        }


    }

    /**
     * Returns the on-screen y coordinate of the edit row's top edge; e.g. a row whose top sits at
     * 1500 px returns 1500.
     */
    public int getInputHeight(){
        int[] positions = new int[2];
        editAndExpressionLayout.getLocationOnScreen(positions);
        return positions[1];
    }

    public void refreshExpressionPanel() {
        // Does nothing before a panel has been created.
        if (this.expressionPanel != null) {
            this.expressionPanel.refresh();
        }
    }

    public ArrayList<String> getCustomBar() {
        return customBar;
    }

    public void setCustomBar(ArrayList<String> customBar) {
        this.customBar = customBar;
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public String getInputId() {
        return inputId;
    }

    public void setInputId(String inputId) {
        this.inputId = inputId;
    }

    public int getDisabled() {
        return disabled;
    }

    public void setDisabled(int disabled) {
        this.disabled = disabled;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }


    public Context getmContext() {
        return mContext;
    }

    public void setmContext(Context mContext) {
        this.mContext = mContext;
    }

    public InputCallBack getCallBack() {
        return callBack;
    }

    public void setCallBack(InputCallBack callBack) {
        this.callBack = callBack;
    }

    public IVoiceInputStubCallBack getVoiceInputStub() {
        return voiceInputStub;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public void setVoiceInputStub(IVoiceInputStubCallBack voiceInputStub) {
        this.voiceInputStub = voiceInputStub;
    }

    /**
     * Dispatches by operationId string; ids other than the four matched here are ignored.
     */
    @Override
    public void onOperationListener(ChatOperation chatOperation) {
        if("-2".equals(chatOperation.operationId)) {
            buttonChatAlbumClick();
        } else if("-1".equals(chatOperation.operationId)) {
            buttonChatPhotographClick();
        } else if("-7".equals(chatOperation.operationId)) {
            buttonChatFileClick();
        } else if("-16".equals(chatOperation.operationId)) {
            startVoiceInput();
        }
    }

    private String voiceInputParams;

    public String getVoiceInputParams() {
        return voiceInputParams;
    }

    public void setVoiceInputParams(String voiceInputParams) {
        this.voiceInputParams = voiceInputParams;
    }

    /**
     * Reports the event, then stops with a toast when offline; otherwise hides the edit row and
     * panel and opens the voice stub at voice_input_height, with this view as its listener.
     * mContext must be an Activity for the cast.
     */
    private void startVoiceInput() {
        BusinessReport.report(2, 0, 0);
        if(!NetworkUtil.isConnected()) {
            ToastUtil.showToast(R.string.voice_input_network_not_available);
            return;
        }
        editAndExpressionLayout.setVisibility(GONE);
        rootPanel.setVisibility(GONE);
        int viewHeight = getResources().getDimensionPixelSize(R.dimen.voice_input_height);
        voiceInputStub.setVoiceInputParams(voiceInputParams);
        voiceInputStub.setAutoShow(false);
        voiceInputStub.show((Activity)mContext, viewHeight, this);
    }

    /**
     * 选择图片按钮点击
     */
    private void buttonChatAlbumClick() {
        // The generated name is kept in fileName before the album opens, readable later through
        // getFileName.
        fileName = ActivityLauncher.getFileName();
        ActivityLauncher.startAlbum((Activity) mContext, multiple, 0, TAG, accepts);
        LogUtil.d(TAG, "className: " + getClass().getName());
    }

    /**
     * 拍照按钮点击
     */
    private void buttonChatPhotographClick() {
        // The same generated name is stored in fileName and passed to the camera launch.
        fileName = ActivityLauncher.getFileName();
        ActivityLauncher.takePhoto((Activity) mContext, fileName, 4098);
    }

    /**
     * 选择文件按钮点击
     */
    private void buttonChatFileClick() {
        // accepts must be null or an ArrayList, because it is cast to ArrayList for the intent
        // extra; multiple, maxSize and the current account's imid go along as extras.
        Intent intent = new Intent(mContext, FileSendChooser.class);
        intent.putExtra("isWebApp", false);
        intent.putExtra("multiple", multiple);
        intent.putStringArrayListExtra("accept", (ArrayList<String>) accepts);
        intent.putExtra("isInputBar", true);
        intent.putExtra("inputbarFileMaxSize", maxSize);
        intent.putExtra("com.baidu.hi.file.view.FileFolder.chatImid", com.baidu.hi.common.AccountManager.getInstance().getCurrentImid());
        intent.putExtra("com.baidu.hi.file.view.FileFolder.chatType", 2);
        mContext.startActivity(intent);
    }

    //获取底部面板
    public KPSwitchPanelLinearLayout getRootPanel(){
        return this.rootPanel;
    }

    @Override
    public void onResultVoice(CharSequence textResult) {

    }

    @Override
    public boolean onMsgSender(String msg) {
        // Rejects with the length toast and returns false when no callback is set or msg is longer
        // than inputLimit; e.g. with 2000, a 2001-character message is refused.
        if(callBack == null || msg.length() > inputLimit){
            ToastUtil.showToast(R.string.chat_text_length_beyond);
            return false;
        }else {
            callBack.sendInputContent(inputId,msg);
            // After a successful send the stub's result is cleared.
            voiceInputStub.clearResult(null);
            return true;
        }
    }

    @Override
    public void onTempVoice(CharSequence textResult) {

    }

    @Override
    public void onVoiceStart() {

    }

    @Override
    public boolean hasVoiceResult() {
        // Always false, so the stub sees no pending voice result from this view.
        return false;
    }

    @Override
    public void dismissBoardListener(boolean needShowVoiceInputLayout) {
        // Restores the edit row hidden by startVoiceInput; the panel is shown again only when the
        // stub asks for it.
        editAndExpressionLayout.setVisibility(VISIBLE);
        if(needShowVoiceInputLayout) {
            rootPanel.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onExist() {

    }


}
