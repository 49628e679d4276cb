/*
 * Routes server pushes of three types, contact, msg and friend, and keeps the local contact data
 * in step with them. Contact pushes update the device list, the user's own profile, or one
 * friend's record. Msg pushes are handed to a MessageReceiver. Friend pushes handle add-friend
 * requests, replies and friend-list changes. Each friend record from a contact push goes into
 * pendingFriends and restarts a 3-second timer, so a burst of pushes ends in one refreshFriends
 * pass on the executor, which writes the database, adjusts team online counts and notifies the UI.
 * onResponse is synchronized, so pushes are handled one at a time on this instance.
 */
package com.baidu.hi.logic;

import android.os.Bundle;

import com.baidu.hi.bean.command.BaseCommand3;
import com.baidu.hi.bean.command.ClientStateCommand;
import com.baidu.hi.bean.command.ContactQueryCommand;
import com.baidu.hi.bean.command.FriendReplyCommand;
import com.baidu.hi.bean.response.AddFriendNotifyResponse;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.ContactNotifyResponse;
import com.baidu.hi.bean.response.FriendChangeResponse;
import com.baidu.hi.bean.response.FriendReplyNotifyResponse;
import com.baidu.hi.bean.response.MsgNotifyResponse;
import com.baidu.hi.bean.response.MsgSyncResponse;
import com.baidu.hi.bean.response.OfflineMsgResponse;
import com.baidu.hi.bean.response.SingleMsgResponse;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.DeviceInfoManager;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.db.ContactDao;
import com.baidu.hi.db.RecordDBUtil;
import com.baidu.hi.db.TeamManager;
import com.baidu.hi.db.model.FriendModel;
import com.baidu.hi.db.model.UserInfoModel;
import com.baidu.hi.eapp.logic.AppNotifyLogic;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.entity.ChatMessage2;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.DeviceInfo;
import com.baidu.hi.entity.SysMessage;
import com.baidu.hi.entity.Team;
import com.baidu.hi.net.CommandListener;
import com.baidu.hi.net.NetworkManager;
import com.baidu.hi.utils.ClientStatus;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.utils.UIEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

/**
 * 消息/通讯录变动处理逻辑类
 */
public class NotificationLogic implements CommandListener {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built object.
     */
    private static volatile NotificationLogic instance;

    public static boolean enabled = true;

    /**
     * Handle of the scheduled batch task; it is cancelled and replaced every time a friend update
     * is queued.
     */
    private ScheduledFuture friendUpdateFuture;
    /**
     * Friend changes waiting for the next batch. Every add and the copy-and-clear in
     * BuffFriendUpdateTask hold the BuffFriendUpdateTask class lock.
     */
    final List<FriendModel> pendingFriends = new ArrayList<>();

    /**
     * Non-null while a batch is scheduled. cancelFriendUpdateTask resets it to null, so the null
     * check in queueFriendUpdate passes after every cancel.
     */
    private BuffFriendUpdateTask friendUpdateTask;

    //处理消息
    private final MessageReceiver messageLogic = new MessageReceiver();
    /**
     * Used only by updateContactList.
     */
    private final MessageNotifier contactLogic = new MessageNotifier();

    private NotificationLogic() {
    }

    /**
     * Locks only while the instance is still null; later calls read the volatile field without
     * locking.
     */
    public static NotificationLogic getInstance() {
        if (instance == null) {
            synchronized (NotificationLogic.class) {
                if (instance == null) {
                    instance = new NotificationLogic();
                }
            }
        }
        return instance;
    }

    @Override
    public List<String> getCommandNames() {
        // These seven keys are the pushes routed here; onResponse then picks a branch by
        // response.type and the concrete response class.
        List<String> result = new ArrayList<>(22);
        result.add("contact:notify");
        result.add("msg:msg_notify");
        result.add("msg:tmsg_request");
        result.add("msg:msg_sync");
        result.add(FriendReplyCommand.getCommandKey());
        result.add("friend:ack_notify");
        result.add("friend:friend_change");
        return result;
    }

    @Override
    public void onCommandSent(BaseCommand3 command) {

    }

