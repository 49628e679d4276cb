/*
 * Makes a message's image placeholder clickable; each click starts an ImageDownloader for the
 * bound row, passing the clicked view.
 */
package com.baidu.hi.common.chat.placeholder;

import android.content.Context;
import android.view.View;

import com.baidu.hi.common.chat.image.ImageDownloader;
import com.baidu.hi.common.chat.listitem.BaseChatListItem;

/**
 * 消息里图片的占位视图 (图片本身): 点它在预览界面打开这张图片, 大图在那里下载.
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
                // A new downloader is built per click, so repeated taps each start their own; the
                // second argument is always null.
                new ImageDownloader(context, listItem).start(v, null);
            }
        });
    }
}
