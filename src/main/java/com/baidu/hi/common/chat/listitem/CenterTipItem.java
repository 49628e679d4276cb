/*
 * Base for a centred one-line tip row. createView makes a centred TextView tagged with this item.
 * bindData sizes that view from the text scale and fills it from getTipText, which subclasses may
 * override.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.baidu.hi.widget.ChatListView;

/**
 * 列表中间的一行小字 (系统提示, 通知, 未读线): 显示消息的显示文字.
 */
abstract class CenterTipItem extends ChatListItemBase {
    private TextView tipText;

    CenterTipItem(Context context, int position, ChatListView listView, int type) {
        super(context, position, listView);
        // Each subclass fixes the row's type number through this argument.
        this.type = type;
    }

    @Override
    public View createView(View convertView) {
        tipText = new TextView(context);
        tipText.setGravity(Gravity.CENTER);
        tipText.setPadding(0, 12, 0, 12);
        // The tag lets code that holds only the view get back to this item.
        tipText.setTag(this);
        return tipText;
    }

    @Override
    public void bindData() {
        // The text size is 12sp plus the item's text scale; a scale of 2 gives 14sp.
        tipText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12 + getTextScale());
        tipText.setText(getTipText());
    }

    CharSequence getTipText() {
        return chatInformation.getDisplayMsg();
    }
}