    /**
     * Synchronized, so a friend-change loop or a queued update never overlaps another push on this
     * instance. Responses of an unknown type or class fall through untouched.
     */
    @Override
    public synchronized void onResponse(BaseResponse response, BaseCommand3 command) {
        if ("contact".equals(response.type)) {
            if (response instanceof ContactNotifyResponse) {
                ContactNotifyResponse rsp = (ContactNotifyResponse) response;
                List<DeviceInfo> infoList = rsp.deviceInfos;
                // A non-empty device list wins. userInfo and friend are only examined when the
                // push carries no devices.
                if (infoList.size() != 0) {
                    updateMultiPeerInfo(infoList);
                } else {
                    // Only a profile that reports at least one change is saved, so an empty change
                    // set leaves the account and the preference alone.
                    if (rsp.userInfo != null && rsp.userInfo.getChanges().size() != 0) {
                        LogUtil.d("NotificationLogic", "save contact notify user info");
                        saveContactInfo(rsp.userInfo);
                        UIEvent.getInstance().sendEvent(36885);
                        // A negative tmsgPolicy leaves the stored preference unchanged. 1 stores
                        // true and any other non-negative value stores false; for example, 0
                        // stores false.
                        if (rsp.userInfo.getValue().tmsgPolicy >= 0) {
                            boolean policy = (rsp.userInfo.getValue().tmsgPolicy == 1);
                            PreferenceUtil.putBoolean("tmsg_policy", policy);
                        }
                    } else if (rsp.friend != null && rsp.friend.getChanges().size() != 0) {
                        // Queued first, so the batched refresh happens whether or not the open
                        // level is re-queried below.
                        queueFriendUpdate(rsp.friend);
                        // An openLevel of -1 is only logged. Any other value triggers a fresh
                        // single-contact query for this friend.
                        if (rsp.openLevel == -1) {
                            LogUtil.d("NotificationLogic", "update contact notify friend info");
                        } else {//拉取好友最新信息
                            LogUtil.d("NotificationLogic", "update friend open level");
                            updateFriendOpenLevel2(rsp.friend.getValue().getImid());
                        }
                        long currentTime = System.currentTimeMillis();
                        // Sends the client-state report once: startTime must be set, at least 5000
                        // ms must have passed, and reportState must be 1, which is then set to 2.
                        // Example: startTime 10000 and now 14000 gives 4000 < 5000, so nothing is
                        // sent and the next push checks again.
                        if (ClientStatus.startTime > 0 && ((currentTime - ClientStatus.startTime) >= 5000)
                                && (ClientStatus.reportState == 1)) {
                            NetworkManager.getInstance().send(
                                    new ClientStateCommand(
                                            AccountManager.getInstance().getCurrentImid(),
                                            2,
                                            5));
                            ClientStatus.reportState = 2;
                        }
                    }
                }
            }
        } else if ("msg".equals(response.type)) {
            // All three msg response classes carry one ChatMessage2 and share the same receiver
            // path.
            if (response instanceof MsgNotifyResponse) {
                ChatMessage2 message = ((MsgNotifyResponse) response).message;
                messageLogic.onMessageReceived(message);
            } else if (response instanceof MsgSyncResponse) {
                ChatMessage2 message = ((MsgSyncResponse) response).message;
                messageLogic.onMessageReceived(message);
            } else if (response instanceof SingleMsgResponse) {
                ChatMessage2 chatMessage = ((SingleMsgResponse) response).message;
                messageLogic.onMessageReceived(chatMessage);
            }
        } else if ("friend".equals(response.type)) {
            if (response instanceof AddFriendNotifyResponse) {
                // Cuts everything after the last '>' before the XML is turned into a system
                // message. Example: "<a/>xyz" gives index 3 and keeps "<a/>". With no '>' at all,
                // the index is -1 and the result is an empty string.
                final int startIndex = response.getXml().lastIndexOf(">");
                final String substring = response.getXml().substring(0, startIndex + 1);
                response.setXml(substring);
                LogUtil.d("NotificationLogic", "add_friend === data.xml = " + response.getXml());

                AddFriendNotifyResponse addFriendNotify = (AddFriendNotifyResponse) response;
                //verfybox消息
                handleAddFriendMessage(addFriendNotify);
            } else if (response instanceof FriendReplyNotifyResponse) {
                FriendReplyNotifyResponse friendReplyNotifyResponse = (FriendReplyNotifyResponse) response;
                // A reply without a system message is ignored.
                if (friendReplyNotifyResponse.getSysMessage() != null) {
                    handleSysMessage(friendReplyNotifyResponse.getSysMessage());
                }
            } else if (response instanceof FriendChangeResponse) {
                FriendChangeResponse friendChangeResponse = (FriendChangeResponse) response;

                boolean needRefresh = false;

                // Iterates over a copy because the loop removes entries from
                // friendChangeResponse.friends.
                for (Contact2 f : new ArrayList<>(friendChangeResponse.friends)) {
                    if (friendChangeResponse.changeTypes != null) {
                        Integer value = friendChangeResponse.changeTypes.get(f.imId);
                        // A friend whose change type is present and not 2 is kept. It is flagged,
                        // written and announced, then stays in friends to be fetched below. With
                        // no changeTypes map, no entry, or a type of 2, the friend falls through
                        // to removal and database delete.
                        if (value != null && value != 2) {
                            Contact2 fDb = ContactManager3.getInstance().getContact(f.imId);
                            LogUtil.d("NotificationLogic", "friend is " + f);
                            if (fDb != null) {
                                // Push fields overwrite the cached contact's fields only when
                                // StringUtils2.isNotNull accepts their string form.
                                if (StringUtils2.isNotNull(String.valueOf(f.teamId))) {
                                    fDb.teamId = f.teamId;
                                }

                                if (StringUtils2.isNotNull(String.valueOf(f.remark))) {
                                    fDb.remark = f.remark;
                                }

                                if (StringUtils2.isNotNull(String.valueOf(f.extInfo))) {
                                    fDb.extInfo = f.extInfo;
                                }
                                // The merged cached contact is what gets written, so cached fields
                                // the push does not carry survive.
                                f = fDb;
                            }
                            f.setDeleteFlag(1);
                            ContactDao.getInstance().update(f);
                            Bundle bindData = new Bundle();
                            bindData.putLong("friend_id", f.imId);
                            UIEvent.getInstance().sendToHandlers(26, 0, 0, null, bindData);
                            //刷新验证消息盒子
                            VerifyBoxLogic.getInstance().refreshIfVisible();
                            continue;
                        }
                    }
                    // Removal means only the kept friends reach fetchFriendInfo after the loop.
                    friendChangeResponse.friends.remove(f);
                    if (ContactDao.getInstance().delete(f)) {
                        UIEvent.getInstance().sendEvent(26);
                        UIEvent.getInstance().sendEvent(12352);
                        needRefresh = true;
                    }
                }
                // Search caches are cleared once per response, however many friends were deleted.
                if (needRefresh) {
                    ContactLogic.getInstance().clearSearchCaches();
                    UIEvent.getInstance().sendEvent(12397);
                }
                //sync_request for contacts
                if (friendChangeResponse.friends != null && friendChangeResponse.friends.size() != 0) {
                    fetchFriendInfo(friendChangeResponse.friends);
                }
                if (friendChangeResponse.teamChanges != null && friendChangeResponse.teamChanges.size() != 0) {
                    // Resetting the team timestamp to -1 before requesting timestamps forces a
                    // team resync. The same happens further down whenever no teams are stored
                    // locally.
                    PreferenceUtil.putLong("timestamp_team", -1L);
                    TimestampLogic.getInstance().requestTimestamp();
                }
                if (friendChangeResponse.friendStatus != null && friendChangeResponse.friendStatus.size() != 0) {
                    syncFriendStatus(friendChangeResponse);
                }
                if (TeamManager.getInstance().getCount() == 0) {
                    PreferenceUtil.putLong("timestamp_team", -1L);
                    TimestampLogic.getInstance().requestTimestamp();
                }
            }
        }
    }

