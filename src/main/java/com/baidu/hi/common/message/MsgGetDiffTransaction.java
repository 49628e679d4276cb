/*
 * Loads one page of a chat's messages in one direction from an anchor point, reading the local
 * database first and asking the server for a diff only when the local keys are missing or have a
 * gap. runTransaction drives the steps in a fixed order: loadLocalBounds may replace the anchor
 * from a database row, queryLocalMessages reads up to size keys, resolveGap checks them for
 * continuity, requestFromServer fetches the gap, and loadLocalMessages reads the final page. The
 * anchor fields and the local* bound fields are shared state that each step rewrites for the next.
 * Each run that does not throw ends in exactly one notifyListener call, which converts the page
 * and hands it to the MsgDiffListener.
 */
package com.baidu.hi.common.message;

import com.baidu.hi.bean.response.MessagesGetDiffResponse;
import com.baidu.hi.common.transaction.BaseTransaction;
import com.baidu.hi.common.transaction.EventBus;
import com.baidu.hi.common.transaction.TransactionCallback;
import com.baidu.hi.db.GroupMessageDBUtil;
import com.baidu.hi.db.MessageDBUtil;
import com.baidu.hi.db.TopicMessageDBUtil;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.entity.ChatMessage2;
import com.baidu.hi.entity.MessageKey;
import com.baidu.hi.logic.ChatManager;
import com.baidu.hi.logic.NotificationLogic;
import com.baidu.hi.utils.LogUtil;

import java.util.Collections;
import java.util.List;

/**
 * 用户请求某个会话中,从某个地方开始的消息
 *
 */
public class MsgGetDiffTransaction extends BaseTransaction {

    private final int chatType; // 会话类型

    private final long chatId; // 会话ID

    private final boolean isForward; // true 从头开始向后查询 false 从尾开始,向前查询

    /**
     * Set only by the startBoundary constructor. When true, every local key query uses the
     * inclusive 'later' variant from the start anchor, whatever the direction, and runTransaction
     * checks that the anchor message itself exists locally.
     */
    private boolean startBoundary = false; // 是否包含首边界

    /**
     * Consulted only for forward reads, where it selects the inclusive 'earlier' key query and is
     * passed to the forward message query.
     */
    private boolean inclusiveEnd = false;   // 是否包含 尾边界
    /**
     * The start group (time id, msg id, index, cut count) anchors backward reads and the end group
     * anchors forward reads. Index and cut count are filled only in loadLocalBounds, so they stay
     * 0 for the id-based constructors.
     */
    private long startTimeId = 0; // 消息开始

    private long startMsgId = 0;

    private int startIndex = 0;

    private int startCutCount = 0;

    private long endTimeId = 0; // 消息结束

    private long endMsgId = 0;

    private int endIndex = 0;

    private int endCutCount = 0;

    /**
     * The local* fields bound the range known to be contiguous locally or covered by the server.
     * loadLocalMessages uses localStartTimeId as the far limit for forward reads and
     * localEndTimeId for backward reads.
     */
    private long localStartTimeId = 0; // 本地消息开始

    private long localStartMsgId = 0;

    private long localEndTimeId = 0; // 本地消息结束

    private long localEndMsgId = 0;

    private final int size; // 查询数量

    /**
     * Non-zero only through the public constructor, where it makes loadLocalBounds take the anchor
     * from that database row.
     */
    private long msgDbId; // 消息主键

    /**
     * A value of 0 skips the network step entirely and sets the code to 2001.
     */
    private final long timeout; // 查询超时

    /**
     * When true, the listener gets an empty list with code 2002 in place of the local page.
     */
    private final boolean preload; // 是否预先加载

    private final MsgDiffListener listener; // 回调接口

    /**
     * Kept so cancelRequest can cancel the submitted server request; it stays null until
     * requestFromServer builds one.
     */
    private RequestTask requestTask;

    /**
     * Time of the last log checkpoint, so each logged costTime covers only the step since the
     * previous log.
     */
    private long startTime;

