/*
 * Handles group chats on the client side. As a network command listener, it takes server answers
 * and pushed notices about creating groups, adding and removing members, quits, transfers,
 * disbands, setting changes and message-reminder schemes. It writes the results into the local
 * group and member tables and GroupCache, adds grey system lines to group or topic message tables,
 * and posts UI events. Outgoing requests are also built here and sent through NetworkManager;
 * several park state in instance maps keyed by a command seq or a group id, so the matching answer
 * can finish the job. Group creation is a chain: createGroup, requestCreateVerifyCode, the verify
 * answer in onResponse, sendCreateCommand, then processGroupCreateResponse and, for large member
 * lists, batched adds whose answers processAddMemberResponse collects.
 */
package com.baidu.hi.logic;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.support.v4.util.LongSparseArray;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.SparseArray;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.AvatarPreview;
import com.baidu.hi.activities.GroupInfo;
import com.baidu.hi.bean.command.BaseCommand3;
import com.baidu.hi.bean.command.BaseGroupCommand;
import com.baidu.hi.bean.command.GroupAddManagerCommand;
import com.baidu.hi.bean.command.GroupAddMemberAckCommand;
import com.baidu.hi.bean.command.GroupAddMemberCommand;
import com.baidu.hi.bean.command.GroupBatchGetCommand;
import com.baidu.hi.bean.command.GroupBatchGetMsgSchemeCommand;
import com.baidu.hi.bean.command.GroupCreateCommand;
import com.baidu.hi.bean.command.GroupDeleteManagerCommand;
import com.baidu.hi.bean.command.GroupDeleteMemberCommand;
import com.baidu.hi.bean.command.GroupDisbandCommand;
import com.baidu.hi.bean.command.GroupGetListCommand;
import com.baidu.hi.bean.command.GroupJoinAckCommand;
import com.baidu.hi.bean.command.GroupJoinCommand;
import com.baidu.hi.bean.command.GroupQuitCommand;
import com.baidu.hi.bean.command.GroupSetInfoCommand;
import com.baidu.hi.bean.command.GroupSetMsgSchemeCommand;
import com.baidu.hi.bean.command.GroupSetPersonalCommand;
import com.baidu.hi.bean.command.GroupTransferCommand;
import com.baidu.hi.bean.command.VerifyCodeCommand;
import com.baidu.hi.bean.command.VerifyCodeType;
import com.baidu.hi.bean.event.PersonalDataEditTimeoutEvent;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.EmptyResponse;
import com.baidu.hi.bean.response.EmptyResponse2;
import com.baidu.hi.bean.response.GroupAddMemberAckNotifyResponse;
import com.baidu.hi.bean.response.GroupAddMemberNotifyResponse;
import com.baidu.hi.bean.response.GroupAddMemberResponse;
import com.baidu.hi.bean.response.GroupAliasResponse;
import com.baidu.hi.bean.response.GroupBaseResponse;
import com.baidu.hi.bean.response.GroupBatchGetMsgSchemeResponse;
import com.baidu.hi.bean.response.GroupBatchGetResponse;
import com.baidu.hi.bean.response.GroupCreateNotifyResponse;
import com.baidu.hi.bean.response.GroupCreateResponse;
import com.baidu.hi.bean.response.GroupDisbandNotifyResponse;
import com.baidu.hi.bean.response.GroupEmptyResponse;
import com.baidu.hi.bean.response.GroupGetInfoResponse;
import com.baidu.hi.bean.response.GroupGetListResponse;
import com.baidu.hi.bean.response.GroupQueryResponse;
import com.baidu.hi.bean.response.GroupQuitNotifyResponse;
import com.baidu.hi.bean.response.GroupSetInfoNotifyResponse;
import com.baidu.hi.bean.response.GroupSysMsgJoinAckNotifyResponse;
import com.baidu.hi.bean.response.GroupTransferNotifyResponse;
import com.baidu.hi.bean.response.TextBodyResponse;
import com.baidu.hi.bean.response.TextContentResponse;
import com.baidu.hi.bean.response.VerifyResponse;
import com.baidu.hi.cache.GroupCache;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.common.event.MessageEventCenter;
import com.baidu.hi.common.message.MessageBuffer;
import com.baidu.hi.db.BaseDBUtil;
import com.baidu.hi.db.ConversationManager;
import com.baidu.hi.db.GroupDBUtil;
import com.baidu.hi.db.GroupMemberDBUtil;
import com.baidu.hi.db.GroupMessageDBUtil;
import com.baidu.hi.db.TopicMessageDBUtil;
import com.baidu.hi.debug.XPLoginlogger;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.GroupMember;
import com.baidu.hi.group.card2.GroupAppManager;
import com.baidu.hi.group.otto.AppUnreadChangeEvent;
import com.baidu.hi.http.AsyncHttpClientManager;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.listener.RefreshListener;
import com.baidu.hi.luckymoney.channel.callback.ContactBinder;
import com.baidu.hi.msgsearch.LinkSpan;
import com.baidu.hi.net.NetworkManager;
import com.baidu.hi.utils.LinkPatterns;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.utils.VerifyCodeDownloader;
import com.baidu.hi.widget.CustomDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every piece of pending state below lives on one shared instance, so the maps only line up
 * between request and answer when both sides go through getInstance. onResponse and onTimeout
 * receive the commands whose names getCommandNames lists, plus the commands sent here with this
 * object as listener.
 */
public class GroupLogic implements com.baidu.hi.net.CommandListener {
    private static volatile GroupLogic instance; // 强制读内存，双重校验，保证单例

    /**
     * Keyed by the seq returned from NetworkManager.send. An entry is removed when the response
     * for that seq arrives or the request times out.
     */
    private final SparseArray<GroupSetMsgSchemeCommand> schemeRequests = new SparseArray<>();

    // 当前在群列表请求添加群成员的请求
    private final SparseArray<List<GroupMember>> pendingMemberAdds = new SparseArray<>();

    // 当前群创建成功的成员
    private final LongSparseArray<List<GroupMember>> successMembers = new LongSparseArray<>();
    // 当前群创建失败的成员
    private final LongSparseArray<List<GroupMember>> failedMembers = new LongSparseArray<>();

    /**
     * Contacts chosen in the last createGroup call. requestCreateVerifyCode rebuilds the pending
     * member list from them each time, including when the verify dialog asks for a fresh code.
     */
    private List<ContactsSelectSort> selectedContacts;
    /**
     * When true, sendCreateCommand passes the account's corp id, cast to int, to
     * GroupCreateCommand; when false it passes 0.
     */
    private boolean createAsCorp;
    /**
     * Group template handed unchanged to GroupCreateCommand. It is null when creation comes from
     * the createGroup(List<Contact2>) overload.
     */
    private Group pendingGroup;

    /**
     * transferGid and transferUid are set by startTransfer and read later by sendTransferCommand
     * when the verify answer arrives. A second startTransfer before that answer replaces the
     * target of the first.
     */
    private long transferGid;
    long transferUid;

    /**
     * Created on first use by getRefreshTask, so sync, scheduleGroupRefresh and
     * processGroupGetListResponse all hand RequestScheduler the same listener object.
     */
    private GroupListRefresher refreshTask;

    /**
     * Both sizes are read from preferences once, when the class is initialised, so later
     * preference changes do not reach them. groupPageSize limits how many groups refreshGroupCache
     * loads into GroupCache.
     */
    public static final int groupPageSize = PreferenceUtil.getGroupPageSize();
    public static final int topicPageSize = PreferenceUtil.getTopicPageSize();

    /**
     * The first null check lets callers skip the lock once the instance exists. The second check,
     * inside the lock, stops two threads that both saw null from each building an instance, which
     * would split the pending-request maps between two objects.
     */
    public static GroupLogic getInstance() {
        if (instance == null) {
            synchronized (GroupLogic.class) {
                if (instance == null) {
                    instance = new GroupLogic();
                }
            }
        }
        return instance;
    }

    /**
     * Called from the HTTP callback in getCorpIdsFromNet, once per id type that was requested, so
     * one refreshCorpIds can trigger it twice: once for groups and once for topics. The steps run
     * in order: store the corp and watermark data, reload GroupCache from the database, notify the
     * UI, then close the login-log step.
     */
    private final CorpIdCallback corpIdCallback = new CorpIdCallback() {
        @Override
        public void onCorpIdsLoaded(LongSparseArray<List<Integer>> corpIds) {
            applyCorpIds(corpIds);
            // Reloading after applyCorpIds lets cache readers see the newly written values. Only
            // the first groupPageSize groups from getGroups are reloaded.
            GroupLogic.getInstance().refreshGroupCache();
            UIEvent.getInstance().sendEvent(65536);
            XPLoginlogger.log(XPLoginlogger.LogTypeEnum.getGroupCorp, "end");
            XPLoginlogger.groupCorpLoaded = true;
            XPLoginlogger.flush("xploginlog");
        }
    };

    /**
     * The concrete response type picks the branch, checked in a fixed order, and the first match
     * wins. A response class that extends another class tested here must be tested before its
     * parent, or the parent's branch will take it.
     */
    @Override
    public void onResponse(BaseResponse response, BaseCommand3 baseCommand) {
        if (response instanceof VerifyResponse) {// 创建群
            // A VerifyResponse is assumed to come from a VerifyCodeCommand. Only code 200 with the
            // create-group or transfer-group verify type is acted on; any other code or type falls
            // through with no UI event.
            if (baseCommand != null && response.code == 200 && ((VerifyCodeCommand) baseCommand).verifyCodeType == VerifyCodeType.VerifyCodeCreateGroup) {
                VerifyResponse verifyResponse = (VerifyResponse) response;
                // If the server already filled in a verify code, creation goes ahead with no
                // dialog. Otherwise the answer is kept in verifyResponse and its image is
                // downloaded for showVerifyDialog, whose confirm button fills verifyCode and calls
                // sendCreateCommand.
                if (!TextUtils.isEmpty(verifyResponse.verifyCode)) {
                    // Clearing the stored answer means a later showVerifyDialog call does nothing
                    // for a create that has already been sent.
                    this.verifyResponse = null;
                    sendCreateCommand(verifyResponse);
                } else {
                    try {
                        this.verifyResponse = verifyResponse;
                        VerifyCodeDownloader.getInstance().downloadVerifyCode(((VerifyResponse) response).verifyId, false);
                    } catch (Exception e) {
                        // If the image download throws, the UI gets the create-failure event 4125
                        // with 410, the same event processGroupCreateResponse sends with the
                        // server's failure code.
                        UIEvent.getInstance().sendEventWithArg(4125, 410);
                    }
                }
            } else if (baseCommand != null && response.code == 200 && ((VerifyCodeCommand) baseCommand).verifyCodeType == VerifyCodeType.VerifyCodeTransferGroup) {// 转让群
                // Transfer shows no dialog here: the verify fields go straight into
                // GroupTransferCommand along with transferGid and transferUid.
                sendTransferCommand((VerifyResponse) response);
            }
        } else if (response instanceof GroupAliasResponse) {// 设置群的alias
            // The command behind this answer is taken to be a GroupSetInfoCommand. Its key is
            // echoed to the UI with a result flag: 1 for code 200, 2 for code 401, 0 for any other
            // code.
            final GroupAliasResponse data = (GroupAliasResponse) response;
            GroupSetInfoCommand command = (GroupSetInfoCommand) baseCommand;
            if (data.code == 200) {
                // The alias is stored only when both ids are positive. The UI still gets the
                // success flag when they are not.
                if (data.aliasGid > 0 && data.gid > 0) {
                    ContentValues cv = new ContentValues();
                    cv.put("gen_alias", data.aliasGid);
                    // updateGroup writes the column and then reloads the whole row into
                    // GroupCache.
                    GroupLogic.getInstance().updateGroup(cv, data.gid);
                }
                UIEvent.getInstance().sendEventWithArgs(66034, command.key, 1);
            } else if (data.code == 401) {
                UIEvent.getInstance().sendEventWithArgs(66034, command.key, 2);
            } else {
                UIEvent.getInstance().sendEventWithArgs(66034, command.key, 0);
            }
        } else if (response instanceof EmptyResponse2) {// 设置群资料
            // Unlike the alias branch, this one reports key 0 to the same event, so UI listeners
            // cannot tell which setting it answers.
            if (response.code == 200) {
                UIEvent.getInstance().sendEventWithArgs(66034, 0, 1);
            } else {
                UIEvent.getInstance().sendEventWithArgs(66034, 0, 0);
            }
        } else if (response instanceof GroupBaseResponse) {// 设置群的属性
            // Only the raw code is forwarded; this branch changes no local data.
            UIEvent.getInstance().sendEventWithArg(16408, response.code);
        } else if (response instanceof GroupGetListResponse) {// 获取群列表
            processGroupGetListResponse((GroupGetListResponse) response);
        } else if (response instanceof GroupCreateResponse) {// 创建群
            processGroupCreateResponse((GroupCreateResponse) response);
        } else if (response instanceof GroupCreateNotifyResponse) {// 被添加至群
            processGroupCreateNotify((GroupCreateNotifyResponse) response);
        } else if (response instanceof GroupBatchGetResponse) {// 获取群资料
            processGroupBatchGetResponse((GroupBatchGetResponse) response);
        } else if (response instanceof TextContentResponse) {// 设置群助手属性
            processSetMsgSchemeResponse((GroupSetMsgSchemeCommand) baseCommand, (TextContentResponse) response);
        } else if (response instanceof GroupBatchGetMsgSchemeResponse) {
            processBatchGetMsgSchemeResponse((GroupBatchGetMsgSchemeResponse) response, (GroupBatchGetMsgSchemeCommand) baseCommand);
        } else if (response instanceof TextBodyResponse) {// 获取群助手属性
            TextBodyResponse data = (TextBodyResponse) response;
            // Only the code is forwarded, as event 4126.
            UIEvent.getInstance().sendEventWithArg(4126, data.code);
        } else if (response instanceof EmptyResponse) {
            // Answers with any code other than 200 are dropped silently.
            if (response.code == 200) {
                VerifyBoxLogic.getInstance().refreshIfVisible();
            }
        } else if (response instanceof GroupEmptyResponse) {
            LogUtil.d("GroupLogic", "=====================>group:::notify");
            // The stored team timestamp is overwritten with -1 before a new timestamp request goes
            // out, so the request runs against the reset value, not the old one.
            PreferenceUtil.putLong("timestamp_team", -1L);
            TimestampLogic.getInstance().requestTimestamp();
        } else if (response instanceof GroupQueryResponse) {
            refreshVerifyBox();
        } else if (response instanceof GroupSysMsgJoinAckNotifyResponse) {
            final GroupSysMsgJoinAckNotifyResponse data = (GroupSysMsgJoinAckNotifyResponse) response;
            // For type 1, the join line (subtype 27) is written here and group info is fetched
            // again. Every other type goes to processJoinAckNotify, which writes its own line
            // (subtype 56) only when agree is 1.
            if (data.type == 1) {
                String lid = data.lid;
                long uid = data.applicant;
                String name;
                // When the applicant is the current user, the line uses the "you" string plus a
                // total built from FaceToFaceGroupLogic.myName and the stored face-to-face member
                // count. For anyone else, it uses the applicant's display name and an empty
                // suffix.
                if (uid == AccountManager.getInstance().getCurrentImid()) {
                    String myname = FaceToFaceGroupLogic.myName;
                    int amount = PreferenceUtil.getFaceToFaceMemberAmount();
                    String amountTotal = HiApplication.context.getString(R.string.face_to_face_create_join_sys_msg_display_body, myname, amount);
                    name = HiApplication.context.getString(R.string.face_to_face_create_join_sys_msg_display_name, HiApplication.context.getString(R.string.you2), amountTotal);
                } else {
                    name = HiApplication.context.getString(R.string.face_to_face_create_join_sys_msg_display_name, getDisplayName(uid, lid), "");
                }
                addSystemMessageWithMsgId(data.chatType, data.gid, uid, data.baseMsgId, 27, name);
                requestGroupInfo("GroupLogic::GroupSysMsgJoinAckNotifyResponse", data.gid);
            } else {
                processJoinAckNotify(data);
            }
        } else if (response instanceof GroupTransferNotifyResponse) {// 群转让通知
            processTransferNotify((GroupTransferNotifyResponse) response);
        } else if (response instanceof GroupDisbandNotifyResponse) {// 群解散
            processDisbandNotify((GroupDisbandNotifyResponse) response);
        } else if (response instanceof GroupAddMemberResponse) {
            processAddMemberResponse((GroupAddMemberCommand) baseCommand, (GroupAddMemberResponse) response);
        } else if (response instanceof GroupAddMemberNotifyResponse) {
            VerifyBoxLogic.getInstance().refreshIfVisible();
            processAddMemberNotify((GroupAddMemberNotifyResponse) response);
        } else if (response instanceof GroupAddMemberAckNotifyResponse) {
            processAddMemberAckNotify((GroupAddMemberAckNotifyResponse) response);
        } else if (response instanceof GroupSetInfoNotifyResponse) {
            processSetInfoNotify((GroupSetInfoNotifyResponse) response);
        } else if (response instanceof GroupGetInfoResponse) {
            processGetInfoResponse((GroupGetInfoResponse) response);
        } else if (response instanceof GroupQuitNotifyResponse) {
            processQuitNotify((GroupQuitNotifyResponse) response);
        }
    }

