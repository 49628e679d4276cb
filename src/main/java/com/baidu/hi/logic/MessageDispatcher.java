/*
 * Files converted chat messages from a batch of incoming notifications into three stores and then
 * publishes them to the rest of the app. Each notification is first looked up in the mapping
 * prepared by the caller. A converted item is then dropped if it is already stored, given a key
 * update only if the filter rejects it, or batch-inserted into the message, group or topic store
 * chosen by its type, with the new row ids written back onto it. Accepted items are then grouped
 * by owner key. These groups drive the task cache, the optional session update, one event per
 * owner, the public-account refresh, a read-ack command and to-do notifications. The method is
 * synchronized on the instance, so calls from several threads run one at a time.
 */
package com.baidu.hi.logic;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.SparseArray;

import com.baidu.hi.HiApplication;
import com.baidu.hi.bean.command.MsgAckCommand;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.event.MessageEventCenter;
import com.baidu.hi.common.message.MessageBuffer;
import com.baidu.hi.db.GroupMessageDBUtil;
import com.baidu.hi.db.MessageDBUtil;
import com.baidu.hi.db.TopicMessageDBUtil;
import com.baidu.hi.eapp.logic.AppMessageCache;
import com.baidu.hi.eapp.logic.AppNotifyLogic;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.entity.ChatMessage2;
import com.baidu.hi.message.MessageFilter;
import com.baidu.hi.net.NetworkManager;
import com.baidu.hi.task.logics.TaskLogic;
import com.baidu.hi.task.models.ToDoDialogEntry;
import com.baidu.hi.task.views.v2.todo.TodoViewManager;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.widget.MessageBox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 派发消息
 *
 *
 */
class MessageDispatcher {

