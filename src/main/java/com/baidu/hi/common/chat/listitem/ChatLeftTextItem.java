/*
 * Displays a plain incoming text message. createView inflates the left-text layout and caches the
 * avatar, body, name and translation views. bindData then fills them, passing the body to
 * MessageContentRenderer and ending with bindTranslation for the translated line.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.common.chat.click.MessageContentRenderer;
import com.baidu.hi.emoji.EmojiManager;
import com.baidu.hi.widget.ChatListView;
import com.baidu.hi.widget.SelectableTextViewWrapper;
import com.facebook.drawee.view.SimpleDraweeView;

public class ChatLeftTextItem extends TranslatableTextItem {
    private final EmojiManager chatSettings;

    /**
     * 消息左文本item
     * @param mContext context
     * @param msgType 消息类型
     * @param listView listview
     */
    public ChatLeftTextItem(Context mContext, int msgType, ChatListView listView) {
        super(mContext, msgType, listView);
        this.layoutResId = R.layout.chat_listitem_left_text;
        // Type 4 for group or topic messages, 0 otherwise. chatInformation must already be set by
        // the super constructor.
        this.type = chatInformation.isGroupOrTopicMsg() ? 4 : 0;
        chatSettings = EmojiManager.getInstance();
        // The renderer keeps a reference to this item and is reused on every bindData call.
        chatDisplayHelper = new MessageContentRenderer(context, this);
    }

    /**
     * 为item各控件绑定数据
     */
    @Override
    public void bindData() {
        super.bindAvatar(chatInformation);
        chatDisplayHelper.renderMessage(chatInformation, this);
        bindDisplayName(chatInformation);
        //小文本翻译
        bindTranslation();
    }

    /**
     * 初始化item各控件
     * @param convertView view
     * @return view
     */
    @Override
    public View createView(View convertView) {
        // Inflated with a null parent; convertView is ignored, so every call builds a new view.
        // setTag(this) lets the item be found from its view.
        View v = LayoutInflater.from(context).inflate(layoutResId, null);
        avatarView = (SimpleDraweeView) v.findViewById(R.id.chat_item_left_text_head);
        selectableText = (SelectableTextViewWrapper) v.findViewById(R.id.chat_item_left_text_content);
        displayName = (TextView) v.findViewById(R.id.chat_item_left_text_nickname);
        translationContainer = (LinearLayout) v.findViewById(R.id.chat_content);
        divider = v.findViewById(R.id.divider);
        translatedText = (TextView) v.findViewById(R.id.chat_item_left_text_translate_content);
        translationStatus = (TextView) v.findViewById(R.id.translate_state);
        v.setTag(this);
        return v;
    }
}