    // 通过消息主键从本地库确定查询起点
    public MsgGetDiffTransaction(int type, long chatId, boolean isForward, long msgDbId, int size, long timeout,
                          boolean preload, MsgDiffListener listener) {
        // The anchor fields stay 0 here. loadLocalBounds fills them from the row msgDbId points to
        // and throws if no key is found.
        this.chatType = type;
        this.chatId = chatId;
        this.isForward = isForward;
        this.msgDbId = msgDbId;
        this.size = size;
        this.timeout = timeout;
        this.preload = preload;
        this.listener = listener;
    }

    /**
     * With isForward the given ids become the end anchor, otherwise the start anchor;
     * startBoundary switches the key query to the inclusive form from the start anchor.
     */
    MsgGetDiffTransaction(int type, long chatId, boolean isForward, boolean startBoundary, long timeId, long msgId, int size, long timeout,
                          boolean preload, MsgDiffListener listener) {
        this.chatType = type;
        this.chatId = chatId;
        this.isForward = isForward;
        this.startBoundary = startBoundary;
        if (isForward) {
            this.endTimeId = timeId;
            this.endMsgId = msgId;
        } else {
            this.startTimeId = timeId;
            this.startMsgId = msgId;
        }
        this.size = size;
        this.timeout = timeout;
        this.preload = preload;
        this.listener = listener;
    }


    /**
     * Places the anchor the same way as the other id-based constructors and adds inclusiveEnd for
     * forward reads.
     */
    MsgGetDiffTransaction(int type, long chatId, boolean isForward, long timeId, long msgId, int size, long timeout,
                          boolean preload, boolean inclusiveEnd, MsgDiffListener listener) {
        this.chatType = type;
        this.chatId = chatId;
        this.isForward = isForward;
        if (isForward) {
            this.endTimeId = timeId;
            this.endMsgId = msgId;
        } else {
            this.startTimeId = timeId;
            this.startMsgId = msgId;
        }
        this.size = size;
        this.timeout = timeout;
        this.preload = preload;
        this.inclusiveEnd = inclusiveEnd;
        this.listener = listener;
    }

    /**
     * @param type             会话类型
     * @param chatId           会话ID
     * @param isForward        true 从头开始向后查询 false 从尾开始,向前查询
     * @param timeId           当前消息编号
     * @param msgId            当前消息编号
     * @param size             结果集大小
     * @param timeout          本次请求过程中的超时控制
     * @param preload          是否预先加载消息, true 则不读取本地消息
     * @param listener         回调接口
     */
    MsgGetDiffTransaction(int type, long chatId, boolean isForward, long timeId, long msgId, int size, long timeout,
                          boolean preload, MsgDiffListener listener) {
        // Leaves startBoundary and inclusiveEnd false.
        this.chatType = type;
        this.chatId = chatId;
        this.isForward = isForward;
        if (isForward) {
            this.endTimeId = timeId;
            this.endMsgId = msgId;
        } else {
            this.startTimeId = timeId;
            this.startMsgId = msgId;
        }
        this.size = size;
        this.timeout = timeout;
        this.preload = preload;
        this.listener = listener;
    }

    /**记录时间*/
    private void markStart() {
    	startTime = System.currentTimeMillis();	
    }
    
    /**
     * Returns the milliseconds since the previous mark and moves the mark to now. For example, a
     * mark at 1000 followed by calls at 1040 and 1100 gives 40, then 60.
     */
    private long elapsedSinceMark() {
    	long endTime = System.currentTimeMillis();
    	long costTime = endTime - startTime;
    	startTime = endTime;
    	return costTime;		
    }
    
    private void log(String detail) {
        LogUtil.i("MsgGetDiffTransaction", detail);
    }
    
    @Override
    protected TransactionCallback getListener() {
        return listener;
    }

