/*
 * Handles a click on a file card message. When the file status is FAILED, it shows a toast naming
 * the agent looked up from the card's agent id. When the custom message is missing, it shows an
 * open-failure toast and logs the error. Any other status does nothing.
 */
package com.baidu.hi.common.chat.itemclick;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.baidu.hi.R;
import com.baidu.hi.common.chat.listitem.BaseChatListItem;
import com.baidu.hi.file.bos.FileStatus;
import com.baidu.hi.logic.ContactManager2;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ToastUtil;

class FileDetailClickListener extends BaseItemClickListener {
    public FileDetailClickListener(Context context, BaseChatListItem listItem) {
        super(context, listItem);
    }

    @Override
    public void onClick(View v) {
        if (chatInformation.getCustomMessage() != null) {
            if (chatInformation.getCustomMessage().getFileStatus() == FileStatus.FAILED) {
                // The agent name is filled into the send_failed_repeat format string.
                String resendStr = String.format(context.getString(R.string.send_failed_repeat), ContactManager2.getInstance().getAgentName(chatInformation.getCustomMessage().getAgentId()));
                Toast.makeText(context, resendStr, Toast.LENGTH_SHORT).show();
            }
        } else {
            ToastUtil.showToast(R.string.fshare_detail_open_fail);
            LogUtil.e("ChatListBoothCardDisplayListener",
                    "ChatListViewAdpater::initFShareListener::ChatListItem::onClick::fSharefile == null");
        }
    }
}