    /**
     * 把转换好的ChatMessage分拣成各种数组
     * 1: 单聊新消息
     * 2: 群播新消息
     * 3: 话题新消息
     * One call at a time: a message that comes twice at once (its notify, and the offline fetch at
     * login while its ack is not yet sent) is checked as stored and inserted by one call, then skipped.
     */
    synchronized List<String> dispatchMessages(List<ChatMessage2> messages,
                                   SparseArray<List<ChatMessage>> messageMapping,
                                   boolean sessionUpdate) {
        // Collects the row ids returned by the batch inserts as strings. This is the return value,
        // and it is empty when nothing was inserted.
        List<String> ids = new ArrayList<>();

        // Bucket keys are 1, 2 and 3, one per store. Type 2 goes to key 2, type 6 to key 3, and
        // any other type to key 1. The same keys are used in updateMessages and
        // clazzifiedOrderMessages.
        SparseArray<List<ChatMessage>> clazzifiedMessages = new SparseArray<>();
        SparseArray<List<ChatMessage>> updateMessages = new SparseArray<>();
        Map<String, List<ChatMessage>> peerOwnerMessages = new HashMap<>();
        Map<String, List<ChatMessage>> todoOwnerMessages = new HashMap<>();
        //任务相关消息分类
        SparseArray<List<ChatMessage>> clazzifiedOrderMessages = new SparseArray<>();
        // Accepted items with a non-null taskId, per owner key. The map goes to AppMessageCache
        // and serves as the diff list of that owner's event.
        Map<String, List<ChatMessage>> orderOwnerMessages = new HashMap<>();

        // 分类消息
        for (ChatMessage2 messageNotify : messages) {
            if (messageNotify == null) {
                continue;
            }
            // Bit 0 of the flags skips the whole notification with all its items. For example,
            // flags 3 skips it and flags 2 lets it through.
            if (isFlagged(messageNotify.flags)) {
                // 需要特殊处理的消息，这里暂且不做处理
                continue;
            }

            // The mapping is keyed by hashCode, as receiveMessages fills it. A notification whose
            // conversion failed has no entry and is skipped here.
            List<ChatMessage> chatMessages = messageMapping.get(messageNotify.hashCode());
            if (chatMessages == null || chatMessages.size() <= 0) {
                continue;
            }

            for (ChatMessage messageItem : chatMessages) {
                if (messageItem == null) {
                    continue;
                }

                //summary过滤
                long uid = 0L;
                // uid is the id the item is filed under: the group id for types 2 and 6, the
                // opposite uid otherwise. Both the stored check and the filter use it.
                switch (messageItem.getMsgType()) {
                    case 2:
                        uid = messageItem.getGroupId();
                        break;
                    case 6:
                        uid = messageItem.getGroupId();
                        break;
                    default:
                        uid = messageItem.getOppositeUid();
                        break;
                }
                String summary = messageItem.toKeyString();
                // Already stored under its msgKeyOne (the server's copy of a message sent from here, a
                // message fetched again): neither stored again nor updated, as a diff copy of a text
                // comes as code 43 and would overwrite the stored display type.
                if (isStored(messageItem, uid)) {
                    continue;
                }
                // Rejected items go to the update buckets only. They join no owner map, so they
                // cause no event, session update, ack or notification.
                if (!MessageFilter.getInstance().accept(summary, messageItem.getMsgType(), uid)) {
                    //被过滤的消息不用入库，只更新
                    switch (messageItem.getMsgType()) {
                        case 2:
                            //被过滤的群聊消息只更新
                            addToArray(updateMessages, messageItem, 2);
                            break;
                        case 6:
                            //被过滤的话题消息只更新
                            addToArray(updateMessages, messageItem, 3);
                            break;
                        default:
                            //被过滤的单播及系统消息只更新
                            addToArray(updateMessages, messageItem, 1);
                            break;
                    }
                    continue;
                }

                switch (messageItem.getMsgType()) {
                    case 2:
                        addToArray(clazzifiedMessages, messageItem, 2);
                        addToMap(peerOwnerMessages, messageItem, messageItem.getOwnerKey());
                        if (messageItem.taskId != null) {
                            //任务相关消息另外记录
                            addToArray(clazzifiedOrderMessages, messageItem, 2);
                            addToMap(orderOwnerMessages, messageItem, messageItem.getOwnerKey());
                        }
                        break;
                    case 6:
                        addToArray(clazzifiedMessages, messageItem, 3);
                        addToMap(peerOwnerMessages, messageItem, messageItem.getOwnerKey());
                        if (messageItem.taskId != null) {
                            //任务相关消息另外记录
                            addToArray(clazzifiedOrderMessages, messageItem, 3);
                            addToMap(orderOwnerMessages, messageItem, messageItem.getOwnerKey());
                        }
                        break;
                    default:
                        addToArray(clazzifiedMessages, messageItem, 1);
                        addToMap(peerOwnerMessages, messageItem, messageItem.getOwnerKey());
                        if (messageItem.getMsgCode() == 74) {
                            addToMap(todoOwnerMessages, messageItem, messageItem.getOwnerKey());
                        }
                        if (messageItem.taskId != null) {
                            //任务相关消息另外记录
                            addToArray(clazzifiedOrderMessages, messageItem, 1);
                            addToMap(orderOwnerMessages, messageItem, messageItem.getOwnerKey());
                        }
                        break;
                }

            }
        }

        List<ChatMessage> dbMsgChatMessage = new ArrayList<>();
        List<ChatMessage> dbGroupChatMessage = new ArrayList<>();
        List<ChatMessage> dbTopicChatMessage = new ArrayList<>();
        // Flattens the update buckets into one list per store; keys other than 1 to 3 are ignored.
        for (int i = 0; i < updateMessages.size(); i++) {
            int key = updateMessages.keyAt(i);
            switch (key) {
                case 1:
                    dbMsgChatMessage.addAll(updateMessages.get(key));
                    break;
                case 2:
                    dbGroupChatMessage.addAll(updateMessages.get(key));
                    break;
                case 3:
                    dbTopicChatMessage.addAll(updateMessages.get(key));
                    break;
                default:
                    break;
            }
        }

        // Any store may be null, for example when there is no message store for the current user.
        // Its updates and inserts are then skipped without error, and its items still reach the
        // events below. The topic store gets batchUpdateStatus where the other two get
        // batchUpdateKeys.
        MessageDBUtil msgDB = MessageDBUtil.forCurrentUser();
        GroupMessageDBUtil groupDB = GroupMessageDBUtil.getInstance();
        TopicMessageDBUtil topicDB = TopicMessageDBUtil.getInstance();
        if (dbMsgChatMessage.size() > 0 && msgDB != null) {
            msgDB.batchUpdateKeys(dbMsgChatMessage);
        }
        if (dbGroupChatMessage.size() > 0 && groupDB != null) {
            groupDB.batchUpdateKeys(dbGroupChatMessage);
        }
        if (dbTopicChatMessage.size() > 0 && topicDB != null) {
            topicDB.batchUpdateStatus(dbTopicChatMessage);
        }

        List<Long> msgIdResults = new ArrayList<>();
        for (int i = 0; i < clazzifiedMessages.size(); i++) {
            int key = clazzifiedMessages.keyAt(i);
            if (1 == key && msgDB != null) {
                List<ChatMessage> chatMessages = clazzifiedMessages.get(key);
                if (chatMessages != null) {
                    // The j-th returned id is set on the j-th item, so the returned ids must be in
                    // input order. If fewer ids come back, the later items keep their previous
                    // msgId.
                    List<Long> results = msgDB.batchInsert(chatMessages);
                    if (results != null && results.size() > 0) {
                        msgIdResults.addAll(results);
                        for (int j = 0; j < results.size(); j++) {
                            chatMessages.get(j).setMsgId(results.get(j));
                        }
                    }

                    // Once the bucket is inserted, the task-related items of the same store are
                    // passed to removeBoothCards.
                    List<ChatMessage> boothMessages = clazzifiedOrderMessages.get(key);
                    if (boothMessages != null && boothMessages.size() != 0) {
                        msgDB.removeBoothCards(boothMessages);
                    }
                }

            } else if (2 == key && groupDB != null) {
                List<ChatMessage> chatMessages = clazzifiedMessages.get(key);
                if (chatMessages != null) {
                    List<Long> results = groupDB.batchInsert(chatMessages);
                    if (results != null && results.size() > 0) {
                        msgIdResults.addAll(results);
                        for (int j = 0; j < results.size(); j++) {
                            chatMessages.get(j).setMsgId(results.get(j));
                        }
                    }

                    // Same steps as key 1, against the group store.
                    List<ChatMessage> boothMessages = clazzifiedOrderMessages.get(key);
                    if (boothMessages != null && boothMessages.size() != 0) {
                        groupDB.removeBoothCards(boothMessages);
                    }
                }

            } else if (3 == key && topicDB != null) {
                List<ChatMessage> chatMessages = clazzifiedMessages.get(key);
                if (chatMessages != null) {
                    List<Long> results = topicDB.batchInsert(chatMessages);
                    if (results != null && results.size() > 0) {
                        msgIdResults.addAll(results);
                        for (int j = 0; j < results.size(); j++) {
                            chatMessages.get(j).setMsgId(results.get(j));
                        }
                    }

                    // Same steps as key 1, against the topic store.
                    List<ChatMessage> boothMessages = clazzifiedOrderMessages.get(key);
                    if (boothMessages != null && boothMessages.size() != 0) {
                        topicDB.removeBoothCards(boothMessages);
                    }
                }
            }
        }
        // Runs on every call, even with an empty map.
        AppMessageCache.getInstance().updateTaskMessages(orderOwnerMessages);
        // 更新会话
        if (sessionUpdate) {
            // Sessions are updated only when the caller asks, and always before any event below is
            // dispatched.
            ChatSessionManager.getInstance().updateSessions(peerOwnerMessages);
        }

        Set<Long> openIds = new HashSet<Long>();
        List<ChatMessage> readList = new ArrayList<ChatMessage>();
        if (peerOwnerMessages.size() > 0) {
            for (String peerId : peerOwnerMessages.keySet()) {
                // A null or empty owner key, which HashMap accepts, gets no event.
                if (TextUtils.isEmpty(peerId)) {
                    continue;
                }
                List<ChatMessage> receivers = peerOwnerMessages.get(peerId);
                if (null == receivers || receivers.size() <= 0) {
                    continue;
                }

                MessageBuffer event = new MessageBuffer();
                // The event carries every accepted item of this owner, including those whose
                // insert returned no id.
                event.setList(receivers, false);
                List<ChatMessage> orderChatMessages = orderOwnerMessages.get(peerId);
                if (orderChatMessages != null && orderChatMessages.size() != 0) {
                    //如果当前操作者存在taskId的消息则过滤已存在的消息
                    event.setDiffList(orderChatMessages);
                }

                // 发送通知
                MessageEventCenter.getInstance().dispatch(event);

                // Opposite uids of type 2 and 6 items are collected for the public-account refresh
                // below.
                for (ChatMessage chatMessage : receivers) {

                    switch (chatMessage.getMsgType()) {
                        case 2:
                            openIds.add(chatMessage.getOppositeUid());
                            break;
                        case 6:
                            openIds.add(chatMessage.getOppositeUid());
                            break;
                        default:
                            break;
                    }
                    // Only types 1 and 4 go to the read ack, and then only with a non-zero
                    // sortIndex or an odd receiptFlag. For example, receiptFlag 3 gives 3 % 2 == 1
                    // and is added, while -1 gives -1 in Java and is not.
                    if ((chatMessage.sortIndex != 0 || chatMessage.receiptFlag % 2 == 1)
                            && (chatMessage.getMsgType() == 1 || chatMessage.getMsgType() == 4)) {
                        readList.add(chatMessage);
                    }
                }
            }
        }

        // 更新公众帐号
        if (openIds.size() > 0) {
            // 公共号
            AppNotifyLogic.getInstance().updateUsers(openIds, false, false);
        }

        // 已读确认
        if (!readList.isEmpty()) {
            // All collected items go out in a single ack command, tagged with the current user's
            // imid.
            MsgAckCommand command = new MsgAckCommand(readList, AccountManager.getInstance().getCurrentImid());
            NetworkManager.getInstance().send(command);
        }

        // SparseArray iterates its keys in ascending order, so ids come out store by store (1,
        // then 2, then 3) and in insert order within each store.
        for (long id : msgIdResults) {
            ids.add(Long.toString(id));
        }

        // 如果是任务相关,则显示通知
        // 如果当前Activity恰好是在前台，不显示系统通知栏通知
        showTodoNotifications(todoOwnerMessages);

        return ids;
    }