    private void saveContactInfo(UserInfoModel userInfo) {
        //update accountmanager userinfo
        AccountManager.getInstance().updateUserInfo(userInfo);
    }

    /**
     * Sorts friendStatus by value: "1" goes to deleteIds, "2" goes to addIds, and any other value
     * is skipped. Example: {"100":"1","200":"2","300":"0"} gives delete [100] and add [200].
     */
    private void syncFriendStatus(FriendChangeResponse friendChangeResponse) {
        List<Long> deleteIds = new ArrayList<>();
        List<Long> addIds = new ArrayList<>();

        for (String fid : friendChangeResponse.friendStatus.keySet()) {
            String status = friendChangeResponse.friendStatus.get(fid);
            if ("1".equals(status)) {
                deleteIds.add(Long.valueOf(fid));
            } else if ("2".equals(status)) {
                addIds.add(Long.valueOf(fid));
            }
        }
        if (deleteIds.size() > 0) {
            // Each database step has its own try, so a failed delete still lets the insert, the
            // online-ID refresh and the event run; failures are only logged.
            try {
                RecordDBUtil.getInstance().deleteByIds(deleteIds.toArray(new Long[0]));
                for (Long id : deleteIds) {
                    // Each deleted friend's conversation is removed with conversation type 1.
                    ConversationLogic.getInstance().deleteConversation(1, id);
                }
            } catch (Throwable e) {
                LogUtil.e("", "Exception", e);
            }
        }
        if (addIds.size() > 0) {
            try {
                RecordDBUtil.getInstance().insertIds(addIds.toArray(new Long[0]));
            } catch (Throwable e) {
                LogUtil.e("", "Exception", e);
            }
        }
        ContactLogic.getInstance().refreshOnlineFriendIds();
        // The event carries the delete and add counts as its two arguments.
        UIEvent.getInstance().sendEventWithArgs(26, deleteIds.size(), addIds.size());
    }

