/*
 * Shows the detail screen for one system message read from the launching Intent: friend requests,
 * group join requests and group notices. The message is read in initParam, and a posted handler
 * code 36882 then makes showInfo fill in the name, avatar, body text and action buttons from the
 * message's displayType, verType and status. Button clicks go to SystemMessageLogic or
 * VerifyBoxLogic after a connectivity check, but they do not change the screen. Only the handler's
 * message codes swap the buttons for a status label or a chat button. A friend reply can also run
 * a verification-code exchange: code 776 stores the verify response and friend id, code 18 opens
 * the code dialog, and code 97 flags a wrong code and asks for a new one.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.bean.response.VerifyResponse;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.SysMessage;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.logic.SystemMessageLogic;
import com.baidu.hi.logic.VerifyBoxLogic;
import com.baidu.hi.net.NetworkManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.utils.IntentUtil;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.widget.CustomDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 包括加好友验证和入群验证的申请详情页面
 */
public class SystemMsgDetail extends BaseActivity {

    /**
     * Log tag for every LogUtil call in this class.
     */
    private static final String TAG = "SystemMsgDetail";

    /**
     * A static nested handler with a weak reference, so queued messages do not keep a finished
     * activity reachable. initHandler hands out this same instance.
     */
    private final Handler handler = new MsgHandler(this);
    /**
     * Set to this activity in initParam and null before that. The group chat launch and several
     * showInfo cases read resources through it.
     */
    private Context context;

    private TextView tvName;

    private TextView tvMsgBody;

    private TextView tvRequestNote;

    private LinearLayout operationLayout;
    private TextView tvStatus;

    private RelativeLayout userInfo;

    private LinearLayout chat;
    private Button agree;
    private Button reject;

    private SimpleDraweeView ivAvatar;

    private Button ignore;
    /**
     * Set once from the Intent extra "message". Code 12567 updates its finisher uid and status in
     * place before redrawing.
     */
    SysMessage sysMessage;

    private String msgBody;
    /**
     * Filled by handler code 76 6. The code dialog writes the typed code into it and sends it back
     * with sendFriendVerifyReply.
     */
    VerifyResponse verifyResponse;
    /**
     * Friend id taken from the data of the code 776 message. Both the code reply and the requests
     * for a new code use it.
     */
    long friendId2;
    /**
     * Recomputed on every showInfo run from the sender uid. For displayType 6 with an operator uid
     * above 0 it becomes the operator's uid instead. The chat buttons and the profile click use
     * it.
     */
    long oppositeUid; // 对方的uid.
    /**
     * The recipient uid from the message. displayType 0, 1 and 3 open this user's profile and
     * chat.
     */
    long toUid;
    /**
     * Created by showQuitDialog and reused while it is showing. Codes 769, 770, 771 and 97 check
     * it for null before use, because it exists only after the first code image arrives.
     */
    CustomDialog vCDialog;
    private static class MsgHandler extends Handler {

        /**
         * Only a weak reference is held. Once the activity is collected, incoming messages are
         * dropped without effect.
         */
        private final WeakReference<SystemMsgDetail> activityRef;

        MsgHandler(final SystemMsgDetail activity) {
            activityRef = new WeakReference<SystemMsgDetail>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            // May be null after the activity is gone. The null check turns late messages into
            // no-ops.
            final SystemMsgDetail activity = activityRef.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }

    }