    /**
     * Builds to-do entries per owner key, updates the open to-do counter, and raises one UI event
     * per owner key with the entries that ask for notification.
     */
    private void showTodoNotifications(@NonNull Map<String, List<ChatMessage>> todoOwnerMsg) {
        if (todoOwnerMsg.isEmpty()) {
            return;
        }
        for (String peerId : todoOwnerMsg.keySet()) {
            if (TextUtils.isEmpty(peerId)) {
                continue;
            }
            List<ChatMessage> messageList = todoOwnerMsg.get(peerId);
            if (messageList == null || messageList.size() <= 0) {
                continue;
            }

            List<ToDoDialogEntry> todoList = new ArrayList<>();
            for (int i = 0; i < messageList.size(); i++) {
                ChatMessage message = messageList.get(i);
                ToDoDialogEntry entry = MessageBox.toTodoEntry(message);
                if (entry != null) {
                    //1  更新未办事件个数
                    if (TodoViewManager.getInstance().isActive() && entry.getCount() >= 0) {
                        TaskLogic.getInstance().getTodoCounter().setCount(entry.getCount());
                    }

                    //2 收集开启通知的事件，统一进行展示
                    if (message.getMsgCode() == 74 && message.isNeedNotification()) {
                        todoList.add(entry);
                    }
                }
            }

            if (todoList.size() > 0) {
                // Event 16407 with the entry list is sent only while the app is not in the
                // foreground.
                if (!ToastUtil.isAppForeground(HiApplication.context)) {
                    UIEvent.getInstance().sendObjectEvent(16407, todoList);
                }
            }
        }
    }

