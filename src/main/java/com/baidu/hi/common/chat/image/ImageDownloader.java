package com.baidu.hi.common.chat.image;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.baidu.hi.activities.album.PreviewImageDetails;
import com.baidu.hi.common.chat.listitem.BaseChatListItem;
import com.baidu.hi.entity.ChatInformation;

/**
 * Gets a chat image row's big picture: opens the chat's pictures at that image, which downloads
 * it there. The caller's data (e.g. EDIT_IMAGE_AFTER_DOWNLOAD) goes along as extras.
 */
public class ImageDownloader {

    private final Context context;
    private final BaseChatListItem listItem;

    public ImageDownloader(Context context, BaseChatListItem listItem) {
        this.context = context;
        this.listItem = listItem;
    }

    /** from: the view the user touched, or null; the screen opens from the item's context either way. */
    public void start(View from, Bundle userData) {
        ChatInformation info = listItem.getChatInformation();
        Intent intent = new Intent(context, PreviewImageDetails.class);
        intent.putExtra("start_activity_from", PreviewImageDetails.START_ACTIVITY_FROM_CHAT_HISTORY);
        intent.putExtra(PreviewImageDetails.KEY_IMAGES_ISGROUP, info.getMsgType());
        intent.putExtra("chat_intent_chatId", info.getChatId());
        // The key PreviewImageDetails finds the image by among the chat's picture messages.
        intent.putExtra(PreviewImageDetails.KEY_IMAGES_CURRENT_THUMBNAIL, "" + info.getChatId() + info.getBaseMsgId()
                + info.getServerMsgId() + info.getSubId() + info.getCutCount());
        if (userData != null) {
            intent.putExtras(userData);
        }
        context.startActivity(intent);
    }
}
