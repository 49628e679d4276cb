/*
 * Renders an outgoing plain text message with optional translation. The constructor picks the
 * layout and type and sets a MessageContentRenderer as the display helper. createView inflates the
 * layout and stores the text and translation views in inherited fields. bindData refreshes the
 * avatar, renders the text through the helper, updates the sending display and finally calls
 * bindTranslation.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.common.chat.click.MessageContentRenderer;
import com.baidu.hi.emoji.EmojiManager;
import com.baidu.hi.widget.ChatListView;
import com.baidu.hi.widget.SelectableTextViewWrapper;

/**
 * 聊天界面-文字-右边
 * 当前消息item的创建和刷新类
 */
public class RightTextListItem extends TranslatableMessageItem {

    private final EmojiManager configManager;

    public RightTextListItem(Context context, int type, ChatListView chatListView) {
        super(context, type, chatListView);
        // The type below is read from chatInformation inside the constructor, so the base
        // constructor must already have set it. The type argument is ignored: groups and topics get 36,
        // other chats get 2.
        this.layoutResId = R.layout.chat_listitem_right_text;

        // 群和话题使用不同的类型
        this.type = chatInformation.isGroupOrTopicMsg() ?
                36 :
                2;

        configManager = EmojiManager.getInstance();
        // Created with this item, which is passed again to renderMessage on each bind.
        this.chatDisplayHelper = new MessageContentRenderer(context, this);
    }

    @Override
    public void bindData() {
        super.refreshAvatar();

        //渲染消息
        chatDisplayHelper.renderMessage(chatInformation, this);
        super.setSendDisplay2(chatInformation);

        bindTranslation();
    }

    /**
     * 根据type的不同实例化不同布局的view
     */
    @Override
    public View createView(View contentView) {
        View view = LayoutInflater.from(context)
                .inflate(layoutResId, null);
        selectableText = (SelectableTextViewWrapper) view
                .findViewById(R.id.chat_item_right_text_content);
        sendErrorView = view.findViewById(R.id.chat_item_right_send_error);
        sendingView = (ImageView) view.findViewById(R.id.chat_item_sending_display);
        // These inherited fields are filled here for the translation binding done at the end of
        // bindData.
        translationContainer = (LinearLayout) view.findViewById(R.id.content_view);
        divider = view.findViewById(R.id.divider);
        translatedText = (TextView) view.findViewById(
                R.id.chat_item_right_text_translate_content);
        translationStatus = (TextView) view.findViewById(R.id.translate_state);
        view.setTag(this);
        return view;
    }

}