    /**
     * 按照策略 决定最合适的消息同步策略
     * @return transactionCode
     * @throws Exception
     */
    @Override
    protected int runTransaction() throws Exception {
        // Starts true. Only a server reply other than 210 clears it, so with no request, or with
        // timeout 0, the caller is told more messages may exist.
        boolean hasMoreMessages = true;
    	markStart();

    	// This must run before the block below, because it may overwrite the anchor fields that
    	// the block copies.
    	loadLocalBounds();

        // The anchor-side local bound is seeded from the anchor before the zero-to-extreme
        // substitution below, so a zero anchor reaches the server request as 0 and not as
        // Long.MAX_VALUE or Long.MIN_VALUE.
        if (isForward) {
            localEndTimeId = endTimeId;
            localEndMsgId = endMsgId;
        } else {
            localStartTimeId = startTimeId;
            localStartMsgId = startMsgId;
        }
        List<MessageKey> keys = Collections.emptyList();
        // A zero anchor means no bound on that side. The anchor is widened to Long.MAX_VALUE for
        // forward or Long.MIN_VALUE for backward, and the local key query is skipped, so keys
        // stays empty and resolveGap asks the server.
        if (isForward && endTimeId == 0) {
        	endTimeId = Long.MAX_VALUE;
        	endMsgId = Long.MAX_VALUE;
        	log("2. 查询本地已有消息,将结尾值调整成最大值: endTimeID:" + endTimeId + " endMsgID:" + endMsgId  
        			+ " costTime:" + elapsedSinceMark());
        } else if (!isForward && startTimeId == 0) {
        	startTimeId = Long.MIN_VALUE;
        	startMsgId = Long.MIN_VALUE;
        	log("2. 查询本地已有消息,将起始值调整成最小值: startTimeID:" + startTimeId + " startMsgID:" + startMsgId   
        			+ " costTime:" + elapsedSinceMark());
        } else {
        	keys = queryLocalMessages();
        }

        boolean requestSvr = resolveGap(keys);
        int transactionCode = 200;
        // Timeout 0 skips the network. The far-side local bound is opened fully (localStartTimeId
        // 0 forward, localEndTimeId Long.MAX_VALUE backward), so loadLocalMessages is not limited
        // on that side.
        if (timeout == 0) {
            if (isForward) {
                localStartTimeId = 0;
            } else {
                localEndTimeId = Long.MAX_VALUE;
            }
            log("4. 超时时间设置为0,不请求网络,且将反方向边界值推到最大");
            requestSvr = false;
            transactionCode = 2001;
        }

        // Only 210 keeps hasMoreMessages true; 200, 500 and any other code report no more
        // messages.
        if (requestSvr) {
            transactionCode = requestFromServer();
            switch (transactionCode) {
                case 210:
                    log("4. 服务器明确告知还有更多消息" + transactionCode);
                    break;
                default:
                    log("4. 移动端在其它情况下,均不继续请求服务器" + transactionCode);
                    hasMoreMessages = false;
                    break;
            }
        } else {
            // Here transactionCode stays 200, or 2001 if timeout was 0.
            log("4. 不从服务器请求,即服务器可能还有更多消息");
        }

        // The anchor message must exist locally. If it is absent and the code is a success code,
        // the listener gets an empty list with -1007. If it is a lucky-money message, the listener
        // gets an empty list with -1006. If it exists otherwise, the code becomes 2001. If it is
        // absent after a failed server call, the run falls through with the failure code.
        if(startBoundary){
            ChatMessage localMsg = findLocalMessage();
            if (localMsg == null && isFinalCode(transactionCode)) {
                transactionCode = -1007;
                notifyListener(Collections.<ChatMessage>emptyList(), -1007, hasMoreMessages);
                return transactionCode;
            }
            if(localMsg != null){
                if(localMsg.isLuckyMoneyMessage()){
                    transactionCode = -1006;
                    notifyListener(Collections.<ChatMessage>emptyList(), -1006, hasMoreMessages);
                    return transactionCode;
                }
                transactionCode = 2001;
            }
        }
        List<ChatMessage> messages;
        // preload overrides every earlier code with 2002 and does not read the database.
        if (preload) {
            transactionCode = 2002;
            messages = Collections.<ChatMessage>emptyList();
        } else {
            messages = loadLocalMessages();
        }
        notifyListener(messages, transactionCode, hasMoreMessages);
        
        return transactionCode;
    }

