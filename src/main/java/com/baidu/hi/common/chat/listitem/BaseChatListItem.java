/*
 * Base for one row of the chat list. Each item reads its ChatInformation from the list adapter's
 * message list by position, then subclasses inflate their layout in createView and fill it in
 * bindData. Shared helpers here style text, add a link, load images and drive multi-select.
 * wrapWithCheckBox has to run on the created view before setupClickListener or refreshBatchState
 * do anything, since both act only once the wrapper, its checkbox and its containers exist.
 * Selection state lives in the MessageLogic singleton; the checkbox only mirrors it, and
 * refreshBatchState re-reads it so the row shows the current selection.
 */
package com.baidu.hi.common.chat.listitem;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.activities.Chat;
import com.baidu.hi.common.chat.click.LinkClickableSpan;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.message.richmedia.ActionUrlItem;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.voice.call.VoiceCallLogger;
import com.baidu.hi.widget.ChatListView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;

import java.util.List;

public abstract class BaseChatListItem {
    private int position;
    final Context context;
    final ChatListView chatListView;
    int layoutResId;
    int type;
    private LinearLayout contentContainer;
    private LinearLayout checkBoxContainer;
    private CheckBox batchCheckBox;
    private WapperView wrapperView;
    ChatInformation chatInformation;
    /**
     * Set to false on each link ACTION_DOWN by linkTouchListener; any other change goes through
     * setTouched.
     */
    private boolean touched;
    /**
     * Base sizes in dip: index 0 is for display types 39 and 40, index 1 for type 41, and the font
     * scale is added to either one.
     */
    private static final float[] textSizes = {
        16.0f, 12.0f
    };
    SimpleDraweeView avatarView;
    /**
     * Square bound for thumbnail decoding, built once per item in the constructor.
     */
    final ResizeOptions thumbSize;


    BaseChatListItem(Context context, int position, ChatListView chatListView) {
        this.context = context;
        this.position = position;
        this.chatListView = chatListView;
        // Reads the message at position right away, so position must be a valid index into the
        // adapter's list or construction throws.
        chatInformation = chatListView.getListAdapter().getMessages().get(position);
        // Width and height both take the pixel size of dimension hw_0.
        final int imgPX = context.getResources().getDimensionPixelSize(R.dimen.hw_0);
        thumbSize = new ResizeOptions(imgPX, imgPX);
    }

    public List<ChatInformation> getMessages() {
        return chatListView.getListAdapter().getMessages();
    }

    public void setPosition(int position) {
        // The message is looked up before position is stored, so an out-of-range index throws and
        // leaves both fields as they were.
        chatInformation = getMessages().get(position);
        this.position = position;
    }

    public ChatListView getChatListView() {
        return chatListView;
    }

    public ChatActionListener getAdapter() {
        return chatListView.getListAdapter().getItemListener();
    }

    public ChatInformation getChatInformation() {
        return chatInformation;
    }

    public int getPosition() {
        return position;
    }

    public float getTextScale() {
        // Extra dip added to the base text sizes. It is 0 when the list or its adapter is absent,
        // so applyTextStyle then uses the plain sizes.
        return chatListView != null && chatListView.getListAdapter() != null ? chatListView.getListAdapter().getFontScale() : 0;
    }

