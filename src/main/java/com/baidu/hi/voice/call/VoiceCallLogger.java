/*
 * Turns voice-call events into call-log chat messages and turns stored call-log bodies back into
 * display text. VoiceCallLogger receives call-state and conference callbacks and picks a numeric
 * status code for each event. It stores that code through the save helpers, which insert a
 * single-chat, group or topic message via ChatManager; when a record is stored and its chat is the
 * one open, CallHandler.onCallLogChanged is told. The static buildCallLogMessage reads the leading
 * number of a stored body and maps it to a localized string, so the codes written by the logging
 * methods and the cases read there must stay in step. The only mutable state is callProgress,
 * which keeps onCallStateChanged from logging the same state twice for one session.
 */
package com.baidu.hi.voice.call;

import android.content.Context;
import android.util.Xml;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.db.HiConversationManager;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.entity.Contact;
import com.baidu.hi.logic.ChatManager;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.utils.DateUtil;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.voice.callprotocol.ConferenceInfo;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.interactor.CallHandler;
import com.baidu.hi.voice.interactor.VoiceCallbacks;
import com.baidu.hi.voice.record.logic.CallRecordLogger;
import com.baidu.hi.voice.utils.VoiceUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VoiceCallLogger implements VoiceCallbacks.MemberCallback, VoiceCallbacks.ConfStateCallback {

    // 记录同一会话中各状态是否已经处理过
    private static class CallProgress {
        /**
         * One flag per handled state. Each flag is set the first time onCallStateChanged sees that
         * state, so repeats of the same state are ignored until a callback arrives with a
         * different session index.
         */
        boolean connecting, isConnected, isActive, disconnected;
        /**
         * Session index from CallSession.getSessionIndex(). A callback carrying any other index
         * replaces the whole object, which clears all four flags at once.
         */
        final int sessionId;

        /**
         * Every flag starts false, so the first occurrence of each state in a new session is
         * always handled.
         */
        CallProgress(int sessionId) {
            connecting = false;
            isConnected = false;
            isActive = false;
            disconnected = false;
            this.sessionId = sessionId;
        }
    }

    /**
     * Null until the first state change. It holds progress for one session at a time, and a
     * callback for a different session index replaces it.
     */
    private CallProgress callProgress;

    /**
     * Shared ChatManager instance used by the save helpers for every insert.
     */
    private final ChatManager messageLogic = ChatManager.getInstance();

    public VoiceCallLogger(final Context context) {
    }

    /**
     * 解析 voip 标签，把 c1、c2、p 属性用 "-" 连接后返回
     *
     * @param callParams callParam 扩展字段
     */
    public static String parseCallLogParams(final String callParams) {
        // A fresh parser is made on each call, so this static method keeps no state between calls.
        final XmlPullParser parser = Xml.newPullParser();
        final StringReader stringReader = new StringReader(callParams);
        // Stays empty unless the loop reaches END_DOCUMENT with something appended. An exception
        // thrown mid-parse leaves it empty even when the builder already holds text, so callers
        // see either the full joined value or nothing.
        String result = "";
        try {
            final StringBuilder builder = new StringBuilder();
            parser.setInput(stringReader);
            // Walks every event, but only START_TAG is acted on, so text, end tags and elements
            // other than voip are skipped.
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser
                    .next()) {
                switch (type) {
                    case XmlPullParser.START_TAG: {
                        final String name = parser.getName();
                        // Every voip tag appends to the same builder, so a body with two voip tags
                        // yields both sets of values joined together.
                        if ("voip".equals(name)) {
                            final String c1 = parser.getAttributeValue(null, "c1");
                            final String c2 = parser.getAttributeValue(null, "c2");
                            final String p = parser.getAttributeValue(null, "p");
                            // Example: c1="4", c2="3" and no p gives "4-3", the dash-separated
                            // form that buildCallLogMessage splits. A missing c1 with c2 present
                            // gives a result starting with a dash.
                            if (c1 != null) {
                                builder.append(c1);
                            }
                            if (c2 != null) {
                                builder.append("-").append(c2);
                            }
                            if (p != null) {
                                builder.append("-").append(p);
                            }
                        }
                        break;
                    }
                }
            }
            if (builder.length() > 0) {
                result = builder.toString();
            }
        } catch (XmlPullParserException e) {
            // Parse and read errors are logged and the method falls through to return the empty
            // string.
            LogUtil.e("VoiceCallLog", "", e);
        } catch (IOException e) {
            LogUtil.e("VoiceCallLog", "", e);
        } finally {
            // Runs whether or not parsing threw, so the reader is always closed.
            IoUtils.closeQuietly(stringReader);
        }
        return result;
    }

    /**
     * Renders a body without its chat record, so the cases that need the sender or the message
     * time (28 and 31 to 34) use their generic strings.
     */
    public static String getCallLogText(final String body) {
        return buildCallLogMessage(null, body);
    }

    /**
     * Maps the leading number of a dash-separated body to a localized line, and later fields
     * supply the format arguments. For example, "4-3" formats multi_conf_add_member with 3, and
     * "21-abc" formats double_conf_over with abc. It returns "" for a null, blank or non-numeric
     * leading field and for any code without a case. When ci is given, its sender, opposite uid
     * and creation time personalise some entries.
     */
    public static String buildCallLogMessage(final ChatInformation ci, final String body) {
        String rt = "";
        if (body == null) {
            return rt;
        }

        // split always returns at least one element, so index 0 is present even when the body has
        // no dash. An empty body yields "" here, which the length check below rejects.
        final String rd = body.split("-")[0];
        if (rd.trim().length() < 1 || !StringUtils2.isNumeric(rd)) {
            return rt;
        }

        final StringBuilder sb = new StringBuilder("");
        int status = 0;
        status = Integer.parseInt(rd);
        switch (status) {
            case 3:// 语音通话建立
                sb.append(HiApplication.context.getString(R.string.double_conf_create));
                break;
            case 2:// 被叫不支持语音通话
                sb.append(HiApplication.context.getString(R.string.double_conf_no_ability_callee));
                break;
            case 1:// 主叫不支持语音通话
                sb.append(HiApplication.context.getString(R.string.double_conf_no_ability_caller));
                break;
            case 4:// 添加成员
                final String[] rdarray = body.split("-");
                // The member count needs a numeric second field. A body of "4" or "4-x" leaves the
                // builder empty, and the method then returns "".
                if (rdarray.length > 1 && StringUtils2.isNumeric(rdarray[1])) {
                    final int memberCount = Integer.parseInt(rdarray[1]);
                    sb.append(String.format(
                            HiApplication.context.getString(R.string.multi_conf_add_member),
                            memberCount));
                }
                break;
            case 5:// 多路会话建立失败
                sb.append(HiApplication.context.getString(R.string.error_create_voice_conf_fail));
                break;

            case 21:// 语音通话结束
                final String[] result = body.split("-");
                // Only the text between the first and second dash is inserted, because split cuts
                // at every dash. For example, "21-a-b" inserts just "a".
                if (result.length > 1) {
                    final String reason = result[1];
                    sb.append(String.format(HiApplication.context.getString(R.string.double_conf_over), reason));
                }
                break;
            case 22:// 语音通话被拒绝 (主叫)
                sb.append(HiApplication.context.getString(R.string.double_rejected_caller));
                break;
            case 23:// 语音通话被拒绝 (被叫)
                sb.append(HiApplication.context.getString(R.string.double_rejected_callee));
                break;
            case 24:// 语音通话响应超时 (主叫)
                sb.append(HiApplication.context.getString(R.string.double_join_timeout_calleer));
                break;
            case 25:// 语音通话响应超时 (被叫)
                sb.append(HiApplication.context.getString(R.string.double_join_timeout_callee));
                break;
            // Uses the same count rule as case 4. With a record, it also names who added the
            // members through the name lookup below. Without a record, it formats the count alone,
            // like case 4.
            case 34:
                if (ci != null) {
                    final String[] splits = body.split("-");
                    if (splits.length > 1 && StringUtils2.isNumeric(splits[1])) {
                        final int memberCount = Integer.parseInt(splits[1]);
                        String name;
                        // The localized "you" is used when the record's sender is the current
                        // user.
                        if (ci.from == AccountManager.getInstance().getCurrentImid()) {
                            name = HiApplication.context.getString(R.string.voip_you);
                        } else {
                            // Defaults to the current user's display name, which is replaced only
                            // when ContactManager3 finds a contact for ci.oppositeUid. Cases 31,
                            // 32 and 33 repeat this same choice.
                            name = AccountManager.getInstance().getCurrentUser().getDisplayName();
                            final Contact contact = ContactManager3.getInstance().getContact(ci.oppositeUid);
                            if (contact != null) {
                                name = contact.getDisplayName();
                            }
                        }
                        sb.append(String.format(
                                HiApplication.context.getString(R.string.multi_conf_add_member_log),
                                name, memberCount));
                    }
                } else {
                    final String[] rdarray2 = body.split("-");
                    if (rdarray2.length > 1 && StringUtils2.isNumeric(rdarray2[1])) {
                        final int memberCount = Integer.parseInt(rdarray2[1]);
                        sb.append(String.format(
                                HiApplication.context.getString(R.string.multi_conf_add_member),
                                memberCount));
                    }
                }
                break;
            case 26:
                sb.append(HiApplication.context.getString(R.string.double_cancelled_caller));
                break;
            case 27:
                sb.append(HiApplication.context.getString(R.string.double_cancelled_callee));
                break;
            case 28:
                if (ci != null) {
                    // getMsgCtime must hold a numeric string. Long.parseLong throws
                    // NumberFormatException otherwise, and nothing here catches it. The time is
                    // formatted as "yyyy-MM-dd HH:mm" and then passed through formatDisplayTime
                    // before it is inserted.
                    final String fmtTime = DateUtil.formatTime(Long.parseLong(ci.getMsgCtime()),
                            "yyyy-MM-dd HH:mm");
                    final String nonNullableTime = DateUtil.formatDisplayTime(fmtTime);
                    sb.append(HiApplication.context.getString(R.string.multi_conf_over_with_time,
                            nonNullableTime));
                } else {
                    sb.append(HiApplication.context.getString(R.string.multi_conf_over));
                }
                break;
            case 36:
                sb.append(HiApplication.context.getString(R.string.voice_outgoing_call_callee_busy));
                break;
            case 37:
                sb.append(HiApplication.context.getString(R.string.voice_outgoing_call_callee_busy));
                break;
            case 38:
                sb.append(HiApplication.context.getString(R.string.double_intercept_pstn));
                break;
            case 39:
                sb.append(HiApplication.context.getString(R.string.double_intercept_pstn));
                break;
            case 40:
                sb.append(HiApplication.context.getString(R.string.double_intercept_pstn));
                break;
            case 41:
                sb.append(HiApplication.context.getString(R.string.double_leave_network));
                break;
            case 42:
                sb.append(HiApplication.context.getString(R.string.multi_no_join_timeout));
                break;
            case 43:
                sb.append(HiApplication.context.getString(R.string.opposite_media_stop_leave));
                break;
            case 45:
                sb.append(HiApplication.context.getString(R.string.voice_network_probe_failed));
                break;
            case 46:
                sb.append(HiApplication.context.getString(R.string.double_intercept_pstn_remote));
                break;
            case 47:
                sb.append(HiApplication.context.getString(R.string.double_intercept_pstn));
                break;
            case 48:
                sb.append(HiApplication.context.getString(R.string.double_intercept_pstn));
                break;
            // Codes 49 to 54 are written as 48 plus an offset. The codes 50 to 54 stored by
            // onCallStateChanged for two-party disconnects are rendered here.
            case 48 + 1:
                sb.append(HiApplication.context.getString(R.string.multi_no_join_timeout));
                break;
            case 48 + 2:
                sb.append(HiApplication.context.getString(R.string.opposite_media_cancel_stop_leave));
                break;
            case 48 + 3:
                sb.append(HiApplication.context.getString(R.string.local_other_client_accept));
                break;
            case 48 + 4:
                sb.append(HiApplication.context.getString(R.string.local_other_client_reject));
                break;
            case 48 + 5:
                sb.append(HiApplication.context.getString(R.string.voip_sdk_media_seize_error));
                break;
            case 48 + 6:
                sb.append(HiApplication.context.getString(R.string.voip_sdk_init_error));
                break;
            case 31:
                // With a record, the cancel notice names the sender, chosen the same way as in
                // case 34. Without one, a generic cancel string is used.
                if (ci != null) {
                    String name;
                    if (ci.from == AccountManager.getInstance().getCurrentImid()) {
                        name = HiApplication.context.getString(R.string.voip_you);
                    } else {
                        name = AccountManager.getInstance().getCurrentUser().getDisplayName();
                        final Contact contact = ContactManager3.getInstance().getContact(ci.oppositeUid);
                        if (contact != null) {
                            name = contact.getDisplayName();
                        }
                    }
                    sb.append(HiApplication.context
                            .getString(R.string.multi_conf_cancelled, name));
                } else {
                    sb.append(HiApplication.context.getString(R.string.multi_canceled));
                }
                break;
            case 32:
                // Same name choice, used here for the forced-end notice. Without a record, it
                // falls back to the plain conference-over string that case 28 also uses.
                if (ci != null) {
                    String name;
                    if (ci.from == AccountManager.getInstance().getCurrentImid()) {
                        name = HiApplication.context.getString(R.string.voip_you);
                    } else {
                        name = AccountManager.getInstance().getCurrentUser().getDisplayName();
                        final Contact contact = ContactManager3.getInstance().getContact(ci.oppositeUid);
                        if (contact != null) {
                            name = contact.getDisplayName();
                        }
                    }
                    sb.append(HiApplication.context.getString(R.string.multi_conf_force_over, name));
                } else {
                    sb.append(HiApplication.context.getString(R.string.multi_conf_over));
                }
                break;
            case 33:
                // Same name choice, used for the creation notice. Without a record, it falls back
                // to the two-party creation string of case 3.
                if (ci != null) {
                    String name;
                    if (ci.from == AccountManager.getInstance().getCurrentImid()) {
                        name = HiApplication.context.getString(R.string.voip_you);
                    } else {
                        name = AccountManager.getInstance().getCurrentUser().getDisplayName();
                        final Contact contact = ContactManager3.getInstance().getContact(ci.oppositeUid);
                        if (contact != null) {
                            name = contact.getDisplayName();
                        }
                    }
                    sb.append(String.format(HiApplication.context.getString(R.string.multi_conf_create), name));
                } else {
                    sb.append(HiApplication.context.getString(R.string.double_conf_create));
                }
                break;
            case 35:
                sb.append(HiApplication.context.getString(R.string.double_cancelled_callee_timeout));
                break;
            case 29:
                sb.append(HiApplication.context.getString(R.string.double_network_timeout));
                break;
            // Unknown codes leave the builder empty, so they produce "".
            default:
                break;
        }
        return sb.toString();
    }

    /**
     * Handles every call state change. It updates callProgress, forwards the session to
     * CallRecordLogger, and chooses status codes and saves records only on the first disconnected
     * state of a session. A two-party disconnect may save a preliminary record using the width
     * computed at the start, and then a second record with width 41. A multi-party disconnect
     * saves at most one record.
     */
    @Override
    public void onCallStateChanged(final CallSession session) {
        // A first call or a change of session index starts fresh flags, so a new call is logged
        // even if the previous call also reached disconnected.
        if (callProgress == null || callProgress.sessionId != session.getSessionIndex()) {
            callProgress = new CallProgress(session.getSessionIndex());
        }
        final CallSession.CallState nowState = session.getState();
        // Probing states return before CallRecordLogger sees them and set no flag, though
        // callProgress may already have been replaced above.
        if (nowState == CallSession.CallState.networkProbing) {
            return;
        }
        CallRecordLogger.getInstance().onCallStateChanged(session);

        final long selfUid = AccountManager.getInstance().getCurrentImid();
        // Two-party logs go to the chat with the main member, and multi-party logs go to the
        // conference id.
        final long groupId = session.isDouble() ? session.getMainMember().imid : session.getId();
        final long remoteUid;
        if (session.isDouble()) {
            remoteUid = session.getMainMember().imid;
        } else if (session.getDirection() == CallSession.CallDirection.incoming) {
            final ConferenceMember remoteMember = session.getRemoteMember();
            remoteUid = (remoteMember == null ? session.getSelfMember() : remoteMember).imid;
        } else {
            remoteUid = selfUid;
        }
        // Passed to the save helpers as their direction argument. It is 39 when the local member
        // is the current user in a two-party call, 40 for the other side, and 41 for any
        // multi-party call. Several branches below save once with this default and then switch it
        // to 41.
        int width = session.isDouble() ?
                (session.getLocalMember().imid == selfUid ? 39 : 40)
                : 41;

        // content is the title code and content1 the optional body. When content1 stays empty, the
        // final save stores content as both title and body.
        String content = null;
        String content1 = null;
        // Each state passes this chain once per session because of the flag checks. Connecting,
        // connected and active only log and set their flag; disconnected is the only state that
        // writes records.
        if (nowState == CallSession.CallState.connecting && !callProgress.connecting) {
            LogUtil.voip("VoiceCallLog", "Connecting");
            callProgress.connecting = true;
        } else if (nowState == CallSession.CallState.connected && !callProgress.isConnected) {
            LogUtil.voip("VoiceCallLog", "Connected");
            callProgress.isConnected = true;
        } else if (nowState == CallSession.CallState.active && !callProgress.isActive) {
            LogUtil.voip("VoiceCallLog", "Active");
            callProgress.isActive = true;
        } else if (nowState == CallSession.CallState.disconnected && !callProgress.disconnected) {
            LogUtil.voip("VoiceCallLog", "Disconnected");
            callProgress.disconnected = true;

            // Two-party disconnects map getDisconnectReason to codes that buildCallLogMessage
            // understands.
            if (session.isDouble()) {
                int reason = session.getDisconnectReason();
                switch (reason) {
                    case 1:
                    case 2:
                    case 11:
                    case 12:
                    case 16:
                    case 20:
                    case 71:
                    case 303:
                        if (StringUtils2.isNotEmpty(session.getDisplayName())) {
                            // With a display name, reasons 11, 12, 16 and 20, and reason 1 when
                            // the main member has client type 10, first save "21-<name>" with the
                            // default width. A second notice with width 41 follows from the final
                            // save.
                            if (reason == 12
                                    || reason == 16
                                    || reason == 11
                                    || reason == 20
                                    || (reason == 1
                                    && session.getMainMember().getClientType() == 10)) {
                                final ChatInformation ci = saveCallRecordWithText(selfUid, groupId, remoteUid, 0L,
                                        String.valueOf(21),
                                        "21-" + session.getDisplayName(), width, 1);
                                if (ci != null
                                        && ChatManager.getInstance().getCurrentChatId() == groupId) {
                                    CallHandler.getInstance().onCallLogChanged(ci, true);
                                }
                                // Example: reason 16 or 20 stores "40", rendered as
                                // double_intercept_pstn, while reason 12 stores "41", rendered as
                                // double_leave_network.
                                if (reason != 16 && reason != 20) {
                                    content = String.valueOf(41);
                                } else {
                                    content = String.valueOf(40);
                                }
                                width = 41;
                                content1 = content;
                            } else if (reason == 2
                                    && (session.getMainMember().getClientType() == 10
                                    || session.getMainMember().getClientType() == 12)) {
                                // Reason 2 from a main member of client type 10 or 12 saves the
                                // "21-<name>" record first, then "43", rendered as
                                // opposite_media_stop_leave, with width 41.
                                final ChatInformation ci = saveCallRecordWithText(selfUid, groupId, remoteUid, 0L,
                                        String.valueOf(21),
                                        "21-" + session.getDisplayName(), width, 1);
                                if (ci != null
                                        && ChatManager.getInstance().getCurrentChatId() == groupId) {
                                    CallHandler.getInstance().onCallLogChanged(ci, true);
                                }
                                width = 41;
                                content1 = String.valueOf(43);
                                content = content1;
                            } else {
                                // The remaining reasons here, such as 303, 71, or 1 and 2 from
                                // other client types, save a single record with title "21" and
                                // body "21-<name>".
                                content = String.valueOf(21);
                                content1 = content + "-" + session.getDisplayName();
                            }
                        } else {
                            // Without a display name, reason 2 stores "27" and reason 71 stores
                            // "22". Both use width 39 no matter which member is local.
                            if (reason == 2) {
                                width = 39;
                                content = String.valueOf(27);
                                content1 = null;
                            } else if (reason == 71) {
                                width = 39;
                                content = String.valueOf(22);
                                content1 = null;
                            } else {
                                // For reason 11, a caller-cancel (26) or callee-timeout (25)
                                // record is saved first, depending on direction. Every reason
                                // reaching this branch then stores "29" with width 41.
                                if (reason == 11
                                        && session.getDirection() == CallSession.CallDirection.outgoing) { // 主叫取消
                                    final ChatInformation ci = saveCallRecordWithText(selfUid, groupId, remoteUid, 0L,
                                            String.valueOf(26),
                                            String.valueOf(26), width, 1);
                                    if (ci != null
                                            && ChatManager.getInstance().getCurrentChatId() == groupId) {
                                        CallHandler.getInstance().onCallLogChanged(ci, true);
                                    }
                                } else if (reason == 11
                                        && session.getDirection() == CallSession.CallDirection.incoming) { // 被叫未接听
                                    final ChatInformation ci = saveCallRecordWithText(selfUid, groupId, remoteUid, 0L,
                                            String.valueOf(25),
                                            String.valueOf(25), width, 1);
                                    if (ci != null
                                            && ChatManager.getInstance().getCurrentChatId() == groupId) {
                                        CallHandler.getInstance().onCallLogChanged(ci, true);
                                    }
                                }
                                width = 41;
                                content = String.valueOf(29);
                                content1 = null;
                            }
                        }
                        break;
                    case 3:
                        content = String.valueOf(23);
                        content1 = null;
                        break;
                    case 4:
                        // Reason 4 is refined by the outgoing member's reject reason. Only reject
                        // reason 10 stores a body ("45", network probe failed) and switches to
                        // width 41.
                        switch (session.getOutgoingMember().getRejectReason()) {
                            case 1:
                                content = String.valueOf(22);
                                content1 = null;
                                break;
                            case 2:
                                content = String.valueOf(37);
                                content1 = null;
                                break;
                            case 3:
                                content = String.valueOf(36);
                                content1 = null;
                                break;
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                                content = String.valueOf(1);
                                content1 = null;
                                break;
                            case 10:
                                content = String.valueOf(45);
                                content1 = String.valueOf(45);
                                width = 41;
                                break;
                            default:
                                content = String.valueOf(22);
                                content1 = null;
                                break;
                        }
                        break;
                    case 5:
                        // When the local member is in media state 6, the method saves "26" and
                        // then "38" with width 41. Otherwise it saves only "26".
                        if (session.getLocalMember().getMediaState() == 6) {
                            final ChatInformation ci = saveCallRecord(selfUid, groupId, remoteUid, 0L,
                                    String.valueOf(26),
                                    width, 1);
                            if (ci != null
                                    && ChatManager.getInstance().getCurrentChatId() == groupId) {
                                CallHandler.getInstance().onCallLogChanged(ci, true);
                            }
                            width = 41;
                            content = String.valueOf(38);
                            content1 = null;
                        } else {
                            content = String.valueOf(26);
                            content1 = null;
                        }
                        break;
                    case 6:
                        // The main member is null-checked before its media state is read. Media
                        // state 8 or 9 saves "27-<name>" first and then "50" with width 41.
                        if (session.getMainMember() != null && (session.getMainMember().getMediaState() == 8
                                || session.getMainMember().getMediaState() == 9)) {
                            final ChatInformation ci = saveCallRecordWithText(selfUid, groupId, remoteUid, 0L,
                                    String.valueOf(27),
                                    "27-" + session.getDisplayName(), width, 1);
                            if (ci != null
                                    && ChatManager.getInstance().getCurrentChatId() == groupId) {
                                CallHandler.getInstance().onCallLogChanged(ci, true);
                            }
                            width = 41;
                            content1 = String.valueOf(50);
                            content = content1;
                        } else {
                            content = String.valueOf(27);
                            content1 = null;
                        }
                        break;
                    case 7:
                        width = 41;
                        content = String.valueOf(29);
                        content1 = null;
                        break;
                    case 8:
                        content = String.valueOf(24);
                        content1 = null;
                        break;
                    case 9:
                        content = String.valueOf(25);
                        content1 = null;
                        break;
                    case 10:
                        width = 41;
                        content = String.valueOf(29);
                        content1 = null;
                        break;
                    case 13:
                        content = String.valueOf(35);
                        content1 = null;
                        break;
                    case 15: {
                        // Reason 15 always saves "26" first and then stores "39" with width 41.
                        final ChatInformation ci = saveCallRecord(selfUid, groupId, remoteUid, 0L,
                                String.valueOf(26),
                                width, 1);
                        if (ci != null
                                && ChatManager.getInstance().getCurrentChatId() == groupId) {
                            CallHandler.getInstance().onCallLogChanged(ci, true);
                        }
                        width = 41;
                        content = String.valueOf(39);
                        content1 = null;
                        break;
                    }
                    case 17:
                        width = 41;
                        content = String.valueOf(46);
                        content1 = null;
                        break;
                    case 72:
                        content = String.valueOf(22);
                        content1 = null;
                        break;
                    case 74:
                        content = String.valueOf(54);
                        content1 = null;
                        break;
                    case 75:
                        content = String.valueOf(53);
                        content1 = null;
                        break;
                    case 301:
                        content = String.valueOf(52);
                        content1 = null;
                        break;
                    case 302:
                        content = String.valueOf(51);
                        content1 = null;
                        break;
                    default:
                        content = null;
                        content1 = null;
                        break;
                }
                // Final save for every branch that set content. Unlisted reasons leave content
                // null, so nothing more is saved.
                if (content != null) {
                    LogUtil.voip("VoiceCallLog", "call log content: " + content);
                    // 被叫为收到的消息 (-1)，否则为发出的消息 (1)
                    final int msgDirection;
                    if (session.getDirection() == CallSession.CallDirection.incoming) {
                        msgDirection = -1;
                    } else {
                        msgDirection = 1;
                    }
                    // A non-empty content1 becomes the body. Otherwise saveCallRecord uses content
                    // as both title and body.
                    if (StringUtils2.isNotEmpty(content1)) {
                        final ChatInformation ci = saveCallRecordWithText(selfUid, groupId, remoteUid, 0L, content,
                                content1, width, msgDirection);
                        // The handler is told only when the saved record belongs to the open chat.
                        // Otherwise the record is just stored.
                        if (ci != null
                                && ChatManager.getInstance().getCurrentChatId() == groupId) {
                            CallHandler.getInstance().onCallLogChanged(ci, true);
                        }
                    } else {
                        final ChatInformation ci = saveCallRecord(selfUid, groupId, remoteUid, 0L, content,
                                width, msgDirection);
                        if (ci != null
                                && ChatManager.getInstance().getCurrentChatId() == groupId) {
                            CallHandler.getInstance().onCallLogChanged(ci, true);
                        }
                    }
                }
            } else {
                // Multi-party disconnects save a single group notice with direction 41. Unlisted
                // reasons save nothing. Case 5 also saves nothing when the remote member is not in
                // media state 6 and areOthersInStatusOne is false.
                switch (session.getDisconnectReason()) {
                    // A remote member in media state 6 takes priority, so "38" wins over the
                    // areOthersInStatusOne check.
                    case 5: {
                        final ConferenceMember remoteMember = session.getRemoteMember();
                        if (remoteMember != null && remoteMember.getMediaState() == 6) {
                            content = String.valueOf(38);
                        } else if (session.areOthersInStatusOne()) {
                            content = String.valueOf(31);
                        }
                        break;
                    }
                    case 7:
                        // Rendered by buildCallLogMessage case 5 as error_create_voice_conf_fail.
                        content = String.valueOf(5);
                        break;
                    case 8:
                    case 9:
                    case 13:
                        content = String.valueOf(42);
                        break;
                    case 10:
                    case 11:
                    case 12:
                        content = String.valueOf(29);
                        break;
                    case 15:
                        content = String.valueOf(38);
                        break;
                    case 16:
                        content = String.valueOf(53);
                        break;
                    case 19:
                        content = String.valueOf(42);
                        break;
                    case 20:
                        content = String.valueOf(40);
                        break;
                    case 74:
                        content = String.valueOf(54);
                        break;
                    case 402:
                        content = String.valueOf(48);
                        break;
                    default:
                        break;
                }
                if (content != null) {
                    // Multi-party notices go through saveCallRecordNoExtra with width 41,
                    // conversation id 0 and a group conversation. That helper stores to the topic
                    // or group table depending on the conference id.
                    final ChatInformation ci = saveCallRecordNoExtra(selfUid, groupId, remoteUid, content,
                            41, true);
                    // Compared with session.getId(), which is the value groupId holds for
                    // multi-party sessions.
                    if (ci != null && ChatManager.getInstance().getCurrentChatId() == session.getId()) {
                        CallHandler.getInstance().onCallLogChanged(ci, true);
                    }
                }
            }
        }
        // Logged for every non-probing state, whether or not a branch above handled it.
        LogUtil.voip("VoiceCallLog", "lastCallState:" + nowState);
    }

    /**
     * Stores code 48, which buildCallLogMessage renders as double_intercept_pstn. A multi-party
     * type goes through the group/topic path. Any other type goes through saveCallRecordWithText,
     * which stores nothing when groupId already has a hibox conversation or is in the PSTN range.
     * The open-chat check uses topicUid.
     */
    public void sendCallInterceptLog(final long groupId, final CallSession.ConfType type,
                                     final long remoteUid, final long topicUid) {
        final String content = String.valueOf(48);
        final long selfUid = AccountManager.getInstance().getCurrentImid();
        final ChatInformation ci;
        if (type == CallSession.ConfType.multi) {
            ci = saveCallRecordNoExtra(selfUid, groupId, remoteUid, content,
                    41, true);
        } else {
            ci = saveCallRecord(selfUid, groupId, remoteUid, 0L, content,
                    41, 1);
        }
        if (ci != null && ChatManager.getInstance().getCurrentChatId() == topicUid) {
            CallHandler.getInstance().onCallLogChanged(ci, true);
        }
    }

    /**
     * When isOver is false, stores "28" from groupId into topicUid; rendered with its record, this
     * shows the conference-over line with the message time. When isOver is true, stores "31" only
     * if groupId is not the current user. Both notices use width 41 and a group conversation.
     */
    @Override
    public void onConfState(final CallSession session, final boolean isOver, final long groupId,
                            final long topicUid) {
        LogUtil.voip("VoiceCallLog", "onMultiCallOver");
        if (!isOver) {
            final ChatInformation ci = saveCallRecordNoExtra(groupId, topicUid, groupId,
                    String.valueOf(28),
                    41, true);
            if (ci != null && ChatManager.getInstance().getCurrentChatId() == topicUid) {
                CallHandler.getInstance().onCallLogChanged(ci, true);
            }
        } else {
            final long selfUid = AccountManager.getInstance().getCurrentImid();
            if (selfUid != groupId) {
                final ChatInformation ci = saveCallRecordNoExtra(groupId, topicUid, groupId,
                        String.valueOf(31),
                        41, true);
                if (ci != null && ChatManager.getInstance().getCurrentChatId() == topicUid) {
                    CallHandler.getInstance().onCallLogChanged(ci, true);
                }
            }
        }
    }

    /**
     * Records code 33 from the inviter into the conference topic and passes baseMsgId as the
     * conversation id. When rendered with its record, case 33 takes its name from the record's
     * sender.
     */
    public void sendConfInviteLog(final CallSession session, final ConferenceInfo conf) {
        final long msgId = conf.baseMsgId;
        final long groupId = conf.getInviter().imid;
        final long topicUid = conf.getId();
        final ChatInformation ci = saveCallRecordNoExtra(groupId, topicUid, groupId, msgId,
                String.valueOf(33),
                41, true);
        if (ci != null && ChatManager.getInstance().getCurrentChatId() == topicUid) {
            CallHandler.getInstance().onCallLogChanged(ci, true);
        }
    }

    /**
     * Only connected, which stores "3", and disconnected, which stores "1", produce a record;
     * every other state returns at the empty check. Width is 39 when groupId is the current user
     * and 40 otherwise. The argument order makes groupId the sender and topicUid both the
     * recipient and the group.
     */
    public void sendCallStateLog(final long msgId, final long groupId, final long topicUid,
                                 final CallSession.CallState callState) {
        String content = "";
        String exParams = "";
        if (callState == CallSession.CallState.connected) {
            content = String.valueOf(3);
            exParams = String.valueOf(3);
        } else if (callState == CallSession.CallState.disconnected) {
            content = String.valueOf(1);
            exParams = String.valueOf(2);
        }
        if (content.isEmpty() || exParams.isEmpty()) {
            return;
        }

        final long selfUid = AccountManager.getInstance().getCurrentImid();
        final int direction = groupId == selfUid ? 39 : 40;
        final ChatInformation ci = saveCallRecord(groupId, topicUid, topicUid, msgId, content,
                direction, 1);
        if (ci != null && ChatManager.getInstance().getCurrentChatId() == topicUid) {
            CallHandler.getInstance().onCallLogChanged(ci, true);
        }
    }

    /**
     * When necessary is true, stores "33" with msgId as the conversation id. When it is false,
     * stores "42", rendered as multi_no_join_timeout, with conversation id 0.
     */
    public void sendMultiConfCreateLog(final long msgId, final long hostUid, final long topicUid,
                                       final boolean necessary) {
        LogUtil.voip("VoiceCallLog", "sendMultiConfCreateCfMsg");
        final ChatInformation ci = saveCallRecordNoExtra(hostUid, topicUid, hostUid, necessary ? msgId : 0L,
                "" + (necessary ? 33 : 42),
                41, true);
        if (ci != null && ChatManager.getInstance().getCurrentChatId() == topicUid) {
            CallHandler.getInstance().onCallLogChanged(ci, true);
        }
    }

    /**
     * Saves a creation notice only when the current user is among the added members. The break
     * keeps it to one record even if that id appears twice, and an empty list saves nothing.
     */
    public void sendMultiConfAddMemberLog(final long msgId, final long hostUid,
                                          final long topicUid, final List<ConferenceMember> members) {
        LogUtil.voip("VoiceCallLog", "sendMultiConfAddMemberCfMsg");
        for (final ConferenceMember member : members) {
            if (member.imid == AccountManager.getInstance().getCurrentImid()) {
                sendMultiConfCreateLog(msgId, hostUid, topicUid, true);
                break;
            }
        }
    }

    /**
     * The reply to a rejected call is sent as a type 1 message to the main member for a two-party
     * call, otherwise to the self member.
     */
    public void sendCallSignal(final CallSession session, final String reply) {
        // The chosen member's imid is read directly, so that member must be present for the
        // session's conference type.
        final long groupId = session.getConfType() == CallSession.ConfType.doubleParty ? session.getMainMember().imid : session.getSelfMember().imid;
        final ChatManager messageLogic = ChatManager.getInstance();
        messageLogic.sendText(groupId, 1, reply);
    }

    /**
     * Single-chat save that uses content as both title and body. It returns null when
     * saveCallRecordWithText skips the save or the insert fails.
     */
    private ChatInformation saveCallRecord(final long fromUid, final long toUid, final long groupId,
                                           final long conversationId, final String content, final int direction,
                                           final int status) {
        return saveCallRecordWithText(fromUid, toUid, groupId, conversationId, content, content,
                direction, status);
    }

    /**
     * Saves a single-chat call record unless groupId already has a hibox conversation or
     * VoiceUtils.isInPstnRange accepts it. In both of those cases it returns null without
     * inserting, and every caller null-checks before notifying.
     */
    private ChatInformation saveCallRecordWithText(final long fromUid, final long toUid,
                                                   final long groupId, final long conversationId, final String title,
                                                   final String content, final int direction, final int status) {
        ChatInformation ci = null;
        if (HiConversationManager.getInstance().findFirst("hibox_imid=?",
                new String[]{String.valueOf(groupId)}) != null) {
            // 已存在对应的 hibox 记录，不保存
        } else if (VoiceUtils.isInPstnRange(groupId)) {
            // 不保存
        } else {
            // Passes null extra params, the fixed values 1 and 7, and true as the last flag;
            // direction and status come from the caller.
            final ChatMessage chatMessage = ChatMessage.makeMessage(fromUid,
                    toUid, groupId, conversationId, null, title, content, 1, 7, direction,
                    status, true);
            final long ret = messageLogic.insertMessage(chatMessage);
            // A positive row id from insertMessage becomes a ChatInformation. Zero or a negative
            // value leaves the result null.
            if (ret > 0) {
                ci = ChatManager.createSingleChatInformation(fromUid, ret, chatMessage);
            }
        }
        return ci;
    }

    /**
     * Group/topic save with no conversation id, forwarded as 0, and with the title reused as the
     * body.
     */
    private ChatInformation saveCallRecordNoExtra(final long fromUid, final long toUid,
                                                  final long groupId, final String title, final int direction, final boolean groupConv) {
        return saveCallRecordFull(fromUid, toUid, groupId, 0L, null, title, title, direction, groupConv,
                1, true);
    }

    /**
     * Same as the overload above, but with an explicit conversation id. Invite and creation
     * notices use it to tie the record to a message id.
     */
    private ChatInformation saveCallRecordNoExtra(final long fromUid, final long toUid,
                                                  final long groupId, final long convId, final String title, final int direction, final boolean groupConv) {
        return saveCallRecordFull(fromUid, toUid, groupId, convId, null, title, title, direction,
                groupConv, 1, true);
    }

    /**
     * Chooses the store by toUid. Ids that VoiceUtils.isAboveFiveBillion accepts go through
     * insertTopicMessage with 6 in the slot where single chats pass 1, and all others go through
     * insertGroupMessage with 2. Both paths pass 8 where single chats pass 7. The result is null
     * unless the insert returns a positive id.
     */
    private ChatInformation saveCallRecordFull(final long fromUid, final long toUid,
                                               final long groupId, final long conversationId, final String extParam,
                                               final String title, final String content, final int direction, final boolean groupConv,
                                               final int status, final boolean displayRed) {
        long ret;
        final ChatMessage chatMessage;
        if (VoiceUtils.isAboveFiveBillion(toUid)) {
            chatMessage = ChatMessage.makeMessage(fromUid, toUid,
                    groupId, conversationId, extParam, title, content, 6,
                    8, direction, status,
                    displayRed);
            ret = messageLogic.insertTopicMessage(chatMessage,
                    groupConv);
        } else {
            chatMessage = ChatMessage.makeMessage(fromUid, toUid,
                    groupId, conversationId, extParam, title, content, 2,
                    8, direction, status,
                    displayRed);
            ret = messageLogic.insertGroupMessage(chatMessage,
                    groupConv);
        }
        ChatInformation ci = null;
        if (ret > 0) {
            ci = ChatManager.createSingleChatInformation(fromUid, ret, chatMessage);
        }
        return ci;

    }
}
