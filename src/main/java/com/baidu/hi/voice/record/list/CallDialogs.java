/*
 * Builds the bottom-anchored action sheets for a contact and for a call-record entry, and turns
 * each tapped option into a call, a member picker or a meeting transfer. Both public menus follow
 * one pattern. A private builder inflates the layout through createDialog, hides the rows that do
 * not apply, and wraps the caller's click handler so a tapped row first runs its action and then
 * dismisses the dialog. showRecordMenu branches on whether the entry is a multi-call and on each
 * member's type code. Type 0 members are reached by imid, and types 1, 2 and 3 are reached by the
 * number held in otherInfo.
 */
package com.baidu.hi.voice.record.list;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.LayoutRes;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.eapp.logic.EappConfig;
import com.baidu.hi.eapp.logic.EappManager;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.voice.call.InCallPresenter;
import com.baidu.hi.voice.callrequest.ContactsWithMeeting;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.interactor.CallInteractor;
import com.baidu.hi.voice.record.entity.MeetingEntity;
import com.baidu.hi.voice.record.report.RecordReportEntity;
import com.baidu.hi.voice.record.widget.VoipMemberGridView;
import com.baidu.hi.voice.view.VoipTopicMemberChooseActivity;

import java.util.ArrayList;
import java.util.List;

public class CallDialogs {


