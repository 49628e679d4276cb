/*
 * Maps each "command:method" key to the name of a typed response class and builds that class
 * reflectively from the raw packet, passing the raw response to its single-argument constructor.
 * The table is filled once in the static initializer and only read afterwards. create falls back
 * to the raw object when the key is not listed, when the class cannot be found, loaded or
 * constructed, or when it is not a BaseResponse. The caller therefore always gets a non-null
 * response back for a non-null raw.
 */
package com.baidu.hi.net;

import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns a parsed packet into the typed response its "command:method" key stands for; the
 * typed class takes the raw one in its constructor. Keys not listed stay a plain BaseResponse.
 * Classes are looked up by name so that one response class missing from a build leaves the
 * others working.
 */
final class ResponseFactory {

    /**
     * Package prefixes joined to short class names in the table; rows outside these packages give
     * the full name instead.
     */
    private static final String BEAN = "com.baidu.hi.bean.response.";
    private static final String VOICE = "com.baidu.hi.voice.callprotocol.";

    /**
     * Key to fully qualified class name. Several keys share a class (for example, the three config
     * keys all map to ConfigResponse), so one class must handle both answers and notifies. The map
     * is written only while the class initializes, and initialization completes before create can
     * read it. That lets the reader thread use this plain HashMap without locking.
     */
    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        // Each row is {key, class name}, and a key must match the dispatcher's raw.type + ":" +
        // raw.command exactly, including case. A key here that no packet produces is simply never
        // used.
        String[][] table = {
                {"user:login", BEAN + "LoginResponse"},
                {"user:login_ready", BEAN + "EmptyResponse"},
                {"user:set_device", BEAN + "UserSetDataResponse"},
                {"user:get_timestamp", BEAN + "TimestampResponse"},
                {"user:set_data", BEAN + "UserSetDataResponse"},
                {"user:set_vip", BEAN + "SetVipResponse"},
                {"user:set_time", BEAN + "TopInfoResponse"},
                {"user:get_config", BEAN + "ConfigResponse"},
                {"user:config_notify", BEAN + "ConfigResponse"},
                {"user:config_push", BEAN + "ConfigResponse"},
                {"imagesvr:", BEAN + "ImageServerResponse"},
                {"msg:msg_notify", BEAN + "MsgNotifyResponse"},
                {"msg:tmsg_request", BEAN + "MsgNotifyResponse"},
                {"msg:msg_request", BEAN + "MsgNotifyResponse"},
                {"msg:msg_sync", BEAN + "MsgSyncResponse"},
                {"msg:msg_delete", BEAN + "MsgDeleteResponse"},
                {"msg:msg_delete_notify", BEAN + "MsgDeleteNotifyResponse"},
                {"msg:msg_cancel", BEAN + "RecallAckResponse"},
                {"msg:msg_cancel_notify", BEAN + "RecallNotifyResponse"},
                {"msg:msg_receipt_ack", BEAN + "MsgReceiptAckResponse"},
                {"msg:receipt_detail", BEAN + "MsgReceiptDetailResponse"},
                {"msg:clear_conversation", BEAN + "ClearConversationResponse"},
                {"msg:clear_conversation_notify", BEAN + "ClearConversationNotifyResponse"},
                {"msg:op_list", BEAN + "OpListResponse"},
                {"msg:msg_receipt_ack_notify", BEAN + "ReceiptParser"},
                {"msg:verify_read_ack", BEAN + "VerifyReadAckResponse"},
                {"msg:verify_read_ack_notify", BEAN + "VerifyReadAckNotifyResponse"},
                {"query:get_offline_msg", BEAN + "OfflineMsgResponse"},
                {"query:get_msg_list", BEAN + "MsgListResponse"},
                {"query:batch_get_diff_msgs", BEAN + "MessagesGetDiffResponse"},
                {"contact:notify", BEAN + "ContactNotifyResponse"},
                {"contact:query", BEAN + "ContactQueryResponse"},
                {"friend:friend_change", BEAN + "FriendChangeResponse"},
                {"friend:ack_notify", BEAN + "FriendReplyNotifyResponse"},
                {"friend:add", BEAN + "AddFriendResponse"},
                {"friend:add_notify", BEAN + "AddFriendNotifyResponse"},
                {"friend:reply", BEAN + "FriendReplyResponse"},
                {"friend:ack", BEAN + "JoinGroupResponse"},
                {"friend:get_team", BEAN + "FriendGetTeamResponse"},
                {"friend:get_friend", BEAN + "ContactQueryResponse"},
                {"friend:relation", BEAN + "ImidResponse"},
                {"friend:block_list", BEAN + "BlacklistResponse"},
                {"friend:block", BEAN + "BlockResponse"},
                {"security:verify", BEAN + "VerifyResponse"},
                {"hchat:create", BEAN + "GroupCreateResponse"},
                {"hchat:create_notify", BEAN + "GroupCreateNotifyResponse"},
                {"hchat:get_list", BEAN + "GroupGetListResponse"},
                {"hchat:batch_get", BEAN + "GroupBatchGetResponse"},
                {"hchat:batch_get_msg_scheme", BEAN + "GroupBatchGetMsgSchemeResponse"},
                {"hchat:set_msg_scheme", BEAN + "TextContentResponse"},
                {"hchat:set_personal", BEAN + "EmptyResponse2"},
                {"hchat:set_info", BEAN + "GroupAliasResponse"},
                {"hchat:set_info_notify", BEAN + "GroupSetInfoNotifyResponse"},
                {"hchat:get_member", BEAN + "GroupGetOrderedMemberResponse"},
                {"hchat:add_member", BEAN + "GroupAddMemberResponse"},
                {"hchat:add_member_notify", BEAN + "GroupAddMemberNotifyResponse"},
                {"hchat:add_member_ack", BEAN + "EmptyResponse"},
                {"hchat:add_member_ack_notify", BEAN + "GroupAddMemberAckNotifyResponse"},
                {"hchat:join", BEAN + "GroupMemberQueryResponse"},
                {"hchat:join_notify", BEAN + "GroupQueryResponse"},
                {"hchat:join_ack", BEAN + "ErrorResponse"},
                {"hchat:join_ack_notify", BEAN + "GroupSysMsgJoinAckNotifyResponse"},
                {"hchat:quit", BEAN + "GroupSimpleResponse"},
                {"hchat:quit_notify", BEAN + "GroupQuitNotifyResponse"},
                {"hchat:disband", BEAN + "GroupBaseResponse"},
                {"hchat:disband_notify", BEAN + "GroupDisbandNotifyResponse"},
                {"hchat:transfer", BEAN + "TextBodyResponse"},
                {"hchat:transfer_notify", BEAN + "GroupTransferNotifyResponse"},
                {"hchat:delete_member", BEAN + "GroupOperationResponse"},
                {"hchat:delete_member_notify", BEAN + "GroupDeleteMemberNotifyResponse"},
                {"hchat:add_manager_notify", BEAN + "GroupAddManagerNotifyResponse"},
                {"hchat:delete_manager", BEAN + "GroupRequestResponse"},
                {"hchat:delete_manager_notify", BEAN + "GroupAddManagerNotifyResponse2"},
                {"hchat:set_card", BEAN + "SimpleResponse"},
                {"hchat:set_card_notify", BEAN + "GroupSetCardNotifyResponse"},
                {"hchat:get_card", "com.baidu.hi.group.response.GetGroupCardsResponse"},
                {"appcenter:get_latest_appcenters", BEAN + "ContactsGetLatestResponse"},
                {"appcenter:appcenter_read_ack_notify", BEAN + "AppCenterNotifyResponse"},
                {"app:get_group_app_contacts", "com.baidu.hi.bean.command.GroupAppContactsResponse"},
                {"multimedia:create", VOICE + "CreateResponse"},
                {"multimedia:create_notify", VOICE + "ConferenceCreateNotify"},
                {"multimedia:join", VOICE + "JoinResponse"},
                {"multimedia:join_notify", VOICE + "JoinNotify"},
                {"multimedia:add_member", VOICE + "AddMemberResponse"},
                {"multimedia:add_member_notify", VOICE + "AddMemberNotify"},
                {"multimedia:cancel", VOICE + "CancelResponse"},
                {"multimedia:reject", VOICE + "RejectResponse"},
                {"multimedia:reject_notify", VOICE + "CallEndNotify"},
                {"multimedia:cancel_notify", VOICE + "ConferenceRejectResponse"},
                {"multimedia:query_confsta", VOICE + "QueryConfStateResponse"},
                {"multimedia:get_member", VOICE + "GetMemberResponse"},
                {"multimedia:id_alloc", VOICE + "IdAllocResponse"},
                {"multimedia:status_notify", VOICE + "MultimediaStatusNotify"},
                {"multimedia:transfer", VOICE + "ResultResponse"},
                {"multimedia:status", VOICE + "SignalAckResponse"},
                {"multimedia:leave", VOICE + "LeaveResponse"},
                {"multimedia:leave_notify", VOICE + "ConnectNotify"},
                {"multimedia:query_usrconf", VOICE + "StatusResponse"},
                {"multimedia:query_conf_list", VOICE + "CallStatusResponse"},
                {"multimedia:member_action", VOICE + "ManageResponse"},
                {"multimedia:member_action_notify", VOICE + "MemberListNotify"},
        };
        // HashMap.put replaces earlier values, so if a key ever appeared twice, the later row
        // would win.
        for (String[] row : table) {
            TYPES.put(row[0], row[1]);
        }
    }

    /**
     * Only static members are used, so no instance is created.
     */
    private ResponseFactory() {
    }

    /**
     * Returns the typed response for key, or raw itself. The name is resolved on each call, so a
     * class that fails to load is retried, and logged, on every packet with that key.
     */
    static BaseResponse create(String key, BaseResponse raw) {
        String name = TYPES.get(key);
        // Unlisted keys, such as any key for which no row exists, pass raw through untouched.
        if (name == null) {
            return raw;
        }
        try {
            // getConstructor finds only a public constructor whose single parameter is exactly
            // BaseResponse. A class lacking one throws NoSuchMethodException and falls back below.
            // Class.forName also initializes the class, so a failing static initializer shows up
            // here as a LinkageError.
            return (BaseResponse) Class.forName(name).getConstructor(BaseResponse.class).newInstance(raw);
        } catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
            // The packet is still delivered as the raw response, so listeners of this key must
            // cope with getting a plain BaseResponse.
            LogUtil.w("ResponseFactory", key + " stays untyped: " + e);
            return raw;
        }
    }
}
