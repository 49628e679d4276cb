/*
 * Lets the user add people or phone numbers to a voice call and then start, extend or hand off
 * that call. Contacts passed in the intent are shown as avatar chips at start; the dial fragment
 * and the header container feed further choices, and the container's child callbacks keep
 * mContactsSelectSortList, the button label and the activity result in step. When the button is
 * pressed, startFrom picks the action: a new call or a transfer via a list dialog, adding members
 * to the running call, or handing the targets to DeviceLinkageManager. addSelectedFriend enforces
 * the duplicate-number, in-call and member-limit checks before a chip is added.
 */
package com.baidu.hi.voice.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.devicelinkage.logic.DeviceLinkageManager;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.entity.Group;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.voice.call.InCallPresenter;
import com.baidu.hi.voice.callrequest.ContactsWithMeeting;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.utils.NameAbbreviator;
import com.baidu.hi.widget.ContactsSelectHeaderContainer;
import com.baidu.hi.widget.ContactsSelectHeaderWapper;
import com.baidu.hi.widget.HorizontalSmoothScrollView;
import com.baidu.hi.widget.NaviBar;

import java.util.ArrayList;
import java.util.List;

public class AddPhoneNumActivity extends BaseActivity implements
        ContactsSelectHeaderContainer.ChildChangeListener {

    /**
     * Request code a caller can use when starting this screen for a result.
     */
    public static final int REQUEST_CODE_FOR_ADD_PHONE_NUM = 1;
    /**
     * Result set just before finishing once a call has been started or extended, as opposed to
     * RESPONSE_CODE_OK, which only carries the current selection.
     */
    public static final int RESPONSE_CODE_FINISH = 2;
    /**
     * Result that carries the selection list under "select_contact"; it is re-set on every change
     * of the chip count.
     */
    public static final int RESPONSE_CODE_OK = 1;
    private static final String TAG = "AddPhoneNumActivity";
    private Button btnContactsSelect;
    private ContactsSelectHeaderContainer contactsSelectHeaderContainer;
    private HorizontalSmoothScrollView contactsSelectScroll;
    /**
     * Selection list shared by the chips, the button handler and the activity result; it grows
     * only in onChildAdded(View) and shrinks only in onChildRemoved(View).
     */
    ArrayList<ContactsSelectSort> mContactsSelectSortList;//已选择的联系人
    /**
     * Number of members already in the call, from the "member_num" extra (0 if absent); only the
     * chat-voice branches use it in the member-limit check.
     */
    private int memberNum;
    private NaviBar naviBar;
    /**
     * Intent extra "start_from" that chooses both the limit rule in addSelectedFriend and the
     * action of the call button; null disables both.
     */
    String startFrom;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_voice_add_phone_num;
    }

    @Override
    protected void initView(Context context) {
        naviBar = (NaviBar) findViewById(R.id.navibar_layout);
        // The dial fragment is told it was opened from here through the "from" argument set to 1.
        VoiceDialFragment dialFragment = new VoiceDialFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("from", 1);
        dialFragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.dial_container, dialFragment);
        fragmentTransaction.commit();

        contactsSelectScroll = (HorizontalSmoothScrollView) findViewById(R.id.contacts_select_scroll);
        contactsSelectHeaderContainer = (ContactsSelectHeaderContainer) findViewById(R.id.contacts_select_header_container);
        btnContactsSelect = (Button) findViewById(R.id.btn_contacts_select);
        btnContactsSelect.setText(R.string.capture_call);
    }

    @Override
    protected void initParam(Context context) {
        Intent intent = getIntent();
        // The extra may be missing, so the list can be null here; the branch below replaces null
        // with an empty list so later code can use it without null checks.
        mContactsSelectSortList = intent.getParcelableArrayListExtra("select_contact");
        startFrom = intent.getStringExtra("start_from");
        memberNum = intent.getIntExtra("member_num", 0);

        if (mContactsSelectSortList != null && mContactsSelectSortList.size() > 0) {
            btnContactsSelect.setEnabled(true);
            for (int i = 0, len = mContactsSelectSortList.size(); i < len; i++) {
                // Passing true skips the duplicate-number and member-limit checks for contacts
                // that were already chosen, though the in-call-number check still runs.
                addSelectedFriend(mContactsSelectSortList.get(i), i, true);
            }
        } else if (mContactsSelectSortList == null) {
            mContactsSelectSortList = new ArrayList<>();
        }
    }

    @Override
    protected Handler initHandler() {
        return null;
    }

    @Override
    protected void initListener(Context context) {
        contactsSelectHeaderContainer.setOnChildChangedNotify(this);

        naviBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        btnContactsSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each selected entry is split by friend id: -1 marks a bare phone number, and any
                // other id is sent as an IM contact.
                List<Long> friendIds = new ArrayList<>();
                List<String> phoneNumbers = new ArrayList<>();
                if (mContactsSelectSortList != null) {
                    for (ContactsSelectSort contact : mContactsSelectSortList) {
                        if (contact.getFriendId() != -1) {
                            friendIds.add(contact.getFriendId());
                        } else {
                            phoneNumbers.add(contact.getPhoneNum());
                        }
                    }
                }
                if (startFrom != null) {
                    // Menu entry: ask how to call (direct call or transfer) before anything is
                    // started.
                    if (startFrom.equalsIgnoreCase("start_from_value_menu_voice")) {
                        processCall(mContactsSelectSortList, phoneNumbers);
                    } else if (startFrom.equalsIgnoreCase("start_from_value_chat_voice_double")
                            || startFrom.equalsIgnoreCase("start_from_value_chat_voice_multi")
                            || startFrom.equalsIgnoreCase("start_from_value_chat_voice_multi_tg")) {
                        //单聊升级或群聊内放电话进来
                        List<ContactsWithMeeting> vhboxFriends = getContactsWithMeetingsByContactsSelectSorts(mContactsSelectSortList);
                        // Chat entry: the selection joins the call that already exists, and the
                        // vhbox entries also go in with their meeting data.
                        InCallPresenter.getInstance().addMembersToCall(friendIds, vhboxFriends, phoneNumbers, false);
                        setResult(RESPONSE_CODE_FINISH);
                        finish();
                    } else if (startFrom.equalsIgnoreCase("start_from_nfc_hibox_call")) {
                        // NFC entry: the targets are only handed to DeviceLinkageManager with
                        // auto-dial on; this screen neither finishes nor sets a finishing result
                        // here.
                        DeviceLinkageManager.source = 5;
                        DeviceLinkageManager.getInstance().setImids(friendIds);
                        DeviceLinkageManager.getInstance().setPhoneNumbers(phoneNumbers);
                        DeviceLinkageManager.getInstance().setAutoDial(true);
                    }
                }
            }
        });
    }

    /**
     * Builds meeting descriptors only for entries whose platform is "vhbox" (case-insensitive) and
     * skips all others; it returns an empty list when none match.
     */
    List<ContactsWithMeeting> getContactsWithMeetingsByContactsSelectSorts(List<ContactsSelectSort> selectSorts) {
        List<ContactsWithMeeting> friends = new ArrayList<>();
        for (ContactsSelectSort contact : selectSorts) {
            if ("vhbox".equalsIgnoreCase(contact.getPlat())) {
                friends.add(new ContactsWithMeeting(contact.getFriendId(), contact.getRoomIdXp(), contact.getDisplayName()));
            }

        }
        return friends;
    }

    void processCall(final ArrayList<ContactsSelectSort> bizSelectSortList, final List<String> phoneNumbers) {
        // The IM ids come from DeviceLinkageManager.collectImids here, not from the split done in
        // the click handler, so both call paths below use the same id list.
        final List<Long> friendIds = DeviceLinkageManager.getInstance().collectImids(bizSelectSortList);
        String[] voiceCallList = getResources().getStringArray(R.array.voice_call_list);
        DialogManager.getInstance().showListDialog(this, getString(R.string.voice_call_list_title), voiceCallList,
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Position 0 starts a call from this device, and position 1 transfers the
                        // targets to hibox.
                        switch (position) {
                            case 0:
                                // One IM contact and no numbers gives a two-party call; for
                                // example a single vhbox contact becomes a call built from its
                                // room id and display name.
                                if (friendIds.size() == 1 && phoneNumbers.size() == 0) {
                                    ContactsSelectSort selectSort = bizSelectSortList.get(0);
                                    if ("vhbox".equalsIgnoreCase(selectSort.getPlat())) {
                                        ContactsWithMeeting withMeeting = new ContactsWithMeeting(selectSort.getFriendId(), selectSort.getRoomIdXp(), selectSort.getDisplayName());
                                        InCallPresenter.getInstance().createDoubleCallWithContact(
                                                withMeeting, 11);
                                    } else {
                                        InCallPresenter.getInstance().createDoubleCallByImid(friendIds.get(0), 11);
                                    }
                                } else if (friendIds.size() == 0 && phoneNumbers.size() == 1) {
                                    InCallPresenter.getInstance().createDoubleStrange(phoneNumbers.get(0), 11);
                                } else {
                                    List<ContactsWithMeeting> friends = getContactsWithMeetingsByContactsSelectSorts(bizSelectSortList);
                                    InCallPresenter.getInstance().createMultiCall(friendIds,
                                            friends, phoneNumbers, 11);
                                }
                                setResult(RESPONSE_CODE_FINISH);
                                finish();
                                break;
                            case 1:
                                // The guide dialog shows only while the stored flag is 0. Its left
                                // button sets the flag to 1 and then transfers, and its right
                                // button just closes without transferring.
                                if (PreferenceUtil.getTransferGuideShown() == 0) {
                                    DialogManager.getInstance().showAlertDialog(getString(R.string.transfer_to_hibox_guid_title),
                                            getString(R.string.transfer_to_hibox_guid_msg), getString(R.string.button_know2),
                                            new DialogManager.DialogCallback() {
                                                @Override
                                                public boolean leftLogic() {
                                                    PreferenceUtil.setTransferGuideShown(1);
                                                    DeviceLinkageManager.source = 5;
                                                    DeviceLinkageManager.getInstance().transferToHibox(AddPhoneNumActivity.this, friendIds, phoneNumbers);
                                                    BusinessReport.reportHiboxTransfer(1);
                                                    return true;
                                                }

                                                @Override
                                                public boolean rightLogic() {
                                                    return true;
                                                }
                                            }
                                    );
                                } else {
                                    // Once the guide has been seen, the transfer runs at once with
                                    // the same source value and report as the guided path.
                                    DeviceLinkageManager.source = 5;
                                    DeviceLinkageManager.getInstance().transferToHibox(AddPhoneNumActivity.this, friendIds, phoneNumbers);
                                    BusinessReport.reportHiboxTransfer(1);
                                }
                                break;
                        }
                    }
                });
    }

    /**
     * @param useSelectListForCount true => 跳过重复号码检查和人数上限检查
     */
    public void addSelectedFriend(ContactsSelectSort contactsSelectSort,
                                  int position, boolean useSelectListForCount) {



            // Sort types 5 to 7 stand for phone-number entries here (see the avatar branches
            // below); the duplicate check compares only those entries, by number.
            int sortType = contactsSelectSort.getSortType();
            if (!useSelectListForCount && contactsSelectSort.isTypeFiveToSeven()) {
                for (ContactsSelectSort contacts : mContactsSelectSortList) {
                    if (contacts.isTypeFiveToSeven()
                            && contactsSelectSort.getPhoneNum().equals(contacts.getPhoneNum())) {
                        Toast.makeText(getApplication(), getResources()
                                .getString(R.string.select_existed_phone_num), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }

            // A number already connected in the current call is refused, whether it matches the
            // member's main or alternate phone and whatever the flag says.
            CallSession callSession = InCallPresenter.getInstance().getCall();
            if (callSession != null) {
                List<ConferenceMember> members = callSession.getMembers();
                if (members != null) {
                    for (ConferenceMember conferenceMember : members) {
                        if (conferenceMember.isInCall() && contactsSelectSort.getPhoneNum() != null && (contactsSelectSort.getPhoneNum().equals(conferenceMember.phoneNumber)
                                || contactsSelectSort.getPhoneNum().equals(conferenceMember.alternatePhone))) {
                            Toast.makeText(getApplication(), getResources().getString(R.string.select_incall_phone_num), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }
            }

            if (!useSelectListForCount && startFrom != null) {
                if (startFrom.equalsIgnoreCase("start_from_value_menu_voice")
                        || startFrom.equalsIgnoreCase("start_from_nfc_hibox_call")) {
                    // For menu or NFC starts the selection may hold at most maxConfMembers - 1
                    // entries, so a new chip is refused once size reaches that value.
                    if (mContactsSelectSortList.size() >= CallSession.maxConfMembers - 1) {
                        CallSession.showMaxMembersTips();
                        return;
                    }
                } else if (startFrom.equalsIgnoreCase("start_from_value_chat_voice_double")
                        || startFrom.equalsIgnoreCase("start_from_value_chat_voice_multi")
                        || startFrom.equalsIgnoreCase("start_from_value_chat_voice_multi_tg")) {
                    //判断可以加入当前语音聊天
                    if (mContactsSelectSortList.size() + memberNum >= CallSession.maxConfMembers) {
                        CallSession.showMaxMembersTips();
                        return;
                    }
                }
            }

            int margin = getResources().getDimensionPixelSize(R.dimen.hw_1);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(margin, margin);
            layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.px_15);
            ContactsSelectHeaderWapper contactsSelectHeaderWapper = new ContactsSelectHeaderWapper(this, contactsSelectHeaderContainer, true);
            contactsSelectHeaderWapper.setLayoutParams(layoutParams);
            // Type 5 shows the last four characters of the number as the avatar text, so
            // "13800001234" shows "1234". Shorter numbers stay whole, and null becomes "".
            if (sortType == 5) {
                String abbreviatedName = contactsSelectSort.getPhoneNum();
                if (abbreviatedName != null && abbreviatedName.length() >= 4) {
                    abbreviatedName = abbreviatedName.substring(abbreviatedName.length() - 4);
                }
                ImageLoader.getInstance().loadContactAvatar(contactsSelectHeaderWapper, abbreviatedName == null ? "" : abbreviatedName, R.drawable.ic_default_headicon1);
            } else if (sortType == 6
                    || sortType == 7) {
                // Types 6 and 7 abbreviate the display name, or the phone number when the name is
                // blank; the type only chooses the default icon.
                String abbreviatedName = NameAbbreviator.abbreviateName(
                        StringUtils2.isNotBlank(contactsSelectSort.getDisplayName()) ? contactsSelectSort.getDisplayName() : contactsSelectSort.getPhoneNum());
                ImageLoader.getInstance().loadContactAvatar(contactsSelectHeaderWapper, abbreviatedName,
                        sortType == 6 ? R.drawable.ic_default_headicon2 : R.drawable.ic_default_headicon9);
            } else {
                if (sortType == 4) {
                    ImageLoader.getInstance().loadOnlineHeadIcon(contactsSelectSort.getHeadMd5(), contactsSelectHeaderWapper);
                } else if (sortType == 2) {
                    // Group (2) and topic (3) avatars take their path from the group name; any
                    // other type is loaded as a friend avatar by head md5 and friend id.
                    String headMd5 = Group.normalizeAvatarPath(contactsSelectSort.getGroupName());
                    ImageLoader.getInstance().loadGroupAvatar(headMd5,
                            contactsSelectSort.getSortLetter(),
                            contactsSelectSort.getUpdateTime(), contactsSelectHeaderWapper);
                } else if (sortType == 3) {
                    String headMd5 = Group.normalizeAvatarPath(contactsSelectSort.getGroupName());
                    ImageLoader.getInstance().loadTopicAvatar(headMd5, contactsSelectSort.getUpdateTime(), contactsSelectHeaderWapper);
                } else {
                    ImageLoader.getInstance().loadFriendAvatar(contactsSelectSort.getHeadMd5(), contactsSelectSort.getFriendId(), contactsSelectHeaderWapper);
                }
            }

            contactsSelectHeaderWapper.setPosition(position);
            contactsSelectHeaderWapper.setContainer(contactsSelectHeaderContainer);
            contactsSelectHeaderWapper.setContactsSelectSort(contactsSelectSort);

            // Only the view is added here; the entry reaches mContactsSelectSortList through the
            // container's onChildAdded(View) callback.
            contactsSelectHeaderContainer.addView(contactsSelectHeaderWapper);
            contactsSelectSort.setSelected(true);

    }

    @Override
    public void onChildAdded() {
        // Scrolls to the container's full width so the chip added last, at the end of the row, is
        // brought into view.
        contactsSelectScroll.slowSmoothScrollTo(contactsSelectHeaderContainer.getWidth(), 0);
    }

    @Override
    public void onChildAdded(View v) {
        if (v instanceof ContactsSelectHeaderWapper) {
            ContactsSelectHeaderWapper contactsSelectHeaderWapper = (ContactsSelectHeaderWapper) v;
            ContactsSelectSort contactsSelectSort = contactsSelectHeaderWapper.getContactsSelectSort();
            mContactsSelectSortList.add(contactsSelectSort);
        }
        for (int i = 0, len = mContactsSelectSortList.size(); i < len; i++) {
            LogUtil.i(TAG, "after added =>" + mContactsSelectSortList.get(i).toString());
        }
    }

    @Override
    public void onChildNumChanged() {
        int count = contactsSelectHeaderContainer.getChildCount();
        // The label shows the chip count, and the button is enabled only while at least one chip
        // exists.
        btnContactsSelect.setText(String.format(getResources().getString(R.string.capture_call_complete), count));

        if (count > 0) {
            btnContactsSelect.setEnabled(true);
        } else {
            btnContactsSelect.setEnabled(false);
        }

        // The result is refreshed on each change, so a caller that finishes us later gets the
        // latest selection.
        Intent intent = new Intent();
        intent.putExtra("select_contact", mContactsSelectSortList);
        setResult(RESPONSE_CODE_OK, intent);
    }

    @Override
    public void onChildRemoved(View v) {
        if (v instanceof ContactsSelectHeaderWapper) {
            ContactsSelectHeaderWapper contactsSelectHeaderWapper = (ContactsSelectHeaderWapper) v;
            ContactsSelectSort contactsSelectSort = contactsSelectHeaderWapper.getContactsSelectSort();
            // The entry is deselected before removal, so the same object can be picked and added
            // again.
            contactsSelectSort.setSelected(false);
            mContactsSelectSortList.remove(contactsSelectSort);
        }

        for (int i = 0, len = mContactsSelectSortList.size(); i < len; i++) {
            LogUtil.i(TAG, "after removed =>" + mContactsSelectSortList.get(i).toString());
        }
    }

}