    /**
     * 处理添加群成员消息回包
     */
    private void processAddMemberResponse(GroupAddMemberCommand command, GroupAddMemberResponse data) {
        // Codes 200 and 230 both count as success, and data.members then lists the members the
        // server failed to add. A pendingMemberAdds entry under the group id, cast to int, exists
        // only while a create that was split into batches is still collecting answers; each answer
        // covers one batch.
        long key = data.gid;
        if (data.code == 200 || data.code == 230) {
            List<GroupMember> pending = pendingMemberAdds.get((int) key);

            if (pending != null) {
                List<GroupMember> members = command.members;
                // Starting from the batch's requested members, every member whose orderTag appears
                // in the failure list is removed, leaving the ones that were added. Example: a
                // batch A, B, C with failures [B] gives successes [A, C].
                List<GroupMember> successItems = new ArrayList<>(command.members);
                for (GroupMember command1 : members) {
                    for (GroupMember response : data.members) {
                        if (command1.orderTag == response.orderTag) {
                            successItems.remove(command1);
                        }
                    }
                }
                // 添加到result
                List<GroupMember> outputSuccess = successMembers.get(key);
                // Totals from earlier batches are taken out of both maps and merged with this
                // batch. They are put back only while batches remain, so after the last batch
                // neither map keeps an entry for the group.
                successMembers.remove(key);
                if (outputSuccess != null) {
                    outputSuccess.addAll(successItems);
                } else {
                    outputSuccess = successItems;
                }

                List<GroupMember> outputFailure = failedMembers.get(key);
                failedMembers.remove(key);
                if (outputFailure != null) {
                    outputFailure.addAll(data.members);
                } else {
                    outputFailure = data.members;
                }

                int sc = outputSuccess.size();
                int fc = outputFailure.size();
                // The work is done once every pending member is counted as either success or
                // failure. Example: 120 members sent as batches of 50, 50 and 20. The first two
                // answers store totals of 50 and 100; the third brings sc + fc to 120, writes one
                // summary line and clears the pending entry.
                if (sc + fc == pending.size()) {
                    // All are done.
                    // Send status message to aio
                    if (fc > 0) {
                        String msgCount = joinMemberNames(outputFailure); // 添加群成员失败展示所有的成员
                        String failure = HiApplication.context.getString(R.string.group_add_member_failure_num_tips, fc);
                        // With exactly one failure the count text is blanked, so the grey line
                        // names only that one member.
                        if (fc == 1) { // 1个成员 先省略操作
                            failure = "";
                        }
                        String message = HiApplication.context.getString(R.string.group_add_member_failure_aio, msgCount, failure);
                        addSystemMessage(0, key, 0, 14, message);
                    }
                    // Removing the entry ends batch tracking. A later answer for this group takes
                    // the untracked branch below.
                    pendingMemberAdds.remove((int) key);
                    UIEvent.getInstance().sendEvent(66043);
                } else {
                    // Record result
                    successMembers.put(key, outputSuccess);
                    failedMembers.put(key, outputFailure);
                }
            } else {   // 没有命中
                // No batch tracking exists for this group, so failures are reported at once from
                // this answer alone, using the same message format as the batched path.
                int fc = data.members.size();
                if (fc > 0) {
                    String msgCount = joinMemberNames(data.members);
                    String failure = HiApplication.context.getString(R.string.group_add_member_failure_num_tips, fc);
                    if (fc == 1) { // 1个成员 先省略操作
                        failure = "";
                    }
                    String message = HiApplication.context.getString(R.string.group_add_member_failure_aio, msgCount, failure);
                    addSystemMessage(0, key, 0, 14, message);
                }
                Group g = getGroup(key);
                boolean isManager = GroupMemberLogic.getInstance().isCurrentUserManager(key);
                Bundle bundle = new Bundle();
                // friend_id is set only for a non-manager in a cached group whose flagU is 2. In
                // every other case, listeners of 66043 get an empty bundle.
                if (!isManager && g != null && g.flagU == 2) {
                    bundle.putLong("friend_id", key);
                }
                UIEvent.getInstance().sendBundleEvent(66043, bundle);
            }
        } else if (data.code == 201) {
            // Code 201 means the add waits for confirmation. The grey line (subtype 50) is written
            // under the current user's id instead of 0.
            String message = HiApplication.context.getString(R.string.group_add_member_need_confirm_success_aio);
            addSystemMessage(0, key, AccountManager.getInstance().getCurrentImid(), 50, message);
            UIEvent.getInstance().sendEvent(66048);
        } else { // 命令失败.
            // Any other code goes to the UI as event 66044 carrying the code; no local data is
            // touched.
            UIEvent.getInstance().sendEventWithArg(66044, data.code);
        }
    }

    /**
     * The added members are stored, the count raised and an "added" (type 1: "joined") line shown,
     * as a removal's are (GroupMemberLogic.removeMembersLocally).
     */
    private void processAddMemberNotify(GroupAddMemberNotifyResponse data) {
        Group group = getGroup(data.gid);
        // A group missing from the cache, or an empty or null member list, stops processing before
        // anything is written, the member count included.
        if (group == null || data.members == null || data.members.isEmpty()) {
            return;
        }
        for (GroupMember member : data.members) {
            // Each member gets this group's id before insertIfAbsent, so the stored row belongs to
            // the notified group.
            member.groupId = data.gid;
            GroupMemberDBUtil.getInstance().insertIfAbsent(member);
        }
        group.memberCount += data.members.size();
        GroupDBUtil.getInstance().saveGroup(group, group.id);
        String names = joinMemberNames(data.members);
        // notifyType 1 selects the face-to-face join wording, which shows only the names, and
        // subtype 56. Any other type names the managing user and uses subtype 51.
        String message = data.notifyType == 1
                ? HiApplication.context.getString(R.string.face_to_face_create_join_sys_msg_display_name, names, "")
                : HiApplication.context.getString(R.string.add_group_member_add_others, getDisplayName(data.manager, data.managerLid), names);
        addSystemMessageWithMsgId(0, data.gid, data.manager, data.baseMsgId, data.notifyType == 1 ? 56 : 51, message);
        Bundle bundle = new Bundle();
        bundle.putLong("friend_id", data.gid);
        bundle.putBoolean("need_refresh_member", true);
        UIEvent.getInstance().sendBundleEvent(4113, bundle);
    }

    /**
     * When the current user is the one who quit, the group is marked invalid, its conversation and
     * search record are removed, and list events go out. When someone else quit, their member row
     * is deleted and the group's name, owner and member count are adjusted.
     */
    private void processQuitNotify(final GroupQuitNotifyResponse data) {
        if (data.uid == AccountManager.getInstance().getCurrentImid()) {// 自己退群
            // The true argument removes the conversation as well as marking the group invalid.
            // Messages stay in place, unlike the disband path, which calls removeGroupLocal.
            dismissGroup(data.gid, data.chatType, true);
            GlobalSearchLogic.getInstance().deleteRecordAsync(data.chatType, data.gid);
            ContactLogic.getInstance().clearSearchCaches();
            UIEvent.getInstance().sendFriendIdEvent(4105, data.gid);
            UIEvent.getInstance().sendEvent(12397);
        } else {// 其他成员退群
            List<Long> newMembers = new ArrayList<>();
            newMembers.add(data.uid);
            GroupLogic.getInstance().updateGroupMembers(data.gid, newMembers);
            ContentValues values = new ContentValues();
            // When quiet is 1 the notice carries a new group name, which is stored together with
            // is_auto_name set to the quiet value, 1.
            if (data.quiet == 1) {
                values.put("group_name", data.name);
                values.put("is_auto_name", data.quiet);
            }
            // A positive acceptor means ownership passed to that user as part of this quit. The
            // owner is updated in both the group row and the member data, and a new-owner line
            // (subtype 10) is written.
            if (data.acceptor > 0) {
                values.put("owner_id", data.acceptor);
                GroupMemberLogic.getInstance().setGroupOwner(data.gid, data.acceptor);

                //显示被转让的消息
                addSystemMessage(data.chatType, data.gid, data.acceptor, 10, HiApplication.context.getString(R.string.system_group_new_owner, getDisplayName(data.acceptor, "")));

                if (data.acceptor == AccountManager.getInstance().getCurrentImid()) {
                    VerifyBoxLogic.getInstance().refreshIfVisible();
                }
            }
            Group group = getGroup(data.gid);
            if (group != null) {
                // The count comes from the cached group minus one. If the group is not cached,
                // member_count is left out of the update and keeps its stored value.
                values.put("member_count", group.memberCount - 1);
            }

            GroupLogic.getInstance().updateGroup(values, data.gid);
            Bundle bundle = new Bundle();
            bundle.putLong("friend_id", data.gid);
            bundle.putBoolean("need_refresh_member", true);
            UIEvent.getInstance().sendBundleEvent(4113, bundle);
        }
        // Managers always see the quit line; other members see it only when the quit was not
        // quiet. For a self-quit, this check runs after the group has already been dismissed.
        if (GroupMemberLogic.getInstance().isCurrentUserManager(data.gid) || data.quiet == 0) {// 显示中灰提示
            ContactBinder binder = new ContactBinder() {
                @Override
                public void bindContact(Contact2 contact) {
                    addSystemMessageWithMsgId(data.chatType, data.gid, data.uid, data.baseMsgId, 57, HiApplication.context.getString(R.string.system_group_other_quit, getDisplayName(data.uid, data.lid)));
                }
            };
            // A member not known here is fetched before the message is written, as an added member is.
            if (data.uid != AccountManager.getInstance().getCurrentImid() && ContactManager3.getInstance().getContact(data.uid) == null) {
                ContactLogic.getInstance().queryContactForBinder(binder, data.uid);
            } else {
                // The binder is called directly with null, because the message text gets its name
                // from getDisplayName, not from the contact argument.
                binder.bindContact(null);
            }
        }
    }

