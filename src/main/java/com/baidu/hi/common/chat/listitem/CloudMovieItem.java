/*
 * Cloud file item for videos: it binds the common file fields through the parent and then sets the
 * fixed movie icon, with no thumbnail.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;

import com.baidu.hi.R;
import com.baidu.hi.entity.CloudFileInfo;
import com.baidu.hi.utils.LogUtil;

public class CloudMovieItem extends CloudFileView {
    public CloudMovieItem(Context context, BaseChatListItem chatListItem) {
        super(context, chatListItem);
    }

    @Override
    public void bindFile(CloudFileInfo fileInfo) {
        LogUtil.d("CloudMovieFile", "=============>CloudMovieFile.initViews()");
        super.bindFile(fileInfo);
        thumbView.setImageResource(R.drawable.cloud_icon_movie);
    }
}
