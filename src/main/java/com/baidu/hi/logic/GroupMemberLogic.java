/*
 * Keeps the local database's view of group members in step with the server and turns group-related
 * server replies and notices into UI events and system messages. A full member load starts in
 * requestGroupMembers, which sends paged member requests. onResponse collects those pages in the
 * group's GetGroupMemberParam until the final page arrives. The collected list is then compared
 * with the database, and contacts not yet known are fetched in pages of contact queries. The last
 * batch stamps the group with the server's update id. Per-group load state lives in groupParams
 * and is guarded by the instance lock on the synchronized entry points. A main-thread handler
 * raises a timeout event five seconds after the latest request unless a finishing reply cancels
 * it.
 */
package com.baidu.hi.logic;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.LongSparseArray;
import android.util.SparseArray;
import android.view.View;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.FriendData;
import com.baidu.hi.activities.SelfData;
import com.baidu.hi.bean.command.BaseCommand3;
import com.baidu.hi.bean.command.BaseGroupCommand;
import com.baidu.hi.bean.command.ContactQueryCommand;
import com.baidu.hi.bean.command.GroupAddMemberCommand;
import com.baidu.hi.bean.command.GroupDeleteManagerCommand;
import com.baidu.hi.bean.command.GroupDeleteMemberCommand;
import com.baidu.hi.bean.command.GroupGetMemberCommand;
import com.baidu.hi.bean.command.GroupMemberDetailCommand;
import com.baidu.hi.bean.command.GroupSetCardCommand;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.ContactQueryResponse;
import com.baidu.hi.bean.response.GroupAddManagerNotifyResponse;
import com.baidu.hi.bean.response.GroupAddManagerNotifyResponse2;
import com.baidu.hi.bean.response.GroupDeleteMemberNotifyResponse;
import com.baidu.hi.bean.response.GroupGetOrderedMemberResponse;
import com.baidu.hi.bean.response.GroupOperationResponse;
import com.baidu.hi.bean.response.GroupRequestResponse;
import com.baidu.hi.bean.response.GroupSetCardNotifyResponse;
import com.baidu.hi.bean.response.GroupStatusResponse;
import com.baidu.hi.bean.response.SimpleResponse;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.db.ContactDao;
import com.baidu.hi.db.GroupDBUtil;
import com.baidu.hi.db.GroupMemberDBUtil;
import com.baidu.hi.eapp.logic.AppNotifyLogic;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.GroupMember;
import com.baidu.hi.entity.UserInfo2;
import com.baidu.hi.group.cache.GroupCard;
import com.baidu.hi.net.CommandListener;
import com.baidu.hi.net.NetworkManager;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.IntentUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.kx.util.UtilPinyin;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Used as one shared instance; it receives replies for the actions it lists in getCommandNames and
 * for the commands it sends with itself as listener.
 */
public class GroupMemberLogic implements CommandListener {

    private static final String TAG = "GroupMemberLogic";

    // 使用双重校验的单例对象
    private static volatile GroupMemberLogic instance;

    // 群信息
    private final LongSparseArray<GetGroupMemberParam> groupParams = new LongSparseArray<GetGroupMemberParam>();

    /**
     * seq与command映射关系 key=request.seq,value=request
     */
    final SparseArray<BaseCommand3> pendingCommands = new SparseArray<BaseCommand3>();


    /**
     * Runs on the main looper, so the timeout posted by scheduleTimeout reaches UIEvent on the UI
     * thread, with the group id as the event object; returning false leaves the message
     * unconsumed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 4115:
                    UIEvent.getInstance().sendObjectEvent(4115, msg.obj);
                    break;
            }
            return false;
        }
    });

    /**
     * 获取群信息的辅助类，保存到Map中，key就是GroupId
     */
    static class GetGroupMemberParam {
        /**
         * Repeats the map key so that a param found through findParamBySeq, which searches values
         * rather than keys, still knows its group.
         */
        long gid; // 群Id
        /**
         * Raised once for each member page request sent. The cancel check in onResponse compares
         * this current counter, not the reply's own sequence.
         */
        int seqStart = 0; // 该gid下发出的拉去命令最大值
        /**
         * Set to seqStart by markLoadingCancelled. While seqStart has not moved past it, member
         * replies for this group are dropped.
         */
        int cancelSeqStart = 0; // 该gid下需要过滤拉取命令的最大值
        int contactQuerySeq = 0; // 该gid下发出的查询命令最大值
        int cancelContactQuerySeq = 0; // 该gid下需要过滤的查询命令最大值
        /**
         * Holds only the sequence of the latest contact query, because sendNextContactQuery
         * overwrites it. Only replies to that latest query are matched back to this param.
         */
        int contactSeq = 0; // 具体标识为该Command的id
        long timestamp = 0; // 查询成员时上传的时间戳
        long newTimestamp = 0; // 服务器返回最新的时间戳
        int pageIndex = 0; // 查询Page开始页
        int contactQueryTotal = 0; // 查询联系人总数
        final List<GroupMember> members = new ArrayList<>(); // 群成员集合
        boolean isLoading = false; // 是否正在加载
        List<Long> contactIds = new ArrayList<>(); // 需要查询的联系人的id
        /**
         * Counts the contacts returned so far. It is advanced by each reply's size and is used as
         * the start of the next slice of contactIds.
         */
        int contactQueryPos = 0;
    }

    /**
     * 单例方式，获取GroupMemberLogic对象
     *
     * @return groupMemberLogic对象
     */
    public static GroupMemberLogic getInstance() {
        // Double checked locking pattern
        if (instance == null) {
            //synchronized 只锁定第一次创建对象的时候，创建之后就不锁了
            synchronized (GroupMemberLogic.class) {
                // Checked again under the lock, because another thread may have created the
                // instance between the unlocked check and acquiring the lock.
                if (instance == null) {
                    instance = new GroupMemberLogic();
                }
            }
        }
        return instance;
    }

