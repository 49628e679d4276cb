/*
 * Runnable that creates the local file message for one app upload task and starts polling its
 * progress, counting down a shared CountDownLatch after its work. It fills a BoothCard in
 * processing state and builds a single, group or topic chat message according to chatType. It
 * stores and announces the message only when AppMessageCache does not already hold the task id.
 * For a newly stored message it dispatches the ChatInformation to MessageEventCenter and registers
 * a TaskProgressPoller under the task id.
 */
package com.baidu.hi.eapp.upload;

import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.message.MessageBuffer;
import com.baidu.hi.common.event.MessageEventCenter;
import com.baidu.hi.eapp.entity.EappTaskKey;
import com.baidu.hi.eapp.logic.AppMessageCache;
import com.baidu.hi.eapp.logic.TaskProgressPoller;
import com.baidu.hi.eapp.status.StatusCallBackListener;
import com.baidu.hi.entity.BoothCard;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.file.bos.FileStatus;
import com.baidu.hi.file.bos.FileTypeMatcher;
import com.baidu.hi.logic.ChatManager;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * 封装进度回调使用message和message详细实体，并进行消息入库展示；发送消息，通过status callback进行
 */
public class UploadTask implements Runnable {
    private final CountDownLatch latch;

    private final long chatImid;

    private final String fileName;

    private final String extension;

    private final long fileSize;

    private int chatType;

    private final EappTaskKey taskInfo;

    public UploadTask(final CountDownLatch latch, final long chatImid, final int chatType,
                      final String extension, final String fileName, final long fileSize, EappTaskKey taskInfo) {
        this.latch = latch;
        this.chatType = chatType;
        this.chatImid = chatImid;
        this.fileName = fileName;
        this.extension = extension;
        this.fileSize = fileSize;
        this.taskInfo = taskInfo;
    }

    @Override
    public void run() {
        BoothCard boothCard = new BoothCard();
        boothCard.setFileName(fileName);
        boothCard.setFileSize(fileSize);
        boothCard.setFileType(FileTypeMatcher.getFileType(extension));
        boothCard.setFileStatus(FileStatus.PROCESSING);
        boothCard.setTargetId(chatImid);
        boothCard.setTargetType(chatType);
        boothCard.setAgentId(taskInfo.agentId);
        boothCard.setTaskId(taskInfo.taskId);
        ChatMessage chatMessage;
        ChatInformation chatInfo = null;
        // Any chatType other than 2 or 6 goes to default and is handled as a single chat; 2 and 6
        // both build a group file message and differ only in the ChatInformation factory, group
        // versus topic.
        switch (chatType) {
            default:
                chatMessage = ChatMessage.makeFileMessage(AccountManager.getInstance().getCurrentUser().imid,
                        chatImid, boothCard, 5, chatType, 0, 52);
                chatMessage.taskId = taskInfo.taskId;
                // A task id already in AppMessageCache leaves chatInfo null, so nothing is
                // inserted, dispatched or polled and only the latch is counted down.
                if (!AppMessageCache.getInstance().containsTask(taskInfo.taskId)) {
                    long msgId = ChatManager.getInstance(). insertMessage(chatMessage);
                    chatInfo = ChatManager.createSingleChatInformation(AccountManager.getInstance().getCurrentUser().imid, msgId, chatMessage);
                }
                break;
            case 2:
                chatMessage = ChatMessage.makeGroupFileMessage(AccountManager.getInstance().getCurrentUser().imid,
                        chatImid, boothCard, 5, chatType, 0, 52);
                chatMessage.taskId = taskInfo.taskId;
                if (!AppMessageCache.getInstance().containsTask(taskInfo.taskId)) {
                    long msgId = ChatManager.getInstance().insertMessage(chatMessage);
                    chatInfo = ChatManager.createGroupChatInformation(AccountManager.getInstance().getCurrentUser().imid, msgId, chatMessage);
                }
                break;
            case 6:
                chatMessage = ChatMessage.makeGroupFileMessage(AccountManager.getInstance().getCurrentUser().imid,
                        chatImid, boothCard, 5, chatType, 0, 52);
                chatMessage.taskId = taskInfo.taskId;
                if (!AppMessageCache.getInstance().containsTask(taskInfo.taskId)) {
                    long msgId = ChatManager.getInstance().insertMessage(chatMessage);
                    chatInfo = ChatManager.createTopicChatInformation(AccountManager.getInstance().getCurrentUser().imid, msgId, chatMessage);
                }
                break;
        }
        if (chatInfo != null) {
            // Runs after insertion because the key comes from the ChatInformation built from the
            // inserted message id.
            boothCard.setMsgKey(chatInfo.getMsgKey());
            chatInfo.taskId = taskInfo.taskId;
            MessageBuffer messageBuffer = new MessageBuffer();
            messageBuffer.setDisplayMode(2);
            messageBuffer.addItem(chatInfo);
            MessageEventCenter.getInstance().dispatch(messageBuffer);
            // 加入监控taskId
            synchronized (AppMessageCache.class) {
                Map<String,TaskProgressPoller> pollers = AppMessageCache.getInstance().getPollers();
                if (pollers != null) {
                    TaskProgressPoller progressPoller = new TaskProgressPoller(new StatusCallBackListener(chatInfo), taskInfo);
                    // The first progress request goes out before the poller is stored, and put
                    // replaces any poller already stored for the same task id.
                    progressPoller.requestProgress();
                    pollers.put(taskInfo.taskId, progressPoller);
                }
            }
        }
        // Reached on every normal completion, including when the task was already cached.
        latch.countDown();
    }
}
