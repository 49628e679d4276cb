/*
 * Cloud documents are shown and opened by CloudFileView unchanged.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;

/**
 * 网盘里的文档: 按一般文件显示.
 */
public class CloudDocListItem extends CloudFileView {
    public CloudDocListItem(Context context, BaseChatListItem chatListItem) {
        super(context, chatListItem);
    }
}