    /**
     * Handles three mutually exclusive cases: a new group remark, changed member remarks (both
     * scheme fields are -1), or a changed reminder scheme. The UI refresh at the end is sent
     * whichever case applied.
     */
    private void processGetInfoResponse(GroupGetInfoResponse data) {
        if (data != null) {
            ContentValues values = new ContentValues();
            LogUtil.d("GroupLogic", "=====================>data.remark is " + data.remark + "data.changedGroupMembers is " + data.members + "data.scheme is " + data.scheme);
            if (data.remark != null) { // 群备注更改
                LogUtil.d("GroupLogic", "=====================> chang group monicker");
                values.put("remark", data.remark);
                GroupLogic.getInstance().updateGroup(values, data.gid);
            } else if (data.newVersionScheme == -1 && data.scheme == -1) {
                if (data.members != null && data.members.size() != 0) { //群成员备注更改
                    LogUtil.d("GroupLogic", "=====================> change group member monicker");
                    for (String friendId : data.members.keySet()) {
                        // values is reused in every pass. Each put replaces the remark, so each
                        // update writes only that member's remark, matched by group id and friend
                        // id.
                        values.put("remark", data.members.get(friendId));
                        LogUtil.d("GroupLogic", "=====================> update key:" + friendId + ";value:" + data.members.get(friendId));
                        GroupMemberDBUtil.getInstance().update(values, "group_id=? and friend_id=?", new String[]{String.valueOf(data.gid), friendId});
                    }

                }
            } else { //群免打扰、默认提示更改
                LogUtil.d("GroupLogic", "=====================> chang group scheme");
                // newVersionScheme wins unless it is -1. Example: newVersionScheme -1 and scheme 3
                // give 3; newVersionScheme 5 and scheme 3 give 5. The scheme is written to both
                // the group table and the conversation.
                int newScheme = data.newVersionScheme == -1 ? data.scheme : data.newVersionScheme;
                GroupDBUtil.getInstance().updateScheme(data.gid, newScheme);
                ConversationLogic.getInstance().updateScheme(data.chatType, data.gid, newScheme, true);
                UIEvent.getInstance().sendEvent(53);
            }
            Bundle bundle = new Bundle();
            bundle.putLong("friend_id", data.gid);
            // is_get_info is 0 here, while processSetInfoNotify sends 1 with the same event.
            bundle.putInt("is_get_info", 0);
            UIEvent.getInstance().sendBundleEvent(4113, bundle);

            // The search record changes only for a group remark (values also carries members' remarks).
            if (data.remark != null) {
                Map<String, String> param = new HashMap<>();
                param.put("remark", data.remark);
                GlobalSearchLogic.getInstance().updateRecordAsync(data.chatType, data.gid, param);
            }
        }

    }

    private void refreshVerifyBox() {
        VerifyBoxLogic.getInstance().refreshIfVisible();
    }

    /**
     * When isMember2 is true, the current user is the one invited: group info is fetched again and
     * a subtype-62 line is written. Otherwise other people were invited: their member rows are
     * stored, a names line is built, the group is saved and fetched again at level 1. A final
     * member-refresh event goes out in both cases, unless the quiet-mode return below is taken.
     */
    public void processAddMemberAckNotify(final GroupAddMemberAckNotifyResponse ackNotify) {
        final int quiet = ackNotify.getQuiet();
        final List<GroupMember> members = ackNotify.getMembers();
        if (ackNotify.isMember2()) {
            String inviter = getDisplayName(ackNotify.inviter, ackNotify.inviterLid);
            GroupLogic.getInstance().requestGroupInfo("GroupLogic::processAddMemberAckNotify", ackNotify.getGid());
            // 被邀请进群
            String message = HiApplication.context.getString(R.string.add_group_member_add_me, inviter);
            addSystemMessageFull(ackNotify.getChatType(), ackNotify.getGid(), 0, null, ackNotify.getBaseMsgId(), 62, message);
        } else { // 群成员邀请其他人进群
            final StringBuilder namesBuilder = new StringBuilder();
            List<Long> needContacts = new ArrayList<>();
            for (int i = 0; i < members.size(); ++i) {
                GroupMember member = members.get(i);
                // update
                GroupMemberDBUtil.getInstance().insertIfAbsent(member);
                // check names
                Contact2 contact = ContactManager3.getInstance().getCachedContact(member.orderTag);
                if (contact == null) {
                    needContacts.add(member.orderTag);
                }
                // Names are joined with "、", with the member's pinyin as the fallback when no
                // contact is known.
                namesBuilder.append(getDisplayName(member.orderTag, member.pinyin));
                if (i != members.size() - 1) {
                    namesBuilder.append("、");
                }
            }
            // 静默模式下非管理员不显示
            if (quiet == 1 && !GroupMemberLogic.getInstance().isMemberManager(ackNotify.getGid(), AccountManager.getInstance().getCurrentImid())) {
                return;
            }
            // 显示信息
            ContactBinder binder = new ContactBinder() {
                @Override
                public void bindContact(Contact2 contact) {
                    if (StringUtils2.isNotEmpty(namesBuilder.toString())) {
                        String inviter = getDisplayName(ackNotify.inviter, ackNotify.inviterLid);
                        // The line uses subtype 62 when the current user did the inviting, and 51
                        // otherwise.
                        int subType = ackNotify.inviter == AccountManager.getInstance().getCurrentImid()
                            ? 62 : 51;
                        String message = HiApplication.context.getString(R.string.add_group_member_add_others, inviter, namesBuilder.toString());
                        addSystemMessageFull(ackNotify.getChatType(), ackNotify.getGid(), 0, null, ackNotify.getBaseMsgId(), subType, message);
                    }
                }
            };
            if (needContacts.size() > 0) {
                ContactLogic.getInstance().queryContactsForBinder(binder, needContacts);
            } else {
                binder.bindContact(null);
            }
            if (ackNotify.inviter == AccountManager.getInstance().getCurrentImid() || ackNotify.getManager() == AccountManager.getInstance().getCurrentImid()) {
                VerifyBoxLogic.getInstance().refreshIfVisible();
            }

            final Group group = getGroup(ackNotify.getGid());
            if (group != null) {
                // A blank name in the notice leaves the cached name unchanged. The group is saved
                // either way.
                if (StringUtils2.isNotBlank(ackNotify.name)) {
                    group.name = ackNotify.name;
                }

                GroupDBUtil.getInstance().saveGroup(group, group.id);
            }

            // Level 1 here; requestGroupInfo asks with level 0.
            batchGetGroup(1, ackNotify.getGid());
        }

        Bundle bundle = new Bundle();
        bundle.putLong("friend_id", ackNotify.getGid());
        bundle.putBoolean("need_refresh_member", true);
        UIEvent.getInstance().sendBundleEvent(4113, bundle);
    }

    /**
     * Runs only for a cached group with a non-null attribute map. Each attribute key is handled on
     * its own: it adds its column to one shared ContentValues and may write its own grey line with
     * its own subtype. The row is updated once at the end, and the search record is updated only
     * if the name or head changed.
     */
    private void processSetInfoNotify(GroupSetInfoNotifyResponse data) {
        if (data != null) {
            int chatType = data.chatType;
            long gid = data.gid;
            long uid = data.uid;
            String pinyin = data.lid;

            Group group = getGroup(gid);
            if (group != null) {
                ContentValues values = new ContentValues();
                HashMap<String, String> changedProps = data.attributes;

                if (changedProps != null) {
                    if (changedProps.containsKey("inner_group")) {// 处理公有转私有提示
                        // The inner_group value must parse as an int. setGroupScheme writes it
                        // through updateCorpId and it is also put in corp_id. A value of 0 adds
                        // the "changed to non-corporate" line (subtype 28).
                        int corpGroup = Integer.parseInt(changedProps.get("inner_group"));
                        setGroupScheme(gid, corpGroup);
                        values.put("corp_id", corpGroup);
                        if (corpGroup == 0) {
                            addSystemMessageWithMsgId(chatType, gid, uid, data.baseMsgId, 28, HiApplication.context.getString(R.string.face_to_face_create_group_transfer_nocorp));
                        }
                    }
                    // 群公告展示中灰提示
                    if (changedProps.containsKey("bulletin")) {
                        String bulletin = changedProps.get("bulletin");
                        if (bulletin != null) {
                            // Runs of two or more newlines collapse into one blank line; for
                            // example "a\n\n\n\nb" becomes "a\n\nb". The description below gets
                            // the same treatment.
                            bulletin = bulletin.replaceAll("\n{2,}", "\n\n");
                        }
                        values.put("bulletin", bulletin);
                        // A blank bulletin is still stored, so the old text is cleared, but no
                        // grey line is written for it.
                        if (StringUtils2.isNotBlank(bulletin)) {
                            String name;
                            // The editor's name is the "you" string for the current user, then the
                            // contact's display name, then the lid from the notice.
                            if (uid == AccountManager.getInstance().getCurrentImid()) {
                                name = HiApplication.context.getString(R.string.you2);
                            } else {
                                Contact2 contact = ContactManager3.getInstance().getContact(uid);
                                name = contact != null ? contact.getDisplayName() : pinyin;
                            }
                            String message = HiApplication.context.getString(R.string.system_group_edit_bulletin, name, bulletin);
                            addSystemMessageFull(chatType, gid, uid, pinyin, data.baseMsgId, 53, message);
                        }
                    }
                    // 群公告时间
                    if (changedProps.containsKey("bulletin_time")) {
                        values.put("bulletin_time", changedProps.get("bulletin_time"));
                    }
                    // 群简介展示中灰提示
                    if (changedProps.containsKey("desc")) {
                        String desc = changedProps.get("desc");
                        if (desc != null) {
                            desc = desc.replaceAll("\n{2,}", "\n\n");
                        }
                        values.put("desc", desc);
                        // The description line (subtype 54) is written only when the current user
                        // manages this group; the text itself is stored for everyone.
                        if (GroupMemberLogic.getInstance().isMemberManager(data.gid, AccountManager.getInstance().getCurrentImid())) {
                            addSystemMessageFull(chatType, gid, uid, pinyin, data.baseMsgId, 54, HiApplication.context.getString(R.string.system_group_edit_desc, getDisplayName(uid, pinyin)));
                        }
                    }
                    // 群名字
                    if (changedProps.containsKey("name")) {
                        String name = changedProps.get("name");
                        values.put("group_name", name);
                        values.put("is_auto_name", 0);
                        // A new name always clears is_auto_name. The grey line (subtype 55), whose
                        // body is the new name itself, is written only when the name differs from
                        // the cached one.
                        if (name != null && !name.equals(group.name)) {
                            addSystemMessageFull(chatType, gid, uid, pinyin, data.baseMsgId, 55, name);
                        }
                    }
                    // alias
                    if (changedProps.containsKey("alias_gid")) {
                        values.put("alias_id", changedProps.get("alias_gid"));
                    }
                    // 群头像
                    if (changedProps.containsKey("head")) {
                        values.put("head", changedProps.get("head"));
                        String msg = HiApplication.context.getString(R.string.system_group_edit_head, getDisplayName(uid, pinyin));
                        addSystemMessageFull(chatType, gid, uid, pinyin, data.baseMsgId, 60, msg);
                    }
                    // 管理权限开关
                    if (changedProps.containsKey("manage_mode")) {
                        String value = changedProps.get("manage_mode");
                        values.put("manage_mode", value);

                        // value must be non-null. A non-manager receiving "0" gets subtype 58.
                        int subType = value.equals("1") ? 33 : 34;
                        String msg = "";
                        // Managers see wording that names who made the change; other members see
                        // neutral wording. The stored value is the raw "1" or "0" string.
                        if (GroupMemberLogic.getInstance().isCurrentUserManager(data.gid)) {
                            if (value.equals("1")) {
                                msg = HiApplication.context.getString(R.string.system_group_manage_mode_open_manage, getDisplayName(uid, pinyin));
                            } else {
                                msg = HiApplication.context.getString(R.string.system_group_manage_mode_close_manage, getDisplayName(uid, pinyin));
                            }
                        } else {
                            if (value.equals("1")) {
                                msg = HiApplication.context.getString(R.string.system_group_manage_mode_open);
                            } else {
                                subType = 58;
                                msg = HiApplication.context.getString(R.string.system_group_manage_mode_close);
                            }
                        }
                        addSystemMessageFull(chatType, gid, uid, pinyin, data.baseMsgId, subType, msg);
                    }
                    // @全体开关
                    if (changedProps.containsKey("at_all_ability")) {
                        String value = changedProps.get("at_all_ability");
                        values.put("at_all_ability", value);

                        // A non-manager receiving "1" gets subtype 59.
                        int subType = value.equals("1") ? 33 : 34;
                        String msg = "";
                        // Same manager and non-manager split as manage_mode; only the wording and
                        // subtypes 33, 34 and 59 differ.
                        if (GroupMemberLogic.getInstance().isCurrentUserManager(data.gid)) {
                            if (value.equals("1")) {
                                msg = HiApplication.context.getString(R.string.system_group_manage_at_ability_manager_open, getDisplayName(uid, pinyin));
                            } else {
                                msg = HiApplication.context.getString(R.string.system_group_manage_at_ability_manager_close, getDisplayName(uid, pinyin));
                            }
                        } else {
                            if (value.equals("1")) {
                                subType = 59;
                                msg = HiApplication.context.getString(R.string.system_group_manage_at_ability_open);
                            } else {
                                msg = HiApplication.context.getString(R.string.system_group_manage_at_ability_close);
                            }
                        }
                        addSystemMessageFull(chatType, gid, uid, pinyin, data.baseMsgId, subType, msg);
                    }
                    // 群搜索提示
                    if (changedProps.containsKey("search_ability")) {
                        String value = changedProps.get("search_ability");
                        values.put("search_ability", value);
                        // 只有管理员可以收到
                        if (GroupMemberLogic.getInstance().isMemberManager(gid, AccountManager.getInstance().getCurrentImid())) {
                            addSystemMessageFull(chatType, gid, uid, pinyin, data.baseMsgId, value.equals("1") ? 40 : 41, HiApplication.context.getString(value.equals("1")
                                ? R.string.system_group_manage_search_open : R.string.system_group_manage_search_close, getDisplayName(uid, pinyin)));
                        }
                    }
                    // 群友好等级设置提示
                    if (changedProps.containsKey("friendly_level")) {
                        String value = changedProps.get("friendly_level");
                        values.put("friendly_level", value);
                        String msg = "";
                        boolean isManager = GroupMemberLogic.getInstance().isCurrentUserManager(data.gid);
                        // The value must be a decimal integer string. 2 selects "needs approval"
                        // (subtype 37), 3 selects "no approval" (subtype 38), and any other number
                        // falls to "joining not allowed" (subtype 39).
                        switch (Integer.valueOf(value)) {
                            case 2:// 需要验证
                                msg = isManager ? HiApplication.context.getString(R.string.system_group_manage_quiet_join_manager_need_confirm, getDisplayName
                                    (uid, pinyin)) : HiApplication.context.getString(R.string.system_group_manage_quiet_join_need_confirm);
                                addSystemMessageFull(chatType, gid, uid, pinyin, data.baseMsgId, 37, msg);
                                break;
                            case 3:// 不需要验证
                                msg = isManager ? HiApplication.context.getString(R.string.system_group_manage_quiet_join_manager_neednot_confirm,
                                    getDisplayName(uid, pinyin)) : HiApplication.context.getString(R.string.system_group_manage_quiet_join_neednot_confirm);
                                addSystemMessageFull(chatType, gid, uid, pinyin, data.baseMsgId, 38, msg);
                                break;
                            default:// 不允许加群
                                msg = isManager ? HiApplication.context.getString(R.string.system_group_manage_quiet_join_manager_no_allow, getDisplayName(uid,
                                    pinyin)) : HiApplication.context.getString(R.string.system_group_manage_quiet_join_close_not_allow);
                                addSystemMessageFull(chatType, gid, uid, pinyin, data.baseMsgId, 39, msg);
                                break;
                        }
                    }
                    // 隐迹退群
                    if (changedProps.containsKey("quiet_quit")) {
                        String value = changedProps.get("quiet_quit");
                        values.put("quiet_quit", value);
                        // Only managers see this line. "0" gives the "close" text and subtype 44;
                        // any other value gives "open" and subtype 45.
                        if (GroupMemberLogic.getInstance().isCurrentUserManager(data.gid)) {
                            addSystemMessageFull(chatType, gid, uid, pinyin, data.baseMsgId, value.equals("0") ? 44 : 45, HiApplication.context.getString(value.equals("0")
                                ? R.string.system_group_manage_quiet_quit_close : R.string.system_group_manage_quiet_quit_open, getDisplayName(uid, pinyin)));
                        }
                    }
                    // 群水印
                    if (changedProps.containsKey("water_mark")) {
                        String value = changedProps.get("water_mark");
                        // The notice key water_mark is stored in the watermark column. The
                        // subtype, 42 for "1" and 43 otherwise, does not depend on the role; only
                        // the text does.
                        values.put("watermark", value);
                        String msg = "";
                        if (GroupMemberLogic.getInstance().isCurrentUserManager(data.gid)) {
                            if (value.equals("1")) {
                                msg = HiApplication.context.getString(R.string.system_group_manage_watermark_manager_open, getDisplayName(uid, pinyin));
                            } else {
                                msg = HiApplication.context.getString(R.string.system_group_manage_watermark_manager_close, getDisplayName(uid, pinyin));
                            }
                        } else {
                            if (value.equals("1")) {
                                msg = HiApplication.context.getString(R.string.system_group_manage_watermark_open);
                            } else {
                                msg = HiApplication.context.getString(R.string.system_group_manage_watermark_close);
                            }
                        }
                        addSystemMessageFull(chatType, gid, uid, pinyin, data.baseMsgId, value.equals("1") ? 42 : 43, msg);
                    }

                    // 群邮件
                    if (changedProps.containsKey("email_ability")) {
                        String value = changedProps.get("email_ability");
                        values.put("email_ability", value);
                        String msg = "";
                        if (GroupMemberLogic.getInstance().isCurrentUserManager(data.gid)) {
                            if (value.equals("1")) {
                                msg = HiApplication.context.getString(R.string.system_group_manage_email_manager_open, getDisplayName(uid, pinyin));
                            } else {
                                msg = HiApplication.context.getString(R.string.system_group_manage_email_manager_close, getDisplayName(uid, pinyin));
                            }
                        } else {
                            if (value.equals("1")) {
                                msg = HiApplication.context.getString(R.string.system_group_manage_email_open);
                            } else {
                                msg = HiApplication.context.getString(R.string.system_group_manage_email_close);
                            }
                        }
                        // Unlike the other toggles, both the on and off email lines use the same
                        // subtype, 64.
                        addSystemMessageFull(chatType, gid, uid, pinyin, data.baseMsgId, 64, msg);
                    }

                    // 写入数据库
                    GroupLogic.getInstance().updateGroup(values, gid);
                    Bundle bundle = new Bundle();
                    bundle.putLong("friend_id", gid);
                    bundle.putInt("is_get_info", 1);
                    UIEvent.getInstance().sendBundleEvent(4113, bundle);

                    // Only name and head changes go to the global search record. Other attributes
                    // change nothing there, and no call is made when neither changed.
                    Map<String, String> param = new HashMap<>();
                    if (values.containsKey("group_name")) {
                        param.put("group_name", values.getAsString("group_name"));
                    }
                    if (values.containsKey("head")) {
                        param.put("head", values.getAsString("head"));
                    }

                    if (!param.isEmpty()) {
                        GlobalSearchLogic.getInstance().updateRecordAsync(chatType, gid, param);
                    }
                }
            }
        }
    }

