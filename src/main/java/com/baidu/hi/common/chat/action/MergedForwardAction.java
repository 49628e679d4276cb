/*
 * Forwards a merged message. The link URL is read from the rich media body, and its path after the
 * leading slash must be all digits. Viewer params are then parsed from the URL, titled with the
 * summary and stored in MergedMessageLogic. Finally, the forward is queued on TaskExecutor. Each
 * failed check shows the merged_msg_forward_fail toast and logs an error.
 */
package com.baidu.hi.common.chat.action;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.baidu.hi.R;
import com.baidu.hi.activities.SelectActivity;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.message.mergedmessage.MergedMessageLogic;
import com.baidu.hi.message.richmedia.RichMediaMsgEngine;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.utils.ToastUtil;

public class MergedForwardAction implements ChatItemAction {

    @NonNull
    final Context context;

    private final ChatInformation chatInformation;


    MergedForwardAction(@NonNull final Context context,
                        @NonNull final ChatInformation chatInformation) {
        this.context = context;
        this.chatInformation = chatInformation;
    }

    @Override
    public void onClick() {
        // The cast requires the rich message to be a RichMediaMsgEngine.
        final RichMediaMsgEngine richMedia = (RichMediaMsgEngine) chatInformation.getRichMessage();
        try {
            final Uri uri = Uri.parse(richMedia.getMessageBody().getLinkInfo().url);
            if (uri.getPath() == null) {
                ToastUtil.showToast(R.string.merged_msg_forward_fail);
                LogUtil.e("ForwardMergedMsgListener", "forwardMergedMessages: empty mid");
            } else {
                // substring(1) drops the leading slash: "/12345" is checked as "12345" and passes,
                // while "/12a" fails.
                if (!TextUtils.isDigitsOnly(uri.getPath().substring(1))) {
                    ToastUtil.showToast(R.string.merged_msg_forward_fail);
                    LogUtil.e("ForwardMergedMsgListener", "forwardMergedMessages: empty mid");
                    return;
                }
                // A null result from parsing the full URL is treated as a failure, and nothing is
                // stored.
                final MergedMessageLogic.MergedMsgViewerParams mergedParams = MergedMessageLogic.parseViewerParams(uri.toString());
                if (mergedParams == null) {
                    ToastUtil.showToast(R.string.merged_msg_forward_fail);
                    LogUtil.e("ForwardMergedMsgListener", "forwardMergedMessages: empty mid");
                } else {
                    // Title and params are stored before the forward is queued, so the later task
                    // works with params already set.
                    mergedParams.setTitle(richMedia.getSummary().getContent());
                    MergedMessageLogic.getInstance().setViewerParams(mergedParams);
                    TaskExecutor.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            MergedMessageLogic
                                    .getInstance()
                                    .forwardMergedMessages((SelectActivity) context,
                                            mergedParams.getChatType(),
                                            mergedParams.getChatId(), mergedParams.getMsgIds());
                        }
                    });
                }
            }
        } catch (NumberFormatException e) {
            // Only NumberFormatException from the block is caught here, and it gets the same
            // failure toast.
            LogUtil.e("ForwardMergedMsgListener", "forwardMergedMessages:" + e);
            ToastUtil.showToast(R.string.merged_msg_forward_fail);
        }
    }
}