    /**
     * These are the codes counted as success by the startBoundary check; anything else, such as
     * 500 from requestFromServer, is not.
     */
    private boolean isFinalCode(int code){
        return 200 == code
                || 210 == code
                || 2001 == code || 2002 == code;
    }

    /**
     * 从本地库 查询必要的开头和结尾值
     *
     * @throws Exception
     */
    private void loadLocalBounds() throws Exception {
        // With msgDbId 0 nothing is looked up and the anchor from the constructor stands.
        // Otherwise the key comes from the group, topic or current-user message store chosen by
        // chatType, and a missing store or key throws, ending the transaction before any query.
        MessageKey tKey = null;
        if (msgDbId != 0) { // 如果传入DB ID
            switch (chatType) {
                case 2:
                    GroupMessageDBUtil gMsgDb = GroupMessageDBUtil.getInstance();
                    if (gMsgDb != null) {
                        tKey = gMsgDb.findSyncInfo(msgDbId);
                    }
                    break;
                case 6:
                    TopicMessageDBUtil tMsgDb = TopicMessageDBUtil.getInstance();
                    if (tMsgDb != null) {
                        tKey = tMsgDb.findKeyById(msgDbId);
                    }
                    break;
                case 7:
                    MessageDBUtil todoMsgDb = MessageDBUtil.forCurrentUser();
                    if (todoMsgDb != null) {
                        tKey = todoMsgDb.getMessageKey(msgDbId);
                    }
                    break;
                default:
                    MessageDBUtil msgDb = MessageDBUtil.forCurrentUser();
                    if (msgDb != null) {
                        tKey = msgDb.getMessageKey(msgDbId);
                    }
                    break;
            }

            if (tKey == null) {
                throw new Exception("Local Parameters error.");
            }
            // The key fills only the anchor on the reading side, including the index and cut count
            // that the later key and message queries take.
            if (isForward) {
                endTimeId = tKey.msgKeyOne;
                endMsgId = tKey.sMsgId2;
                endIndex = tKey.msgAutoInc;
                endCutCount = tKey.cutCount;
            } else {
                startTimeId = tKey.msgKeyOne;
                startMsgId = tKey.sMsgId2;
                startIndex = tKey.msgAutoInc;
                startCutCount = tKey.cutCount;
            }
        }
        log("1. 查询当前消息的IDs:" + (tKey != null ? tKey.toString() : null));
    }

    /**
     * 本地查询已有的消息
     * @return 消息列表
     */
    private List<MessageKey> queryLocalMessages() {
        // Each store offers three queries. Under startBoundary it reads the inclusive later keys
        // from the start anchor. Otherwise forward reads keys before the end anchor, inclusive
        // when inclusiveEnd is set, and backward reads keys after the start anchor. size is passed
        // as the limit each time. Chat type 7 and a missing store leave keys empty, so resolveGap
        // then asks the server.
        List<MessageKey> keys = Collections.emptyList();
        switch (chatType) {
            case 2:
                GroupMessageDBUtil groupMsgDb = GroupMessageDBUtil.getInstance();
                if (groupMsgDb != null) {
                    if (startBoundary){
                        keys = groupMsgDb.findLaterKeysInclusive(chatId, startTimeId, startIndex, startCutCount, size);
                    } else {
                        if (isForward) {
                            if (inclusiveEnd){
                                keys = groupMsgDb.findEarlierKeysInclusive(chatId, endTimeId, endIndex, endCutCount, size);
                            } else {
                                keys = groupMsgDb.findEarlierKeys(chatId, endTimeId, endIndex, endCutCount, size);
                            }
                        } else {
                            keys = groupMsgDb.findLaterKeys(chatId, startTimeId, startIndex, startCutCount, size);
                        }
                    }

                }
                break;
            case 6:
                TopicMessageDBUtil topicMsgDb = TopicMessageDBUtil.getInstance();
                if (topicMsgDb != null) {
                    if (startBoundary){
                        keys = topicMsgDb.findKeysAfterInclusive(chatId, startTimeId, startIndex, startCutCount, size);
                    } else {
                        if (isForward) {
                            if (inclusiveEnd){
                                keys = topicMsgDb.findKeysBeforeInclusive(chatId, endTimeId, endIndex, endCutCount, size);
                            } else {
                                keys = topicMsgDb.findKeysBefore(chatId, endTimeId, endIndex, endCutCount, size);
                            }
                        } else {
                            keys = topicMsgDb.findKeysAfter(chatId, startTimeId, startIndex, startCutCount, size);
                        }
                    }
                }
                break;
            case 7:
                break;
            default:
                MessageDBUtil messageDb = MessageDBUtil.forCurrentUser();
                if (messageDb != null) {
                    if (startBoundary){
                        keys = messageDb.listKeysAfterInclusive(chatId, startTimeId, startIndex, startCutCount, size);
                    } else {
                        if (isForward) {
                            if (inclusiveEnd){
                                keys = messageDb.listKeysBeforeInclusive(chatId, endTimeId, endIndex, endCutCount, size);
                            } else {
                                keys = messageDb.listKeysBefore(chatId, endTimeId, endIndex, endCutCount, size);
                            }
                        } else {
                            keys = messageDb.listKeysAfter(chatId, startTimeId, startIndex, startCutCount, size);
                        }
                    }
                }
                break;
        }
        log("2. 查询本地已有消息: list size " + keys.size() + " isForward:" + isForward
                + " startTimeID:" + startTimeId + " startMsgID:" + startMsgId
                + " endTimeID:" + endTimeId + " endMsgID:" + endMsgId
                + " costTime:" + elapsedSinceMark());
        return keys;
    }