    /**
     * Returns the "you" string for the current user. For anyone else it returns the contact's
     * display name when the contact is known, or the passed lid or pinyin unchanged, which may be
     * empty or null.
     */
    String getDisplayName(long uid, String pinyin) {
        String name = HiApplication.context.getString(R.string.display_name_prefix_you);
        if (uid != AccountManager.getInstance().getCurrentImid()) {
            Contact2 contact = ContactManager3.getInstance().getContact(uid);
            name = contact != null ? contact.getDisplayName() : pinyin;
        }
        return name;
    }

    /**
     * A disband deletes the group row, its messages and its conversation through removeGroupLocal.
     * A self-quit only marks the group invalid.
     */
    private void processDisbandNotify(GroupDisbandNotifyResponse data) {
        long gid = data.gid;
        removeGroupLocal(data.gid, data.chatType);
        GlobalSearchLogic.getInstance().deleteRecordAsync(data.chatType, data.gid);
        VerifyBoxLogic.getInstance().refreshIfVisible();
        UIEvent.getInstance().sendFriendIdEvent(16409, gid);
        ContactLogic.getInstance().clearSearchCaches();
        UIEvent.getInstance().sendEvent(12397);
    }

    public void processJoinAckNotify(final GroupSysMsgJoinAckNotifyResponse ackNotify) {
        Bundle bundle = new Bundle();
        bundle.putLong("friend_id", ackNotify.gid);
        bundle.putBoolean("need_refresh_member", true);
        UIEvent.getInstance().sendBundleEvent(4113, bundle);
        // The condition reduces to: the applicant is the current user, or the current user manages
        // the group. Only then is the verify box refreshed.
        if (ackNotify.applicant.longValue() == AccountManager.getInstance().getCurrentImid()
            || (ackNotify.applicant.longValue() != AccountManager.getInstance().getCurrentImid()
            && GroupMemberLogic.getInstance().isMemberManager(ackNotify.gid, AccountManager.getInstance().getCurrentImid()))) {
            VerifyBoxLogic.getInstance().refreshIfVisible();
        }

        // Only an accepted join (agree 1) fetches group info again and writes the joined line
        // (subtype 56). A rejection only triggers the member refresh above.
        if (ackNotify.agree == 1) {
            GroupLogic.getInstance().requestGroupInfo("GroupLogic::processJoinAckNotify", ackNotify.gid);
            String name = getDisplayName(ackNotify.applicant.longValue(), ackNotify.lid);
            String aioMessage = HiApplication.context.getString(R.string.face_to_face_create_join_sys_msg_display_name, name, "");
            addSystemMessageFull(ackNotify.chatType, ackNotify.gid, ackNotify.applicant.longValue(), ackNotify.lid, ackNotify.baseMsgId, 56, aioMessage);
        }
    }