    /**
     * @param gid  群Id
     * @param imid 成员Id
     * @return 成员备注
     */
    public String getMemberName(long gid, long imid) {
        // Returns null when no card is stored for this member in this group.
        GroupCard memberCard = GroupMemberDBUtil.getInstance().findRemark(gid, imid);
        return (memberCard != null ? memberCard.name : null);
    }

    /**
     * 设置群名片
     *
     * @param groupId 群Id
     * @param name    群名片
     */
    public GroupSetCardCommand updateGroupCard(long groupId, String name) {
        GroupSetCardCommand groupSetCardCommand = new GroupSetCardCommand(groupId, name);
        // The reply arrives as a SimpleResponse and is turned into event 66046 in onResponse;
        // onTimeout reports nothing for this command.
        groupSetCardCommand.setTimeout(5000L);
        NetworkManager.getInstance().send(groupSetCardCommand, this);

        return groupSetCardCommand;
    }

    /**
     * 处理命令回复
     *
     * @param response 回复的信息
     * @param baseCmd  对应的命令
     */
    @Override
    public synchronized void onResponse(BaseResponse response, BaseCommand3 baseCmd) {
        // The cast assumes a member-page reply always pairs with a GroupGetMemberCommand, whose
        // gid selects the load state.
        if (response instanceof GroupGetOrderedMemberResponse//
                && baseCmd != null) {
            GroupGetMemberCommand command = (GroupGetMemberCommand) baseCmd;
            GroupGetOrderedMemberResponse resp = (GroupGetOrderedMemberResponse) response;
            // With no state for this group, which means no request was made through
            // requestGroupMembers, the page is ignored.
            GetGroupMemberParam getParam = groupParams.get(command.gid, null);

            if (getParam == null) {
                return;
            }

            // Starting a page-0 load copies seqStart into cancelSeqStart for every group still
            // loading, then bumps seqStart only for the group being loaded. For example, if group
            // A is loading with seqStart 3 and a load for B starts, A gets cancelSeqStart 3. A's
            // later replies fail the 3 <= 3 test and are dropped until A is requested again.
            if (getParam.cancelSeqStart != 0 && getParam.seqStart <= getParam.cancelSeqStart) {
                getParam.isLoading = false;
                LogUtil.d(TAG, "group " + getParam.gid + " has cancelled at seqGetMemberStart " + getParam
                    .seqStart);
                return;
            }

            // requestGroupMembers resets newTimestamp to 0 on every page request, so the value
            // kept is the lastUpdateId from the latest page reply. That value is saved to the
            // group only when the contact queries finish.
            if ((response.code == 210 || response.code == 200)
                    && getParam.newTimestamp == 0) {
                getParam.newTimestamp = resp.hiChat.lastUpdateId;
            }

            switch (response.code) {
                case 200:
                    // 同步成员差异，然后查询联系人信息
                    LogUtil.d(TAG, "group " + getParam.gid + " new_timestamp: " + getParam.newTimestamp);
                    // Final page: the accumulated pages are merged into the database first, so
                    // that continueMemberQuery can then see which members still lack contact data.
                    getParam.members.addAll(resp.hiChat.members);
                    syncGroupMembers(getParam); //比较同步数据
                    continueMemberQuery(getParam); //开始查询
                    break;
                case 210:
                    // More pages follow. Members accumulate because only page 0 clears the list.
                    // For example, replies 210, 210, 200 for pages 0, 1, 2 leave all three pages
                    // in members before syncing.
                    getParam.members.addAll(resp.hiChat.members);
                    requestGroupMembers(getParam.gid, ++getParam.pageIndex, getParam.timestamp);
                    break;
                case 220:
                    // The stored timestamp is current, so nothing is written. The event carries
                    // arg 1, like the no-query path in continueMemberQuery.
                    LogUtil.i(TAG, "group " + getParam.gid + " local timestamp is newest");
                    UIEvent.getInstance().sendObjectEventWithArg(4121, Long.valueOf(getParam.gid), 1);
                    //成员没有变动
                    cancelTimeout();
                    break;
                default:
                    // Any other code ends the load with the same event the timeout would raise,
                    // and the pending timeout is removed.
                    LogUtil.i(TAG, "data::StausCode.default");
                    UIEvent.getInstance().sendEvent(4115);
                    cancelTimeout();
                    break;
            }

        } else if (response instanceof GroupStatusResponse) {
            // 通知群属性发生改变
            if (response.code == 200) {
                // Event 66034 carries 1 for success and 0 for any other code.
                UIEvent.getInstance().sendEventWithArgs(66034, 0, 1);
            } else {
                UIEvent.getInstance().sendEventWithArgs(66034, 0, 0);
            }
        } else if (response instanceof GroupSetCardNotifyResponse) {
            GroupSetCardNotifyResponse res = (GroupSetCardNotifyResponse) response;
            // Only notices with a positive group and member id update the stored remark.
            if (res.gid > 0 && res.imid > 0) {
                updateMemberRemark(res.gid, res.imid, res.remark);
            }
        } else if (response instanceof SimpleResponse) {
            SimpleResponse res = (SimpleResponse) response;
            // Set-card replies are reported as a done/failed flag. All other plain replies forward
            // their raw code on 66036.
            if (baseCmd instanceof GroupSetCardCommand) {
                // The card editor (PersonalDataEdit type 20) waits for 66046: 1 done, 0 failed.
                UIEvent.getInstance().sendEventWithArg(66046, res.code == 200 ? 1 : 0);
            } else {
                UIEvent.getInstance().sendEventWithArg(66036, res.code);
            }
        } else if (response instanceof GroupRequestResponse) {
            GroupRequestResponse res = (GroupRequestResponse) response;
            // The reply code is forwarded to listeners unchanged.
            UIEvent.getInstance().sendEventWithArg(66037, res.code);
        } else if (response instanceof GroupAddManagerNotifyResponse) {
            onManagerAdded((GroupAddManagerNotifyResponse) response);
        } else if (response instanceof GroupAddManagerNotifyResponse2) {
            onManagerDeleted((GroupAddManagerNotifyResponse2) response);
        } else if (response instanceof GroupOperationResponse) {
            // On success the UI is told first, then the matching pending delete is applied to the
            // database on a background thread. Failures report the code on 12323, as onTimeout
            // does with 0.
            if (((GroupOperationResponse) response).code == 200) {
                UIEvent.getInstance().sendEvent(12322);
                onMemberDeleteResponse(response);
            } else {
                UIEvent.getInstance().sendEventWithArg(12323, response.code);
            }
        } else if (response instanceof GroupDeleteMemberNotifyResponse) {
            onMemberDeleted((GroupDeleteMemberNotifyResponse) response);
        } else if (response instanceof ContactQueryResponse) {
            ContactQueryResponse resp = (ContactQueryResponse) response;
            // Contact replies carry no group id, so the group is found by matching the reply
            // sequence against each param's contactSeq.
            GetGroupMemberParam getParam = findParamBySeq(response.seq);

            if (getParam == null) {
                return;
            }

            LogUtil.d(TAG,
                    "group " + getParam.gid + " contact query seqContactQueryStart " + getParam.contactQuerySeq);

            // Same cancel rule as for member pages, but using the contact query counters.
            if (getParam.cancelContactQuerySeq != 0 && getParam.contactQuerySeq <= getParam.cancelContactQuerySeq) {
                getParam.isLoading = false;
                LogUtil.d(TAG,
                        "group " + getParam.gid + " has cancelled at contact query seqContactQuery " + getParam
                                .contactQuerySeq);
                return;
            }

            switch (response.code) {
                case 200:
                    int pushId = -1;
                    // seqLevel is filled in sendNextContactQuery. Its entry is taken out here so
                    // the level reaches saveContacts, with -1 when none was recorded.
                    if (ContactLogic.getInstance().seqLevel.containsKey(response.seq)) {
                        pushId = ContactLogic.getInstance().seqLevel.remove(response.seq);
                    }
                    List<Contact2> lstContacts = resp.contacts;

                    for (Contact2 contact : lstContacts) {
                        // displayName is overwritten with the pinyin of the shown name before
                        // saving.
                        String nameSpell = UtilPinyin.toPinyin(contact.getShowName());
                        contact.displayName = nameSpell;
                    }

                    // Progress is counted by contacts returned, not by ids asked for. With 250 ids
                    // and a page size of 100, the positions go 100, 200, 250, and the third reply
                    // takes the finishing branch.
                    getParam.contactQueryPos += lstContacts.size();
                    if (getParam.contactQueryPos < getParam.contactQueryTotal) {
                        LogUtil.d(TAG, "group " + getParam.gid + " contact query contactQueryPos: " + getParam
                            .contactQueryPos);
                        ContactDao.getInstance().saveContacts(lstContacts, pushId);
                        UIEvent.getInstance().sendObjectEvent(4114, Long.valueOf(getParam.gid));
                        sendNextContactQuery(getParam, getQueryPageSize());
                    } else {
                        // 数据加载完成，最后一批数据返回
                        LogUtil.d(TAG, "contact query finish");
                        ContactDao.getInstance().saveContacts(lstContacts, pushId);

                        //将群 同步状态 改为已同步
                        Group group = GroupLogic.getInstance().getGroup(getParam.gid);
                        group.lastUpdateId = getParam.newTimestamp;
                        group.contactsTimestamp = System.currentTimeMillis();
                        GroupDBUtil.getInstance().saveGroup(group, group.id);

                        UIEvent.getInstance().sendObjectEvent(4121, Long.valueOf(getParam.gid));
                        cancelTimeout();
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * The database removal runs on a background task, so the system message below may be added
     * before the stored manager flags change.
     */
    private void onManagerDeleted(final GroupAddManagerNotifyResponse2 response) {
        deleteManagerInDb(response);

        final List<GroupMember> managers = response.managers;
        if (managers == null) {
            return;
        }

        // A system message is added only when the current user is among the removed managers, and
        // at most one is added because the loop breaks.
        for (GroupMember manager : managers) {
            if (manager.orderTag == AccountManager.getInstance().getCurrentImid()) {
                String you = HiApplication.context.getString(R.string.you2);
                String content = HiApplication.context
                        .getString(R.string.group_system_msg_add_delete_manager, you);
                GroupLogic.getInstance().addSystemMessageFull(response.chatType, response.gid, manager.orderTag, manager.pinyin, response.baseMsgId,
                        49, content);
                break;
            }
        }
        VerifyBoxLogic.getInstance().refreshIfVisible();
    }

    /**
     * Adds one system message per new manager. The database update runs separately on a background
     * task.
     */
    private void onManagerAdded(final GroupAddManagerNotifyResponse response) {
        addManagerInDb(response);

        final List<GroupMember> managers = response.members;
        if (managers == null) {
            return;
        }
        for (GroupMember manager : managers) {
            // The name stays empty for the current user. For others, the member's pinyin field is
            // used unless a cached contact supplies a shown name.
            String name = "";
            if (manager.orderTag != AccountManager.getInstance().getCurrentImid()) {
                name = manager.pinyin;
                Contact2 contact = ContactManager3.getInstance().getContact(manager.orderTag);
                if (contact != null) {
                    name = contact.getShowName();
                }
            }
            String content = HiApplication.context.getString(R.string.group_system_msg_add_manager, name);
            GroupLogic.getInstance().addSystemMessageFull(response.chatType, response.gid, manager.orderTag, manager.pinyin, response.baseMsgId,
                    48, content);
        }
        VerifyBoxLogic.getInstance().refreshIfVisible();
    }

    /**
     * Notices with no members are ignored entirely.
     */
    private void onMemberDeleted(final GroupDeleteMemberNotifyResponse response) {
        if (null == response.members || response.members.isEmpty()) {
            return;
        }

        boolean isCurrentUserBeenDeleted = false;
        List<GroupMember> dels = response.members;
        for (GroupMember member : dels) {
            if (member.orderTag == AccountManager.getInstance().getCurrentImid()) {
                isCurrentUserBeenDeleted = true;
                break;
            }
        }

        // The name of the manager who removed the members is used in both messages below.
        String who = GroupLogic.getInstance().getDisplayName(response.managerId, response.managerLid);

        // When the current user was removed, the whole group is dismissed locally instead of
        // editing its member list.
        if (isCurrentUserBeenDeleted) {
            quitGroup(response.chatType, response.gid);

            String you = HiApplication.context.getString(R.string.you);
            String content = HiApplication.context.getString(R.string.group_system_msg_delete, who, you);
            GroupLogic.getInstance().addSystemMessage(response.chatType, response.gid, response.managerId,
                    30, content);
        } else {
            removeMembersLocally(response);

            String name = GroupLogic.getInstance().joinMemberNames(dels);
            String content = HiApplication.context.getString(R.string.group_system_msg_delete, who, name);

            // Quiet removals are shown only to managers. Notices with quiet equal to 0 are shown
            // to everyone.
            if (getInstance().isCurrentUserManager(response.gid) ||
                    !(response.quiet != 0)) {
                GroupLogic.getInstance().addSystemMessage(response.chatType, response.gid, response.managerId,
                        30, content);
            }
        }
    }

    /**
     * Updates the group's member list and cached member count, and applies the server-chosen name
     * only when autoName is 1. It then asks open screens to refresh members through a bundle keyed
     * by friend_id.
     */
    private void removeMembersLocally(final GroupDeleteMemberNotifyResponse response) {
        long gid = response.gid;
        List<Long> memberIds = new ArrayList<>();

        for (GroupMember member : response.members) {
            memberIds.add(member.orderTag);
        }
        GroupLogic.getInstance().updateGroupMembers(gid, memberIds);

        //群成员需要更新的字段有：群成员数量，群名称
        Group group = GroupLogic.getInstance().getGroup(gid);
        // Lowers the count by the number of ids in the notice; for example, 3 removed from 20
        // leaves 17.
        group.memberCount -= memberIds.size();
        if (response.autoName == 1) {
            group.name = response.name;
        }
        GroupDBUtil.getInstance().saveGroup(group, group.id);

        Bundle bundle = new Bundle();
        bundle.putLong("friend_id", gid);
        bundle.putBoolean("need_refresh_member", true);
        UIEvent.getInstance().sendBundleEvent(4113, bundle);
    }

    /**
     * Refreshes the verification box, dismisses the group, deletes its chat records
     * asynchronously, then signals the UI and clears contact search caches.
     */
    private void quitGroup(int chatType, long gid) {
        VerifyBoxLogic.getInstance().refreshIfVisible();

        GroupLogic.getInstance().dismissGroup(gid, chatType, false);
        //删除聊天记录
        GlobalSearchLogic.getInstance().deleteRecordAsync(chatType, gid);

        UIEvent.getInstance().sendLongEvent(99, gid, 0);
        ContactLogic.getInstance().clearSearchCaches();
        UIEvent.getInstance().sendEvent(12397);
    }


    /**
     * 请求错误，返回错误码
     *
     * @param command 注册命令
     */
    @Override
    public void onTimeout(BaseCommand3 command) {
        // Only member deletion reports a timeout. It uses the failure event that onResponse raises
        // for a non-200 operation reply, with code 0.
        if (command instanceof GroupDeleteMemberCommand) {
            UIEvent.getInstance().sendEventWithArg(12323, 0);
        }
    }


    /**
     * 需要监听的命令
     *
     * @return List<String>
     */
    @Override
    public List<String> getCommandNames() {
        // Replies and notices for these actions are routed to onResponse. Contact query replies
        // are included so member-load contact pages come back here.
        List<String> cmds = new ArrayList<>();
        cmds.add(GroupSetCardCommand.getAction());
        cmds.add(GroupSetCardCommand.getNotifyAction());
        cmds.add(GroupGetMemberCommand.getAction());
        cmds.add(GroupMemberDetailCommand.getAction());
        cmds.add(GroupMemberDetailCommand.getNotifyAction());
        cmds.add(GroupDeleteManagerCommand.getAction());
        cmds.add(GroupDeleteManagerCommand.getNotifyAction());
        cmds.add(GroupDeleteMemberCommand.getAction());
        cmds.add(GroupDeleteMemberCommand.getNotifyAction());
        cmds.add(GroupAddMemberCommand.getCommandName());
        cmds.add(GroupAddMemberCommand.getNotifyName());
        cmds.add(ContactQueryCommand.getCommandKey());
        return cmds;
    }

    // 更新成员备注
    private void updateMemberRemark(long gid, long imid, String remark) {
        // Nothing is saved or signalled when the member is not stored locally.
        GroupMember member = GroupMemberDBUtil.getInstance().findMember(gid, imid);
        if (member != null) {
            member.remark = remark;
            GroupMemberDBUtil.getInstance().updateMember(gid, member);
            UIEvent.getInstance().sendEvent(12410);
        }
    }

    /**
     * 当前用户是否为管理员
     *
     * @param gid 群Id
     */
    public boolean isCurrentUserManager(long gid) {
        return isMemberManager(gid, AccountManager.getInstance().getCurrentImid());
    }

    /**
     * 成员是否为管理员
     *
     * @param gid  群Id
     * @param imid 成员Id
     */
    public boolean isMemberManager(long gid, long imid) {
        GroupMember member = null;
        if (GroupMemberDBUtil.getInstance() != null) {
            member = GroupMemberDBUtil.getInstance().findMember(gid, imid);
        }
        // Any positive sortFlag counts as manager; an unknown member is never a manager.
        return member != null && member.sortFlag > 0;
    }

    /**
     * 成员是否为群主或级别高于管理员
     *
     * @param gid  群Id
     * @param imid 成员Id
     */
    public boolean isAboveMemberLevel(long gid, long imid) {
        // The group's baseId matches first. Otherwise the stored member must have a sortFlag above
        // 1, which is stricter than the manager test above.
        boolean mark = false;
        Group group = GroupLogic.getInstance().getGroup(gid);
        if (group != null && group.baseId == imid) {
            mark = true;
        } else {
            GroupMember member = GroupMemberDBUtil.getInstance().findMember(gid, imid);
            mark = member != null && member.sortFlag > 1;
        }

        return mark;
    }

    /**
     * 默认查询当前用户
     *
     * @param gid 群Id
     */
    public boolean isCurrentUserAboveMember(long gid) {
        return isAboveMemberLevel(gid, AccountManager.getInstance().getCurrentImid());
    }

    /**
     * Linear scan over all groups, returning the first param whose latest contact query used this
     * sequence, or null.
     */
    private GetGroupMemberParam findParamBySeq(int seq) {
        int size = groupParams.size();
        for (int i = 0; i < size; i++) {
            GetGroupMemberParam param = groupParams.valueAt(i);
            if (param.contactSeq == seq) {
                return param;
            }
        }
        return null;
    }

    /**
     * 查询群成员
     *
     * @param gid gid
     * @return true isSuccess
     */
    public boolean loadGroupMembers(long gid) {
        // A known group sends its stored update id so the server can answer 220 when nothing
        // changed. An unknown group sends 0.
        Group group = GroupLogic.getInstance().findGroup(gid);
        if (group != null) {
            return requestGroupMembers(gid, 0, group.lastUpdateId);
        } else {
            return requestGroupMembers(gid, 0, 0);
        }
    }

    /**
     * 请求群成员信息，page为0时从头开始
     *
     * @param gid gid
     * @return true isSuccess
     */
    public synchronized boolean requestGroupMembers(long gid, int page, long timestamp) {
        LogUtil.d(TAG, "getGroupMember");

        // Load state is created on first use and then kept for the group, so its counters carry
        // across loads.
        GetGroupMemberParam getParam = groupParams.get(gid, null);
        if (getParam == null) {
            getParam = new GetGroupMemberParam();
            groupParams.put(gid, getParam);
        }

        // Only a fresh load cancels other loads and clears collected members and contact progress.
        // Later pages must keep what earlier pages added.
        if (page == 0) {
            markLoadingCancelled();
            resetParam(getParam);
        }

        getParam.gid = gid;
        getParam.pageIndex = page;
        getParam.timestamp = timestamp;
        getParam.newTimestamp = 0;
        getParam.isLoading = true;

        // When offline, the param is still marked loading but no request or timeout is scheduled,
        // and false is returned after a toast.
        if (!NetworkUtil.isConnected()) {
            ToastUtil.showToast(HiApplication.context.getResources().getString(R.string.chat_net_fail));
            return false;
        }

        // A gid of 0 sends nothing but still arms the timeout and returns true.
        if (getParam.gid != 0) {
            ++getParam.seqStart;
            GroupGetMemberCommand groupGetMemberCommand = new GroupGetMemberCommand(getParam.gid, getParam.pageIndex, getParam.timestamp);
            NetworkManager.getInstance().send(groupGetMemberCommand);
        }
        scheduleTimeout(getParam.gid);
        return true;
    }

    private int getQueryPageSize() {
        // Contact queries ask for 100 ids per request on Wi-Fi and 30 otherwise.
        return NetworkUtil.isWifi() ? 100 : 30;
    }

    /**
     * Any pending timeout for any group is replaced, so at most one is pending and it always
     * refers to the most recent request.
     */
    private void scheduleTimeout(long gid) {
        // 5秒超时
        if (handler.hasMessages(4115)) {
            handler.removeMessages(4115);
        }

        final Message msg = new Message();
        msg.what = 4115;
        msg.obj = gid;
        handler.sendMessageDelayed(msg, 5000);
    }

    private void cancelTimeout() {
        if (handler.hasMessages(4115)) {
            handler.removeMessages(4115);
        }
    }

    /**
     * Clears collected members and contact query progress but leaves the sequence and cancel
     * counters alone, so cancellation keeps working across loads.
     */
    private void resetParam(GetGroupMemberParam param) {
        param.contactQueryTotal = 0;
        param.contactIds.clear();
        param.contactQueryPos = 0;
        param.members.clear();
    }

    // 标记需要取消加载的任务
    private void markLoadingCancelled() {
        // Marks every group that is still loading, including the one about to restart. The caller
        // then bumps that group's seqStart, so only the other groups stay cancelled.
        int size = groupParams.size();
        for (int i = 0; i < size; i++) {
            GetGroupMemberParam param = groupParams.valueAt(i);
            if (param != null && param.isLoading) {
                param.cancelSeqStart = param.seqStart;
                param.cancelContactQuerySeq = param.contactQuerySeq;
            }
        }
    }


    /**
     * 加载头像
     *
     * @param context    Context对象
     * @param avatar     SimpleDraweeView对象
     * @param groupCard1 群成员帐号信息
     */
    public void loadMemberAvatar(final Context context, SimpleDraweeView avatar,
                                  final GroupMember groupCard1) {
        // A missing view or member is ignored with no listener attached.
        if (avatar == null || groupCard1 == null) {
            return;
        }

        long imId = groupCard1.orderTag;

        String avatarUrl = groupCard1.friends == null ? null : groupCard1.friends.getHeadMd5();
        // The current user's own head image overrides the one from the member's friend data.
        if (AccountManager.getInstance().getCurrentImid() == imId) {
            avatarUrl = AccountManager.getInstance().getCurrentUser().head;
        }

        // Decodes at the size of the hw_0 dimension, in both directions, to keep the bitmap small.
        int size = avatar.getResources().getDimensionPixelSize(R.dimen.hw_0);
        ResizeOptions resizeOptions = new ResizeOptions(size, size);
        ImageLoader.getInstance()
                .loadFriendAvatarWithSize(avatarUrl, imId, resizeOptions, avatar);

        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id is read from the view's tag rather than from groupCard1, so the caller
                // must store a Long under tag_imageview_id.
                long imId = (Long) v.getTag(R.id.tag_imageview_id);
                openMemberProfile(context, imId);
            }
        });
    }


    /**
     * 打开个人信息页
     *
     * @param context Context对象
     * @param imId    用户Id
     */
    public void openMemberProfile(Context context, long imId) {
        // The user's own id opens SelfData with info_type 0; anyone else opens FriendData with
        // info_type 1.
        if (imId == AccountManager.getInstance().getCurrentImid()) {
            Intent intent = new Intent(HiApplication.context, SelfData.class);
            intent.putExtra("info_type", 0);
            intent.putExtra("im_id", imId);
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(HiApplication.context, FriendData.class);
            intent.putExtra("info_type", 1);
            intent.putExtra("im_id", imId);
            context.startActivity(intent);
        }

    }

    /**
     * 同步 调用getgroup接口返回的集合与本地数据库成员集合
     *
     * @param param 群成员查询参数
     */
    private void syncGroupMembers(final GetGroupMemberParam param) { //同步group成员列表和通知联系人加载

        // Builds id lists from the server members and from the members stored now, before any
        // inserts or deletes.
        List<GroupMember> newMembers = param.members;
        List<Long> imIds = new ArrayList<>();
        for (GroupMember m : newMembers) {
            imIds.add(m.orderTag);
        }

        List<GroupMember> localMembers = GroupMemberDBUtil.getInstance().listMembersExcluding(param.gid, null);
        List<Long> newIds = new ArrayList<>();
        for (GroupMember m : localMembers) {
            newIds.add(m.orderTag);
        }

        // Ids listed under max are treated as new members and saved from the server list. Ids
        // under min are treated as departed members and deleted.
        Map<String, List<Long>> map = ToastUtil.diffIds(imIds, newIds);
        List<Long> maxMinusMin = map.get("max");//有新成员
        List<Long> minMinusMax = map.get("min");//有成员退出

        if (maxMinusMin.size() > 0) {
            List<GroupMember> insertMembers = new ArrayList<>();
            for (Long id : maxMinusMin) {
                for (GroupMember member : newMembers) {
                    if (member.orderTag == id.longValue()) {
                        insertMembers.add(member);
                    }
                }
            }
            GroupMemberDBUtil.getInstance().batchSaveMembers(param.gid, insertMembers); //批量入库
        }

        if (minMinusMax.size() > 0) {
            GroupMemberDBUtil.getInstance().batchDeleteMembers(param.gid, minMinusMax); //批量删除
        }

        // Copies the server's order onto each stored member read above, matching by id, and then
        // writes them back in one batch.
        if (localMembers.size() > 0) {//更新order字段
            for (GroupMember localMember : localMembers) {
                for (GroupMember newMember : newMembers) {
                    if (localMember.orderTag == newMember.orderTag) {
                        localMember.order = newMember.order;
                    }
                }
            }
            GroupMemberDBUtil.getInstance().updateMembers(localMembers);
        }

        List<Long> insertIds = new ArrayList<>(imIds);
        insertIds.addAll(imIds);
        insertIds.addAll(newIds);
        insertIds.removeAll(minMinusMax);//去除退群的人

        insertIds.removeAll(minMinusMax);

        // The set removes duplicate ids so each user is passed to updateUsers once. An empty set
        // skips the call.
        Set<Long> set = new HashSet<>(insertIds);
        if (set.size() > 0) {
            AppNotifyLogic.getInstance().updateUsers(set, false, true);
        }
    }

    /**
     * 同步数据后加载不在缓存内的成员信息
     *
     * @param param 群成员查询参数
     */
    private void continueMemberQuery(GetGroupMemberParam param) {
        // If this returns null, nothing is sent or signalled and the pending timeout is left to
        // fire.
        List<Long> contactIds = GroupMemberDBUtil.getInstance().listExistingContactIds(param.gid);
        if (contactIds != null) {

            List<Long> newIds = new ArrayList<>();
            for (GroupMember member : param.members) {
                newIds.add(member.orderTag);
            }
            // Ids under max are treated as members still lacking stored contact data; they become
            // the list that sendNextContactQuery pages through.
            List<Long> maxMinusMin = ToastUtil.diffIds(newIds, contactIds).get("max");//需要接口查询的成员
            if (maxMinusMin.size() > 0) {

                param.contactIds = maxMinusMin;
                param.contactQueryTotal = maxMinusMin.size();
                sendNextContactQuery(param, getQueryPageSize());
            } else {
                // No contacts are missing, so the load ends here with the same event and arg as
                // the 220 path.
                UIEvent.getInstance().sendObjectEventWithArg(4121, Long.valueOf(param.gid), 1);
                cancelTimeout();
            }
        }
    }

    /**
     * 添加群成员
     *
     * @param gid     gid
     * @param friends 被添加的好友列表
     */
    public void addMembers(long gid, List<ContactsSelectSort> friends) {
        // Sends with no listener, so the reply reaches onResponse only through the registered
        // action names.
        List<GroupMember> members = GroupLogic.getInstance().buildGroupMembers(friends);
        GroupAddMemberCommand cmd = new GroupAddMemberCommand(gid, members);
        NetworkManager.getInstance().send(cmd);
    }

    /**
     * 添加群成员
     *
     * @param gid     gid
     * @param members 被添加的好友列表
     * @return cmd
     */
    public GroupAddMemberCommand addMembersRequest(long gid, List<GroupMember> members) {
        // Like addMembers, but with prepared members, and the sent command is returned to the
        // caller.
        GroupAddMemberCommand cmd = new GroupAddMemberCommand(gid, members);
        NetworkManager.getInstance().send(cmd);
        return cmd;
    }

    private void sendNextContactQuery(GetGroupMemberParam param, int pageSize) {
        if (param == null) {
            return;
        }
        // Takes the next slice from contactQueryPos. For example, 250 ids at position 200 with a
        // page size of 100 leave 50, so ids 200 to 249 are sent.
        int remain = param.contactIds.size() - param.contactQueryPos;

        int start = param.contactQueryPos;
        int end = 0;
        if (remain < pageSize) {
            end = start + remain;
        } else {
            end = start + pageSize;
        }

        List<Long> searchIds = new ArrayList<>();
        for (int poi = start; poi < end; poi++) {
            searchIds.add(param.contactIds.get(poi));
        }
        BaseCommand3 command = new ContactQueryCommand(searchIds, true);//查询好友的接口
        // Recorded before sending so findParamBySeq can match the reply, and contactQuerySeq is
        // bumped for the cancel check.
        param.contactSeq = command.seq;
        param.contactQuerySeq++;
        int seq = NetworkManager.getInstance().send(command);
        // The level is keyed by the sequence returned from send and is consumed when the reply
        // arrives in onResponse.
        ContactLogic.getInstance().seqLevel.put(seq, 8);
        scheduleTimeout(param.gid);
    }

    /**
     * 获取群成员信息
     *
     * @param gid  gid
     * @param imid imid
     */
    public BaseGroupCommand requestMemberDetail(long gid, long imid) {
        // Uses a 10-second timeout with this class as listener; timeouts for it produce no event.
        BaseGroupCommand cmd = new GroupMemberDetailCommand(gid, imid);
        cmd.setTimeout(10000L);
        NetworkManager.getInstance().send(cmd, this);
        return cmd;
    }

    /**
     * 获取管理员信息
     *
     * @param gid  gid
     * @param imid imid
     */
    public BaseGroupCommand requestMemberStatus(long gid, long imid) {
        // Sends a GroupDeleteManagerCommand with a 10-second timeout and this class as listener.
        BaseGroupCommand cmd = new GroupDeleteManagerCommand(gid, imid);
        cmd.setTimeout(10000L);
        NetworkManager.getInstance().send(cmd, this);
        return cmd;
    }

    static long[] toLongArray(List<GroupMember> contacts) {
        // Returns null for a null list, otherwise the member ids in list order.
        long[] ids = null;
        if (contacts != null) {
            ids = new long[contacts.size()];
            int i = 0;
            for (GroupMember contact : contacts) {
                ids[i++] = contact.orderTag;
            }
        }
        return ids;
    }

    /**
     * 获取群成员列表
     *
     * @param gid groupId
     * @return 群成员列表
     */
    public List<GroupMember> getGroupMembers(long gid) {
        return getMembersByIds(gid, null);
    }

    /**
     * 按成员Id获取群成员列表，数据库不可用时返回空列表
     */
    public List<GroupMember> getMembersByIds(long gid, List<Long> ids) {
        // Returns an empty list when the database helper is unavailable. Otherwise the ids are
        // passed on to listMembersExcluding, and getGroupMembers passes null.
        GroupMemberDBUtil dbUtil = GroupMemberDBUtil.getInstance();
        if (null != dbUtil) {
            return dbUtil.listMembersExcluding(gid, ids);
        } else {
            return Collections.emptyList();
        }
    }

    //增加管理员
    private void addManagerInDb(final GroupAddManagerNotifyResponse response) {
        // Runs on a background task. A zero gid or an empty member list writes nothing and sends
        // no event.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                LogUtil.i(TAG, "addManager");

                long gid = response.gid;
                if (gid == 0 || response.members == null || response.members.isEmpty()) {
                    return;
                }

                //增量更新
                GroupMemberDBUtil.getInstance().addManagers(gid, response.members);
                UIEvent.getInstance().sendEvent(4114);
            }
        });
    }

    private void deleteManagerInDb(final GroupAddManagerNotifyResponse2 response) {
        // Mirror of addManagerInDb for removed managers, with the same guards and refresh event.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                LogUtil.i(TAG, "deleteManager");

                long gid = response.gid;
                if (gid == 0 || response.managers == null || response.managers.isEmpty()) {
                    return;
                }

                //增量更新
                GroupMemberDBUtil.getInstance().removeManagers(gid, response.managers);
                UIEvent.getInstance().sendEvent(4114);
            }
        });
    }

    //删除成员
    private void onMemberDeleteResponse(final BaseResponse response) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                LogUtil.i(TAG, "deleteMember");
                int seq = response.seq;
                // The command was stored under its sequence by deleteMembers. A reply with no
                // stored command is ignored, and the entry is removed once applied.
                GroupDeleteMemberCommand command = (GroupDeleteMemberCommand) pendingCommands.get(seq);
                if (command != null) {

                    List<Long> ids = command.memberImids;
                    if (ids != null) {
                        GroupMemberDBUtil.getInstance().batchDeleteMembers(command.gid, ids);//批量删除
                    }
                    pendingCommands.remove(seq);
                    UIEvent.getInstance().sendEvent(4114);
                }
            }
        });
    }

    /**
     * 更新群主
     *
     * @param gid  gid
     * @param imid imId
     */
    void setGroupOwner(long gid, long imid) {
        // Delegates to setManager, the same call ensureGroupOwner makes to flag the owner.
        GroupMemberDBUtil.getInstance().setManager(gid, imid);
    }

    /**
     * 取得群成员最新显示名称
     * 当前用户取自身资料，其他成员从联系人中查找
     *
     * @param groupId 群Id
     * @param imId    成员Id
     * @return 群成员最新显示名称
     */
    public String getDisplayNameInGroup(long groupId, long imId) {
        String res = null;

        // The current user's name comes from their own profile. Other members come from the group
        // contact cache, and null is returned when none is cached.
        UserInfo2 me = AccountManager.getInstance().getCurrentUser();
        if (me != null && imId == me.imid) {
            res = me.getDisplayName();
        } else {
            Contact2 contact = ContactManager3.getInstance().getGroupContact(imId, groupId);
            if (contact != null) {
                res = contact.getShowName();
            }
        }

        return res;
    }

    /**
     * 更新全部群成员的显示资料，包括昵称，头像等。
     */
    public synchronized void refreshAllMemberInfo(final long gid) {
        LogUtil.d(TAG, "updateAllGroupMemberInfo");

        // Works only after requestGroupMembers has created state for this group; otherwise it logs
        // and returns.
        GetGroupMemberParam getParam = groupParams.get(gid, null);
        if (getParam == null) {
            LogUtil.d(TAG, "updateAllGroupMemberInfo -> GetGroupMemberParam is null");
            return;
        }

        resetParam(getParam);
        // Re-queries every friend id stored for the group, paging the same way as a normal load
        // and reusing its finishing step.
        getParam.contactIds = GroupMemberDBUtil.getInstance().listFriendIds(gid);
        getParam.contactQueryTotal = getParam.contactIds.size();
        sendNextContactQuery(getParam, getQueryPageSize());
    }

    /**
     * 删除群成员
     *
     * @param gid   gid
     * @param imids 被删除的成员Id
     * @return 网络不可用时返回false
     */
    public boolean deleteMembers(long gid, List<Long> imids) {
        LogUtil.i("GroupDeleteMember", "\u5220\u9664\u7fa4\u6210\u5458");

        // When offline, a toast is shown and nothing is recorded or sent.
        if (!NetworkUtil.isConnected()) {
            ToastUtil.showToast(HiApplication.context.getResources().getString(R.string.chat_net_fail));
            return false;
        }

        if (gid != 0) {
            GroupDeleteMemberCommand command = new GroupDeleteMemberCommand(gid, imids);
            // Stored before sending so onMemberDeleteResponse can find the ids when the reply
            // arrives.
            pendingCommands.put(command.seq, command);
            NetworkManager.getInstance().send(command);
        }
        return true;
    }

    /**
     * 确保群主在成员表中标记为群主
     *
     * @param gid gid
     */
    public void ensureGroupOwner(final long gid) {
        // Runs on a background task. Nothing happens for an unknown group or when baseId is not
        // positive.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Group group = GroupLogic.getInstance().getGroup(gid);
                if (group != null && group.baseId > 0) {
                    GroupMember member = GroupMemberDBUtil.getInstance().findMember(gid, group.baseId);
                    // Only an owner row whose sortFlag is not 2 is rewritten, and the UI is told
                    // through 66045.
                    if (member != null && member.sortFlag != 2) {
                        LogUtil.d(TAG, "GroupMembers::ensureGroupOwner::friendId=" + group.baseId);
                        GroupMemberDBUtil.getInstance().setManager(gid, group.baseId);
                        UIEvent.getInstance().sendLongEvent(66045, gid, 0);
                    }
                }
            }
        });
    }

    /**
     * 创建一个Task，用于从DB中加载群成员信息，同时起动群成员拣选的UI界面：
     */
    public static class MemberLoadTask extends AsyncTask<Long, Void, List<GroupMember>> {

        /**
         * Held weakly so a task that outlives its screen does not keep the context alive.
         */
        private final WeakReference<Context> contextRef;
        private final long gid;

        public MemberLoadTask(Context c, long gid) {
            contextRef = new WeakReference<Context>(c);
            this.gid = gid;
        }

        @Override
        protected List<GroupMember> doInBackground(Long... params) {
            // The passed params are ignored; the group comes from the constructor.
            return loadMembers(params);
        }

        @Override
        protected void onPostExecute(List<GroupMember> lstMembers) {
            showMemberPicker(lstMembers);
        }

        /**
         * 加载DB中的群成员
         *
         * @param params gid
         * @return 群成员列表
         */
        protected List<GroupMember> loadMembers(Long... params) {
            // Reads the full stored member list for the constructor's group.
            return GroupMemberDBUtil.getInstance().listMembersExcluding(gid, null);
        }

        /**
         * 显示圈群成员界面
         *
         * @param lstMembers 群成员列表
         */
        protected void showMemberPicker(List<GroupMember> lstMembers) {
            IntentUtil.ChatLauncherBuilder builder = new IntentUtil.ChatLauncherBuilder(contextRef.get())
                    .setStartFrom("start_from_group_add_member").setChatId(gid);
            // Existing members are passed as excluded ids, and their count as the unselectable
            // count.
            if (lstMembers != null && lstMembers.size() > 0) {
                long[] contacts = toLongArray(lstMembers);
                builder.setExcludeIds(contacts).setUnselectableCount(contacts.length);
            }
            // The picker is limited to 50 selections and opened in select mode 16.
            builder.setMaxCount(50);
            builder.setSelectMode(16);
            builder.launch();
        }
    }
}