    /** The message (this part of it) is already stored for this user under its msgKeyOne. */
    private boolean isStored(ChatMessage message, long uid) {
        // Counts as stored only if a row matches msgKeyOne, type and uid and also has the same
        // subId. An item with another subId under the same key still passes.
        ChatMessage stored = MessageLogic.getInstance().getMessageChatFromDb(message.getMsgKeyOne(), message.getMsgType(), uid);
        return stored != null && stored.getSubId() == message.getSubId();
    }

    private boolean isFlagged(int value) {
        // True only when bit 0 is set, e.g. 5 gives true and 4 gives false.
        return (value & 1) == 1;
    }

    /**
     * Creates the list for a key on first use and appends in call order, so each owner list keeps
     * arrival order.
     */
    private void addToMap(Map<String, List<ChatMessage>> map, ChatMessage chatMessage, String key) {
        List<ChatMessage> array = map.get(key);
        if (array == null) {
            array = new ArrayList<>();
        }
        array.add(chatMessage);
        map.put(key, array);
    }

    /**
     * Same as addToMap, for the integer-keyed store buckets.
     */
    private void addToArray(SparseArray<List<ChatMessage>> arrays, ChatMessage chatMessage, int key) {
        List<ChatMessage> array = arrays.get(key);
        if (array == null) {
            array = new ArrayList<>();
        }
        array.add(chatMessage);
        arrays.put(key, array);
    }
}