    private void processTransferNotify(final GroupTransferNotifyResponse data) {
        // The verify box is refreshed on the calling thread. The database writes and the message
        // run later on a TaskExecutor thread.
        if (data.acceptor == AccountManager.getInstance().getCurrentImid()) {
            VerifyBoxLogic.getInstance().refreshIfVisible();
        }
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Group group = getGroup(data.gid);
                if (group != null) {
                    // baseId holds the owner's id here, just as processGroupCreateResponse puts
                    // the creator's id in it.
                    group.baseId = data.acceptor;

                    GroupDBUtil.getInstance().saveGroup(group, group.id);
                }
                GroupMemberLogic.getInstance().setGroupOwner(data.gid, data.acceptor);

                //显示被转让的消息
                addSystemMessageWithMsgId(data.chatType, data.gid, data.acceptor, data.baseMsgId, 10, HiApplication.context.getString(R.string.system_group_new_owner, getDisplayName(data.acceptor, "")));
                Bundle bundle = new Bundle();
                bundle.putLong("friend_id", data.gid);
                bundle.putBoolean("need_refresh_member", true);
                UIEvent.getInstance().sendBundleEvent(4113, bundle);
            }
        });
    }

    /**
     * On code 200, deleted groups are removed, the remaining groups are sorted and saved, details
     * are requested for the most recent ones, and the list timestamp is stored. The next refresh
     * is scheduled with id 6 for every code, so a failed fetch does not stop the cycle.
     */
    void processGroupGetListResponse(GroupGetListResponse response) {
        if (response.code == 200) {
            // process deleted groups
            if (response.deletedGroups != null) {
                LogUtil.d("GroupLogic", "processGroupGetListResponse::delete->" + response.deletedGroups.size());
                GroupDBUtil.getInstance().deleteGroups(response.deletedGroups);
            }
            // 当前用户加入的群
            List<Group> groups = response.groups;
            if (groups != null && !groups.isEmpty()) {
                // 按照时间倒序排序
                Collections.sort(groups, new Comparator<Group>() {
                    @Override
                    public int compare(Group lhs, Group rhs) {
                        // Sorts by extraTime, newest first. Arguments are swapped into
                        // Long.compare, so extraTime 5, 9, 7 become 9, 7, 5.
                        return Long.compare(rhs.extraTime, lhs.extraTime);
                    }
                });
                LogUtil.d("GroupLogic", "processGroupGetListResponse::" + response.groups.size());
                GroupDBUtil.getInstance().updateOrInsertGroups(groups);

                fetchRecentGroupInfos(groups);
            }
            LogUtil.d("GroupLogic", "processGroupGetListResponse::timestamp->" + response.timestamp);
            PreferenceUtil.saveGroupListTimestamp(response.timestamp);
        }
        RequestScheduler.getInstance().schedule(6, getRefreshTask(), ServerTimeLogic.getInstance().getServerTime());
        LogUtil.d("GroupLogic", "processGroupGetListResponse:: end");
    }

    /**
     * Relies on the list already being sorted newest first. Example: 230 groups give the 100
     * newest, sent as two batches of 50 for schemes and two for details. The sublist is copied, so
     * the two request loops read a stable list.
     */
    private void fetchRecentGroupInfos(List<Group> groups) {
        // 取最近的100个群
        int pageSize = groups.size() > 100 ? 100 : groups.size();
        List<Group> groupVector = new ArrayList<>(groups.subList(0, pageSize));

        // 去拉取群助手的信息
        fetchMsgSchemes(groupVector);

        // 批量获取群信息，以便获取corpId
        batchGetGroupInfos(groupVector);
    }

    // 获取群助手属性
    private void fetchMsgSchemes(List<Group> groups) {
        List<Long> groupIds = new ArrayList<>();
        for (Group group : groups) {
            groupIds.add(group.id);
        }

        int groupSize = groupIds.size();
        // This is a ceiling division. 100 ids give 2 requests of 50; 73 ids give 2 requests, of 50
        // and 23; an empty list sends nothing.
        int requestTimes = groupSize / 50;
        if (groupSize % 50 > 0) {
            requestTimes += 1;
        }

        for (int i = 0; i < requestTimes; i++) {
            int startIndex = i * 50;
            int endPosition = (i + 1) * 50;
            if (endPosition > groupSize) {
                endPosition = groupSize;
            }

            GroupBatchGetMsgSchemeCommand batchGetMsgSchemeCommand = new GroupBatchGetMsgSchemeCommand(groupIds.subList(startIndex, endPosition));
            NetworkManager.getInstance().send(batchGetMsgSchemeCommand);
        }
    }

    // 批量获取群信息，以便获取corpId
    private void batchGetGroupInfos(List<Group> groups) {
        int groupSize = groups.size();
        int requestTimes = groupSize / 50;
        if (groupSize % 50 > 0) {
            requestTimes += 1;
        }

        for (int i = 0; i < requestTimes; i++) {
            int startIndex = i * 50;
            int endPosition = (i + 1) * 50;
            if (endPosition > groupSize) {
                endPosition = groupSize;
            }

            LogUtil.w("GroupLogic", "batch_get from:getLastActiveGroupInfos");
            // Level 0, the same level requestGroupInfo uses. Each request carries at most 50
            // groups.
            GroupBatchGetCommand batchGetGroupCommand = new GroupBatchGetCommand(0, groups.subList(startIndex, endPosition));
            NetworkManager.getInstance().send(batchGetGroupCommand);
        }
    }

    /**
     * Success needs code 200 or 230 and a positive gid. A local stub is inserted only when the
     * database has no row yet: the group, with the current user as owner, and that user as a
     * member with sortFlag 2.
     */
    void processGroupCreateResponse(GroupCreateResponse data) {
        if ((data.code == 200 || data.code == 230) && data.getGid() > 0) {
            if (GroupDBUtil.getInstance().get(data.getGid()) == null) {
                Group group = new Group();
                group.id = data.getGid();
                group.name = data.name;
                group.baseId = AccountManager.getInstance().getCurrentImid();
                GroupDBUtil.getInstance().insert(group);

                GroupMember groupMember = new GroupMember();
                groupMember.orderTag = AccountManager.getInstance().getCurrentImid();
                groupMember.groupId = data.getGid();
                groupMember.sortFlag = 2;
                GroupMemberDBUtil.getInstance().insert(groupMember);
            }
            // The stub counts no members: the group's own info brings them (as after a face-to-face create).
            requestGroupInfo("GroupLogic::processGroupCreateResponse", data.getGid());

            // Reports failed members, or starts batched adds, using the member list parked under
            // this answer's seq by sendCreateCommand.
            processCreatedMembers(data);

            Bundle bundle = new Bundle();
            bundle.putLong("group_id", data.getGid());
            bundle.putInt("chat_type", 2);
            // The create-success event carries the code, the group id and a bundle with chat type
            // 2. Failures get event 4125 with the code and change no local data.
            UIEvent.getInstance().sendToHandlers(4124, data.code, 0, data.getGid(), bundle);
        } else {
            UIEvent.getInstance().sendEventWithArg(4125, data.code);
        }
    }

    /**
     * Up to 50 members were sent inside the create command, and this answer's members are the ones
     * that failed, reported in one grey line. With more than 50, the create was sent without
     * members, so they are added now in batches of 50, and the full list is parked under the group
     * id, cast to int, for processAddMemberResponse to count against.
     */
    void processCreatedMembers(GroupCreateResponse data) {
        long key = data.getGid();
        // Process members
        List<GroupMember> members = pendingMemberAdds.get(data.seq.intValue());
        pendingMemberAdds.remove(data.seq);
        // Members who are not added.
        if (members.size() <= 50) {
            int fc = data.members.size();
            if (fc > 0) {
                String msgCount = joinMemberNames(data.members);
                String failure = HiApplication.context.getString(R.string.group_add_member_failure_num_tips, fc);
                if (fc == 1) { // 1个成员 先省略操作
                    failure = "";
                }
                String message = HiApplication.context.getString(R.string.group_add_member_failure_aio, msgCount, failure);
                addSystemMessage(0, key, 0, 14, message);
            }
        } else { // 需要分批再去请求添加群成员
            String message = HiApplication.context.getString(R.string.group_add_member_too_many_members);
            addSystemMessage(0, key, 0, 52, message);

            pendingMemberAdds.put((int) key, members);
            // Batch count is the ceiling of size / 50. Example: 120 members give 3 batches
            // covering indexes 0–50, 50–100 and 100–120; the last batch ends at the list size.
            int fullIterations = members.size() / 50;
            if (members.size() % 50 != 0) {
                fullIterations += 1;
            }

            for (int i = 1; i <= fullIterations; ++i) {//分批建群
                int endIndex = i == fullIterations ? members.size() : i * 50;
                GroupMemberLogic.getInstance().addMembersRequest(key, members.subList((i
                    - 1) * 50, endIndex));
            }
        }
    }

    /**
     * The request is found by the response seq, and the scheme is written only if it is found.
     * Responses other than 200 drop their entry without writing.
     */
    void processSetMsgSchemeResponse(GroupSetMsgSchemeCommand baseCommand, TextContentResponse data) {
        if (data.code == 200) {
            GroupSetMsgSchemeCommand request = schemeRequests.get(data.seq);
            schemeRequests.remove(data.seq);

            Bundle bundle = null;
            if (request != null) {
                GroupDBUtil.getInstance().updateScheme(request.gid, request.scheme);
                bundle = new Bundle();
                bundle.putLong("friend_id", request.gid);
            }

            // The refresh event goes out only when no other scheme request is still pending, so a
            // burst of changes gives one refresh. When this answer matched a request, the bundle
            // names that group.
            if (schemeRequests.size() == 0) {
                if (bundle != null) {
                    UIEvent.getInstance().sendToHandlers(4113, 0, 0, null, bundle);
                } else {
                    UIEvent.getInstance().sendEvent(4113);
                }
            }

            // Sent on every successful answer, even one whose seq matched nothing.
            UIEvent.getInstance().sendEvent(66047);
            HiApplication.getEventBus().post(new AppUnreadChangeEvent());
        } else {
            schemeRequests.remove(data.seq);
            ToastUtil.showToast(R.string.group_scheme_setting_failed);
        }
    }

    /**
     * notifyType 1 with a positive group id is the face-to-face path: insert a stub if the group
     * is missing, write the create line (47) and, when a local name is known, the face-to-face
     * line (26). Otherwise the path splits on who created the group. Group info is fetched at the
     * end if the group is still not cached.
     */
    public void processGroupCreateNotify(final GroupCreateNotifyResponse data) {
        final List<GroupMember> extraMembers = data.extraMembers;
        final List<GroupMember> members = data.members;

        String name = getDisplayName(data.creatorImid, data.creatorLid);
        // extraMembers feeds every names text in this method. An empty list gives an empty string.
        final String memberNames = joinMemberNames(extraMembers);

        if (data.groupId > 0 && data.notifyType == 1) {
            if (getGroup(data.groupId) == null) {
                Group group = new Group();
                group.id = data.groupId;
                group.name = data.groupName;
                group.type = data.chatType;
                group.baseId = data.creatorImid;
                GroupDBUtil.getInstance().insert(group);
            }

            addSystemMessageFull(data.chatType, data.groupId, data.creatorImid, data.creatorLid, 0, 47, HiApplication.context.getString(R.string.system_group_create, getDisplayName(data.creatorImid, data.creatorLid)));
            String mMyName = FaceToFaceGroupLogic.myName;
            int mAmount = PreferenceUtil.getFaceToFaceMemberAmount();
            if (StringUtils2.isNotEmpty(mMyName)) {
                addSystemMessageWithMsgId(data.chatType, data.groupId, AccountManager.getInstance().getCurrentImid(), data.msgKeyOne, 26, HiApplication.context.getString(R.string.face_to_face_create_group_sys_msg, mMyName, mAmount));
            }
        } else {
            if (data.creatorImid != AccountManager.getInstance().getCurrentImid()) {// 由其他人发起加群通知
                // 展示快速建群的通知
                if (data.quickCreate) {
                    String message = HiApplication.context.getString(R.string.quick_create_group_success_notify, name);
                    addSystemMessageFull(data.chatType, data.groupId, data.creatorImid, data.creatorLid, 0, 63, message);
                }

                // If the current user is in members, one line (subtype 62) names the creator and
                // the extraMembers names; break stops after the first match.
                for (GroupMember highlightMember : members) {
                    if (highlightMember.orderTag == AccountManager.getInstance().getCurrentImid()) {
                        String message = HiApplication.context.getString(R.string.add_group_member_add_others, name, memberNames);
                        addSystemMessageFull(data.chatType, data.groupId, data.creatorImid, data.creatorLid, 0, 62, message);
                        break;
                    }
                }
                // 如果有自己的话，在给自己显示提示
                for (GroupMember member : extraMembers) {
                    if (member.orderTag == AccountManager.getInstance().getCurrentImid()) {
                        String message = HiApplication.context.getString(R.string.add_group_member_add_me, name);
                        addSystemMessageFull(data.chatType, data.groupId, data.creatorImid, data.creatorLid, data.msgKeyOne, 62, message);
                        break;
                    }
                }
            } else {// 自己发起的建群通知
                addSystemMessageFull(data.chatType, data.groupId, data.creatorImid, data.creatorLid, 0, 47, HiApplication.context.getString(R.string.system_group_create, getDisplayName(data.creatorImid, data.creatorLid)));
                // For the creator, the extraMembers count drives the "create succeeded, some not
                // added" line (subtype 46). As elsewhere, the count text is blanked when only one
                // member is involved.
                int cfc = extraMembers.size();
                if (cfc > 0) {
                    String failure = HiApplication.context.getString(R.string.group_add_member_failure_num_tips, cfc);
                    if (cfc == 1) { // 1个成员 先省略操作
                        failure = "";
                    }
                    String message = HiApplication.context.getString(R.string.create_group_success_manage_notify, memberNames, failure);
                    addSystemMessageFull(data.chatType, data.groupId, data.creatorImid, data.creatorLid, data.msgKeyOne, 46, message);
                }
            }
        }
        // Checks the cache, not the database, so a stub inserted above by this method does not on
        // its own stop the info request.
        if (data.groupId > 0 && findGroup(data.groupId) == null) {
            requestGroupInfo("GroupLogic::processGroupCreateNotify", data.groupId);
        }
    }

    /**
     * 拼接成员的昵称列表
     */
    String joinMemberNames(List<GroupMember> members) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < members.size(); i++) {
            String name = members.get(i).pinyin;
            Contact2 contact = ContactManager3.getInstance().getContact(members.get(i).orderTag);
            if (contact != null) {
                name = contact.getDisplayName();
            }

            if (i != 0) {
                sb.append("、").append(name);
            } else {
                sb.append(name);
            }
        }
        return sb.toString();
    }

    void processGroupBatchGetResponse(GroupBatchGetResponse data) {
        final List<Group> groups = data.groups;
        if (data.code == 200) {
            // Groups are merged at the level the request used, then their member lists are synced,
            // both before any UI event.
            List<?> updateRows = GroupDBUtil.getInstance().mergeGroups(data.level, groups);
            GroupMemberDBUtil.getInstance().syncGroupMembers(groups);
            LogUtil.w("GroupLogic", "processGroupBatchGetResponse::final group size:" + updateRows.size());

            Bundle bundle = new Bundle();
            // A single-group answer also sends that group object with event 131078 and names it in
            // the refresh bundle. Multi-group answers carry only the seq, which lets requesters
            // match the answer to their own request.
            if (groups.size() == 1) {
                bundle.putLong("friend_id", groups.get(0).id);
                UIEvent.getInstance().sendToHandlers(131078, 0, 0, groups.get(0), null);
            }
            bundle.putInt("seq", data.seq);
            UIEvent.getInstance().sendBundleEvent(4113, bundle);
            UIEvent.getInstance().sendEvent(4122);
        }
    }

    /**
     * @param response        群消息提醒模式等返回
     * @param batchGetCommand batchGetCommand
     */
    private void processBatchGetMsgSchemeResponse(GroupBatchGetMsgSchemeResponse response, GroupBatchGetMsgSchemeCommand batchGetCommand) {
        if (response != null && response.code == 200) {
            List<Group> groups = GroupDBUtil.getInstance().updateSchemes(response.groups);
            Bundle bundle = new Bundle();
            // Tells a single-group detail request from a batch by the id count of the command that
            // produced the answer. Only batches update conversations, and only for groups the
            // database update returned.
            if (batchGetCommand.groupIds.size() == 1) {  // 如果请求中只有一个群ID，那么说明是单独请求某一个群详情
                bundle.putLong("friend_id", batchGetCommand.groupIds.get(0));
                UIEvent.getInstance().sendBundleEvent(4113, bundle);
            } else {
                if (groups.size() > 0) {// 设置群助手需要刷新其他会话
                    ConversationLogic.getInstance().onGroupsUpdated(groups);
                }
                bundle.putInt("seq", response.seq);
                UIEvent.getInstance().sendBundleEvent(4113, bundle);
            }
        }
    }

    /**
     * operate appears only in the log. The return value is whatever NetworkManager.send returns
     * for the level-0 fetch.
     */
    public int requestGroupInfo(String operate, long gid) {
        LogUtil.w("GroupLogic", "batch_get from->" + operate);
        return batchGetGroup(0, gid);
    }

    /**
     * Level 1, the same level processAddMemberAckNotify uses through batchGetGroup.
     */
    public int fetchGroupsByList(List<Group> groups) {
        return NetworkManager.getInstance().send(new GroupBatchGetCommand(1, groups));
    }

    private int batchGetGroup(int level, long gid) {
        List<Group> groups = new ArrayList<>();
        // A cached group is sent as is, with its own timestamp. An unknown id is sent as a bare
        // group with timestamp 0.
        Group group = findGroup(gid);
        if (group == null) {
            group = new Group();
            group.id = gid;
            group.timestamp = 0;
        }
        groups.add(group);
        return NetworkManager.getInstance().send(new GroupBatchGetCommand(level, groups));
    }

    public int requestGroupInfoById(long gid) {
        List<Group> groups = new ArrayList<>();
        // Reads the cache with includeLocal true, where batchGetGroup uses findGroup, which passes
        // false.
        Group group = getGroupCache(gid);
        if (group == null) {
            group = new Group();
            group.id = gid;
            group.timestamp = 0;
        }
        groups.add(group);
        return NetworkManager.getInstance().send(new GroupBatchGetCommand(0, groups));
    }

    /**
     * getGroup, getGroupLocal and findGroup all read GroupCache with false; only getGroupCache and
     * getGroupInternal can pass true.
     */
    public Group getGroupCache(long gid) {
        return GroupCache.getInstance().getGroup(gid, true);
    }

    public Group getGroup(long groupId) {
        return findGroup(groupId);
    }

    public Group getGroupLocal(long gid) {
        return GroupCache.getInstance().getGroup(gid, false);
    }

    public Group getGroupInternal(long groupId, boolean includeLocal) {
        return GroupCache.getInstance().getGroup(groupId, includeLocal);
    }

    public Group findGroup(long groupId) {
        return GroupCache.getInstance().getGroup(groupId, false);
    }

    public static int getGroupScheme(long groupId) {
        Group group = GroupCache.getInstance().getGroup(groupId, false);
        // A group not in the cache counts as scheme 1. getLocalGroupScheme below reads the same
        // way.
        return group != null ? group.scheme : 1;
    }

    public static int getLocalGroupScheme(long groupId) {
        Group group = GroupCache.getInstance().getGroup(groupId, false);
        return group != null ? group.scheme : 1;
    }

    public Group getGroupFromDb(long groupId) {
        GroupDBUtil groupDBUtil = GroupDBUtil.getInstance();
        // Returns null when the database helper is not available.
        return groupDBUtil == null ? null : groupDBUtil.get(groupId);
    }

    /**
     * Writes the partial columns by _id, then reads the whole row back and puts it into
     * GroupCache, so cache readers see the same values as the table.
     */
    private void updateGroup(ContentValues contentValues, long gid) {
        String where = "_id=?";
        GroupDBUtil.getInstance().update(contentValues, where, new String[]{String.valueOf(gid)});
        Group group = GroupDBUtil.getInstance().get(gid);
        GroupCache.getInstance().putGroup(group);
    }

    @Override
    public void onTimeout(final BaseCommand3 baseCommand) {
        if (baseCommand instanceof GroupTransferCommand) {
            UIEvent.getInstance().sendEvent(66041);
        } else if (baseCommand instanceof VerifyCodeCommand) {
            if (((VerifyCodeCommand) baseCommand).verifyCodeType == VerifyCodeType.VerifyCodeTransferGroup) {// 转让群的命令超时，发送重新尝试的命令
                UIEvent.getInstance().sendEvent(66041);
            }
        } else if (baseCommand instanceof GroupSetInfoCommand) {
            GroupSetInfoCommand data = (GroupSetInfoCommand) baseCommand;
            if (data.getKey() == 1
                || data.getKey() == 2
                || data.getKey() == 3) {
                HiApplication.getEventBus().post(new PersonalDataEditTimeoutEvent());
            } else {
                ToastUtil.showToast(R.string.chat_net_fail);
            }
        } else if (baseCommand instanceof GroupSetPersonalCommand) {
            ToastUtil.showToast(R.string.chat_net_fail);
        } else if (baseCommand instanceof GroupSetMsgSchemeCommand) {
            // A timed-out scheme request drops its seq entry, so a late answer will find nothing
            // to write.
            schemeRequests.remove(((GroupSetMsgSchemeCommand) baseCommand).seq);
            ToastUtil.showToast(R.string.chat_net_fail);
            UIEvent.getInstance().sendEvent(4161);
        }
    }

    @Override
    public List<String> getCommandNames() {
        List<String> commands = new ArrayList<>();
        commands.add(VerifyCodeCommand.getCommandName());
        commands.add(GroupCreateCommand.getAction());
        commands.add(GroupCreateCommand.getNotifyAction());
        commands.add(GroupBatchGetCommand.getCommandName());
        commands.add(GroupSetPersonalCommand.getAction());
        commands.add(GroupSetPersonalCommand.getPersonalNotifyAction());
        commands.add(GroupSetMsgSchemeCommand.getAction());
        commands.add(GroupDisbandCommand.getAction());
        commands.add(GroupGetListCommand.getAction());
        commands.add(GroupBatchGetMsgSchemeCommand.getCommandName());
        commands.add(GroupCreateCommand.getNotifyAction());
        commands.add(GroupJoinCommand.getNotifyAction());
        commands.add(GroupJoinAckCommand.getNotifyAction());
        commands.add(GroupDeleteMemberCommand.getNotifyAction());
        commands.add(GroupAddManagerCommand.getNotifyAction());
        commands.add(GroupDeleteManagerCommand.getNotifyAction());
        commands.add(GroupTransferCommand.getAction());
        commands.add(GroupTransferCommand.getNotifyAction());
        commands.add(GroupDisbandCommand.getNotifyAction());
        commands.add(GroupAddMemberCommand.getCommandName());
        commands.add(GroupAddMemberCommand.getNotifyName());
        commands.add(GroupSetInfoCommand.getAction());
        commands.add(GroupSetInfoCommand.getNotifyAction());
        commands.add(GroupSetPersonalCommand.getPersonalNotifyAction());
        commands.add(GroupQuitCommand.getNotifyAction());
        commands.add(GroupAddMemberAckCommand.getCommandName());
        commands.add(GroupAddMemberAckCommand.getNotifyName());
        return commands;
    }

    public BaseGroupCommand updateGroupName(long gid, String name) {
        GroupSetInfoCommand command = new GroupSetInfoCommand(gid,
                3, name);
        command.setTimeout(5000);
        NetworkManager.getInstance().send(command, this);
        return command;
    }

    public BaseGroupCommand updateGroupIntroduction(long gid, String desc) {
        GroupSetInfoCommand command = new GroupSetInfoCommand(gid,
                2, desc);
        command.setTimeout(5000);
        NetworkManager.getInstance().send(command, this);
        return command;
    }

    public BaseGroupCommand updateGroupAnnouncement(final long gid, String bulletin) {
        GroupSetInfoCommand command = new GroupSetInfoCommand(gid,
                1, bulletin);
        command.setTimeout(5000);
        NetworkManager.getInstance().send(command, this);
        return command;
    }

    public BaseGroupCommand requestSetGroupManageMode(long gid, boolean managersOnly) {
        // Boolean settings travel as the strings "1" and "0", the same values processSetInfoNotify
        // compares against when the change is echoed back.
        GroupSetInfoCommand command = new GroupSetInfoCommand(gid, 16, ((managersOnly) ? "1" : "0"));
        command.setTimeout(5000);
        NetworkManager.getInstance().send(command, this);
        return command;
    }

    public BaseGroupCommand requestSetGroupAtAll(long gid, boolean atAll) {
        GroupSetInfoCommand command = new GroupSetInfoCommand(gid, 17, ((atAll) ? "1" :
            "0"));
        command.setTimeout(5000);
        NetworkManager.getInstance().send(command, this);
        return command;
    }

    public void sendGroupSettingNoAckEmail(long gid, boolean emailEnabled) {
        // Sent with plain send and no explicit timeout, unlike the setters above. The same applies
        // to sendGroupSettingNoAckQuiet and sendGroupSettingNoAckWatermark.
        GroupSetInfoCommand command = new GroupSetInfoCommand(gid, 20, ((emailEnabled) ? "1" : "0"));
        NetworkManager.getInstance().send(command);
    }

    public BaseGroupCommand requestSetGroupLevel(long gid, int level) {
        // The level is sent as its decimal string. processSetInfoNotify's friendly_level handling
        // reads 2 and 3 as specific modes and any other value as "not allowed".
        GroupSetInfoCommand command = new GroupSetInfoCommand(gid, 8, level + "");
        command.setTimeout(5000);
        NetworkManager.getInstance().send(command, this);
        return command;
    }

    public BaseGroupCommand requestSetGroupSearch(long gid, boolean searchable) {
        GroupSetInfoCommand command = new GroupSetInfoCommand(gid, 18, ((searchable) ? "1" : "0"));
        command.setTimeout(5000);
        NetworkManager.getInstance().send(command, this);
        return command;
    }

    /**
     * The command is returned although it was sent without this object as listener, so the caller
     * gets no timeout callback for it.
     */
    public BaseGroupCommand sendGroupSettingNoAckQuiet(long gid, boolean quietQuit) {
        GroupSetInfoCommand command = new GroupSetInfoCommand(gid, 6, ((quietQuit) ? "1" : "0"));
        NetworkManager.getInstance().send(command);

        return command;
    }

    public void sendGroupSettingNoAckWatermark(long gid, boolean showWatermark) {
        GroupSetInfoCommand command = new GroupSetInfoCommand(gid, 7, ((showWatermark) ? "1" : "0"));
        NetworkManager.getInstance().send(command);
    }

    // 我的群昵称
    public BaseGroupCommand updateGroupRemark(long gid, String nickName) {
        // Sent with no listener or timeout, and no local row is changed here.
        GroupSetPersonalCommand command = new GroupSetPersonalCommand(gid, nickName);
        NetworkManager.getInstance().send(command);
        return command;
    }

    // 设置群消息提醒模式
    public void requestSetGroupScheme(long gid, int chatType, int scheme) {
        // When offline nothing is sent, nothing is recorded and the caller gets no feedback.
        if (HiApplication.isOnline()) {
            GroupSetMsgSchemeCommand command1 = new GroupSetMsgSchemeCommand(gid, chatType, scheme);
            // The seq is the key that processSetMsgSchemeResponse looks up; kept before sending,
            // as the answer may come back before send returns.
            schemeRequests.put(command1.seq, command1);
            NetworkManager.getInstance().send(command1);
        }
    }

    public void requestSetGroupSchemeWithFlag(final long groupId, final int chatType, final boolean accept) {

        if (HiApplication.isOnline()) {
            // accept selects scheme 1 (receive); otherwise scheme 3 is sent.
            if (accept) {
                GroupSetMsgSchemeCommand command = new GroupSetMsgSchemeCommand(groupId, chatType, 1);
                schemeRequests.put(command.seq, command);
                NetworkManager.getInstance().send(command);
            } else {
                GroupSetMsgSchemeCommand command = new GroupSetMsgSchemeCommand(groupId, chatType, 3);
                schemeRequests.put(command.seq, command);
                NetworkManager.getInstance().send(command);
            }
        }
    }

    /**
     * Unlike fetchMsgSchemes, the ids go in one command with no split into batches of 50. With
     * exactly one group, the answer is handled as a single-group detail request.
     */
    public int batchGetMsgSchemes(List<Group> groups) {
        List<Long> groupIds = new ArrayList<>();
        for (Group group : groups) {
            groupIds.add(group.id);
        }
        GroupBatchGetMsgSchemeCommand command = new GroupBatchGetMsgSchemeCommand(groupIds);
        return NetworkManager.getInstance().send(command);
    }

    public void disbandGroup(long gid) {
        // Sent only when connected, with no local change. Local removal happens when the disband
        // notice reaches processDisbandNotify.
        if (NetworkUtil.isConnected()) {
            GroupDisbandCommand cmd = new GroupDisbandCommand(gid);
            NetworkManager.getInstance().send(cmd);
        }
    }

    void applyCorpIds(LongSparseArray<List<Integer>> corpIds) {
        // A null or empty map writes nothing.
        if (corpIds != null && corpIds.size() != 0) {
            GroupDBUtil.getInstance().updateWatermarks(corpIds);
        }
    }

    // 获取企业corpId的联系人队列
    public void refreshCorpIds(List<Group> groups) {
        // Does nothing when there is no connection.
        if (NetworkUtil.isConnected()) {
            requestCorpIds(groups);
        }
    }

    /**
     * Type 2 counts as a group and any other type as a topic, so at most two HTTP requests go out.
     * Only the ids are sent; the corp ids stored alongside them are not read.
     */
    private void requestCorpIds(List<Group> groups) {
        LongSparseArray<Integer> corpGroups = new LongSparseArray<>();
        LongSparseArray<Integer> corpTopics = new LongSparseArray<>();

        for (Group group : groups) {
            if (group.type == 2) {
                corpGroups.put(group.id, group.corpId);
            } else {
                corpTopics.put(group.id, group.corpId);
            }
        }

        if (corpGroups.size() > 0) {
            getCorpIdsFromNet(corpIdCallback, 2, corpGroups);
        }
        if (corpTopics.size() > 0) {
            getCorpIdsFromNet(corpIdCallback, 6, corpTopics);
        }
    }

    /**
     * The path is chosen by idType and the current account is appended. The JSON body is {"gids":
     * [...]} for groups or {"topicids": [...]} for topics. Code 0 hands callback one [corpid,
     * water_mark] list per id; every other code is only logged, and HTTP failure only logs.
     */
    void getCorpIdsFromNet(final CorpIdCallback callback, final int idType, LongSparseArray<Integer> corpGroups) {
        LogUtil.i("GroupLogic", "getCorpIdsFromNet");
        String urlPath;
        if (idType == 2) {
            urlPath = "https://corp.example/corporate/get/groupcorpinfo?hi=";
        } else {
            urlPath = "https://corp.example/corporate/get/topiccorpinfo?hi=";
        }
        final String highUrl = urlPath + AccountManager.getInstance().getCurrentUser().account;

        JSONObject params = new JSONObject();
        JSONArray itemArray = new JSONArray();
        try {
            for (int groupIndex = 0; groupIndex < corpGroups.size(); ++groupIndex) {
                itemArray.put(corpGroups.keyAt(groupIndex));
            }
            params.put(idType == 2 ? "gids" : "topicids", itemArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtil.d("GroupLogic", "request params: " + params.toString());

        AsyncHttpClientManager.getInstance().postJsonObjectAsync(highUrl, params, null, new HttpCallback() {
            @Override
            public void receive(String response) {
                try {
                    LogUtil.d("GroupLogic", "response: " + response);
                    JSONObject resObj = new JSONObject(response);
                    int code = (Integer) resObj.get("code");
                    switch (code) {
                        case 0:
                            // 正常处理
                            LongSparseArray<List<Integer>> newGroupCorps = new LongSparseArray<>();
                            JSONArray pinfo = (JSONArray) resObj.get("corpinfo");
                            for (int infoIndex = 0; infoIndex < pinfo.length(); ++infoIndex) {
                                JSONObject item = (JSONObject) pinfo.get(infoIndex);
                                long id;
                                if (idType == 2) {
                                    id = item.getLong("gid");
                                } else {
                                    id = item.getLong("topicid");
                                }
                                int corpId = item.getInt("corpid");
                                int waterMark = item.getInt("water_mark");

                                // Position matters: index 0 holds corpid and index 1 holds
                                // water_mark.
                                List<Integer> corpIds = new ArrayList<>();
                                corpIds.add(corpId);
                                corpIds.add(waterMark);
                                newGroupCorps.put(id, corpIds);
                            }
                            callback.onCorpIdsLoaded(newGroupCorps);
                            break;
                        case 20000: // GROUP_E_FLAG_RETURN_CODE_BDUSS_ERROR :
                            LogUtil.e("GroupLogic", "getCorpIdsFromNet::GROUP_E_FLAG_RETURN_CODE_BDUSS_ERROR");
                            break;
                        case 20001: // GROUP_E_FLAG_RETURN_CODE_PARA_AUTH :
                            LogUtil.e("GroupLogic", "getCorpIdsFromNet::GROUP_E_FLAG_RETURN_CODE_PARA_AUTH");
                            break;
                        case 20002: // GROUP_E_FLAG_RETURN_CODE_REDIS_ERROR :
                            LogUtil.e("GroupLogic", "getCorpIdsFromNet::GROUP_E_FLAG_RETURN_CODE_REDIS_ERROR");
                            break;
                        case 20010: // GROUP_E_FLAG_RETURN_CODE_CORP_AUTH_FAIL:
                            LogUtil.e("GroupLogic", "getCorpIdsFromNet::GROUP_E_FLAG_RETURN_CODE_CORP_AUTH_FAIL ");
                            break;
                        case 20050: // GROUP_E_FLAG_RETURN_CODE_SERVER_ERROR:
                            LogUtil.e("GroupLogic", "getCorpIdsFromNet::GROUP_E_FLAG_RETURN_CODE_SERVER_ERROR");
                            break;
                        default:
                            LogUtil.e("GroupLogic", "getCorpIdsFromNet::其他错误");
                            break;
                    }
                } catch (JSONException e) {
                    LogUtil.e("GroupLogic", "getCorpIdsFromNet", e);
                    e.printStackTrace();
                }
            }

            @Override
            public void fail(int statusCode, String response) {
                LogUtil.e("GroupLogic", "getCorpIdsFromNet::Batch get crop id fail.");
            }
        });
    }

    /**
     * Key 4, with the same 5000 ms timeout and listener as the other info setters.
     */
    public BaseGroupCommand updateGroupHead(long gid, String head) {
        GroupSetInfoCommand command = new GroupSetInfoCommand(gid,
                4, head);
        command.setTimeout(5000);
        NetworkManager.getInstance().send(command, this);
        return command;
    }

    /**
     * Stores the transfer target, then asks for a transfer-type verify code. The code's answer,
     * handled in onResponse, triggers sendTransferCommand with these two values.
     */
    public void startTransfer(long gid, long uid) {
        transferGid = gid;
        transferUid = uid;
        VerifyCodeCommand command = new VerifyCodeCommand(VerifyCodeType.VerifyCodeTransferGroup,
                AccountManager.getInstance().getCurrentImid(),
                AccountManager.getInstance().getCurrentUser().account,
                0,
                0);
        NetworkManager.getInstance().send(command, this);
    }

    /**
     * Returns null without sending when there is no verify answer.
     */
    GroupTransferCommand sendTransferCommand(VerifyResponse verifyResponse) {
        GroupTransferCommand command = null;
        if (verifyResponse != null) {
            command = new GroupTransferCommand(transferGid, transferUid,
                    verifyResponse.verifyId, verifyResponse.verifyToken, verifyResponse.verifyExtra, verifyResponse.verifyCode);
            NetworkManager.getInstance().send(command);
        }
        return command;
    }

    /**
     * Moves the member list from the verify request's seq to the create command's seq, where
     * processCreatedMembers finds it. Example: 30 members go inside the command; 80 go as null and
     * are added later in batches of 50.
     */
    void sendCreateCommand(VerifyResponse verifyResponse) {
        List<GroupMember> members = pendingMemberAdds.get(verifyResponse.seq.intValue());
        pendingMemberAdds.remove(verifyResponse.seq);
        List<GroupMember> commandMembers = members.size() > 50 ? null : members;
        GroupCreateCommand cmd = new GroupCreateCommand(verifyResponse.verifyId,
                verifyResponse.verifyToken, verifyResponse.verifyExtra, verifyResponse.verifyCode, commandMembers,
                createAsCorp ? (int) AccountManager.getInstance().getCorpId() : 0, pendingGroup);
        pendingMemberAdds.put(cmd.seq, members);
        NetworkManager.getInstance().send(cmd);
    }

    /**
     * Scans recent validated groups on a TaskExecutor thread and reports the first one with
     * exactly these members on the UI thread, or null if none matches.
     */
    public void findGroupWithMembers(final List<Long> friendIds, final GroupFoundCallback callback) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                for (Group group : getAllGroups()) {
                    if (hasSameMembers(friendIds, group)) {
                        HiApplication.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(group);
                            }
                        });
                        return;
                    }
                }
                HiApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(null);
                    }
                });
            }
        });
    }

    public interface GroupFoundCallback {
        void onResult(Group group);
    }

    public List<Group> getAllGroups() {
        GroupDBUtil groupDBUtil = GroupDBUtil.getInstance();
        return groupDBUtil != null ? groupDBUtil.getRecentValidatedGroups() : Collections.<Group>emptyList();
    }

    public int getGroupCount() {
        GroupDBUtil groupDBUtil = GroupDBUtil.getInstance();
        return groupDBUtil != null ? groupDBUtil.countValidated() : 0;
    }

    public List<Group> getGroups(int pageSize) {
        GroupDBUtil groupDBUtil = GroupDBUtil.getInstance();
        return groupDBUtil != null ? groupDBUtil.getRecentValidatedGroupsLimit(pageSize) : Collections.<Group>emptyList();
    }

    boolean hasSameMembers(List<Long> friendIds, Group group) {
        // The comparison uses the stored member rows, so it depends on how current the member
        // table is.
        List<Long> memberIds = GroupMemberDBUtil.getInstance().listFriendIds(group.id);
        return sameIdLists(friendIds, memberIds);
    }

    /**
     * Returns true only when both lists are non-empty, have the same size and every id of the
     * first is in the second. Example: [1, 2] against [2, 1] gives true; an empty list gives
     * false.
     */
    private boolean sameIdLists(List<Long> obj1, List<Long> obj2) {
        boolean result = false;
        if (obj1.size() != 0 && obj1.size() == obj2.size()) {
            for (int i = 0; i < obj1.size(); ++i) {
                if (!obj2.contains(obj1.get(i))) {
                    return false;
                } else {
                    result = true;
                }
            }
        }
        return result;
    }

    // 验证码
    VerifyResponse verifyResponse;

    // 验证码对话框
    CustomDialog vCDialog;

    /**
     * Shows nothing unless a verify answer is waiting and the image is non-null. Confirm copies
     * the typed, trimmed code into that answer and sends the create. The refresh link closes the
     * dialog and asks for a new code, which parks the member list again under the new request's
     * seq.
     */
    public void showVerifyDialog(Activity activity, Bitmap img) {
        if (verifyResponse != null && img != null) {
            vCDialog = DialogManager.getInstance().showVerifyCodeDialog(activity, HiApplication.context.getString(R.string.dialog_verifycode_title),
                    HiApplication.context.getString(R.string.dialog_verifycode_msg), null, null, new DialogManager.DialogCallback() {
                        @Override
                        public boolean leftLogic() {
                            if (vCDialog != null) {
                                verifyResponse.verifyCode = vCDialog.verifyCodeEdit.getText().toString().trim();
                                sendCreateCommand(verifyResponse);
                            }
                            return true;
                        }

                        @Override
                        public boolean rightLogic() {
                            return true;
                        }
                    }, new DialogManager.DialogClickListener() {
                        @Override
                        public void onClick() {
                            if (vCDialog != null && vCDialog.isDialogShowing()) {
                                vCDialog.dismiss();
                            }
                            requestCreateVerifyCode();
                        }
                    }, img);
        }
    }

    void requestCreateVerifyCode() {
        VerifyCodeCommand verifyCodeCommand = new VerifyCodeCommand(VerifyCodeType.VerifyCodeCreateGroup,
                AccountManager.getInstance().getCurrentImid(),
                AccountManager.getInstance().getCurrentUser().account,
                0, 0);
        // The member list waits under the verify request's seq until sendCreateCommand moves it;
        // put before sending, as the answer may come back before send returns.
        pendingMemberAdds.put(verifyCodeCommand.seq, buildGroupMembers(selectedContacts));
        NetworkManager.getInstance().send(verifyCodeCommand);
    }

    /**
     * The three values are kept on the instance for the later steps of the chain. Calling it again
     * before the first create finishes replaces them.
     */
    public void createGroup(boolean asCorp, List<ContactsSelectSort> members, Group pendingGrp) {
        createAsCorp = asCorp;
        selectedContacts = members;
        pendingGroup = pendingGrp;
        requestCreateVerifyCode();
    }

    /**
     * The group is created as corporate only when every contact is in the same corp. An empty
     * list, or one that converts to no entries, sends nothing.
     */
    public void createGroup(List<Contact2> contacts) {
        if (!contacts.isEmpty()) {
            createAsCorp = true;
            for (Contact2 contact : contacts) {
                if (!contact.isSameCorp()) {
                    createAsCorp = false;
                    break;
                }
            }
            List<ContactsSelectSort> contactProxy = ContactsSelectGroupLogic.toContactSorts(contacts);
            if (!contactProxy.isEmpty()) {
                createGroup(createAsCorp, contactProxy, null);
            }
        }
    }

    /**
     * orderTag gets the friend id, which the rest of this class uses as the member's user id. The
     * pinyin field gets the nickname, which joinMemberNames uses as a fallback name.
     */
    List<GroupMember> buildGroupMembers(List<ContactsSelectSort> members) {
        List<GroupMember> results = new ArrayList<>();
        for (ContactsSelectSort member : members) {
            GroupMember groupMember = new GroupMember();
            groupMember.orderTag = member.getFriendId();
            groupMember.pinyin = member.getNickname();
            groupMember.displayName = member.getDisplayName();
            groupMember.extraOrder = member.getUpdateTime();
            groupMember.flagE = member.getSortType();
            results.add(groupMember);
        }
        return results;
    }

    /**
     * Wraps addSystemMessageFull with an empty lid and msgKeyOne 0; the topic path then makes its
     * own key from server time.
     */
    public ChatMessage addSystemMessage(int chatType, long groupId, long imId, int type, String body) {
        return addSystemMessageFull(chatType, groupId, imId, "", 0, type, body);
    }

    ChatMessage addSystemMessageWithMsgId(int chatType, long groupId, long imId, long msgKeyOne, int type, String body) {
        return addSystemMessageFull(chatType, groupId, imId, "", msgKeyOne, type, body);
    }

    /**
     * Chat type 0 is resolved from the id: topic (6) or group (2). Group lines are inserted and
     * dispatched as event type 2, and the message is returned. Topic lines go through
     * addTopicSystemMessage, and null is returned. Any other type writes nothing and returns null.
     */
    ChatMessage addSystemMessageFull(int chatType, long groupId, long imId, String lid, long msgKeyOne, int type, String body) {
        ChatMessage cm = null;
        if (chatType == 0) {
            chatType = isTopicId(groupId) ? 6 : 2;
        }

        switch (chatType) {
            case 6:
                addTopicSystemMessage(groupId, imId, lid, type, msgKeyOne, body);
                break;

            case 2:
                cm = ChatMessage.makeSendGroupMessage(imId, lid, groupId, msgKeyOne, body, 1, 2, type, 23, 0);
                long msgId;
                if ((msgId = GroupMessageDBUtil.getInstance().insertReturningId(cm)) > 0) {
                    cm.setMsgId(msgId);

                    MessageBuffer messageBuffer = new MessageBuffer();
                    messageBuffer.setEventType(2);
                    messageBuffer.addMessage(cm);
                    MessageEventCenter.getInstance().dispatch(messageBuffer);
                }

                switch (type) {
                    case 26:
                    case 27:
                    case 46:
                    case 56:
                    case 62:
                        if (findGroup(groupId) != null) {//实体群
                            // The timestamp is the message key shifted right by 20 bits. Example:
                            // key 1000 << 20 = 1048576000 gives 1000. With no key, server time is
                            // used. Only subtypes 26, 27, 46, 56 and 62 in a cached group update
                            // the last active time.
                            long timestamp = (msgKeyOne > 0) ? (msgKeyOne >> 20) : ServerTimeLogic.getInstance().getServerTime();
                            updateLastActiveTime(groupId, timestamp, true);
                        }
                        break;
                    default:
                        break;
                }
                break;

            default:
                break;
        }

        return cm;
    }


    private boolean isTopicId(long topicId) {
        // Ids from 5000000000 up are treated as topics and lower ids as groups.
        return topicId >= 5000000000L;
    }

    private void addTopicSystemMessage(long groupId, long imId, String lid, int type, long msgKeyOne, String body) {
        TopicMessageDBUtil topicDBUtil = TopicMessageDBUtil.getInstance();
        // Skips a line already stored with the same group, key and subtype. When the key is 0,
        // this check runs before a key is generated, so it compares against 0.
        if (topicDBUtil != null && !topicDBUtil.existsByKeyAndType(groupId, msgKeyOne, type)) {
            LogUtil.d("GroupLogic", "processTopicSystemMessage: " + groupId + "|" + imId + "|" + lid + "|" + type + "|" + msgKeyOne + "|" + body + "|" + body);
            long timestamp;
            if (msgKeyOne > 0) {
                timestamp = msgKeyOne >> 20;
            } else {
                timestamp = ServerTimeLogic.getInstance().getServerTime();
                // With no key, one is built from server time shifted left by 20 bits, the reverse
                // of the >> 20 used to read a time back from a key.
                msgKeyOne = timestamp << 20;
            }
            final String fakeTime = Long.valueOf(timestamp).toString();

            final ChatMessage cm = new ChatMessage();
            cm.setGroupId(groupId);
            cm.setOppositeUid(imId);
            cm.setAccount(lid);

            cm.setMsgType(6);
            cm.setSubType(type);
            cm.setMsgCode(23);
            cm.setMsgKeyOne(msgKeyOne);
            cm.setDisplayMsg(body);
            cm.setMsgBody(body);
            cm.setTimeString(fakeTime);

            cm.setReadOrNot(true);
            cm.setInbound(false);
            // A returned id of 0 or less means the insert failed: the message is not broadcast,
            // but the last-active update below still runs.
            long msgId = topicDBUtil.insertReturningId(cm);
            LogUtil.d("GroupLogic", "" + msgId);
            if (msgId > 0) {
                cm.setMsgId(msgId);
                broadcastChatMessage(cm);
            }

            switch (type) {
                case 26:
                case 27:
                case 46:
                case 56:
                case 62:
                    if (findGroup(groupId) != null) {//实体群
                        updateLastActiveTime(groupId, timestamp, true);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * flag picks the event sent after the database write: 12389 when true, 12390 when false.
     */
    public void updateLastActiveTime(long groupId, long timestamp, boolean flag) {
        LogUtil.d("GroupLogic", "updateGroupLastActiveTime:" + timestamp);
        GroupDBUtil groupDBUtil = GroupDBUtil.getInstance();
        if (groupDBUtil != null) {
            groupDBUtil.updateActiveTime(groupId, timestamp);
        }
        if (flag) {
            UIEvent.getInstance().sendEvent(12389);
        } else {
            UIEvent.getInstance().sendEvent(12390);
        }
    }

    private void broadcastChatMessage(@NonNull ChatMessage chatMessage) {
        // Subtype 26 also refreshes the group's details. Every topic line goes out as event type
        // 3, while group lines use type 2 in addSystemMessageFull.
        switch (chatMessage.getSubType()) {
            case 26:
                Bundle bundle = new Bundle();
                bundle.putLong("friend_id", chatMessage.getGroupId());
                UIEvent.getInstance().sendBundleEvent(4113, bundle);
                break;
            default:
                break;
        }

        MessageBuffer messageBuffer = new MessageBuffer();
        messageBuffer.setEventType(3);
        messageBuffer.addMessage(chatMessage);
        MessageEventCenter.getInstance().dispatch(messageBuffer);
    }

    public void showGroupAvatar(final Activity activity, Group group, Boolean privilege) {
        // A restricted group blocks the preview only when the caller is not the GroupInfo screen
        // and has no privilege. Otherwise the preview opens, with has_permission true when
        // privileged or unrestricted. privilege is unboxed, so it must not be null.
        if (!(activity instanceof GroupInfo) && !privilege && group.isRestricted()) {//群头像设置权限
            DialogManager.getInstance().showAlertDialog("", activity.getString(R.string.group_info_no_permission_use), HiApplication.context.getString(R.string
                .ok), new DialogManager.DialogCallback() {
                @Override
                public boolean leftLogic() {
                    return true;
                }

                @Override
                public boolean rightLogic() {
                    return true;
                }
            });
        } else {
            Intent intent = new Intent(activity, AvatarPreview.class);
            intent.putExtra("type", 3);
            intent.putExtra("gid", group.id);
            intent.putExtra("has_permission", privilege || !group.isRestricted());
            activity.startActivity(intent);
        }
    }

    public int getMemberCount(long groupId) {
        Group group = getGroupCache(groupId);
        // Returns 0 for a group the cache does not hold.
        return (group != null) ? group.memberCount : 0;
    }

    public List<ContactsSelectSort> toContactSortList(List<GroupMember> members) {
        List<ContactsSelectSort> target = new ArrayList<>();
        for (GroupMember member : members) {
            // Reads member.friends for every entry, so each member must carry its contact.
            // groupRole 2 marks the owner and 1 marks a manager.
            Contact2 contact = member.friends;
            ContactsSelectSort candidate = new ContactsSelectSort();
            candidate.setDisplayName(contact.getDisplayName());
            candidate.setFriendId(contact.imId);
            candidate.setHeadMd5(contact.headMd5);
            candidate.setSelected(false);
            candidate.setSelectable(true);
            candidate.setRank(contact.rank);
            if (contact.groupRole == 2) {
                candidate.setGroupOwner(true);
            } else if (contact.groupRole == 1) {
                candidate.setGroupManager(true);
            }
            target.add(candidate);
        }
        return target;
    }

    /**
     * Retrieves all validated groups.
     *
     * @return group list.
     */
    public List<Group> queryValidGroups() {
        // Lists validated groups with a non-empty name, most recently active first, then by create
        // time, order name and id.
        return GroupDBUtil.getInstance().queryList("validated=? and (group_name IS NOT NULL and group_name <>'')", new String[]{Integer.toString(1)}, "last_active_time desc,create_time desc,order_name asc,_id desc");
    }

    void refreshGroupCache() {
        GroupCache.getInstance().putGroups(getGroups(groupPageSize));
    }

    int countScheme5Groups() {
        int cnt = 0;
        // Counts validated groups whose scheme is 5. The cursor is closed after its count is read,
        // and a null cursor gives 0.
        Cursor cursor = GroupDBUtil.getInstance().queryColumns(new String[]{"_id"}, "scheme=? and validated=?", new String[]{"5", Integer.toString(1)});
        if (cursor != null) {
            cnt = cursor.getCount();
            BaseDBUtil.closeCursor(cursor);
        }
        return cnt;
    }

    /**
     * Marks the group invalid and removes its conversation if required.
     *
     * @param groupId            group ID.
     * @param chatType           chat type of the conversation.
     * @param removeConversation true to remove the conversation.
     */
    void dismissGroup(long groupId, int chatType, boolean removeConversation) {
        GroupDBUtil groupDBUtil = GroupDBUtil.getInstance();
        if (groupDBUtil != null) {
            // The row stays, marked validated 0, and messages are kept. The refresh event is sent
            // only when the database helper exists.
            groupDBUtil.updateValidated(groupId, 0);
            GroupAppManager.getInstance().removeGroup(groupId);
            Bundle bundle = new Bundle();
            bundle.putLong("friend_id", groupId);
            UIEvent.getInstance().sendBundleEvent(4113, bundle);
        }

        if (removeConversation) {
            ConversationManager conversationManager = ConversationManager.getInstance();
            if (conversationManager != null) {
                conversationManager.delete(groupId, chatType);
                UIEvent.getInstance().sendEvent(53);
            }
        }
    }

    /**
     * Removes the group row, its apps, every message whose owner is this group (the group table
     * for chat type 2, the topic table otherwise) and the conversation, then refreshes the group
     * and conversation views.
     */
    public void removeGroupLocal(long gid, int chatType) {
        GroupDBUtil.getInstance().deleteById(gid);
        GroupAppManager.getInstance().removeGroup(gid);
        if (chatType == 2) {
            GroupMessageDBUtil.getInstance().deleteWhere("opposite_owner = ?", new String[]{gid + ""});
        } else {
            TopicMessageDBUtil.getInstance().deleteWhere("opposite_owner = ?", new String[]{gid + ""});
        }
        // delete conversation also.
        ConversationManager.getInstance().delete(gid, chatType);
        Bundle bundle = new Bundle();
        bundle.putLong("friend_id", gid);
        UIEvent.getInstance().sendBundleEvent(4113, bundle);
        UIEvent.getInstance().sendEvent(53);
    }

    boolean updateGroups(List<Group> groups) {
        // Returns false when the database helper is missing, and otherwise what
        // updateMsgReadStatus returns.
        return GroupDBUtil.getInstance() != null && GroupDBUtil.getInstance().updateMsgReadStatus(groups);
    }

    @VisibleForTesting
    void setGroupScheme(long groupId, int scheme) {
        // A negative id is ignored. The value is written through updateCorpId.
        if (groupId >= 0) {
            GroupDBUtil.getInstance().updateCorpId(groupId, scheme);
        }
    }

    void updateGroupMembers(long groupId, List<Long> members) {
        // Deletes the listed member ids from this group's member rows, then asks the UI to reload
        // the group's members.
        GroupMemberDBUtil.getInstance().batchDeleteMembers(groupId, members);
        Bundle bundle = new Bundle();
        bundle.putLong("friend_id", groupId);
        bundle.putBoolean("need_refresh_member", true);
        UIEvent.getInstance().sendBundleEvent(4113, bundle);
    }

    /**
     * Fetches the group list unless it was fetched within the refresh interval.
     */
    public void sync() {
        // Uses start with id 6, where processGroupGetListResponse and scheduleGroupRefresh use
        // schedule with the same id and task.
        RequestScheduler.getInstance().start(6, getRefreshTask(), ServerTimeLogic.getInstance().getServerTime());
    }

    /**
     * Id 6 must match the one processGroupGetListResponse reports.
     */
    void scheduleGroupRefresh() {
        RequestScheduler.getInstance().schedule(6, getRefreshTask(), ServerTimeLogic.getInstance().getServerTime());
    }

    private GroupListRefresher getRefreshTask() {
        if (refreshTask == null) {
            refreshTask = new GroupListRefresher();
        }
        return refreshTask;
    }

    /**
     * Sends the list request. processGroupGetListResponse reports completion back to
     * RequestScheduler.
     */
    class GroupListRefresher implements RefreshListener {
        @Override
        public void refresh() {
            GroupGetListCommand command = new GroupGetListCommand();
            NetworkManager.getInstance().send(command);
        }
    }

    public SpannableStringBuilder linkifyText(Context mContext, String content) {
        SpannableStringBuilder ss = new SpannableStringBuilder(content);
        // The non-breaking space is replaced only in the string that is searched. The replacement
        // has the same length, so match offsets still line up with ss, which keeps the original
        // text.
        content = content.replaceAll("\\u00A0", " ");
        Matcher urlMatcher = LinkPatterns.AUTOLINK_WEB_URL.matcher(content);
        while (urlMatcher.find()) {
            String url = urlMatcher.group();
            int matchStart = urlMatcher.start();
            int matchEnd = urlMatcher.end();
            ss.setSpan(new LinkSpan(mContext, url), matchStart, matchEnd,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return ss;
    }

    public ContactsSelectSort getContactSort(long imId) {
        // Reads the contact cache only, with no fetch, and returns null for an id not cached. The
        // display name here comes from getName, not getDisplayName.
        Contact2 contact = ContactManager3.getInstance().getCachedContact(imId);
        if (contact == null) {
            return null;
        }
        ContactsSelectSort result = new ContactsSelectSort();
        result.setDisplayName(contact.getName());
        result.setBaiduId(contact.baiduId);
        result.setFriendId(contact.imId);
        result.setHeadMd5(contact.headMd5);
        return result;
    }

    /**
     * Receives a map from id to a two-item list: corp id, then watermark.
     */
    interface CorpIdCallback {
        void onCorpIdsLoaded(LongSparseArray<List<Integer>> corpIds);
    }

    public boolean isGroupManager(long groupId) {
        // True only when the group is cached and the current user manages it.
        return getGroup(groupId) != null && GroupMemberLogic.getInstance().isCurrentUserManager(groupId);
    }

    public void showEditHeadNoPermission(final Activity activity) {
        // Confirm closes the calling activity. The other button returns false.
        DialogManager.getInstance().showAlertDialog(activity, "",
                activity.getString(R.string.group_info_edit_head_no_permission),
                activity.getString(R.string.transfer_to_hibox_ok), new DialogManager.DialogCallback() {
                    @Override
                    public boolean leftLogic() {
                        activity.finish();
                        return true;
                    }

                    @Override
                    public boolean rightLogic() {
                        return false;
                    }
                });
    }
}
