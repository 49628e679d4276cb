/*
 * Shows a call-log status line. For six specific display codes, it turns the last four characters
 * of the text into a red, non-underlined link. Clicking the link either prepares and starts a
 * voice call through startVoiceCall or opens InCallPresenter's member chooser, depending on the
 * adapter's chat type.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.voice.call.InCallPresenter;
import com.baidu.hi.voice.utils.VoiceUtils;
import com.baidu.hi.widget.ChatListView;

public class ChatRightCallLogItem extends ChatListItemBase {
    private TextView messageView;

    public ChatRightCallLogItem(Context context, int layoutId, ChatListView listView) {
        super(context, layoutId, listView);
        // Overrides the layout given to the superclass, so createView inflates the call-log layout
        // whatever layoutId was passed.
        this.layoutResId = R.layout.chat_listitem_call_log_status_msg;
        this.type = 41;
    }

    @Override
    public void bindData() {
        // applyTextStyle runs first; the span below is built on the text it leaves in messageView.
        applyTextStyle(chatInformation, messageView);
        if ("38".equals(chatInformation.getDisplayMsg()) || "40".equals(chatInformation.getDisplayMsg()) ||
                "39".equals(chatInformation.getDisplayMsg()) || "41".equals(chatInformation.getDisplayMsg()) ||
                "29".equals(chatInformation.getDisplayMsg()) || "48".equals(chatInformation.getDisplayMsg())) {
            String originmsg = messageView.getText().toString();
            ClickableSpan clickspan = new ClickableSpan() {
                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    //给文字设置颜色
                    ds.setColor(Color.RED);
                    //去掉下划线
                    ds.setUnderlineText(false);
                }

                @Override
                public void onClick(@NonNull View widget) {
                    // Chat types 6 and 2 go straight to the member chooser with argument 4. Any
                    // other type runs VoiceUtils.prepareCall and calls startVoiceCall from its
                    // done callback.
                    if (getAdapter().getChatType() != 6 && getAdapter().getChatType() != 2) {
                        VoiceUtils.prepareCall(context, new VoiceUtils.DoneCallback() {
                            @Override
                            public void onDone() {
                                startVoiceCall();
                            }
                        });
                    } else {
                        InCallPresenter.getInstance().openMemberChooser(getAdapter().getChatImid(), 4);
                    }
                }
            };
            // The span runs from length minus 4 to the end, so the text needs at least four
            // characters. A shorter text gives a negative start, which setSpan rejects with an
            // exception.
            SpannableString spanstr = new SpannableString(originmsg);
            //设置可点击的文字
            spanstr.setSpan(clickspan, originmsg.length() - 4, originmsg.length(), Spannable
                    .SPAN_EXCLUSIVE_EXCLUSIVE);
            // Setting the spanned text alone does not deliver clicks; the LinkMovementMethod set
            // next routes touches to the ClickableSpan.
            messageView.setText(spanstr);
            //开始响应点击事件
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public View createView(View v) {
        // The view is inflated without a parent, and the item stores itself as the view's tag.
        View view = LayoutInflater.from(context).inflate(layoutResId, null);
        messageView = (TextView) view.findViewById(R.id.chat_item_text);
        view.setTag(this);
        return view;
    }


    /**
     * For chat type 6 it opens the member chooser with argument 2. Otherwise it shows a one-entry
     * list dialog titled with voice_call. Choosing entry 0 starts a double call by imid only when
     * the chat type is 1; other chat types do nothing.
     */
    void startVoiceCall() {
        if (getAdapter().getChatType() == 6) {
            InCallPresenter.getInstance().openMemberChooser(getAdapter().getChatImid(), 2);
        } else {
            AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    switch (position) {
                        case 0:
                            if (getAdapter().getChatType() == 1) {
                                InCallPresenter.getInstance().createDoubleCallByImid(getAdapter().getChatImid(), 2);
                            }
                            break;

                        default:
                            break;
                    }
                }
            };
            String voicecall = context.getResources().getString(R.string.voice_call);
            String[] voicecallReply = new String[]{context.getResources().getString(R.string.voice_call_reply)};
            DialogManager.getInstance().showListDialog(context, voicecall, voicecallReply, onItemClickListener);
        }
    }

}
