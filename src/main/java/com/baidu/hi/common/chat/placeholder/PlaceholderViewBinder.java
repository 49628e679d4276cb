package com.baidu.hi.common.chat.placeholder;

import android.content.Context;
import android.view.View;

import com.baidu.hi.common.chat.listitem.BaseChatListItem;

/**
 * 消息里图片的占位视图: 图片没下载下来时点它重新加载 (列表重新绑定这一行).
 */
public class PlaceholderViewBinder {
    private final Context context;
    private final BaseChatListItem listItem;
    private final View placeholderView;

    public PlaceholderViewBinder(Context context, BaseChatListItem listItem, View placeholderView) {
        this.context = context;
        this.listItem = listItem;
        this.placeholderView = placeholderView;
    }

    public void bind() {
        placeholderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listItem.getChatListView() != null) {
                    listItem.getChatListView().getListAdapter().notifyDataSetChanged();
                }
            }
        });
    }
}
