/*
 * Shows a lucky-money envelope sent by the current user. createView caches the content area and
 * title, and bindData refreshes the avatar and shows the payload text with tabs turned into
 * spaces.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.entity.ExtraItem;
import com.baidu.hi.widget.ChatListView;

/**
 * 红包右侧item（自己发出的红包）
 */
public class RightLuckyMoneyItem extends BaseLinearItem {

    private TextView titleView;

    public RightLuckyMoneyItem(Context context, int position, ChatListView listView) {
        super(context, position, listView);
        layoutResId = R.layout.chat_listitem_right_lucky_money;
        type = 50;
    }

    @Override
    public void bindData() {
        super.refreshAvatar();
        ExtraItem mediaMessage = chatInformation.getMediaMessage();
        // With no media payload, only the avatar is refreshed.
        if (mediaMessage != null) {
            String mediaMsgStr = mediaMessage.message.replace('\t', ' ');

            titleView.setText(mediaMsgStr);
        }
    }

    @Override
    public View createView(View convertView) {
        View view = LayoutInflater.from(context).inflate(layoutResId, null);
        view.setTag(this);
        contentLayout = (LinearLayout) view.findViewById(R.id.chat_item_right_lucky_money_content);
        // Title view that bindData fills with the payload message.
        titleView = (TextView) view.findViewById(R.id.lucky_money_title);
        return view;
    }

}