    /**
     * The window can be null, and then sizing is skipped. Otherwise the dialog spans the full
     * width, sizes its height to the content and is pinned to the bottom of the screen.
     */
    private static Dialog createDialog(Context context, @LayoutRes int res) {
        final Dialog dialog = new Dialog(context, R.style.hi_dialog_style);
        dialog.setContentView(res);
        final Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            WindowManager.LayoutParams p = window.getAttributes();
            p.gravity = Gravity.BOTTOM;
            window.setAttributes(p);
        }
        return dialog;
    }

    private static void showFriendOptions(Context context, Contact2 contact, View.OnClickListener l) {
        final Dialog dialog = createDialog(context, R.layout.dialog_call_friend);
        // Every row, including close, goes through this wrapper. A tap therefore always dismisses
        // the dialog, even when the action does nothing for that view id.
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                l.onClick(v);
                dialog.dismiss();
            }
        };

        final TextView phoneItem = dialog.findViewById(R.id.text_system);
        final TextView voipItem = dialog.findViewById(R.id.text_voip);

        // With a null contact the phone row stays visible with whatever text the layout defines.
        // With a contact whose phone fails isValidPhone, the row and its divider are removed.
        if (contact != null) {
            final String phone = contact.getPhone();
            if (StringUtils2.isValidPhone(phone)) {
                phoneItem.setText(phone);
            } else {
                phoneItem.setVisibility(View.GONE);
                dialog.findViewById(R.id.text_system_divider).setVisibility(View.GONE);
            }
        }

        phoneItem.setOnClickListener(listener);
        voipItem.setOnClickListener(listener);
        dialog.findViewById(R.id.item_close).setOnClickListener(listener);
        dialog.show();
    }

    /**
     * A null context shows nothing. A null contact still shows the sheet, but every tap only
     * dismisses it because the handler returns early.
     */
    public static void showFriendMenu(final Contact2 friends, Context context) {
        if (context != null) {
            showFriendOptions(context, friends, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (friends == null) {
                        return;
                    }
                    // text_system dials the contact's phone through openCallRecord, and text_voip
                    // starts a call by imid. item_close reaches default, so it only dismisses.
                    switch (v.getId()) {
                        case R.id.text_system:
                            InCallPresenter.getInstance().openCallRecord(friends.getImid(), 0, friends.getPhone());
                            break;
                        case R.id.text_voip:
                            InCallPresenter.getInstance().createDoubleCallByImid(friends.imId, 0);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }


    /**
     * The entry must not be null. Multi-call entries get the avatar grid and the modify row but no
     * phone row. Single entries get the phone row only when the member's otherInfo is a valid
     * phone.
     */
    private static void showRecordOptions(Context context,
        final RecordEntry entry,
        final View.OnClickListener l) {
        final Dialog dialog = createDialog(context, R.layout.dialog_recall);
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                l.onClick(v);
                dialog.dismiss();
            }
        };

        final TextView phoneItem = dialog.findViewById(R.id.text_pstn);
        final View phoneDivider = dialog.findViewById(R.id.divider_pstn);
        final VoipMemberGridView gridView = dialog.findViewById(R.id.layout_avatar);
        if (entry.isMultiCall()) {
            gridView.setVisibility(View.VISIBLE);
            gridView.setList(entry.getMembers());
            // The title format receives the member count; for example, an entry with 5 members
            // fills 5 into the string.
            gridView.setTitle(String.format(
                context.getString(R.string.void_record_dialog_title),
                entry.getMembers().size()));
            //隐藏电话项
            phoneItem.setVisibility(View.GONE);
            phoneDivider.setVisibility(View.GONE);
        } else {
            gridView.setVisibility(View.GONE);

            // If there is no single member, the phone row is left visible with the layout's
            // default text.
            final Member member = entry.getSingleMember();
            if (member != null) {
                final String phone = member.getOtherInfo();
                if (StringUtils2.isValidPhone(phone)) {
                    phoneItem.setText(phone);
                } else {
                    phoneItem.setVisibility(View.GONE);
                    phoneDivider.setVisibility(View.GONE);
                }
            }
        }

        final TextView voipItem = dialog.findViewById(R.id.text_item_voip);
        final TextView meetItem = dialog.findViewById(R.id.item_meet);
        final View meetDivider = dialog.findViewById(R.id.divider_meet);
        // Only multi-call entries get a listener on the modify row, so item_modify clicks can only
        // come from such entries.
        if (entry.isMultiCall()) {
            dialog.findViewById(R.id.divider_modify).setVisibility(View.VISIBLE);
            final TextView modifyItem = dialog.findViewById(R.id.item_modify);
            modifyItem.setVisibility(View.VISIBLE);
            modifyItem.setOnClickListener(listener);
        }

        // The meeting row needs both an authenticated corporation and the enabled module flag.
        // Failing either check hides the row and its divider.
        if (!(EappManager.getInstance().isCorpAuthed() && EappConfig.getInstance().isModuleEnabled("contact_selector_bottom"))) {
            //条件不满足时，隐藏会议选项
            meetItem.setVisibility(View.GONE);
            meetDivider.setVisibility(View.GONE);
        }

        phoneItem.setOnClickListener(listener);
        voipItem.setOnClickListener(listener);
        meetItem.setOnClickListener(listener);
        dialog.findViewById(R.id.item_close).setOnClickListener(listener);
        dialog.show();
    }

    public static void showRecordMenu(final RecordEntry entry, Context context) {
        if (context != null) {
            showRecordOptions(context, entry, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each case reads the entry captured when the menu was built. The wrapping
                    // listener dismisses the dialog after this method returns, and that includes
                    // an early return.
                    switch (v.getId()) {
                        case R.id.text_pstn:
                            final Member member = entry.getSingleMember();
                            if (member != null) {
                                //  路由系统电话：上报事件
                                RecordReportEntity reportEntity = new RecordReportEntity();
                                reportEntity.setOpt(3);
                                BusinessReport.report(reportEntity);

                                InCallPresenter.getInstance().openCallRecord(member.getImid(), 0, member.getOtherInfo());
                            }
                            break;
                        case R.id.text_item_voip:
                            boolean noMeetingSupport = entry.isMeetingUnsupported();
                            // The toast is only a notice, and the call flow below continues
                            // regardless.
                            if (noMeetingSupport) {
                                ToastUtil.showToast(R.string.no_support_meeting_call);
                            }

                            // This check runs before the multi/single split. An oversized entry
                            // therefore only shows the limit tip and starts nothing.
                            if (entry.getMembers().size() > CallSession.maxConfMembers) {
                                CallSession.showMaxMembersTips();
                                return;
                            }

                            if (entry.isMultiCall()) {
                                //voip 发起接听群语音通话
                                List<Long> imids = entry.getImids();
                                List<String> ids = entry.getPhones();
                                // A group call needs at least two imids or at least one phone
                                // number. For example, imids [42] with no phones goes to the else
                                // branch. It then shows call_multi_only_one, unless the
                                // unsupported toast was already shown.
                                if (imids.size() > 1 || !ids.isEmpty()) {
                                    //  群语音界面
                                    //  路由-群语音：上报事件
                                    RecordReportEntity reportEntity = new RecordReportEntity();
                                    reportEntity.setOpt(2);
                                    reportEntity.setOptParam(2);
                                    BusinessReport.report(reportEntity);

                                    List<MeetingEntity> meetingEntityList = entry.getMeetingEntities();
                                    ArrayList<ContactsWithMeeting> contactMeetingList = new ArrayList<>();
                                    // An entity is kept only if isHiboxDevice is true and its imid
                                    // string parses to the same value as one of the entry's imids.
                                    // The presenter then receives imid, room id and display name
                                    // for those members.
                                    for (MeetingEntity entity : meetingEntityList) {
                                        for (Long imid : imids) {
                                            if (entity.isHiboxDevice() && imid.equals(Long.valueOf(entity.getImid()))) {
                                                contactMeetingList.add(
                                                    new ContactsWithMeeting(Long.valueOf(entity.getImid()),
                                                        entity.getRoomIdXp(), entity.getDisplayName()));
                                            }
                                        }
                                    }
                                    InCallPresenter.getInstance().createMultiCall(imids, contactMeetingList, ids, 0);
                                } else {
                                    if (!noMeetingSupport) {
                                        ToastUtil.showToast(R.string.call_multi_only_one);
                                    }
                                }
                            } else {
                                //voip 发起联系人语音通话
                                final Member member1 = entry.getSingleMember();
                                if (member1 != null) {
                                    //判断是否为PSTN
                                    if (member1.getType() == 1
                                        || member1.getType() == 2
                                        || member1.getType() == 3) {
                                        InCallPresenter.getInstance().createDoubleStrange(member1.getOtherInfo(), 0);
                                    } else if (member1.getType() == 0) {
                                        Contact2 user = ContactManager3.getInstance().getContact(member1.getImid());
                                        // Calling by imid needs a contact from ContactManager3
                                        // that is either a friend (friendStatus 1) or in the same
                                        // corporation. A missing contact, or one that is neither,
                                        // only gets the no_friend_cant_call toast.
                                        if (user != null && (user.friendStatus == 1
                                            || EappManager.getInstance().isSameCorp(user.getCorpId()))) {
                                            //  路由-联系人语音：上报事件
                                            RecordReportEntity reportEntity = new RecordReportEntity();
                                            reportEntity.setOpt(2);
                                            reportEntity.setOptParam(1);
                                            BusinessReport.report(reportEntity);

                                            List<MeetingEntity> meetingEntityList = entry.getMeetingEntities();
                                            // Only the first meeting entity is checked. When it is
                                            // an isHiboxDevice entity with the member's imid, the
                                            // call carries its room id and display name. Otherwise
                                            // the code falls back to a plain call by imid.
                                            if (!meetingEntityList.isEmpty()) {
                                                MeetingEntity meetingEntity = meetingEntityList.get(0);
                                                if (meetingEntity != null && meetingEntity.isHiboxDevice()
                                                    && member1.getImid() == Long.valueOf(meetingEntity.getImid())) {
                                                    InCallPresenter.getInstance().createDoubleCallWithContact(
                                                        new ContactsWithMeeting(
                                                            Long.valueOf(meetingEntity.getImid()),
                                                            meetingEntity.getRoomIdXp(),
                                                            meetingEntity.getDisplayName()), 0);
                                                } else {
                                                    InCallPresenter.getInstance().createDoubleCallByImid(
                                                        member1.getImid(), 0);
                                                }
                                            } else {
                                                InCallPresenter.getInstance().createDoubleCallByImid(
                                                    member1.getImid(), 0);
                                            }

                                        } else {
                                            ToastUtil.showToast(HiApplication.getInstance().getResources()
                                                .getString(R.string.no_friend_cant_call));

                                        }
                                    }
                                }
                            }
                            break;
                        case R.id.item_modify:
                            boolean tempNoMeetingSupport = entry.isMeetingUnsupported();
                            if (tempNoMeetingSupport) {
                                ToastUtil.showToast(R.string.no_support_meeting_call);
                            }

                            // The intent targets the current top activity. The imid and chat type
                            // extras are fixed values that the picker reads.
                            final Intent intent = new Intent(BaseActivity.getTopActivity(),
                                VoipTopicMemberChooseActivity.class);
                            intent.putExtra("key_imid", -1L);
                            intent.putExtra("key_chat_type", 10010);

                            // Falls back to entry 0 when no call config has been set.
                            int callEntry = CallInteractor.callConfig == null ? 0
                                : CallInteractor.callConfig.getEntry();

                            intent.putExtra("call_entry", callEntry);

                            //默认选中项
                            final List<Member> memberList = entry.getMemberList();
                            List<Long> friendImids = new ArrayList<>();
                            ArrayList<String> phones = new ArrayList<>();
                            // Type 0 members are preselected by imid, and types 1 to 3 by their
                            // otherInfo number. Any other type, such as 4, is left out of both
                            // lists.
                            for (Member it : memberList) {
                                if (it.getType() == 0) {
                                    friendImids.add(it.getImid());
                                } else if (it.getType() == 2
                                    || it.getType() == 3
                                    || it.getType() == 1) {
                                    phones.add(it.getOtherInfo());
                                }
                            }

                            // The Intent extra takes a primitive long array, so the boxed list is
                            // unboxed element by element.
                            long[] imidA = new long[friendImids.size()];
                            for (int i = 0; i < friendImids.size(); i++) {
                                imidA[i] = friendImids.get(i);
                            }
                            intent.putExtra("key_default_select_friends", imidA);
                            intent.putStringArrayListExtra("key_default_select_phone",
                                phones);
                            intent.putExtra("start_from_key",
                                "start_from_value_chat_voice_multi");
                            //  是否带有硬件单位的联系人，需要把信息传递到群语音选择界面
                            if (!entry.getMeetingEntities().isEmpty()) {
                                ArrayList<ContactsWithMeeting> meetingContacts = new ArrayList<>();
                                for (MeetingEntity pstnEntity : entry.getMeetingEntities()) {
                                    if (pstnEntity != null && pstnEntity.isHiboxDevice()) {

                                        meetingContacts.add(new ContactsWithMeeting(
                                            Long.valueOf(pstnEntity.getImid()),
                                            pstnEntity.getRoomIdXp(),
                                            pstnEntity.getDisplayName()));
                                    }
                                }
                                if (meetingContacts.size() > 0) {
                                    intent.putParcelableArrayListExtra("key_call_contact_meeting", meetingContacts);
                                }
                            }

                            // The activity is started from the context passed to showRecordMenu,
                            // while the intent was built against the top activity.
                            context.startActivity(intent);
                            break;
                        case R.id.item_meet:
                            boolean unsupported = entry.isMeetingUnsupported();
                            if (unsupported) {
                                ToastUtil.showToast(R.string.no_support_meeting_call);
                            }
                            if (entry.isMultiCall()) {
                                List<Long> imids = entry.getImids();
                                List<String> ids = entry.getPhones();
                                // This uses the same threshold as the voip branch: a transfer
                                // needs two or more imids or at least one phone.
                                if (imids.size() > 1 || !ids.isEmpty()) {
                                    InCallPresenter.getInstance().transferToHiBox(context, imids, ids);
                                } else {
                                    if (!unsupported) {
                                        ToastUtil.showToast(R.string.call_multi_only_one);
                                    }
                                }
                            } else {
                                final Member member1 = entry.getSingleMember();
                                if (member1 != null) {
                                    // At most one of the two lists is filled, based on the
                                    // member's type, and the other stays null. A member of any
                                    // other type, such as 4, leaves both null, and nothing is
                                    // transferred.
                                    List<Long> imids = null;
                                    List<String> ids = null;
                                    //判断是否为PSTN
                                    if (member1.getType() == 0) {
                                        imids = new ArrayList<>();
                                        imids.add(member1.getImid());
                                    } else if (member1.getType() == 1
                                        || member1.getType() == 2
                                        || member1.getType() == 3) {
                                        ids = new ArrayList<>();
                                        ids.add(member1.getOtherInfo());
                                    }
                                    if (imids != null || ids != null) {
                                        InCallPresenter.getInstance().transferToHiBox(context, imids, ids);
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }

                }
            });
        }
    }

}