    /**
     * Routes each message code to a screen update, so this method is where all server results
     * reach the UI. Unknown codes fall to default and change nothing.
     */
    void handleMessage(Message msg) {
        switch (msg.what) {
            // Success of a friend reply. The dialog is dismissed and a toast shown only while this
            // screen is in the foreground, but the buttons are replaced either way.
            case 769:
                if (ToastUtil.isForeground(getComponentName().toString(), this)) {
                    if (vCDialog != null && vCDialog.dialog != null
                            && vCDialog.dialog.isShowing()) {
                        vCDialog.dialog.dismiss();
                    }
                    ToastUtil.showToast(R.string.sendok);
                }
                operationLayout.setVisibility(View.GONE);
                tvStatus.setVisibility(View.VISIBLE);
                // For example, displayType 5 shows the "added" label and displayType 2 shows only
                // the chat button. Any other type shows "agreed".
                if (sysMessage.getDisplayType() == 5) {
                    tvStatus.setText(R.string.added);
                } else if (sysMessage.getDisplayType() == 2) {
                    tvStatus.setVisibility(View.GONE);
                    operationLayout.setVisibility(View.VISIBLE);
                    reject.setVisibility(View.GONE);
                    ignore.setVisibility(View.GONE);
                    agree.setVisibility(View.GONE);
                    chat.setVisibility(View.VISIBLE);
                    chat.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            chatWithContact(oppositeUid);
                        }
                    });
                } else {
                    tvStatus.setText(R.string.agreed);
                }
                break;
            // A second success path with the same labels as 769. Here the toast is unconditional,
            // no dialog is touched and there is no chat-button branch.
            case 772:
                ToastUtil.showToast(R.string.sendok);
                operationLayout.setVisibility(View.GONE);
                tvStatus.setVisibility(View.VISIBLE);
                if (sysMessage.getDisplayType() == (5)) {
                    tvStatus.setText(R.string.added);
                } else {
                    tvStatus.setText(R.string.agreed);
                }
                break;
            // Codes 12565 and 12563 hide every button and show a fixed rejected or ignored label.
            case 12565:
                operationLayout.setVisibility(View.GONE);
                tvStatus.setVisibility(View.VISIBLE);
                tvStatus.setText(R.string.rejected);
                break;
            case 12563:
                operationLayout.setVisibility(View.GONE);
                tvStatus.setVisibility(View.VISIBLE);
                tvStatus.setText(R.string.ignored);
                break;
            // msg.obj is cast to String and shown as the toast text.
            case 12564:
                ToastUtil.showToast((String) msg.obj);
                break;
            // Both failure codes dismiss a visible code dialog when in the foreground. They then
            // hide the buttons and the status label together, leaving no action and no label.
            case 770:
            case 771:
                if (ToastUtil.isForeground(getComponentName().toString(), this)) {
                    if (vCDialog != null && vCDialog.dialog != null
                            && vCDialog.dialog.isShowing()) {
                        vCDialog.dialog.dismiss();
                    }
                }
                ToastUtil.showToast(R.string.system_handle_failed);
                operationLayout.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                break;
            case 776:
                // Saved for a later code 18 or 97. The dialog's confirm step reads verifyResponse
                // directly.
                verifyResponse = (VerifyResponse) msg.obj;
                if (msg.getData() != null) {
                    friendId2 = UIEvent.getInstance().getFriendId(msg);
                }
                break;
            case 12567:
                // 查找当前消息是否存在于消息中心, 找到后刷新状态.
                if (msg.getData() != null) {
                    // Ids are compared one by one, and only the first match copies its state and
                    // redraws. A null list or no match leaves the screen unchanged.
                    List<SysMessage> sysMessages = VerifyBoxLogic.getInstance()
                            .getSysMessages();
                    if (sysMessages != null) {
                        for (SysMessage msg2 : sysMessages) {
                            if (msg2.getId() == sysMessage.getId()) {
                                sysMessage.setFinisherUid(msg2.getFinisherUid());
                                sysMessage.setStatus(msg2.getStatus());
                                showInfo();
                                break;
                            }
                        }
                    }
                }
                break;
            case 36882:
                // Posted by initData, so the first draw runs on a later turn of the message loop
                // rather than inside initParam.
                showInfo();
                break;
            case 18:
                // The dialog opens only when the verify URL in msg.obj equals
                // SystemMessageLogic.pendingResponse.verifyUrl, so a reply for a different
                // verification is ignored. If the image file cannot be decoded, decodeFile returns
                // null and showQuitDialog shows nothing.
                final String sequence = (String) msg.obj;
                if (SystemMessageLogic.pendingResponse != null && SystemMessageLogic.pendingResponse.verifyUrl != null
                        && SystemMessageLogic.pendingResponse.verifyUrl.equals(sequence)) {
                    showQuitDialog(BitmapFactory.decodeFile("/data/data/com.baidu.hi" +
                            ".yunduo/v_code.jpg"));
                }
                break;
            // Reacts only while the code dialog is open and has an error field. The field is
            // shown, and a new code is requested unless the device is offline. When offline, a
            // toast is shown and the method returns early.
            case 97:
                if (vCDialog != null && vCDialog.dialog != null
                        && vCDialog.dialog.isShowing()) {
                    if (vCDialog.inputErrorText != null) {
                        vCDialog.inputErrorText.setVisibility(View.VISIBLE);
                        if (!NetworkUtil.isConnected()) {
                            ToastUtil.showToast(R.string.chat_net_fail);
                            return;
                        }
                        SystemMessageLogic.getInstance().sendAddFriendVerify(
                                friendId2);                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the whole screen from sysMessage and may run more than once (codes 36882 and
     * 12567), so every branch sets its own visibility and listeners again. Nothing is drawn when
     * sysMessage is null.
     */
    private void showInfo() {
        if (null != sysMessage) {
            String strMsgRequestNote = sysMessage.getMessage();
            String strUserName = sysMessage.getFromName();
            String fromAccount = sysMessage.getFromAccount();
            oppositeUid = sysMessage.getFromUid();
            toUid = sysMessage.getToUid();
            String toAccount = sysMessage.getToAccount();
            String toName = sysMessage.getToName();
            long opId = sysMessage.getFinisherUid();
            String opAccount = sysMessage.getFinisher();
            String opName = sysMessage.getFinisherName();
            int status = sysMessage.getStatus();
            int displayType = sysMessage.getDisplayType();
            String strHeadAddress = sysMessage.getPicture();
            // For displayType 6 with an operator uid above 0, the avatar and the uid used for
            // profile and chat switch from the sender to the operator.
            if (displayType == 6) {
                if (sysMessage.getOpUid() > 0) {
                    strHeadAddress = sysMessage.getOpPicture();
                    oppositeUid = sysMessage.getOpUid();
                }
            }
            long gid = 0;
            String groupName = "";
            Group group = null;

            // verType 2 marks a group message whose toAccount is the group id as decimal text.
            // Text that is not numeric makes Long.parseLong throw NumberFormatException. The
            // cached group only supplies the name when the message has none.
            if (sysMessage.getVerType() == 2) {
                gid = Long.parseLong(sysMessage.getToAccount());
                groupName = sysMessage.getToName();
                group = GroupLogic.getInstance().getGroupCache(gid);
                if (StringUtils2.isNull(groupName) && group != null) {
                    groupName = group.name;
                }
            }

            // Non-group messages also end up with "--" here, since groupName starts empty.
            if (StringUtils2.isNull(groupName)) {
                groupName = "--";
            }

            LogUtil.i(TAG, "oppositeUid:" + oppositeUid);
            LogUtil.i(TAG, "getOppositeHeader:" + sysMessage.getPicture());

            // With name "Tom" and account "tom1" this gives "Tom<tom1>". If either is empty, a
            // cached contact replaces both fields. Without a contact the name is kept, or becomes
            // "--", and the part in angle brackets is dropped when the account is empty.
            String sourceName = "";
            if (!TextUtils.isEmpty(strUserName)
                    && !TextUtils.isEmpty(fromAccount)) {
                sourceName = strUserName + "<" + fromAccount + ">";
            } else {
                Contact2 contact2 = ContactManager3.getInstance().getContact(oppositeUid);
                if (contact2 != null) {
                    strUserName = contact2.getDisplayName();
                    fromAccount = contact2.baiduId;
                } else if (TextUtils.isEmpty(strUserName)) {
                    strUserName = "--";
                }
                if (TextUtils.isEmpty(fromAccount)) {
                    sourceName = strUserName;
                } else {
                    sourceName = strUserName + "<" + fromAccount + ">";
                }
            }

            // Person messages (verType 1) and displayType 6 show the person's name; all others
            // show the group name. Several cases below overwrite tvName again.
            if (sysMessage.getVerType() == 1
                    || displayType == 6) {
                tvName.setText(sourceName);
            } else {
                tvName.setText(groupName);
            }

            // 设置头像
            showAvatar(ivAvatar, displayType, gid, group, groupName,
                    strHeadAddress);

            // msgBody is a field and is not cleared here. A displayType that no case handles
            // therefore leaves the previous body text, or null on the first draw.
            String msg = null;
            switch (displayType) {
                case 2:
                    String strSource;
                    // autoValidate 1 means the request was already accepted, so status is forced
                    // to 1 and the chat button shows. An existing contact forces the same result,
                    // which avoids asking to add someone twice.
                    if (sysMessage.getAutoValidate() == 1) {
                        strSource = this.getResources().getString(R.string.system_add_your_request);
                        status = 1;
                    } else {
                        strSource = this.getResources().getString(R.string.system_content);
                    }
                    msgBody = sourceName + strSource;
                    //添加时判断状态，防止重复添加
                    if (null != ContactManager3.getInstance().getContact(oppositeUid)) {
                        status = 1;//已经在联系人列表
                    }
                    showStatusAddNotifyRefuseAnyone(status);
                    break;
                // Add-request variant whose buttons come from showStatusAddNotifyAllowAnyone. A
                // cached contact again forces status 1.
                case 5:
                    msgBody = sourceName + this.getResources().getString(R.string.system_add_your_request);
                    //添加时判断状态，防止重复添加
                    if (null != ContactManager3.getInstance().getContact(oppositeUid)) {
                        status = 1;
                    }
                    showStatusAddNotifyAllowAnyone(status);
                    break;
                case 6:
                    // An auto-validated join only sets body text and shows no buttons.
                    if (sysMessage.getAutoValidate() == 1) {
                        msgBody = this.getResources().getString(R.string.system_group_other_add_success, strUserName, groupName);
                    } else {
                        // An operator uid above 0 means someone else invited the applicant. The
                        // header shows the operator, and the body names operator, applicant and
                        // group. The operator text is the bare name when present; otherwise it is
                        // the cached contact name with the account appended, or "--".
                        if (sysMessage.getOpUid() > 0) {
                            tvName.setText(getDisName(sysMessage.getOpName(), null, sysMessage.getOpUid()));
                            String opDisName = null;
                            String opUserAccount = null;
                            if (!TextUtils.isEmpty(sysMessage.getOpName())) {
                                opDisName = sysMessage.getOpName();
                            } else {
                                Contact2 iContact = ContactManager3.getInstance().getContact(sysMessage.getOpUid());
                                if (iContact != null) {
                                    opDisName = iContact.getDisplayName();
                                    opUserAccount = iContact.baiduId;
                                } else {
                                    opDisName = "--";
                                }
                                if (!TextUtils.isEmpty(opUserAccount)) {
                                    opDisName += "<" + opUserAccount + ">";
                                }
                            }

                            String fromDisName = getDisName(sysMessage.getFromName(), sysMessage.getFromAccount(), sysMessage.getFromUid());
                            msgBody = context.getResources().getString(R.string.system_group_req_add_from_other, opDisName, fromDisName, groupName);
                        } else {
                            msgBody = this.getResources().getString(R.string.system_group_req_add, strUserName, groupName);
                        }
                        showStatusJoinNotify(status, opId);
                    }
                    break;
                // The other user accepted your request. The header and profile tap switch to the
                // recipient uid, and the profile listener set in initListener is replaced.
                case 1:
                case 3:
                    tvName.setText(getDisName(toName, toAccount, toUid));
                    userInfo.setOnClickListener(null);
                    userInfo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(SystemMsgDetail.this,
                                    FriendData.class);
                            intent.putExtra("info_type", 1);
                            intent.putExtra("im_id", toUid);
                            startActivity(intent);
                        }
                    });
                    msg = this.getResources().getString(R.string.system_passed_your_request);
                    msgBody = getDisName(toName, toAccount, toUid) + msg;
                    operationLayout.setVisibility(View.VISIBLE);
                    tvStatus.setVisibility(View.GONE);
                    ignore.setVisibility(View.GONE);
                    agree.setVisibility(View.GONE);
                    reject.setVisibility(View.GONE);
                    chat.setVisibility(View.VISIBLE);
                    // 在此处映射一个开始聊天的按键
                    chat.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            chatWithContact(toUid);
                        }
                    });
                    break;
                // Denial notice: the header shows the recipient and there are no action buttons.
                // The profile tap opens the recipient's profile.
                case 0:
                    msg = this.getResources().getString(R.string.system_deny_your_request);
                    tvName.setText(getDisName(toName, toAccount, toUid));
                    msgBody = this.getDisName(toName, toAccount, toUid) + msg;
                    userInfo.setOnClickListener(null);
                    userInfo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(SystemMsgDetail.this,
                                    FriendData.class);
                            intent.putExtra("info_type", 1);
                            intent.putExtra("im_id", toUid);
                            startActivity(intent);
                        }
                    });
                    break;
                case 7:
                    // strIntro names the operator. Status 1 selects the success text and the
                    // button that opens the group chat; any other status selects the failure text
                    // with no button.
                    String strIntro = this.getDisName(opName, opAccount, opId);
                    if (status == 1) {
                        msgBody = this.getResources().getString(R.string.system_group_add_success, strIntro);
                    } else {
                        msgBody = this.getResources().getString(R.string.system_group_add_failure, strIntro);
                    }
                    if (status == 1) {
                        // 在此处映射一个开始聊天的按键
                        operationLayout.setVisibility(View.VISIBLE);
                        tvStatus.setVisibility(View.GONE);
                        ignore.setVisibility(View.GONE);
                        agree.setVisibility(View.GONE);
                        reject.setVisibility(View.GONE);
                        chat.setVisibility(View.VISIBLE);
                        // A final copy so the anonymous listener can capture the group id.
                        final long groupId = gid;
                        chat.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startGroupActivity(groupId);
                            }
                        });
                    }
                    break;
                case 8:
                    msgBody = this.getResources().getString(R.string.system_group_out, groupName);
                    break;
                case 9:
                    String leftMsg1 = context.getResources().getString(R.string.system_group_msg2, groupName);
                    // When the operator is the current user, the localized "you" replaces the
                    // operator's name. Case 10 does the same.
                    String leftMsg2 = opId == AccountManager.getInstance().getCurrentImid() ? context.getResources().getString(R.string.you) : getDisName(opName, opAccount, opId);
                    msgBody = context.getResources().getString(R.string.system_group_msg1, leftMsg2, leftMsg1);
                    break;
                case 10:
                    String leftMsg3 = context.getResources().getString(R.string.system_group_msg4, groupName);
                    String leftMsg4 = opId == AccountManager.getInstance().getCurrentImid() ? context.getResources().getString(R.string.you) : getDisName(opName, opAccount, opId);
                    msgBody = context.getResources().getString(R.string.system_group_msg3, leftMsg4, leftMsg3);
                    break;
                // Ownership handed to the current user. Only the group chat button is offered.
                case 11:
                    msgBody = this.getResources().getString(R.string.system_transfer_to_you, groupName);
                    operationLayout.setVisibility(View.VISIBLE);
                    tvStatus.setVisibility(View.GONE);
                    ignore.setVisibility(View.GONE);
                    agree.setVisibility(View.GONE);
                    reject.setVisibility(View.GONE);
                    chat.setVisibility(View.VISIBLE);
                    final long groupId = gid;
                    chat.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startGroupActivity(groupId);
                        }
                    });

                    break;
                case 12:
                    String strIntro1 = this.getDisName(opName, opAccount, opId);
                    // Status 1 selects the accepted-transfer text; any other status selects the
                    // refused text.
                    if (status == 1) {
                        msgBody = this.getResources()
                                .getString(R.string.system_accept_transfer_request, strIntro1, groupName);
                    } else {
                        msgBody = this.getResources()
                                .getString(R.string.system_refuse_transfer_request, strIntro1, groupName);
                    }
                    break;
                case 13:
                    msgBody = this.getResources().getString(R.string.system_disband_group, groupName);
                    break;
                case 14:
                    msgBody = getResources().getString(R.string.system_group_msg6, strUserName, groupName);
                    operationLayout.setVisibility(View.VISIBLE);
                    tvStatus.setVisibility(View.GONE);
                    ignore.setVisibility(View.GONE);
                    agree.setVisibility(View.GONE);
                    reject.setVisibility(View.GONE);
                    chat.setVisibility(View.VISIBLE);
                    // Effectively final, so the listener below can capture it.
                    long groupId2 = gid;
                    chat.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startGroupActivity(groupId2);
                        }
                    });
                    break;
                case 15:
                    msgBody = this.getResources().getString(R.string.group_sys_msg1) +
                            groupName + this.getResources().getString(R.string.group_sys_msg2);
                    break;
                case 16:
                    String groupstr = this.getResources().getString(R.string.group);
                    String quit = this.getResources().getString(R.string.system_quit_group);
                    String you = this.getResources().getString(R.string.you);
                    // When the user who left is the current account, the body starts with "you"
                    // instead of their name. The quit format is filled with the group word
                    // followed by the group name.
                    if (oppositeUid == AccountManager.getInstance().getCurrentImid()) {
                        sourceName = you;
                    }
                    String strContent = String.format(quit, groupstr + groupName);
                    msgBody = sourceName + strContent;
                    break;
                case 17:
                    String opDisName = getDisName(opName, opAccount, opId);
                    // Status 1 reads as agree and any other status as reject. The invited members'
                    // names are joined by VerifyBoxLogic.
                    String state = context.getResources().getString(status == 1 ? R.string.agree : R.string.reject);

                    String others = VerifyBoxLogic.getInstance().joinMemberNames(sysMessage.getOpMembers());
                    msgBody = context.getResources().getString(R.string.system_invated_other_into_group, opDisName, state, others, groupName);
                    operationLayout.setVisibility(View.GONE);
                    break;
            }

        /* 设置正文内容*/
            tvMsgBody.setText(msgBody);
            tvRequestNote.setText(strMsgRequestNote);
        }
    }

    /**
     * Builds the same "name<account>" text as sourceName above. For example, (null, null, uid)
     * with a cached contact gives the contact's display name plus its account, and with no contact
     * gives "--".
     */
    private String getDisName(String userName, String account, long uid) {
        String name = "";
        if (!TextUtils.isEmpty(userName)
                && !TextUtils.isEmpty(account)) {
            name = userName + "<" + account + ">";
        } else {
            Contact2 contact = ContactManager3.getInstance().getContact(uid);
            if (contact != null) {
                userName = contact.getDisplayName();
                account = contact.baiduId;
            } else if (TextUtils.isEmpty(userName)) {
                userName = "--";
            }
            if (TextUtils.isEmpty(account)) {
                name = userName;
            } else {
                name = userName + "<" + account + ">";
            }
        }
        return name;
    }

    /**
     * Types above 6 load a group avatar; the rest load the person's head URL. A group id of 0
     * falls back to the bundled default group icon. With no cached group, a URL saved in the
     * view's tags is reused only if the id tag matches gid; otherwise group info is requested and
     * the result is tagged. Topic groups (type 6) use a separate loader.
     */
    private void showAvatar(SimpleDraweeView imageView, int displayType, long gid, Group group, String groupName, String url) {
        // displayType 大于 6 时显示群头像
        if (displayType > 6) {
            if (gid != 0) {
                // 群头像不使用消息自带的头像地址
                url = null;
                if (group != null) {
                    url = group.getAvatarUrl();
                    imageView.setTag(R.id.tag_imageview_header, url);
                    imageView.setTag("0GROUP" + gid);
                } else {
                    Object group1 = imageView.getTag(R.id.tag_imageview_header);
                    // The id tag must hold a Long or be unset; null is read as id 0, which never
                    // matches.
                    Long identifier = (Long) imageView.getTag(R.id.tag_imageview_id);
                    long id = 0;
                    if (identifier != null) {
                        id = identifier.longValue();
                    }
                    if (null != group1 && id != 0 && id == gid) {
                        url = (String) group1;
                        imageView.setTag("0GROUP" + gid);
                    } else {
                        imageView.setTag(GroupLogic.getInstance().requestGroupInfo("SystemMsgDetail::showAvatar", gid)
                                + "GROUP" + gid);
                    }
                }
                if (group != null && group.type == 6) {
                    ImageLoader.getInstance().loadTopicAvatar(url, gid, imageView);
                } else {
                    ImageLoader.getInstance().loadGroupAvatar(url, groupName,
                            gid, imageView);
                }
                LogUtil.i(TAG, "Try to get group info.");
            } else {
                // Both sides of the resize come from the px_1 dimension.
                int dpImage = getResources().getDimensionPixelSize(R.dimen.px_1);
                ResizeOptions resizeOptions = new ResizeOptions(dpImage, dpImage);
                ImageLoader.getInstance().loadResourceImage(R.drawable.default_headicon_group,
                        resizeOptions, imageView);
                LogUtil.i(TAG, "Can not get group info.");
            }
        } else {
            ImageLoader.getInstance().loadOnlineHeadIcon(url, imageView);
        }
    }

    /**
     * Status 0 (pending) shows agree, reject and ignore. Status 1 shows only chat, and 2, 3 and 4
     * show a fixed label. Any other value changes nothing, leaving the buttons as initView or an
     * earlier draw set them.
     */
    private void showStatusAddNotifyRefuseAnyone(int status) {
        switch (status) {
            case 0:
                operationLayout.setVisibility(View.VISIBLE);
                ignore.setVisibility(View.VISIBLE);
                reject.setVisibility(View.VISIBLE);
                agree.setVisibility(View.VISIBLE);
                agree.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendContactSysMsgAgree();
                    }
                });
                reject.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendContactSysMsgReject(sysMessage);
                    }
                });
                ignore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendIgnoreMessage();
                    }
                });
                break;
            case 1:
                operationLayout.setVisibility(View.VISIBLE);
                tvStatus.setVisibility(View.GONE);
                ignore.setVisibility(View.GONE);
                agree.setVisibility(View.GONE);
                reject.setVisibility(View.GONE);
                chat.setVisibility(View.VISIBLE);
                // 在此处映射一个开始聊天的按键
                chat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        chatWithContact(oppositeUid);
                    }
                });
                break;
            case 2:
                operationLayout.setVisibility(View.GONE);
                tvStatus.setVisibility(View.VISIBLE);
                tvStatus.setText(R.string.rejected);
                break;
            case 3:
                operationLayout.setVisibility(View.GONE);
                tvStatus.setVisibility(View.VISIBLE);
                tvStatus.setText(R.string.ignored);
                break;
            case 4:
                operationLayout.setVisibility(View.GONE);
                tvStatus.setVisibility(View.VISIBLE);
                tvStatus.setText(R.string.overtime);
                break;
            default:
                break;
        }
    }

    /**
     * Same status map as above, but pending shows add and ignore. The agree button is relabeled
     * "add" and sends an add instead of an acceptance; reject stays hidden.
     */
    private void showStatusAddNotifyAllowAnyone(int status) {
        switch (status) {
            case 0:
                operationLayout.setVisibility(View.VISIBLE);
                ignore.setVisibility(View.VISIBLE);
                reject.setVisibility(View.GONE);
                agree.setVisibility(View.VISIBLE);
                agree.setText(R.string.add);
                agree.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendContactSysMsgAdd(sysMessage);
                    }
                });
                ignore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendIgnoreMessage();
                    }
                });
                break;
            case 1:
                operationLayout.setVisibility(View.VISIBLE);
                tvStatus.setVisibility(View.GONE);
                ignore.setVisibility(View.GONE);
                agree.setVisibility(View.GONE);
                reject.setVisibility(View.GONE);
                chat.setVisibility(View.VISIBLE);
                // 在此处映射一个开始聊天的按键
                chat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        chatWithContact(oppositeUid);
                    }
                });
                break;
            case 2:
                operationLayout.setVisibility(View.GONE);
                tvStatus.setVisibility(View.VISIBLE);
                tvStatus.setText(R.string.rejected);
                break;
            case 3:
                operationLayout.setVisibility(View.GONE);
                tvStatus.setVisibility(View.VISIBLE);
                tvStatus.setText(R.string.ignored);
                break;
            case 4:
                operationLayout.setVisibility(View.GONE);
                tvStatus.setVisibility(View.VISIBLE);
                tvStatus.setText(R.string.overtime);
                break;
            default:
                break;
        }
    }

    /**
     * Group-join buttons and labels. Pending hides ignore when an operator invited the applicant.
     * Labels tell whether the current user or another manager acted: agreed needs opId equal to
     * the current id, and rejected also counts opId 0 as the current user.
     */
    private void showStatusJoinNotify(int status, long opId) {
        switch (status) {
            case 0:
                operationLayout.setVisibility(View.VISIBLE);
                ignore.setVisibility(View.VISIBLE);
                reject.setVisibility(View.VISIBLE);
                agree.setVisibility(View.VISIBLE);
                if (sysMessage.getOpUid() > 0) {
                    ignore.setVisibility(View.GONE);
                } else {
                    ignore.setVisibility(View.VISIBLE);
                    ignore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendIgnoreMessage();
                        }
                    });
                }
                agree.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendGroupSysMsgAgree(sysMessage);
                    }
                });
                reject.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendGroupSysMsgReject(sysMessage);
                    }
                });
                break;
            case 1:
                operationLayout.setVisibility(View.GONE);
                tvStatus.setVisibility(View.VISIBLE);
                if (opId == AccountManager.getInstance().getCurrentImid()) {
                    tvStatus.setText(R.string.agreed);
                } else {
                    tvStatus.setText(R.string.other_manager_agreed);
                }
                break;
            case 2:
                operationLayout.setVisibility(View.GONE);
                tvStatus.setVisibility(View.VISIBLE);
                if (opId == 0 || opId == AccountManager.getInstance().getCurrentImid()) {
                    tvStatus.setText(R.string.rejected);
                } else {
                    tvStatus.setText(R.string.other_manager_rejected);
                }
                break;
            case 3:
                operationLayout.setVisibility(View.GONE);
                tvStatus.setVisibility(View.VISIBLE);
                tvStatus.setText(R.string.ignored);
                if (opId == 0 || opId == AccountManager.getInstance().getCurrentImid()) {
                    tvStatus.setText(R.string.ignored);
                }
                break;
            case 4:
                operationLayout.setVisibility(View.GONE);
                tvStatus.setVisibility(View.VISIBLE);
                tvStatus.setText(R.string.overtime);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.system_msg_detail;
    }

    @Override
    protected void initView(final Context context) {
        tvName = (TextView) this.findViewById(R.id.sys_msg_username);

        tvMsgBody = (TextView) this.findViewById(R.id.sys_msg_msgbody);

        tvRequestNote = (TextView) this.findViewById(R.id.request_note);
        userInfo = (RelativeLayout) this.findViewById(R.id.user_info);

        ivAvatar = (SimpleDraweeView) this
                .findViewById(R.id.addcontact_usr_head);

        operationLayout = (LinearLayout) this
                .findViewById(R.id.sys_msg_operation);
        tvStatus = (TextView) this.findViewById(R.id.status);
        chat = (LinearLayout) this.findViewById(R.id.chat);
        agree = (Button) this.findViewById(R.id.agree);
        reject = (Button) this.findViewById(R.id.reject);
        ignore = (Button) this.findViewById(R.id.ignore);

        if (tvStatus != null) {
            tvStatus.setVisibility(View.GONE);
        }

        operationLayout.setVisibility(View.GONE);
        if (chat != null) {
            chat.setVisibility(View.GONE);
        }
        if (agree != null) {
            agree.setVisibility(View.GONE);
        }
        if (reject != null) {
            reject.setVisibility(View.GONE);
        }
        if (ignore != null) {
            ignore.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initParam(final Context context) {
        this.context = this;
        sysMessage = getIntent().getParcelableExtra("message");
        initData();
    }

    @Override
    protected Handler initHandler() {
        return handler;
    }

    @Override
    protected void initListener(final Context context) {
        // Default profile tap: a person profile for verType 1 or displayType 6, otherwise group
        // info when the group is known locally. showInfo replaces this listener for displayType 0,
        // 1 and 3.
        userInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sysMessage.getVerType() == 1
                        || sysMessage.getDisplayType() == 6) {
                    Intent intent = new Intent(SystemMsgDetail.this,
                            FriendData.class);
                    intent.putExtra("info_type", 1);
                    intent.putExtra("im_id", oppositeUid);
                    startActivity(intent);
                } else {
                    // Same decimal-group-id rule as in showInfo; text that is not numeric throws
                    // here too.
                    long groupId = Long.parseLong(sysMessage.getToAccount());
                    if (GroupLogic.getInstance().getGroup(groupId) != null) {
                        Intent intent = new Intent(SystemMsgDetail.this,
                                GroupInfo.class);
                        intent.putExtra("chat_intent_chatId", groupId);
                        startActivity(intent);
                    } else {
                        ToastUtil.showToast(R.string.group_has_no_exit2);
                    }
                }
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Touch events go through dispatchTouchProcess in the base class. checkFling closes the
        // screen only for FLING_RIGHT.
        return dispatchTouchProcess(event);
    }

    @Override
    protected void checkFling(int direction) {
        if (direction == FLING_RIGHT) {
            this.finish();
        }
    }

    // 初始化数据
    private void initData() {
        // A missing message extra posts nothing, so the screen stays with every action hidden.
        if (null != sysMessage) {
            handler.sendEmptyMessage(36882);
        }
    }


    /**
     * 显示验证码对话框，img：验证码图片.
     * @param img 验证码图片
     */
    private void showQuitDialog(Bitmap img) {
        // A null image (an undecodable file) is ignored. While the dialog is showing, only its
        // picture is replaced. Otherwise a new dialog is built, whose confirm step requires a
        // non-empty code of at least 4 characters and both connectivity checks before sending the
        // reply.
        if (null == img) {
            return;
        }
        if (vCDialog != null && vCDialog.isDialogShowing()) {
            if (vCDialog != null) {
                vCDialog.showVerifyCode(img);
            }
        } else {
            vCDialog = DialogManager.getInstance().showVerifyCodeDialog(this,
                    getString(R.string.dialog_verifycode_title),
                    getString(R.string.dialog_verifycode_title),
                    null,
                    null,
                    new DialogManager.DialogCallback() {
                        @Override
                        public boolean leftLogic() {
                            String sr = vCDialog.verifyCodeEdit.getText()
                                    .toString().trim();
                            if (sr.isEmpty()) {
                                ToastUtil.showToast(R.string.verify_code_not_null);
                                return false;
                            } else if (sr.length() < 4) {
                                ToastUtil.showToast(R.string.verify_code_length_short);
                                return false;
                            } else if (!NetworkUtil.isConnected()) {
                                ToastUtil.showToast(R.string.chat_net_fail);
                                return false;
                            } else if (!NetworkManager.getInstance().isConnected()) {
                                ToastUtil.showToast(R.string.chat_net_fail);
                                return false;
                            }
                            // The typed code travels inside the stored response object, so a later
                            // 776 message replaces the object this writes to.
                            verifyResponse.verifyCode = sr;
                            SystemMessageLogic.getInstance().sendFriendVerifyReply(
                                    verifyResponse, friendId2, "");
                            return true;
                        }

                        @Override
                        public boolean rightLogic() {
                            return true;
                        }
                    }, new DialogManager.DialogClickListener() {
                        @Override
                        public void onClick() {
                            // The refresh click requests a new code for friendId2 after the same
                            // two connectivity checks.
                            if (!NetworkUtil.isConnected()) {
                                ToastUtil.showToast(R.string.chat_net_fail);
                                return;
                            } else if (!NetworkManager.getInstance().isConnected()) {
                                ToastUtil.showToast(R.string.chat_net_fail);
                                return;
                            }
                            SystemMessageLogic.getInstance().sendAddFriendVerify(
                                    friendId2);
                        }
                    }, img);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    void chatWithContact(long toId) {
        // Opens the one-to-one chat with the given id under the extra "chatUserImid".
        IntentUtil.startActivity(this, Chat.class,
                "chatUserImid", toId);
    }

    void startGroupActivity(long gid) {
        // Opens the group chat only for a group known locally, with chat type 2; otherwise a toast
        // says the group no longer exists.
        if (GroupLogic.getInstance().getGroup(gid) != null) {
            IntentUtil.startActivity(context, Chat.class,
                    "chatUserImid", gid, "chat_intent_type", 2);
        } else {
            ToastUtil.showToast(R.string.group_has_no_exit2);
        }
    }

    // 加好友(状态: 接收用户点击按钮"加好友")
    void sendContactSysMsgAdd(SysMessage sysMessage) {
        // None of these send methods change the screen themselves. Labels change only when
        // handleMessage receives a result code. Offline, each shows a toast and sends nothing.
        if (!NetworkUtil.isConnected()) {
            ToastUtil.showToast(R.string.chat_net_fail);
        } else {
            SystemMessageLogic.getInstance().handleAddFriendMessage(sysMessage);
        }
    }

    // 加好友(状态: 接收用户点击按钮"同意")
    void sendContactSysMsgAgree() {
        if (!NetworkUtil.isConnected()) {
            ToastUtil.showToast(R.string.chat_net_fail);
        } else {
            SystemMessageLogic.getInstance().handleFriendRequest(
                    sysMessage);
        }
    }

    // 加好友(状态: 接收用户点击按钮"拒绝")
    void sendContactSysMsgReject(SysMessage sysMessage) {
        if (!NetworkUtil.isConnected()) {
            ToastUtil.showToast(R.string.chat_net_fail);
        } else {
            SystemMessageLogic.getInstance().handleFriendReject(sysMessage);
        }
    }

    // 入群(消息申请者/群主 接受消息)
    void sendGroupSysMsgAgree(SysMessage sysMessage) {
        if (!NetworkUtil.isConnected()) {
            ToastUtil.showToast(R.string.chat_net_fail);
        } else {
            SystemMessageLogic.getInstance().acceptRequest(sysMessage);
        }
    }

    // 入群(消息申请者/群主 拒绝消息)
    void sendGroupSysMsgReject(SysMessage sysMessage) {
        if (!NetworkUtil.isConnected()) {
            ToastUtil.showToast(R.string.chat_net_fail);
        } else {
            SystemMessageLogic.getInstance().rejectRequest(sysMessage, null);
        }
    }

    void sendIgnoreMessage() {
        if (!NetworkUtil.isConnected()) {
            ToastUtil.showToast(R.string.chat_net_fail);
        } else {
            // Ignoring sends only the verify type and the message id, not the whole message.
            VerifyBoxLogic.getInstance().sendIgnoreMessage(
                    sysMessage.getVerType(), sysMessage.getId());
        }
    }

}