    /**
     * 将本地消息列表 进行分析,确定是否有不连续 即消息断点
     * @param keys 本地消息
     * @return 是否要向服务器查询消息
     */
    private boolean resolveGap(List<MessageKey> keys) {
        // Returns false only when the local page is full and contiguous. The first key sets the
        // end side and the last key sets the start side, and then the anchor side is reset to the
        // anchor itself.
        boolean requestSvr = true;
        if (!keys.isEmpty()) { // 发现需要处理的消息
            int total = keys.size();
            MessageKey tKey = keys.get(0);
            localEndTimeId = tKey.msgKeyOne;
            localEndMsgId = tKey.sMsgId2;
            tKey = keys.get(total - 1);
            localStartTimeId = tKey.msgKeyOne;
            localStartMsgId = tKey.sMsgId2;

            if (isForward) {
                localEndTimeId = endTimeId;
                localEndMsgId = endMsgId;
            } else {
                localStartTimeId = startTimeId;
                localStartMsgId = startMsgId;
            }

            // An end anchor of Long.MAX_VALUE always requests the server, even with keys present.
            if (endTimeId == Long.MAX_VALUE) { // 第一次初始化必须请求网络
                requestSvr = true;
                log("3. 查询断点:第一次初始化必须请求网络" + "  costTime:" + elapsedSinceMark());
            } else {
                // This is the no-gap test. With size 20 and a forward anchor at msg id 120, 20
                // keys whose last id is 101 give 120 - 101 = 19 <= 20, so no request is made. A
                // last id of 95 gives 25 > 20, which counts as a gap. A page with fewer than size
                // keys always counts as a gap.
                if (total == size && (localEndMsgId - localStartMsgId <= size)) { // 无断点
                    log("3. 查询断点:没有断点 localStartMsgID:" + localStartMsgId
                            + " localStartTimeID:" + localStartTimeId
                            + " localEndMsgID:" + localEndMsgId
                            + " localEndTimeID:" + localEndTimeId
                            + ", 不需要请求网络."
                            + " costTime:" + elapsedSinceMark());
                    requestSvr = false;
                } else { // 存在断点
                    // The contiguous run is walked from the anchor, accepting a key whose msg id
                    // equals the current bound or is one step past it, and the scan stops at the
                    // first jump. For example, anchor 120 with keys 119, 118, 115 moves
                    // localEndMsgId to 118 with its time id, so the server request starts there.
                    if (isForward) {
                        for (MessageKey aKey : keys) {
                            if (localEndMsgId - 1 == aKey.sMsgId2) {
                                localEndTimeId = aKey.msgKeyOne;
                                localEndMsgId = aKey.sMsgId2;
                            } else if (localEndMsgId == aKey.sMsgId2) {
                                localEndTimeId = aKey.msgKeyOne;
                                localEndMsgId = aKey.sMsgId2;
                            } else {
                                break;
                            }
                        }
                    } else {
                        // Backward does the mirror walk, from the last key upward, extending
                        // localStartMsgId by +1 steps.
                        for (int i = total - 1; i >= 0; i--) {
                            MessageKey tKey1 = keys.get(i);
                            if (localStartMsgId + 1 == tKey1.sMsgId2) {
                                localStartTimeId = tKey1.msgKeyOne;
                                localStartMsgId = tKey1.sMsgId2;
                            } else if (localStartMsgId == tKey1.sMsgId2) {
                                localStartTimeId = tKey1.msgKeyOne;
                                localStartMsgId = tKey1.sMsgId2;
                            } else {
                                break;
                            }
                        }
                    }
                    requestSvr = true;
                    log("3. 查询断点:有断点 localStartMsgID:" + localStartMsgId
                            + " localStartTimeID:" + localStartTimeId
                            + " localEndMsgID:" + localEndMsgId
                            + " localEndTimeID:" + localEndTimeId
                            + ", 需要请求网络."
                            + " costTime:" + elapsedSinceMark());
                }
            }
        } else {
            log("3. 本地没有数据, 需要请求网络." + " costTime:" + elapsedSinceMark());
        }
        return requestSvr;
    }