    /**
     * Does nothing for a non-positive uid or a contact unknown to ContactManager3. Otherwise it
     * sends a one-contact query and stores the list and level 11 in ContactLogic, keyed by the
     * returned sequence number.
     */
    private void updateFriendOpenLevel2(long uid) {
        LogUtil.d("NotificationLogic", "=====================> updateFriendOpenLevel()");
        if (uid > 0) {
            Contact2 friend = ContactManager3.getInstance().getContact(uid);
            if (friend == null) {
                return;
            }
            List<Contact2> item = new ArrayList<>();
            item.add(friend);
            ContactQueryCommand command = new ContactQueryCommand(item);
            int seq = NetworkManager.getInstance().send(command);
            ContactLogic.getInstance().cacheFriendsBySeq.put(seq, item);
            ContactLogic.getInstance().seqLevel.put(seq, 11);
        }
    }

    /**
     * Saves the devices and notifies the UI first. It then starts a conversation sync only when
     * the online desktop peer looks like a new session compared with the saved one.
     */
    private void updateMultiPeerInfo(List<DeviceInfo> lsitInfo) {

        //更新多终端信息并入库
        DeviceInfoManager.getInstance().saveDeviceInfos(lsitInfo);

        UIEvent.getInstance().sendEvent(262146);

        //分析电脑端是否下线
        DeviceInfo currentDesktopPeerInfo = DeviceInfoManager.getInstance().getDesktopPeerInfo();

        //桌面是在线状态
        if (DeviceInfoManager.isOnline(currentDesktopPeerInfo)) {

            LogUtil.i("updateMultiPeerInfo", "currentDesktopPeerInfo is online: "
                    + currentDesktopPeerInfo);

            DeviceInfo previousDesktopPeerInfo = DeviceInfoManager.getInstance().getPreviousDesktopPeerInfo();

            long previousMobileTime = DeviceInfoManager.getInstance().getPreviousMobileTime();
            long currentMobileTime = ServerTimeLogic.getInstance().getServerTime();

            //如果电脑端在线时间大于一个小时，或者之前位置，依然视为新上线；
            boolean desktopPeerStartNew = (previousDesktopPeerInfo == null
                    || !(previousDesktopPeerInfo.device.equals(currentDesktopPeerInfo.device)))
                    || ((currentDesktopPeerInfo.time - previousDesktopPeerInfo.time) > 3600);

            // The session also counts as new when the server time has moved more than 3600000
            // since the saved mobile time.
            desktopPeerStartNew = desktopPeerStartNew
                    || ((currentMobileTime - previousMobileTime) > 3600000);

            if (desktopPeerStartNew) {

                LogUtil.i("updateMultiPeerInfo", "previousDesktopPeerInfo is : "
                        + previousDesktopPeerInfo + " previousMobileTime is : " + previousMobileTime
                        + " currentMobileTime is : " + currentMobileTime);

                // The server time is shifted left 20 bits before being passed; for example, 1
                // becomes 1048576.
                ConversationSyncLogic.getInstance().processTimestampSync(2248282820L,
                        1, (currentMobileTime << 20));

                //更新数据库值
                DeviceInfoManager.getInstance().savePreviousDesktopPeerInfo(currentDesktopPeerInfo);
                // Saving the current desktop record and time means the next push compares against
                // them, so the sync fires only once per detected new session.
                DeviceInfoManager.getInstance().savePreviousMobileTime(currentMobileTime);
            }
        }
    }

