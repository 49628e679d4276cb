/*
 * Handles the chat item action that stops any running transfer for a message and then recalls that
 * message. The running transfer is looked up by message id and type in the ClusterRegistry
 * singleton.
 */
package com.baidu.hi.common.chat.action;

import android.content.Context;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.video.download.ClusterRegistry;
import com.baidu.hi.video.download.TransactionCluster;

public class CancelDownloadAction implements ChatItemAction{

    private final Context context;
    private final ChatInformation chatInformation;

    public CancelDownloadAction(Context context, ChatInformation chatInformation) {
        this.context = context;
        this.chatInformation = chatInformation;
    }

    @Override
    public void onClick() {
        LogUtil.i("RecallLongListener", "initFShareListener::撤回PROCESSING");
        //撤回前或者正在下载，则取消下载
        TransactionCluster cluster = ClusterRegistry.getInstance().getActiveCluster(chatInformation.getMsgId(),
                chatInformation.getMsgType());
        if (cluster != null) {
            cluster.cancel();
        }
        //RecallAction
        MessageLogic.getInstance().recallMessage(chatInformation, context);
    }
}
