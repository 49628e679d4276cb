/*
 * Renders an outgoing text message that asks for read receipts, with a receipt status line and
 * optional translation. bindData renders the text, then writes a read or unread status built from
 * the chat's flags, which this item reads as the unread count, and ends with bindTranslation.
 * initListener adds a click handler on the status line that switches the message to receipt detail
 * mode 2 and requests receipt details from the server and from local storage. createView has to
 * run before bindData and initListener, since both use the views it stores.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.common.chat.click.MessageContentRenderer;
import com.baidu.hi.emoji.EmojiManager;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.widget.ChatListView;
import com.baidu.hi.widget.SelectableTextViewWrapper;

public class RightTextReceiptListItem  extends TranslatableMessageItem {

    private final EmojiManager configManager;

    private TextView unreadText;
    private TextView signText;

    public RightTextReceiptListItem(Context context, int type, ChatListView chatListView) {
        super(context, type, chatListView);
        this.layoutResId = R.layout.chat_listitem_right_text_receipt;

        // Fixed regardless of the type argument and of the chat kind.
        this.type = 55;
        configManager = EmojiManager.getInstance();
        this.chatDisplayHelper = new MessageContentRenderer(context, this);
    }

    @Override
    public void bindData() {
        super.refreshAvatar();
        //渲染消息
        chatDisplayHelper.renderMessage(chatInformation, this);
        super.setSendDisplay2(chatInformation);

        // The status text is filled only when the message was sent (status 1). Otherwise an empty string is
        // set, which clears any text left from a previous bind.
        int unreadCount = chatInformation.flags;
        String userStr = "";
        if (chatInformation.sentStatus == 1) {
            // Groups and topics show the unread count, so 3 formats receipt_msg_unread_num with 3. Other
            // chats show only read or unread.
            if (chatInformation.isGroupOrTopicMsg()) {
                // A count of 0 picks receipt_all_readed; any other value, including a negative
                // one, is formatted as the unread number.
                if (unreadCount == 0) {
                    userStr = context.getResources().getString(R.string.receipt_all_readed);
                } else {
                    userStr = String.format(
                            context.getResources().getString(R.string.receipt_msg_unread_num), unreadCount);
                }
            } else {
                // Outside groups and topics only zero versus non-zero matters; the count itself is
                // not shown.
                if (unreadCount == 0) {
                    userStr = context.getResources().getString(R.string.receipt_msg_readed);
                } else {
                    userStr = context.getResources().getString(R.string.receipt_msg_unread);
                }
            }
        }

        unreadText.setText(userStr);
        // The status and sign lines both use 12 dip plus the text scale.
        unreadText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 + getTextScale());
        signText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 + getTextScale());

        bindTranslation();
    }

    /**
     * 根据type的不同实例化不同布局的view
     */
    @Override
    public View createView(View contentView) {
        View view = LayoutInflater.from(context)
                .inflate(layoutResId, null);
        selectableText = (SelectableTextViewWrapper)view
                .findViewById(R.id.chat_item_right_text_content);
        selectableText.setSelectAllText(true);
        sendErrorView = view.findViewById(R.id.chat_item_right_send_error);
        sendingView = (ImageView)view.findViewById(R.id.chat_item_sending_display);
        translationContainer = (LinearLayout) view.findViewById(R.id.content_view);
        unreadText = (TextView)view.findViewById(R.id.receipt_unread_info);
        signText = (TextView)view.findViewById(R.id.receipt_msg_sign);
        divider = view.findViewById(R.id.divider);
        translatedText = (TextView) view.findViewById(
                R.id.chat_item_right_text_translate_content);
        translationStatus = (TextView) view.findViewById(R.id.translate_state);
        view.setTag(this);
        return view;
    }

    @Override
    public void initListener() {
        // Inherited listeners are installed first, and the status line handler is added on top.
        super.initListener();

        unreadText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is set before both requests so they see detail mode 2; the server
                // request is issued before the local read.
                chatInformation.receiptDetailMode = 2;
                MessageLogic.getInstance().getReceiptMsgDetailFromServer(chatInformation);
                MessageLogic.getInstance().getReceiptMsgDetailFromLocal(chatInformation);
            }
        });

    }
}