    /**
     * Queries the given friends at level 1 and stores the list under the returned sequence number
     * in ContactLogic.
     */
    private void fetchFriendInfo(List<Contact2> list) {
        ContactQueryCommand command = new ContactQueryCommand(list, 1);
        int seq = NetworkManager.getInstance().send(command);
        ContactLogic.getInstance().cacheFriendsBySeq.put(seq, list);
        ContactLogic.getInstance().seqLevel.put(seq, 1);
    }

    /**
     * Starts a staff-info fetch for the recipient. For a known contact it refreshes the verify box
     * and sends the friend event at once; for an unknown one it runs the same two steps after 1500
     * ms.
     */
    private void handleSysMessage(final SysMessage message) {
        Contact2 contact = ContactManager3.getInstance().getContact(message.getToUid());
        AppNotifyLogic.getInstance().fetchStaffInfo(message.getToUid());
        if (contact != null) {
            //刷新验证消息盒子
            VerifyBoxLogic.getInstance().refreshIfVisible();
            //更新通讯录
            UIEvent.getInstance().sendFriendIdEvent(131073, message.getToUid());
        } else {
            Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    //刷新验证消息盒子
                    VerifyBoxLogic.getInstance().refreshIfVisible();
                    //更新通讯录
                    UIEvent.getInstance().sendFriendIdEvent(131073, message.getToUid());
                }
            };
            TaskExecutor.getInstance().schedule(runnable, 1500L);
        }
    }

    /**
     * A null system message leaves contact null, so the verify box refresh is delayed by 1500 ms
     * rather than skipped.
     */
    private void handleAddFriendMessage(AddFriendNotifyResponse addFriend) {
        SysMessage message = OfflineMsgResponse.toSysMessage(addFriend);
        Contact2 contact = null;
        if (message != null) {
            contact = ContactManager3.getInstance().getContact(message.getFromUid());
            AppNotifyLogic.getInstance().fetchStaffInfo(message.getFromUid());
        }
        if (contact != null) {
            //刷新验证消息盒子
            VerifyBoxLogic.getInstance().refreshIfVisible();
        } else {
            Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    //刷新验证消息盒子
                    VerifyBoxLogic.getInstance().refreshIfVisible();
                }
            };
            TaskExecutor.getInstance().schedule(runnable, 1500L);
        }
    }


    /**
     * Each call cancels the scheduled batch and schedules a new one 3000 ms later, so the batch
     * runs 3 s after the last push. Example: pushes at 0, 1 and 2 s give one run at 5 s with three
     * friends.
     */
    private void queueFriendUpdate(FriendModel friend) {
        LogUtil.i("NotificationLogic", "1. updateContactA::friend is " + friend);
        synchronized (BuffFriendUpdateTask.class) {
            pendingFriends.add(friend);
        }

        cancelFriendUpdateTask();
        if (friendUpdateTask == null) {
            LogUtil.i("NotificationLogic", "3 start BuffFriendUpdateTask");
            friendUpdateTask = new BuffFriendUpdateTask();
            friendUpdateFuture = TaskExecutor.getInstance().schedule(friendUpdateTask, 3000L);
        }
    }

    /**
     * cancel(false) does not interrupt a batch already running. Cancelling does not clear
     * pendingFriends, so queued friends go out with the next batch.
     */
    public void cancelFriendUpdateTask() {
        if (friendUpdateTask != null) {
            LogUtil.i("NotificationLogic", "2 cancelTimer");
            friendUpdateFuture.cancel(false);
            friendUpdateTask = null;
        }
    }

    /**
     * Runs on the executor. It writes all friends first, then walks those that have a value and a
     * cached contact to adjust team online counts. Friends without a value or a cached contact are
     * skipped and left out of the event.
     */
    void refreshFriends(final List<FriendModel> friends) {
        Runnable fTask = new Runnable() {
            @Override
            public void run() {
                ContactDao.getInstance().updateAll(friends);
                List<Long> friendIds = new ArrayList<>();
                for (int i = 0; i < friends.size(); i++) {
                    FriendModel friend = friends.get(i);
                    Contact2 fm = friend.getValue();
                    if (fm == null) {
                        continue;
                    }
                    Contact2 fv = ContactManager3.getInstance().getCachedContact(
                            fm.imId);
                    if (fv == null) {
                        continue;
                    }

                    // Online delta from the cached status (fv) to the new status (fm). A new
                    // status of 6 or -1 gives 0. Moving into 4 or 5 from any other status gives
                    // -1, and moving out of 4 or 5 gives +1. Example: cached 1 and new 4 gives -1.
                    int online = 0;

                    //此处需要调整team中的online num
                    if (fm.status != 6 && fm.status != -1) {
                        if (fv.status != 4 && fv.status != 5
                                && (fm.status == 4 || fm.status == 5)) {
                            //联系人减一
                            online = -1;
                        }
                        if ((fv.status == 4 || fv.status == 5)
                                && fm.status != 4 && fm.status != 5) {
                            //联系人加一
                            online = 1;
                        }
                        LogUtil.d("NotificationLogic", online + "");
                    }

                    // The team is found by the cached contact's teamId and is written even when
                    // the delta is 0.
                    TeamManager teamManager = TeamManager.getInstance();
                    Team team = null;
                    if (teamManager != null) {
                        team = teamManager.getTeam(fv.teamId);
                    }
                    if (team != null) {
                        team.onlineCount += online;
                        teamManager.update(team);
                    }

                    friendIds.add(fv.imId);
                }
                //通知好友列表界面，并传递好友id查看更新
                long friendId = 0;
                // friend_id is the open chat's ID only if that friend was refreshed; otherwise it
                // is 0.
                if (friendIds.contains(ChatManager.getInstance().getCurrentChatId())) {
                    friendId = ChatManager.getInstance().getCurrentChatId();
                }

                Bundle bindData = new Bundle();
                bindData.putLong("friend_id", friendId);
                UIEvent.getInstance().sendToHandlers(26, 0, 0, null, bindData);
            }
        };
        TaskExecutor.getInstance().execute(fTask);
    }

    /**
     * Passes the messages to the MessageNotifier's queue.
     */
    public void updateContactList(final List<ChatMessage> messages) {
        contactLogic.enqueueNotifications(messages);
    }

    /**
     * Passes the messages to the MessageReceiver along with the synced flag and returns its key
     * list.
     */
    public List<String> fetchMessageKeys(
            final List<ChatMessage2> message, boolean synced) {
        return messageLogic.receiveMessages(message, synced);
    }

    /**
     * Converts through the MessageReceiver without taking any other step.
     */
    public List<ChatMessage> getMessageList(final List<ChatMessage2> message) {
        return messageLogic.convertAll(message);
    }

    //合并一段时间内的好友更新，统一刷新
    class BuffFriendUpdateTask implements Runnable {
        /**
         * Copies and clears the pending list under the lock, so friends queued during the refresh
         * wait for the next batch. The list of nulls of equal size is needed because
         * Collections.copy requires a destination at least as large as the source.
         */
        @Override
        public void run() {
            if (pendingFriends.size() > 0) {
                List<FriendModel> temp;
                synchronized (BuffFriendUpdateTask.class) {
                    temp = new ArrayList<>(
                            Arrays.asList(new FriendModel[pendingFriends.size()]));
                    Collections.copy(temp, pendingFriends);
                    LogUtil.v("NotificationLogic", "temp size" + temp.size());
                    LogUtil.v("NotificationLogic", "needToRefreshFriends size"
                            + pendingFriends.size());
                    pendingFriends.clear();
                }

                LogUtil.i("NotificationLogic", "4 needToRefreshFriends ="
                        + temp);
                refreshFriends(temp);
            }
        }
    }
}
