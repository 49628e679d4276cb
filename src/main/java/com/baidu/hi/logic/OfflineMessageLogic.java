/*
 * Fetches messages missed while offline through two paged server queries: one paged by begin and
 * end keys, one paged by timestamp. The constructor registers the instance with the network
 * dispatcher. fetchOfflineMessages starts the key query through RequestScheduler, or finishes at
 * once when the scheduler declines. A 210 response asks for the next page. A 200 response finishes
 * the key query by updating conversations, advancing sync_lts and rescheduling the task.
 * beginOfflineFetch starts the timestamp query once, until setFetchAllowed(true) opens it again.
 */
package com.baidu.hi.logic;

import com.baidu.hi.bean.command.BaseCommand3;
import com.baidu.hi.bean.command.MsgListQueryCommand;
import com.baidu.hi.bean.command.OfflineMsgQueryCommand;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.EappMessageItem;
import com.baidu.hi.bean.response.MsgListResponse;
import com.baidu.hi.bean.response.OfflineMsgResponse;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.db.MessageDBUtil;
import com.baidu.hi.debug.LoginLogger;
import com.baidu.hi.debug.XPLoginlogger;
import com.baidu.hi.eapp.db.PublicAccountDBUtil;
import com.baidu.hi.eapp.entity.EappMessage;
import com.baidu.hi.eapp.logic.EappManager;
import com.baidu.hi.entity.ChatMessage2;
import com.baidu.hi.listener.RefreshListener;
import com.baidu.hi.net.CommandListener;
import com.baidu.hi.net.NetworkManager;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.UIEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 离线消息同步逻辑
 */
public class OfflineMessageLogic implements CommandListener {
    private static volatile OfflineMessageLogic instance;
    /**
     * Starts true; the compareAndSet in beginOfflineFetch lets only one caller through until it is
     * set back to true.
     */
    private final AtomicBoolean offlineFetching = new AtomicBoolean(true);
    /**
     * One task object is reused, and each fetch overwrites its logId.
     */
    private OfflineRefreshTask offlineTask;

    private OfflineMessageLogic() {
        // Registering here means the first getInstance call hooks this object into the dispatcher.
        NetworkManager.getInstance().getDispatcher().addListener(this);
    }

    public static OfflineMessageLogic getInstance() {
        if (instance == null) {
            synchronized (OfflineMessageLogic.class) {
                if (instance == null) {
                    instance = new OfflineMessageLogic();
                }
            }
        }
        return instance;
    }

    void setFetchAllowed(boolean fetchAllowed) {
        offlineFetching.set(fetchAllowed);
    }

    void fetchOfflineMessages(long logId) {
        LoginLogger.log(LoginLogger.LogTypeEnum.getOffLineMessage,
                "[START]start get offline msg " + logId);
        // When RequestScheduler.start returns false, no query is sent and the fetch is finished at
        // once with the same logId.
        if (!RequestScheduler.getInstance().start(10,
                getOfflineTask(logId), ServerTimeLogic.getInstance().getServerTime())) {
            LoginLogger.log(LoginLogger.LogTypeEnum.getOffLineMessage,
                    "[END]get_offline_msg end (no db) " + logId);
            onOfflineMsgsReceived(logId);
        }
    }

    /**
     * The offline messages are in: the list shows them, and the sync after login starts from where
     * the last one did.
     */
    private void onOfflineMsgsReceived(long logId) {
        // Conversations are told first. sync_lts is then read before it is overwritten, so
        // finishReceiveMsg gets the previous value, which is 0 on the first run.
        ConversationLogic.getInstance().onOfflineMsgsReceived(logId);
        long lts = PreferenceUtil.getLong("sync_lts", 0L);
        PreferenceUtil.putLong("sync_lts", ServerTimeLogic.getInstance().getServerTime());
        ConversationStatusUpdateLogic.getInstance().finishReceiveMsg(lts);
    }

    private OfflineRefreshTask getOfflineTask(long logId) {
        if (offlineTask == null) {
            offlineTask = new OfflineRefreshTask();
        }
        offlineTask.setLogId(logId);
        return offlineTask;
    }

    void sendOfflineRequest(String beginKey, String endKey, long logId) {
        BaseCommand3 reqBegin = new OfflineMsgQueryCommand(
                AccountManager.getInstance().getCurrentImid(), beginKey, endKey);
        reqBegin.setLogId(logId);
        NetworkManager.getInstance().send(reqBegin);
    }

    void beginOfflineFetch() {
        if (offlineFetching.compareAndSet(true, false)) {
            XPLoginlogger.log(XPLoginlogger.LogTypeEnum.getOfflineMsg,
                    "begin get offline msg");
            long seq = MessageDBUtil.forCurrentUser().getMaxTodoKey();
            long maxMsgSbmi = PublicAccountDBUtil.getInstance().getMaxMsgReadSbmi();
            if (seq < maxMsgSbmi) {
                seq = maxMsgSbmi;
            }
            long i = PreferenceUtil.getOfflineMsgTime();
            if (seq > i) {
                sendOfflineCommand(1, null, (seq + 1), 1, 10);
            } else {
                sendOfflineCommand(1, null, (i + 1), 1, 10);
            }
        }
    }