    /**
     * 根据已确定的两个时间点 向服务器请求消息
     * @return 交易结果
     */
    private int requestFromServer() {
        // Chat type 7 sends nothing and returns 200, which runTransaction treats as no more
        // messages. Other types send one request for size + 1 messages, starting from localEnd ids
        // when forward or localStart ids when backward.
        int transactionCode = 200;
        switch (chatType) {
            case 7:
                break;
            default:
                MsgGetDiffRequest request;
                if (isForward) { // 向后获取
                    request = new MsgGetDiffRequest(chatId, chatType, 1, 0, 0, localEndTimeId, localEndMsgId, size+1);
                } else {
                    request = new MsgGetDiffRequest(chatId, chatType, 0, localStartTimeId, localStartMsgId, 0, 0, size+1);
                }
                // The task is stored before submit so cancelRequest can reach it while the request
                // is running.
                requestTask = new RequestTask(request);
                requestTask.getRequestConfig().setTimeout(timeout);
                EventBus.getInstance().submit(requestTask);

                MsgGetDiffResponse getMsgResponse = (MsgGetDiffResponse) requestTask.getResponse();
                log("4. 收到网络请求结果, tcpCode:" + getMsgResponse.getResponseCode()
                				+ " request:" + request.toString()
                				+ " costTime:" + elapsedSinceMark());
                transactionCode = getMsgResponse.getResponseCode();
                MessagesGetDiffResponse getServerResponse = (MessagesGetDiffResponse) getMsgResponse.getServerResponse();
                // The server's own result decides the code only when the response code is 200 and
                // at least one message came back. Results 200 and 210 pass through and any other
                // result becomes 500. An empty list or a non-200 server code also becomes 500.
                if (transactionCode == 200) {
                    if (getServerResponse.code == 200
                            && getServerResponse.messages.size() > 0) {
                        switch (getServerResponse.result) {
                            case 200:
                                transactionCode = 200;
                                break;
                            case 210:
                                transactionCode = 210;
                                break;
                            default:
                                transactionCode = 500;
                                break;
                        }
                        LogUtil.d("MsgGetDiffTransaction", "MsgGetDiffRequest=" + request +
                                "; getServerResponse=" + getServerResponse.result);
                        // The far-side local bound is widened to cover the returned messages, with
                        // 0 counting as unset. Forward keeps the smallest msgKeyOne in
                        // localStartTimeId and backward keeps the largest in localEndTimeId. For
                        // example, forward from 0 with keys 50, 40, 45 ends at 40.
                        for (ChatMessage2 chatMessage2 : getServerResponse.messages) {
                            if (isForward) {
                                if ((localStartTimeId == 0) || (localStartTimeId > chatMessage2.msgKeyOne)) {
                                    localStartTimeId = chatMessage2.msgKeyOne;
                                }
                            } else {
                                if ((localEndTimeId == 0) || (localEndTimeId < chatMessage2.msgKeyOne)) {
                                    localEndTimeId = chatMessage2.msgKeyOne;
                                }
                            }
                        }
                        // The messages are passed to NotificationLogic in two calls, one element
                        // with true and the rest with false. Forward flags the first element and
                        // backward flags the last. The size check above ensures subList(0, 1) has
                        // an element.
                        if (isForward) {
                            NotificationLogic.getInstance().fetchMessageKeys(getServerResponse.messages.subList(0, 1), true);
                            NotificationLogic.getInstance().fetchMessageKeys(getServerResponse.messages.subList(1, getServerResponse.messages.size()), false);
                        } else {
                            NotificationLogic.getInstance().fetchMessageKeys(getServerResponse.messages.subList(getServerResponse.messages.size()-1, getServerResponse.messages.size()), true);
                            NotificationLogic.getInstance().fetchMessageKeys(getServerResponse.messages.subList(0, getServerResponse.messages.size()-1), false);
                        }
                    } else {
                        transactionCode = 500;
                    }
                }
                // Any code but 210, failures included, opens the far side fully and overrides the
                // widening above, so the final local read has no bound on that side.
                if (transactionCode != 210) { // 服务器没有明确告知还有更多消息
                    if (isForward) { // 向后获取
                        localStartTimeId = 0;
                    } else {
                        localEndTimeId = Long.MAX_VALUE;
                    }
                    log("4. 服务器没有明确告知还有更多消息, 将反方向边界值推到最大");
                }
                log("4. 网络请求处理结果, costTime:" + elapsedSinceMark());
                break;
        }
        return transactionCode;
    }

