/*
 * Drives friend and group requests and their system messages. Each outgoing command's sequence
 * number is recorded in the set or map for its purpose, and the matching response is routed by
 * that number. Verify-code requests go first: a VerifyResponse is matched by removing its sequence
 * number from one of five sets and kept in pendingResponse or lastAddFriendResponse. The UI is
 * then sent event 777 when no code is needed, or event 776 once a verify image download starts.
 * The follow-up commands carry that response's verify fields. Results are reported through UIEvent
 * event numbers, often with a bundle holding the system message id under "verId".
 */
package com.baidu.hi.logic;

import android.os.Bundle;
import android.util.SparseArray;

import com.baidu.hi.HiApplication;
import com.baidu.hi.bean.command.BaseCommand3;
import com.baidu.hi.bean.command.FriendAckCommand;
import com.baidu.hi.bean.command.FriendReplyCommand;
import com.baidu.hi.bean.command.FriendRequestCommand;
import com.baidu.hi.bean.command.GroupAddMemberAckCommand;
import com.baidu.hi.bean.command.GroupJoinAckCommand;
import com.baidu.hi.bean.command.GroupJoinCommand;
import com.baidu.hi.bean.command.VerifyCodeType;
import com.baidu.hi.bean.command.VerifyCodeCommand;
import com.baidu.hi.bean.response.AddFriendResponse;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.EmptyResponse;
import com.baidu.hi.bean.response.ErrorResponse;
import com.baidu.hi.bean.response.FriendReplyResponse;
import com.baidu.hi.bean.response.GroupMemberQueryResponse;
import com.baidu.hi.bean.response.JoinGroupResponse;
import com.baidu.hi.bean.response.VerifyResponse;
import com.baidu.hi.cloud.command.Command;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.entity.SysMessage;
import com.baidu.hi.net.CommandListener;
import com.baidu.hi.net.NetworkManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.VerifyCodeDownloader;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class SystemMessageLogic implements CommandListener {
    private static volatile SystemMessageLogic instance;
    /**
     * The five sets hold sequence numbers of outstanding VerifyCodeCommands, one set per purpose.
     * A response's number is removed from the first set that contains it, so each number is
     * handled once.
     */
    private final HashSet<Integer> addFriendSeqs = new HashSet<>();
    private final HashSet<Integer> joinGroupSeqs = new HashSet<>();
    private final HashSet<Integer> quitGroupSeqs = new HashSet<>();
    private final HashSet<Integer> deleteFriendSeqs = new HashSet<>();
    private final HashSet<Integer> addFriendVerifySeqs = new HashSet<>();
    /**
     * Holds the latest verify response from the add-friend, group or delete-friend flows, so that
     * a later reply command can use its verify fields.
     */
    public static VerifyResponse pendingResponse;
    public static VerifyResponse lastAddFriendResponse;
    /**
     * Maps a command's sequence number to the system message it answers, so a response can report
     * that message's id back to the UI and the entry can be dropped.
     */
    private final SparseArray<SysMessage> pendingMessages = new SparseArray<>();
    /**
     * Guarded by its own lock because notifyFriendAdded reads it on a TaskExecutor thread while
     * the send methods add to it.
     */
    final SparseArray<BaseCommand3> sentCommands = new SparseArray<>();
    /**
     * fromUid and awaitingFriendCheck are single fields set by the handle* methods, so responses
     * always read the values from the most recent request.
     */
    private long fromUid;
    private boolean awaitingFriendCheck = false;

    private SystemMessageLogic() {

    }

    /**
     * 获取instance
     * @return 单例实例
     */
    public static SystemMessageLogic getInstance() {
        // Double-checked locking on the class; the volatile field makes the second null check see
        // a fully built instance.
        if (instance == null) {
            synchronized (SystemMessageLogic.class) {
                if (instance == null) {
                    instance = new SystemMessageLogic();
                }
            }
        }

        return instance;
    }

    /**
     * 获取命令码列表
     * @return 命令码列表
     */
    @Override
    public List<String> getCommandNames() {
        List<String> commandCodes = new ArrayList<>();
        commandCodes.add(FriendReplyCommand.getCommandName());
        commandCodes.add(FriendAckCommand.getCommandName());
        commandCodes.add(VerifyCodeCommand.getCommandName());
        commandCodes.add(FriendRequestCommand.getCommandName());
        commandCodes.add(GroupJoinAckCommand.getAction());
        commandCodes.add(GroupAddMemberAckCommand.getCommandName());
        commandCodes.add(GroupJoinCommand.getAction());
        return commandCodes;
    }

    /**
     * 命令发出之后的callback
     * @param command 发送的命令
     */
    @Override
    public void onCommandSent(BaseCommand3 command) {
        return;
    }

    /**
     * 命令收到response的callback
     * @param response 收到的response
     * @param command 对应请求
     */
    @Override
    public void onResponse(BaseResponse response, BaseCommand3 command) {
        if (response instanceof AddFriendResponse) {
            AddFriendResponse r = (AddFriendResponse) response;
            // Codes 401, 200 and 204 go on to the shared reporting step below. Code 444 also
            // reaches it, after marking the friend status. Every other code sends its own event
            // and returns, so the pending message entry is kept.
            switch (r.code) {
                case 401:
                case 200:
                case 204:
                    // continue
                    break;
                case 405:
                    UIEvent.getInstance().sendEvent(12305);
                    return;
                case 410:
                    UIEvent.getInstance().sendEvent(97);
                    return;
                case 402:
                    UIEvent.getInstance().sendEvent(12304);
                    return;
                case 444:
                    handleAddFriendError(response);
                    break;
                case 419:
                    UIEvent.getInstance().sendEvent(12561);
                    return;
                default:
                    UIEvent.getInstance().sendEvent(770);
                    return;
            }
            // For example, code 444 on sequence 12 first sets the friend status for the uid of the
            // FriendReplyCommand recorded under 12. Event 769 is then sent with code 444, and the
            // bundle carries the message id if one was pending.
            SysMessage sysMessage = pendingMessages.get(response.seq);
            Bundle bundle = new Bundle();
            if (sysMessage != null) {
                bundle.putLong("verId", sysMessage.getId());
            }
            pendingMessages.remove(response.seq);
            UIEvent.getInstance().sendToHandlers(769, 0, 0, r.code, bundle);
        } else if (response instanceof JoinGroupResponse) {
            JoinGroupResponse r = (JoinGroupResponse) response;
            switch (r.code) {
                // A 200 here is handled as the answer to a FriendAckCommand: notifyFriendAdded
                // looks up that command by the response's sequence number.
                case 200:
                    notifyFriendAdded(response);
                    break;
                case 401:
                case 410:
                case 411:
                    UIEvent.getInstance().sendEvent(12308);
                    break;
                default:
                    UIEvent.getInstance().sendEvent(12307);
                    break;
            }
        } else if (response instanceof VerifyResponse) {
            VerifyResponse r = (VerifyResponse) response;
            // Without the sending command the verify type cannot be checked, so the response is
            // dropped and its sequence number stays in its set.
            if (command == null) {
                return;
            }
            VerifyCodeCommand c2 = (VerifyCodeCommand) command;

            // The order of these checks matters only when one number is in several sets; the first
            // set holding it wins.
            if (addFriendSeqs.remove(r.seq)) {
                handleAddFriendResult(r, c2);
            } else if (joinGroupSeqs.remove(r.seq)) {
                handleGroupResult(r, c2);
            } else if (quitGroupSeqs.remove(r.seq)) {
                handleGroupResult(r, c2);
            } else if (deleteFriendSeqs.remove(r.seq)) {
                handleDeleteFriendResult(r, c2);
            } else if (addFriendVerifySeqs.remove(r.seq)) {
                // For the verify requested from the friend request flows, an empty verify code
                // answers at once with an empty message. Otherwise the UI is sent event 776 with
                // the uid under "friend_id" while the image downloads.
                lastAddFriendResponse = r;
                if (c2.verifyCodeType == VerifyCodeType.VerifyCodeAddFriend) {
                    if (StringUtils2.isEmpty(r.verifyCode)) {
                        sendFriendVerifyReply(r, fromUid, "");
                    } else {
                        Bundle data = new Bundle();
                        data.putLong("friend_id", fromUid);
                        UIEvent.getInstance().sendToHandlers(776, 0, 0, r, data);
                        VerifyCodeDownloader.getInstance().downloadVerifyCode(r.verifyUrl, false);
                    }
                }
            }
        } else if (response instanceof FriendReplyResponse) {
            FriendReplyResponse r = (FriendReplyResponse) response;
            if (r.code == 200) {
                int event;
                // 确认rsp进入确认流程
                if (awaitingFriendCheck) {
                    LogUtil.i("SystemMessageLogic", "faar.code1" + r.code + "|" + awaitingFriendCheck);
                    sendAddFriendVerify(fromUid);
                } else {
                    // 好友请求的确认写回
                    LogUtil.i("SystemMessageLogic", "faar.code2" + r.code + "|" + awaitingFriendCheck);
                    // The cast assumes the response answers a FriendRequestCommand. Its agree flag
                    // picks event 772 for accept (1) or 12565 for reject (0).
                    FriendRequestCommand c = (FriendRequestCommand) command;
                    SysMessage sysMessage = pendingMessages.get(r.seq);

                    if (sysMessage != null) {
                        event = c.agree == 1 ? 1 : 2;
                        Bundle bundle = new Bundle();
                        bundle.putLong("verId", sysMessage.getId());
                        UIEvent.getInstance().sendBundleEvent(event == 1
                                ? 772
                                : 12565, bundle);
                    }

                    pendingMessages.remove(r.seq);
                }
            } else if (r.code == 405) {
                LogUtil.e("SystemMessageLogic", "faar.code3" + r.code);
            } else {
                LogUtil.i("SystemMessageLogic", "faar.code3" + r.code + "|" + awaitingFriendCheck);
                // Any other failure reports event 771 with the message id, then drops the entry.
                SysMessage sysMessage = pendingMessages.get(r.seq);

                if (sysMessage != null) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("verId", sysMessage.getId());
                    UIEvent.getInstance().sendBundleEvent(771, bundle);
                }

                pendingMessages.remove(r.seq);
            }
        } else if (response instanceof ErrorResponse) {
            ErrorResponse r = (ErrorResponse) response;
            SysMessage sysMessage = pendingMessages.get(r.seq);
            if (sysMessage != null) {
                if (r.code == 200) {
                    // A 200 is read as the answer to a GroupJoinAckCommand; agree 1 reports 769
                    // and agree 0 reports 12565.
                    GroupJoinAckCommand c = (GroupJoinAckCommand) command;
                    Bundle bundle = new Bundle();
                    bundle.putLong("verId", sysMessage.getId());
                    UIEvent.getInstance().sendBundleEvent(c.agree == 1
                            ? 769
                            : 12565, bundle);
                } else {
                    // A 401 carrying both texts is shown as a toast instead of an event.
                    // Locale.equals needs an exact match, so zh_TW gets the English text, while zh
                    // and zh_CN get the Chinese one.
                    if (r.code == 401 && StringUtils2.isNotEmpty(r.errorMsg)
                            && StringUtils2.isNotEmpty(r.errorMsgEn)) {
                        Locale locale = HiApplication.getAppLocale();
                        if (Locale.CHINESE.equals(locale) || Locale.CHINA.equals(locale)) {
                            ToastUtil.showToast(r.errorMsg);
                        } else {
                            ToastUtil.showToast(r.errorMsgEn);
                        }
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putLong("verId", sysMessage.getId());
                        UIEvent.getInstance().sendBundleEvent(770, bundle);
                    }
                }
            }
        } else if (response instanceof EmptyResponse) {
            EmptyResponse r = (EmptyResponse) response;
            SysMessage sysMessage = pendingMessages.get(r.seq);
            if (sysMessage != null) {
                if (r.code == 200) {
                    // The same result mapping as for a GroupJoinAckCommand, applied to a
                    // GroupAddMemberAckCommand reply.
                    GroupAddMemberAckCommand c = (GroupAddMemberAckCommand) command;
                    Bundle bundle = new Bundle();
                    bundle.putLong("verId", sysMessage.getId());
                    UIEvent.getInstance().sendBundleEvent(c.agree == 1
                            ? 769
                            : 12565, bundle);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putLong("verId", sysMessage.getId());
                    UIEvent.getInstance().sendBundleEvent(770, bundle);
                }
            }
        } else if (response instanceof GroupMemberQueryResponse) {
            GroupMemberQueryResponse resp = (GroupMemberQueryResponse) response;
            switch (resp.code) {
                case 200:
                    // On success, cached contact search results are cleared between the two
                    // events, so later searches do not return stale entries.
                    UIEvent.getInstance().sendEvent(12309);
                    ContactLogic.getInstance().clearSearchCaches();
                    UIEvent.getInstance().sendEvent(12397);
                    break;
                case 201:
                    UIEvent.getInstance().sendEvent(12310);
                    break;
                case 402:
                    UIEvent.getInstance().sendEvent(12311);
                    break;
                case 410:
                    UIEvent.getInstance().sendEvent(97);
                    break;
                case 452:
                    UIEvent.getInstance().sendEvent(12312);
                    break;
                case 453:
                    UIEvent.getInstance().sendEvent(12313);
                    break;
                case 457:
                    UIEvent.getInstance().sendEvent(12320);
                    break;
                case 481:
                    UIEvent.getInstance().sendEvent(12321);
                    break;
                default:
                    // Unlisted codes send event 770 with the numeric code as its argument.
                    UIEvent.getInstance().sendEventWithArg(770, resp.code);
                    break;
            }
        }
    }

    /**
     * The three handlers share one pattern: the response is stored in pendingResponse, and only a
     * command of the expected verify type leads to event 777 (no code) or a download plus event
     * 776.
     */
    private void handleAddFriendResult(VerifyResponse response, VerifyCodeCommand command) {
        pendingResponse = response;
        if (command.verifyCodeType == VerifyCodeType.VerifyCodeAddFriend) {
            if (StringUtils2.isEmpty(response.verifyCode)) {
                UIEvent.getInstance().sendToHandlers(777, 0, 0, response, null);
            } else {
                VerifyCodeDownloader.getInstance().downloadVerifyCode(response.verifyUrl, false);
                UIEvent.getInstance().sendToHandlers(776, 0, 0, response, null);
            }
        }
    }

    private void handleGroupResult(VerifyResponse response, VerifyCodeCommand command) {
        pendingResponse = response;
        if (command.verifyCodeType == VerifyCodeType.VerifyCodeJoinGroup
                || command.verifyCodeType == VerifyCodeType.VerifyCodeQuitGroup) {
            if (StringUtils2.isEmpty(response.verifyCode)) {
                UIEvent.getInstance().sendToHandlers(777, 0, 0, response, null);
            } else {
                VerifyCodeDownloader.getInstance().downloadVerifyCode(response.verifyUrl, false);
                UIEvent.getInstance().sendToHandlers(776, 0, 0, response, null);
            }
        }
    }

    private void handleDeleteFriendResult(VerifyResponse response, VerifyCodeCommand command) {
        pendingResponse = response;
        if (command.verifyCodeType == VerifyCodeType.VerifyCodeDeleteFriend) {
            if (StringUtils2.isEmpty(response.verifyCode)) {
                UIEvent.getInstance().sendToHandlers(777, 0, 0, response, null);
            } else {
                VerifyCodeDownloader.getInstance().downloadVerifyCode(response.verifyUrl, false);
                UIEvent.getInstance().sendToHandlers(776, 0, 0, response, null);
            }
        }
    }

    /**
     * Returns the command's sequence number so handleAddFriendMessage can key its pending message
     * by it. The number is added to the set before sending.
     */
    public int sendAddFriendVerify(long uid) {
        VerifyCodeCommand vc = new VerifyCodeCommand(VerifyCodeType.VerifyCodeAddFriend,
                AccountManager.getInstance().getCurrentImid(), AccountManager.getInstance().getCurrentUser().account, uid, 0L);
        addFriendVerifySeqs.add(vc.seq);
        NetworkManager.getInstance().send(vc);
        return vc.seq;
    }

    public void requestAddFriend(long uid) {
        VerifyCodeCommand vc = new VerifyCodeCommand(VerifyCodeType.VerifyCodeAddFriend,
                AccountManager.getInstance().getCurrentImid(), AccountManager.getInstance().getCurrentUser().account, uid, 0L);
        addFriendSeqs.add(vc.seq);
        NetworkManager.getInstance().send(vc);
    }

    public void requestJoinGroup(long gid) {
        VerifyCodeCommand vc = new VerifyCodeCommand(VerifyCodeType.VerifyCodeJoinGroup,
                AccountManager.getInstance().getCurrentImid(), AccountManager.getInstance().getCurrentUser().account, gid, 0L);
        // Kept before sending: the answer may come back before send returns.
        joinGroupSeqs.add(vc.seq);
        NetworkManager.getInstance().send(vc);
    }

    public void requestQuitGroup(long gid) {
        VerifyCodeCommand vc = new VerifyCodeCommand(VerifyCodeType.VerifyCodeQuitGroup,
                AccountManager.getInstance().getCurrentImid(), AccountManager.getInstance().getCurrentUser().account, gid, 0L);
        quitGroupSeqs.add(vc.seq);
        NetworkManager.getInstance().send(vc);
    }

    public void requestDeleteFriend(long uid) {
        VerifyCodeCommand vc = new VerifyCodeCommand(VerifyCodeType.VerifyCodeDeleteFriend,
                AccountManager.getInstance().getCurrentImid(), AccountManager.getInstance().getCurrentUser().account, uid, 0L);
        deleteFriendSeqs.add(vc.seq);
        NetworkManager.getInstance().send(vc);
    }

    public void sendFriendVerifyReply(VerifyResponse response, long uid, String info) {
        if (response != null) {
            // A null response sends nothing. The command is recorded under its sequence number, so
            // an AddFriendResponse with code 444 can find the target uid.
            FriendReplyCommand c = new FriendReplyCommand(uid, info, response.verifyUrl,
                    response.verifySession, response.verifyData, response.verifyCode);
            synchronized (sentCommands) {
                sentCommands.append(c.seq, c);
            }
            NetworkManager.getInstance().send(c);
        }
    }

    public void sendJoinRequest(VerifyResponse response, long uid, String info) {
        // The response must not be null, as its fields are read directly; this command is not
        // recorded anywhere.
        GroupJoinCommand c = new GroupJoinCommand(uid, info, response.verifyUrl,
                response.verifySession, response.verifyData, response.verifyCode);
        NetworkManager.getInstance().send(c);
    }


    public void sendFriendAck(VerifyResponse response, long uid) {
        FriendAckCommand c = new FriendAckCommand(uid, response.verifyUrl, response.verifySession,
                response.verifyData, response.verifyCode);
        // Recording the ack lets notifyFriendAdded find the friend's uid when the 200 reply
        // arrives.
        synchronized (sentCommands) {
            sentCommands.append(c.seq, c);
        }
        NetworkManager.getInstance().send(c);
    }

    public void handleFriendRequest(SysMessage msgObj) {
        fromUid = msgObj.getFromUid();
        // An existing contact skips the request step and goes straight to the verify-code request.
        if (ContactManager3.getInstance().getContact(fromUid) != null) {// 是好友关系 允许添加好友
            sendAddFriendVerify(fromUid);
        } else { // 非好友关系
            awaitingFriendCheck = true;
            FriendRequestCommand frc = new FriendRequestCommand(1, fromUid);
            // Kept before the send: the answer can come back before send returns.
            pendingMessages.put(frc.seq, msgObj);
            NetworkManager.getInstance().send(frc);
        }
    }

    public void handleAddFriendMessage(SysMessage msgObj) {
        fromUid = msgObj.getFromUid();
        int seq = sendAddFriendVerify(fromUid);
        pendingMessages.put(seq, msgObj);
    }

    public void handleFriendReject(SysMessage msgObj) {
        fromUid = msgObj.getFromUid();
        // Clearing awaitingFriendCheck sends the 200 reply to the confirmation branch, which
        // reports event 12565 because agree is 0.
        FriendRequestCommand frc = new FriendRequestCommand(0, fromUid);
        pendingMessages.put(frc.seq, msgObj);
        awaitingFriendCheck = false;
        NetworkManager.getInstance().send(frc);
    }

    public void acceptRequest(SysMessage sysMessage) {
        BaseCommand3 c;
        // A positive operator uid selects the member-added acknowledgement, and otherwise the join
        // acknowledgement. getToAccount must hold a decimal number, or Long.parseLong throws
        // NumberFormatException.
        if (sysMessage.getOpUid() > 0) {
            c = new GroupAddMemberAckCommand(
                    Long.parseLong(sysMessage.getToAccount()),
                    sysMessage.getFromUid(), 1, sysMessage.getSeqId(), null);
        } else {
            c = new GroupJoinAckCommand(
                    Long.parseLong(sysMessage.getToAccount()),
                    sysMessage.getFromUid(), 1, sysMessage.getSeqId(), null);
        }
        // Keyed by the new command's sequence number so that the ErrorResponse or EmptyResponse
        // branch can report this message's id.
        pendingMessages.put(c.seq, sysMessage);
        NetworkManager.getInstance().send(c);
    }

    public void rejectRequest(SysMessage sysMessage, String info) {
        BaseCommand3 c;
        if (sysMessage.getOpUid() > 0) {// 群成员拉人加群请求
            c = new GroupAddMemberAckCommand(
                    Long.parseLong(sysMessage.getToAccount()),
                    sysMessage.getFromUid(), 0, sysMessage.getSeqId(), info);
        } else { // 普通用户申请加群
            c = new GroupJoinAckCommand(
                    Long.parseLong(sysMessage.getToAccount()),
                    sysMessage.getFromUid(), 0, sysMessage.getSeqId(), info);
        }
        pendingMessages.put(c.seq, sysMessage);
        NetworkManager.getInstance().send(c);
    }

    private void notifyFriendAdded(final BaseResponse response) {
        TaskExecutor.getInstance().execute(new Runnable() {
                                                  @Override
                                                  public void run() {
                                                      int requestSeq = response.seq;
                                                      FriendAckCommand c;
                                                      synchronized (sentCommands) {
                                                          // Runs on a TaskExecutor thread, so the lookup takes
                                                          // the sentCommands lock. A missing command, such as
                                                          // one sent without sendFriendAck, ends the task
                                                          // silently.
                                                          c = (FriendAckCommand) sentCommands.get(requestSeq);
                                                      }
                                                      if (c != null) {
                                                          final long offid = c.imid;
                                                          ContactManager3.getInstance().requestContact(offid);
                                                          // The new friend is removed from the followed-person
                                                          // list, and event 12306 plus event 26 with
                                                          // "friend_id" are sent before the contact manager is
                                                          // told of the addition.
                                                          if (FollowManager.getInstance().isFollowed(offid)) {
                                                              FollowManager.getInstance().removeFromList(Command.ListType.FOLLOW_PERSON, offid);
                                                          }
                                                          UIEvent.getInstance().sendFriendIdEvent(12306, offid);
                                                          Bundle bundle = new Bundle();
                                                          bundle.putLong("friend_id", offid);
                                                          UIEvent.getInstance().sendToHandlers(26, 0, 0, null, bundle);
                                                          ContactManager3.getInstance().onFriendAdded(offid);
                                                      }
                                                  }
                                              });
    }

    private void handleAddFriendError(BaseResponse response) {
        int requestSeq = response.seq;
        FriendReplyCommand c;
        synchronized (sentCommands) {
            // Only a FriendReplyCommand recorded by sendFriendVerifyReply can be found here; the
            // cast assumes that type. The target uid's friend status is then set to 1.
            c = (FriendReplyCommand) sentCommands.get(requestSeq);
        }
        if (c != null) {
            long offid = c.imid;
            ContactManager3.getInstance().setFriendStatus(offid, 1);
        }
    }

}