    private void sendOfflineCommand(int direction,
                                    Long vid, Long ts, int count, int orderby) {
        // Returns silently when either connection check fails. offlineFetching stays false, so
        // only a later setFetchAllowed(true) makes beginOfflineFetch try again.
        if (!NetworkUtil.isConnected()) { //网络不可用
            return;
        }
        if (!NetworkManager.getInstance().isConnected()) { //长链接不通
            return;
        }
        MsgListQueryCommand reqBegin = new MsgListQueryCommand(AccountManager.getInstance().getCurrentImid(),
                direction, vid, ts, count, orderby);
        NetworkManager.getInstance().send(reqBegin);
    }

    @Override
    public List<String> getCommandNames() {
        List<String> result = new ArrayList<>();
        result.add(OfflineMsgQueryCommand.getKey());
        result.add(MsgListQueryCommand.getKey());
        return result;
    }

    @Override
    public void onCommandSent(BaseCommand3 command) {

    }

    @Override
    public void onResponse(BaseResponse response, BaseCommand3 command) {
        if (response instanceof OfflineMsgResponse) {
            handleOfflineResponse(response);
        } else if (response instanceof MsgListResponse) {
            handleOfflineSyncResponse(response);
        }
    }

    private void handleOfflineResponse(BaseResponse response) {
        // Codes -1, 400 and 500 are dropped without finishing the fetch or paging further.
        if (response == null || response.code == -1
                || response.code == 400
                || response.code == 500) {
            return;
        } else {
            OfflineMsgResponse offlineMsgs = (OfflineMsgResponse) response;
            if (offlineMsgs.messages != null && offlineMsgs.messages.size() > 0) {
                LoginLogger.log(LoginLogger.LogTypeEnum.getOffLineMessage,
                        offlineMsgs.messages.size() + "[SIZE]");
                // Messages are passed on with synced true before the code decides between paging
                // and finishing.
                NotificationLogic.getInstance().fetchMessageKeys(offlineMsgs.messages, true);
            }
            long logId = offlineMsgs.getLogId();
            switch (offlineMsgs.code) {
                case 200:
                    LoginLogger.log(LoginLogger.LogTypeEnum.getOffLineMessage,
                            "[END]get_offline_msg end " + logId);
                    onOfflineMsgsReceived(logId);
                    // On 200 the fetch is finished and the same task is scheduled again under code
                    // 10 at the current server time.
                    RequestScheduler.getInstance().schedule(10,
                            getOfflineTask(logId), ServerTimeLogic.getInstance().getServerTime());
                    UIEvent.getInstance().sendEvent(393217);
                    break;
                case 210:
                    // On 210 the next page is requested with the keys from this response and the
                    // same logId.
                    sendOfflineRequest(offlineMsgs.beginKey, offlineMsgs.endKey, logId);
                    break;
                default:
                    break;
            }
        }
    }

    private void handleOfflineSyncResponse(BaseResponse response) {
        // Only 400 and 500 are dropped here; a -1 code is still processed.
        if (response.code == 400 || response.code == 500) {
            return;
        } else {
            final MsgListResponse offlineMsgs = (MsgListResponse) response;

            List<ChatMessage2> chatMessage2List = offlineMsgs.getMessages();
            if (chatMessage2List != null && chatMessage2List.size() > 0) {
                NotificationLogic.getInstance().fetchMessageKeys(chatMessage2List, true);
            }

            //单独处理公众号消息
            List<EappMessageItem> eappMessageList = offlineMsgs.getEappItems();
            if (eappMessageList != null && eappMessageList.size() > 0) {
                for (EappMessageItem entity : eappMessageList) {
                    // Each public-account message is handed over alone in a one-element list.
                    List<EappMessage> orm = new ArrayList<>();
                    orm.add(entity.getMessage());
                    //按照单条进行识别处理
                    EappManager.getInstance().handleMessages(orm);
                }
            }

            switch (offlineMsgs.code) {
                case 200:
                    // On 200 the login log is marked finished and flushed.
                    XPLoginlogger.log(XPLoginlogger.LogTypeEnum.getOfflineMsg, "end (no db)");
                    XPLoginlogger.finished = true;
                    XPLoginlogger.flush("xploginlog");
                    break;
                case 210:
                    // On 210 the query continues from the response's next timestamp with the same
                    // direction, count and order.
                    sendOfflineCommand(1, null, offlineMsgs.getNextTimestamp(), 1, 10);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A scheduler callback whose refresh restarts the key query from "0" to "0" with the last
     * logId.
     */
    class OfflineRefreshTask implements RefreshListener {
        private long logId;

        @Override
        public void refresh() {
            sendOfflineRequest("0", "0", logId);
        }

        void setLogId(long logId) {
            this.logId = logId;
        }
    }
}