    /**
     * 获取本地消息
     *
     * @return 消息列表
     */
    private List<ChatMessage> loadLocalMessages() {
        // Reads the final page between the anchor and the far local bound. Forward goes from the
        // end anchor toward localStartTimeId and passes inclusiveEnd. Backward goes from the start
        // anchor toward localEndTimeId and passes false. Chat type 7 uses time ids only, and its
        // backward case starts at localStartTimeId with no upper bound.
        List<ChatMessage> list = Collections.emptyList();
        switch (chatType) {
            case 2:
                GroupMessageDBUtil groupMsgDb = GroupMessageDBUtil.getInstance();
                if (groupMsgDb != null) {
                    if (isForward) {
                        list = groupMsgDb.findEarlierMessages(chatId, localStartTimeId, endTimeId, endIndex, endCutCount, size, inclusiveEnd);
                    } else {
                        list = groupMsgDb.findLaterMessages(chatId, startTimeId, startIndex, startCutCount, localEndTimeId, size, false);
                    }
                }
                break;
            case 6:
                TopicMessageDBUtil topicMsgDb = TopicMessageDBUtil.getInstance();
                if (topicMsgDb != null) {
                    if (isForward) {
                        list = topicMsgDb.findMessagesBefore(chatId, localStartTimeId, endTimeId, endIndex, endCutCount, size, inclusiveEnd);
                    } else {
                        list = topicMsgDb.findMessagesAfter(chatId, startTimeId, startIndex, startCutCount, localEndTimeId, size, false);
                    }
                }
                break;
            case 7:
                MessageDBUtil todoMsgDb = MessageDBUtil.forCurrentUser();
                if (todoMsgDb != null) {
                    if (isForward) {
                        list = todoMsgDb.listTodoInRange(chatId, localStartTimeId, endTimeId, size);
                    } else {
                        list = todoMsgDb.listTodoFromKey(chatId, localStartTimeId, Long.MAX_VALUE, size);
                    }
                }
                break;
            default:
                MessageDBUtil messageDb = MessageDBUtil.forCurrentUser();
                if (messageDb != null) {
                    if (isForward) {
                        list = messageDb.listMessagesBefore(chatId, localStartTimeId, endTimeId, endIndex, endCutCount, size, inclusiveEnd);
                    } else {
                        list = messageDb.listMessagesAfter(chatId, startTimeId, startIndex, startCutCount, localEndTimeId, size, false);
                    }
                }
                break;
        }
        log("5. 获取本地消息: startTimeID:" + startTimeId + " endTimeID:" + endTimeId
        		+ " localStartTimeID:" + localStartTimeId + " localStartMsgID:" + localStartMsgId + " localEndTimeID:" + localEndTimeId + " localEndMsgID:" + localEndMsgId
        		+ " costTime:" + elapsedSinceMark());
        return list;
    }