    /**
     * Movement method set on linkified text. ACTION_DOWN clears the touched flag and ACTION_UP
     * removes the text selection, so the pressed link is not left highlighted; every event still
     * goes to LinkMovementMethod, which dispatches clicks to the span.
     */
    final private LinkMovementMethod linkTouchListener = new LinkMovementMethod() {
        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                setTouched(false);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                Selection.removeSelection(buffer);
            }
            return super.onTouchEvent(widget, buffer, event);
        }
    };

    /**
     * 抽象项目类初始化
     */
    public abstract void initListener();

    public abstract View createView(View convertView);

    public abstract void bindData();

    protected abstract View getPlaceholderView();

    protected abstract View getErrorView();

    protected abstract View getBubbleView();

    protected abstract View getContentView();

    public boolean isType(int appItemType) {
        return this.type == appItemType;
    }

    /**
     * Hides the keyboard through the item listener, then asks the adapter to redraw every row.
     */
    public void hideInputAndRefresh() {
        getAdapter().hideInputMethod();
        chatListView.getListAdapter().notifyDataSetChanged();
    }

    public void setTouched(boolean isTouched) {
        this.touched = isTouched;
    }

    public boolean isTouched() {
        return this.touched;
    }

    /**
     * Sets the text built by VoiceCallLogger, then styles it by display type. Types 39 and 40 get
     * color c_2 at 16 dip plus the scale, so a scale of 2 gives 18 dip. Type 41 gets c_10 at 12
     * dip plus the scale. Any other type keeps the TextView's current color and size.
     */
    void applyTextStyle(ChatInformation getMessages, TextView txtMessage) {
        txtMessage.setText(VoiceCallLogger.buildCallLogMessage(getMessages, getMessages.getMsgBody()));
        switch (getMessages.getDisplayMsgType()) {
            case 39:
            case 40:
                txtMessage.setTextColor(context.getResources().getColor(R.color.c_2));
                txtMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizes[0] + getTextScale());
                break;
            case 41:
                txtMessage.setTextColor(context.getResources().getColor(R.color.c_10));
                txtMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizes[1] + getTextScale());
                break;
            default:
                break;
        }
    }

    /**
     * 动态生成Link
     *
     * @param message
     * @param richMediaInfo
     */
    void linkifyText(TextView message, ActionUrlItem richMediaInfo, ChatInformation getMessages) {
        // Appends the fixed link text after whatever the view already shows and covers only the
        // appended part with a LinkClickableSpan. For shown text of length 5, the span runs from 5
        // to 5 plus the length of the link text. INCLUSIVE_EXCLUSIVE lets text inserted at the
        // span's start join it, but not text at its end.
        CharSequence text = message.getText();
        int start = text.length();
        int end = start + "http://www.portal.example".length();
        String url = text.toString() + "http://www.portal.example";
        SpannableStringBuilder spanableInfo = new SpannableStringBuilder(url);
        final int actionType = 1;
        LinkClickableSpan comm = new LinkClickableSpan(context, "http://www.portal.example", actionType, getMessages, this);
        comm.setChatItem(this);
        spanableInfo.setSpan(comm, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        message.setText(spanableInfo);
        // Without this movement method the span would not receive clicks.
        message.setMovementMethod(linkTouchListener);
    }

    void loadImageWithFlag(ChatInformation getMessages, final SimpleDraweeView sImgView, boolean isTemplateMessage) {
        // Delegates to the adapter, passing the template flag through.
        chatListView.getListAdapter().loadImageSized(getMessages, sImgView, isTemplateMessage);
    }

    void loadImageByUrl(ChatInformation getMessages, String url, final SimpleDraweeView sImgView) {
        chatListView.getListAdapter().loadImage(getMessages, url, sImgView);
    }

    private void createCheckBox() {
        // Made non-focusable, starts unchecked, and is placed 12 dip in from the left and top of
        // its container.
        batchCheckBox = new CheckBox(context);
        batchCheckBox.setButtonDrawable(R.drawable.msg_batch_check_button_selector);
        batchCheckBox.setFocusable(false);
        batchCheckBox.setChecked(false);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(ToastUtil.dip2px(12), ToastUtil.dip2px(12), 0, 0);
        batchCheckBox.setLayoutParams(layoutParams);
    }

    public View wrapWithCheckBox(View convertView) {
        View resView = convertView;
        // Only messages that support reply get the checkbox wrapper.
        if (chatInformation != null && chatInformation.isSupportReply()) {
            AbsListView.LayoutParams wraped = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
            wrapperView = new WapperView(context);
            wrapperView.setLayoutParams(wraped);
            convertView.setLongClickable(false);
            /** 实现批量删除 */
            createCheckBox();
            // createCheckBox must run first because the container adds batchCheckBox as its child.
            // The checkbox container is then added to the wrapper ahead of the content, so it sits
            // first.
            createCheckBoxContainer();
            createContentContainer();
            contentContainer.addView(convertView);
            wrapperView.addView(checkBoxContainer);
            wrapperView.addView(contentContainer);
            // The wrapper carries the inner view's tag, so code reading the tag of the returned
            // row still finds what createView stored.
            wrapperView.setTag(convertView.getTag());
            wrapperView.requestDisallowInterceptTouchEvent(false);
            resView = wrapperView;
        }
        // On an item that was never wrapped, the wrapper and checkbox fields stay null, so
        // setupClickListener and refreshBatchState do nothing for it.
        return resView;
    }

    private void createCheckBoxContainer() {
        // The container is 36 dip wide and full height, and stays GONE until refreshBatchState
        // shows it.
        LinearLayout.LayoutParams lap = new LinearLayout.LayoutParams(ToastUtil.dip2px(36),
                LinearLayout.LayoutParams.MATCH_PARENT);
        checkBoxContainer = new LinearLayout(context);
        checkBoxContainer.addView(batchCheckBox);
        checkBoxContainer.setVisibility(View.GONE);
        checkBoxContainer.setLayoutParams(lap);
    }

    private void createContentContainer() {
        LinearLayout.LayoutParams lap = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        contentContainer = new LinearLayout(context);
        // Vertical, so the row added to it takes its width (a horizontal one gives it WRAP_CONTENT).
        contentContainer.setOrientation(LinearLayout.VERTICAL);
        contentContainer.setFocusable(false);
        contentContainer.setClickable(false);
        contentContainer.setLayoutParams(lap);
    }

    public void setupClickListener() {
        // Does nothing unless the row was wrapped. Select mode is tested first, so when both modes
        // are on the limited toggle is used. Outside both modes, a tap hides the keyboard and
        // reports an input change to the listener.
        if (wrapperView != null && chatInformation != null) {
            wrapperView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isSelectMode() || isBatchMode()) {
                        if (isSelectMode()) {
                            toggleSelectionWithLimit();
                        } else if (isBatchMode()) {
                            toggleSelection();
                        }
                    } else {
                        if (getAdapter() != null) {
                            getAdapter().hideInputMethod();
                            getAdapter().onInputChanged();
                        }
                    }
                }
            });
        }
    }

    void toggleSelection() {
        // The box flips only when MessageLogic reports that the add or remove succeeded, so a
        // refused change leaves the box matching the stored selection.
        if (batchCheckBox.isChecked()) {
            boolean ret = MessageLogic.getInstance().removeSelectedMessage(chatInformation);
            if (ret) {
                batchCheckBox.setChecked(false);
            }
        } else {
            boolean ret = MessageLogic.getInstance().addSelectedMessage(context, chatInformation);
            if (ret) {
                batchCheckBox.setChecked(true);
            }
        }
    }

    void toggleSelectionWithLimit() {
        // Unchecking is unconditional. Checking happens only when addBatchSelectMsg accepts the
        // message; otherwise an alert about exceeding the maximum count is shown and the box stays
        // clear.
        if (batchCheckBox.isChecked()) {
            batchCheckBox.setChecked(false);
            MessageLogic.getInstance().removeBatchSelectMsg(chatInformation);
        } else {
            boolean ret = MessageLogic.getInstance().addBatchSelectMsg(chatInformation);
            if (ret) {
                batchCheckBox.setChecked(true);
            } else {
                final Resources resources = context.getResources();
                Dialog dialog = DialogManager.getInstance()
                        .createAlertDialog(context, resources.getString(R.string.title_dialog_title),
                                resources.getString(R.string.msg_delete_out_of_max_num));
                if (dialog != null) {
                    // The alert can only be closed from its own controls, not by tapping outside
                    // it.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            }
        }
        // Context must be a Chat activity here, or the cast throws. The batch action button is
        // disabled whenever the selection ends up empty.
        if (MessageLogic.getInstance().isBatchSelectEmpty()) {
            ((Chat) context).setBatchSelectBtnDisable();
        } else {
            ((Chat) context).setBatchSelectBtnNormal();
        }
    }

    boolean isBatchMode() {
        // Both mode checks report false when the list or its adapter is missing.
        if (chatListView != null && chatListView.getListAdapter() != null) {
            return chatListView.getListAdapter().isBatchSelectMode();
        } else {
            return false;
        }
    }

    boolean isSelectMode() {
        if (chatListView != null && chatListView.getListAdapter() != null) {
            return chatListView.getListAdapter().isChooserMode();
        } else {
            return false;
        }
    }

    public void refreshBatchState() {
        // Needs the row to have been wrapped. In chooser mode, every message except one with
        // display type 52 and sent status 5 shows a box mirroring isBatchSelected. Such a message
        // falls through to the batch test. In batch mode the box mirrors isMessageSelected, and
        // with neither mode the box is cleared and hidden. For example, a type 52 message with
        // status 3 in chooser mode still shows its box.
        if (batchCheckBox != null && checkBoxContainer != null) {
            /** 屏蔽批量操作中不支持的Message Type */
            if (isSelectMode() && (chatInformation.displayMsgType != 52
                    || chatInformation.sentStatus != 5)) {
                if (MessageLogic.getInstance().isBatchSelected(chatInformation)) {
                    batchCheckBox.setChecked(true);
                } else {
                    batchCheckBox.setChecked(false);
                }
                wrapperView.setBatchDeleteView(true);
                checkBoxContainer.setVisibility(View.VISIBLE);
                batchCheckBox.setVisibility(View.VISIBLE);
            } else if (isBatchMode()) {
                if (MessageLogic.getInstance().isMessageSelected(chatInformation)) {
                    batchCheckBox.setChecked(true);
                } else {
                    batchCheckBox.setChecked(false);
                }
                wrapperView.setBatchDeleteView(true);
                checkBoxContainer.setVisibility(View.VISIBLE);
                batchCheckBox.setVisibility(View.VISIBLE);
            } else {
                wrapperView.setBatchDeleteView(false);
                batchCheckBox.setChecked(false);
                checkBoxContainer.setVisibility(View.GONE);
                batchCheckBox.setVisibility(View.GONE);
            }
        }
    }
}
