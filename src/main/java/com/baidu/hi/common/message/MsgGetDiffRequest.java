/*
 * Holds the query for one batch_get_diff_msgs call in a ChatQueryParams and builds a
 * BatchGetDiffMsgsCommand from it on demand.
 */
package com.baidu.hi.common.message;

import com.baidu.hi.bean.command.BatchGetDiffMsgsCommand;
import com.baidu.hi.entity.ChatQueryParams;

/**
 * 向服务器要一个会话在两个位置之间的消息 (query:batch_get_diff_msgs).
 */
public class MsgGetDiffRequest {
    private final ChatQueryParams params = new ChatQueryParams();
    private final int isForward;

    /**
     * @param isForward    1 向后 (从结束位置往前) 取, 0 向前取
     * @param startTimeId  开始位置的 s_basemsgid
     * @param startMsgId   开始位置的 s_msgid2
     * @param endTimeId    结束位置的 s_basemsgid
     * @param endMsgId     结束位置的 s_msgid2
     * @param count        最多取多少条
     */
    public MsgGetDiffRequest(long chatId, int chatType, int isForward, long startTimeId, long startMsgId,
                             long endTimeId, long endMsgId, int count) {
        params.chatId = chatId;
        params.type = chatType;
        params.minId = startTimeId;
        // Fields are filled by position, not by name: the message ids go into startTime and
        // endTime, the time ids into minId and maxId.
        params.startTime = startMsgId;
        params.maxId = endTimeId;
        params.endTime = endMsgId;
        params.pageSize = count;
        this.isForward = isForward;
    }

    BatchGetDiffMsgsCommand createCommand() {
        // Each call builds a new command from the same params, so one request can be sent more
        // than once; the 0 and false arguments are the same for every request.
        return new BatchGetDiffMsgsCommand(params, 0, isForward, false);
    }

    @Override
    public String toString() {
        // Prints both positions as time id/message id, read back from the crossed fields above.
        return "MsgGetDiffRequest{chat=" + params.type + ":" + params.chatId + ", forward=" + isForward
                + ", start=" + params.minId + "/" + params.startTime + ", end=" + params.maxId + "/"
                + params.endTime + ", count=" + params.pageSize + "}";
    }
}