    /**
     * 查询起始位置的本地消息
     *
     */
    private ChatMessage findLocalMessage() {
        // Looks up the start anchor by time id and msg id in the store for chatType, whatever the
        // direction. It returns null when the store is unavailable or the lookup finds nothing.
        ChatMessage message = null;
        switch (chatType) {
            case 2:
                GroupMessageDBUtil groupMsgDb = GroupMessageDBUtil.getInstance();
                if (groupMsgDb != null) {
                    message =  groupMsgDb.findByKeyAndSMsgId(startTimeId, startMsgId);
                }
                break;
            case 6:
                TopicMessageDBUtil topicMsgDb = TopicMessageDBUtil.getInstance();
                if (topicMsgDb != null) {
                    message =  topicMsgDb.findByKeyAndSMsgId(startTimeId, startMsgId);
                }
                break;
            case 7:
                MessageDBUtil todoMsgDb = MessageDBUtil.forCurrentUser();
                if (todoMsgDb != null) {
                    message =  todoMsgDb.getByKey(startTimeId, startMsgId);
                }
                break;
            default:
                MessageDBUtil messageDb = MessageDBUtil.forCurrentUser();
                if (messageDb != null) {
                    message =  messageDb.getByKey(startTimeId, startMsgId);
                }
                break;
        }
        if(message != null){
            log("5.1 获取本地消息 timeID:" + message.getMsgKeyOne()+ " msgID:" + message.getsMsgId2());
        } else {
            log("5.1 没有获取到本地消息");
        }
        return message;
    }

    /**
     * Converts the messages through ChatManager with both flags true before the callback. A null
     * listener skips the conversion, but the result is still logged.
     */
    private void notifyListener(List<ChatMessage> list, int transactionCode, boolean hasMoreMessages) {
        if (listener != null) {
            List<ChatInformation> processList = ChatManager.getInstance().toChatInformationList(list, true, true);
            listener.onTransactionResult(getTransactionId(), transactionCode, hasMoreMessages, processList);
        }
        log("6.通知调用方: size:" + list.size() + " transactionCode:" + transactionCode
        		+ " hasMoreMessages:" + hasMoreMessages 
        		+ " costTime:" + elapsedSinceMark());
    }

    /**
     * 检查查询参数
     * @return 查询参数是否正确
     */
    @Override
    protected boolean validateParams() {
    	log("0 消息同步开始:" + toString());
        // Requires a positive chatId, chatType and size.
        return (chatId > 0 && chatType > 0 && size > 0);
    }

    @Override
    public String getTransactionName() {
        return "MsgGetDiffTransaction" + getTransactionId();
    }

    @Override
    public void onCleanup() {
    }

    /**
     * This does something only after requestFromServer has built a task. Before that, or for chat
     * type 7, requestTask is null and the call has no effect.
     */
    @Override
    public void cancelRequest() {
        if (requestTask != null) {
            EventBus.getInstance().cancel(requestTask);
        }
    }

    @Override
    public String toString() {
        // This prints the constructor inputs only, not the anchor or local bound fields the run
        // rewrites.
        return "MsgGetDiffTransaction{" +
                "chatID=" + chatId +
                ", chatType=" + chatType +
                ", size=" + size +
                ", msgDBID=" + msgDbId +
                ", timeout=" + timeout +
                ", isForward=" + isForward +
                ", preload=" + preload +
                "} " + super.toString();
    }
}
