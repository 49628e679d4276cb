package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.devicelinkage.logic.DeviceLinkageManager;
import com.baidu.hi.eapp.logic.AppNotifyLogic;
import com.baidu.hi.eapp.logic.EappConfig;
import com.baidu.hi.eapp.logic.EappManager;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.entity.Group;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.GroupMemberLogic;
import com.baidu.hi.logic.ShareLogic;
import com.baidu.hi.search.SearchListController;
import com.baidu.hi.ui.AdapterChangeListener;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.IntentUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.voice.call.InCallPresenter;
import com.baidu.hi.voice.callrequest.ContactsWithMeeting;
import com.baidu.hi.widget.ContactsSelectHeaderContainer;
import com.baidu.hi.widget.ContactsSelectHeaderWapper;
import com.baidu.hi.widget.HorizontalSmoothScrollView;
import com.baidu.hi.widget.NaviBar;
import com.baidu.hi.widget.PageContainer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * 选择联系人列表
 *
 */
public class ContactsSelect extends BaseActivity implements AdapterChangeListener,
        ContactsSelectHeaderContainer.ChildChangeListener, PageContainer.PageChangeListener {
    PageContainer scrollViews;

    SelectActivity selectActivity;

    private HorizontalSmoothScrollView contactsSelectScroll;

    ContactsSelectHeaderContainer contactsSelectHeaderContainer;

    NaviBar navibarLayout;

    Button btnContactsSelect;

    SearchListController searchListView;

    String startFrom = "";

    private RelativeLayout rootLayout;

    /**
     * 目前页面的状态
     */
    int state;

    private Future groupCreateTimer;
    private Future groupAddMemberTimer;

    /**
     * The activity is held weakly so a pending message does not keep it alive. Once it is
     * collected, messages are dropped.
     */
    private static class ContactsSelectHandler extends Handler {
        private final WeakReference<ContactsSelect> activityRef;

        ContactsSelectHandler(ContactsSelect activity) {
            activityRef = new WeakReference<ContactsSelect>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final ContactsSelect activity = activityRef.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }

    /**
     * 拉人进群
     */
    void startAddGroupMember(final ArrayList<ContactsSelectSort> members, final Group group) {
        final List<ContactsSelectSort> errorContacts = new ArrayList<ContactsSelectSort>();
        final ArrayList<ContactsSelectSort> contacts = new ArrayList<ContactsSelectSort>();
        // The corp directory split runs only for groups with a positive corpId. For any other
        // group errorContacts stays empty and every selected member is sent unchanged.
        if (group.corpId > 0) {
            for (ContactsSelectSort sort : members) {
                if (!EappManager.getInstance().isInCorp(sort)) {//如果选择的contact不在 公司通讯录之内
                    errorContacts.add(sort);
                } else {
                    contacts.add(sort);
                }
            }
        }
        boolean isAdmin = false;
        // The flag is true when the group would hold at most 50 members after the add, or when the
        // current user's imid equals the group's baseId. For example, 48 members plus 3 picks
        // gives 51, so it is false unless that id matches. It decides which dialog texts and
        // options appear below.
        if (group.memberCount + members.size() <= 50 || group.baseId == AccountManager.getInstance().getCurrentImid()) {
            isAdmin = true;
        }

        if (errorContacts.size() == 0) {
            sendGroupAddMemberReq(members, group);
        } else {
            // Newlines are stripped so each name stays on one line of the dialog. At most the
            // first two names are shown, joined by "、". From three failures on, the text adds the
            // total count instead of more names.
            String name = errorContacts.get(0).getDisplayName().replace("\n", "");
            if (errorContacts.size() == members.size()) {
                String dialogText = "";
                if (errorContacts.size() == 1) {
                    if (isAdmin) {
                        dialogText = getString(R.string.group_add_member_all_notcorp, name);
                    } else {
                        dialogText = getString(R.string.group_add_member_all_notcorp_no_owner, name, 50);
                    }
                } else if (errorContacts.size() == 2) {
                    name = name + "、" + errorContacts.get(1).getDisplayName().replace("\n", "");
                    if (isAdmin) {
                        dialogText = getString(R.string.group_add_member_all_notcorp, name);
                    } else {
                        dialogText = getString(R.string.group_add_member_all_notcorp_no_owner, name, 50);
                    }
                } else {
                    name = name + "、" + errorContacts.get(1).getDisplayName().replace("\n", "");
                    dialogText = getString(R.string.group_topic_cannot_person, name, errorContacts.size());
                    if (isAdmin) {
                        dialogText = getString(R.string.group_add_member_all_notcorp, dialogText);
                    } else {
                        dialogText = getString(R.string.group_add_member_all_notcorp_no_owner, dialogText, 50);
                    }
                }
                // Every selected member is outside the corp directory here, so the only action
                // offered is a new ordinary group with all of them.
                if (isAdmin) {
                    DialogManager.getInstance().showMessageListDialog(this, dialogText,
                            new String[] {getString(R.string.group_create_new_general), getString(R.string.cancel)},
                            new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                                        long arg3) {
                                    switch (arg2) {
                                        case 0:
                                            createNewGeneralGroup(members, group);
                                            break;
                                        default:
                                            onChildNumChanged();
                                            break;
                                    }
                                }
                            }, false);
                } else {
                    // Without the admin condition no new group can be created from here, so only
                    // an acknowledgement is shown. The left button refreshes the selection state.
                    DialogManager.getInstance().showAlertDialog("", dialogText,
                            getString(R.string.ok),
                            new DialogManager.DialogCallback() {
                                @Override
                                public boolean leftLogic() {
                                    onChildNumChanged();
                                    return true;
                                }

                                @Override
                                public boolean rightLogic() {
                                    return true;
                                }
                            }, false);
                }
            } else {
                String dialogText = "";
                if (errorContacts.size() == 1) {
                    if (isAdmin) {
                        dialogText = getString(R.string.group_add_member_contain_notcorp, name);
                    } else {
                        dialogText = getString(R.string.group_add_member_contain_notcorp_no_owner, name);
                    }
                } else if (errorContacts.size() == 2) {
                    name = name + "、" + errorContacts.get(1).getDisplayName().replace("\n", "");
                    if (isAdmin) {
                        dialogText = getString(R.string.group_add_member_contain_notcorp, name);
                    } else {
                        dialogText = getString(R.string.group_add_member_contain_notcorp_no_owner, name);
                    }
                } else {
                    name = name + "、" + errorContacts.get(1).getDisplayName().replace("\n", "");
                    dialogText = getString(R.string.group_topic_cannot_person, name, errorContacts.size());
                    if (isAdmin) {
                        dialogText = getString(R.string.group_add_member_contain_notcorp, dialogText);
                    } else {
                        dialogText = getString(R.string.group_add_member_contain_notcorp_no_owner, dialogText);
                    }
                }

                final String text = dialogText;
                if (isAdmin) {
                    // Item positions follow the order of the string array: 0 adds only the members
                    // inside the corp directory, 1 creates a new ordinary group with everyone, and
                    // any other item restores the header state. Reordering the array without the
                    // switch breaks this mapping.
                    DialogManager.getInstance().showMessageListDialog(this, text,
                            new String[] {getString(R.string.only_add_enterprise_member), getString(R.string.group_create_new_general), getString(R.string.cancel)},
                            new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                                        long arg3) {
                                    switch (arg2) {
                                        case 0:
                                            sendGroupAddMemberReq(contacts, group);
                                            break;
                                        case 1:
                                            createNewGeneralGroup(members, group);
                                            break;
                                        default:
                                            onChildNumChanged();
                                            break;
                                    }
                                }
                            }, false);
                } else {
                    DialogManager.getInstance().showMessageListDialog(this, text,
                            new String[] {getString(R.string.only_add_enterprise_member), getString(R.string.cancel)},
                            new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                                        long arg3) {
                                    switch (arg2) {
                                        case 0:
                                            sendGroupAddMemberReq(contacts, group);
                                            break;
                                        default:
                                            onChildNumChanged();
                                            break;
                                    }
                                }
                            }, false);
                }
            }
        }
    }

    /**
     * 建立新的普通群
     * @param members
     */
    void createNewGeneralGroup(ArrayList<ContactsSelectSort> members, Group group) {
        // The group is always created as ordinary. The given group is passed on unchanged and may
        // be null.
        sendGroupCreateReq(members, false, group);
    }

    void sendGroupAddMemberReq(final List<ContactsSelectSort> members, final Group group) {
        for (ContactsSelectSort sort : members) {
            Contact2 contact =  ContactManager3.getInstance().getContact(sort.getFriendId());
            // Only sorts with a positive friend id and a locally known contact are changed. They
            // are changed in place, so the caller's list sees type 4 and the corp id stored in the
            // update time field.
            if (sort.getFriendId() > 0 && contact != null) {
                sort.setSortType(4);//4表示corp
                sort.setUpdateTime(contact.getCorpId());
            }
        }
        // The 10000 ms task is scheduled before the request is sent, so it is already pending when
        // the request starts. When it runs it sends UI event 66042, and its Future is kept in
        // groupAddMemberTimer.
        groupAddMemberTimer = TaskExecutor.getInstance().schedule(new Runnable() {
            @Override
            public void run() {
                UIEvent.getInstance().sendEvent(66042);
            }
        }, 10000L);
        showLoading(R.string.group_topic_progress_tip);
        GroupMemberLogic.getInstance().addMembers(group.id, members);
    }

    /**
     * 处理选择后的聊天圈
     */
    void processCreateGroup(final ArrayList<ContactsSelectSort> contacts) {
        final List<Long> members = new ArrayList<Long>();
        for (final ContactsSelectSort sort : contacts) {
            members.add(sort.getFriendId());
        }

        //处理group创建前的交互
        if (EappManager.getInstance().hasCorp() && !EappManager.getInstance().isCorpAuthed()) {
            // An unauthenticated corp account skips the matching-group lookup. Item 0 starts
            // authentication, 1 creates an ordinary group with no base group, and any other item
            // restores the header state.
            String[] items = getResources().getStringArray(R.array.create_chat_no_authed);
            DialogManager.getInstance().showListDialog(this, getString(R.string.create_group_no_authed), items, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    switch (arg2) {
                        case 0:
                            EappManager.getInstance().startAuthenticate(ContactsSelect.this);
                            break;
                        case 1:
                            createNewGeneralGroup(contacts, null);
                            break;
                        default:
                            onChildNumChanged();
                            break;
                    }
                }
            }, false);
        } else {
            // The current user is added only for the matching-group lookup, so an existing group
            // is compared against the full membership including oneself. The list passed on to
            // group creation is still contacts, without the current user.
            members.add(AccountManager.getInstance().getCurrentImid());

            GroupLogic.getInstance().findMatchingGroup(members, new GroupLogic.GroupFoundCallback() {

                @Override
                public void onResult(final Group group) {
                    if (group != null) {
                        final String retDialogTitle = getString(R.string.create_group_has_exit);
                        final String[] items = getResources().getStringArray(
                                R.array.create_chat_exit_strs);
                        // The second argument is "id:head:type", with an empty head when none is
                        // set. For example, id 1001 with no head and type 2 gives "1001::2".
                        DialogManager.getInstance().showGroupListDialog(ContactsSelect.this, retDialogTitle,
                                group.id + ":" + (StringUtils2.isNotEmpty(group.head) ? group.head : "")
                                        + ":" + group.type, group.getDisplayName(), items,
                                new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                                            long arg3) {
                                        switch (arg2) {
                                            case 0:
                                                if (startFrom.equalsIgnoreCase("start_from_forward_create_group")) {
                                                    if (selectActivity != null) {
                                                        // In the forward flow the existing group becomes the
                                                        // selection: a one-element list holding the group
                                                        // id, keyed by the group type. Nothing happens on
                                                        // this item when selectActivity is null.
                                                        final SparseArray<List<Long>> selectedContacts = new SparseArray<List<Long>>();
                                                        List<Long> selectedContact = new ArrayList<Long>();
                                                        selectedContact.add(group.id);
                                                        selectedContacts.put(group.type, selectedContact);
                                                        //dialog消失前提前设置好回调
                                                        if (selectActivity.getSelectCallback() == null) {
                                                            ShareLogic.getInstance().setVCardCallback(selectActivity);
                                                        }
                                                        selectActivity.onSelectFinish(new Activity[] {ContactsSelect.this}, selectedContacts);
                                                        onChildNumChanged();
                                                    }
                                                } else {
                                                    IntentUtil.startActivity(ContactsSelect.this, Chat.class,
                                                            "chatUserImid", group.id,
                                                            "chat_intent_type", group.type);
                                                    finish();
                                                }
                                                break;
                                            case 1:
                                                startCreatGroup(contacts);
                                                break;
                                            default:
                                                onChildNumChanged();
                                                break;
                                        }
                                    }
                                }, false);
                    } else {
                        startCreatGroup(contacts);
                    }
                }
            });
        }
    }

    void startCreatGroup(final ArrayList<ContactsSelectSort> members) {
        final List<ContactsSelectSort> errorContacts = new ArrayList<ContactsSelectSort>();
        final ArrayList<ContactsSelectSort> contacts = new ArrayList<ContactsSelectSort>();
        boolean isCorpOwner = EappManager.getInstance().isCorpAuthed();
        // Contacts are checked against the corp directory only when the corp is authenticated.
        // Otherwise errorContacts stays empty and the group is created as ordinary with all
        // members.
        if (isCorpOwner) {
            for (ContactsSelectSort sort : members) {
                if (!EappManager.getInstance().isInCorp(sort)) {//如果选择的contact不在 公司通讯录之内
                    errorContacts.add(sort);
                } else {
                    contacts.add(sort);
                }
            }
        }
        if (errorContacts.size() == 0) {
            sendGroupCreateReq(members, isCorpOwner, null);
        } else if (errorContacts.size() == members.size()) {
            sendGroupCreateReq(members, false, null);
        } else {
            String dialogText;

            String name = errorContacts.get(0).getDisplayName().replace("\n", "");
            if (errorContacts.size() == 1) {
                dialogText = getString(R.string.group_create_owner_tip, name);
            } else if (errorContacts.size() == 2) {
                name = name + "、" + errorContacts.get(1).getDisplayName().replace("\n", "");
                // Exactly two names use group_topic_cannot_person2, while three or more use
                // group_topic_cannot_person with the count.
                dialogText = getString(R.string.group_create_owner_tip, getString(R.string.group_topic_cannot_person2, name));
            } else {
                name = name + "、" + errorContacts.get(1).getDisplayName().replace("\n", "");
                dialogText = getString(R.string.group_create_owner_tip, getString(R.string.group_topic_cannot_person, name, errorContacts.size()));
            }

            DialogManager.getInstance().showMessageListDialog(this, dialogText,
                    new String[] {getString(R.string.enterprise_group), getString(R.string.ordinary_group), getString(R.string.cancel)},
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                                long arg3) {
                            // Item 0 creates an enterprise group with only the corp members, 1
                            // creates an ordinary group with everyone, and any other item cancels.
                            switch (arg2) {
                                case 0:
                                    sendGroupCreateReq(contacts, true, null);
                                    break;
                                case 1:
                                    sendGroupCreateReq(members, false, null);
                                    break;
                                default:
                                    onChildNumChanged();
                                    break;
                            }
                        }
                    }, false);
        }
    }

    void sendGroupCreateReq(final List<ContactsSelectSort> members, final boolean isCorp, Group group) {
        // This follows the same pattern as adding members: a 10000 ms task that sends UI event
        // 66001 is stored in groupCreateTimer before createGroup is called.
        groupCreateTimer = TaskExecutor.getInstance().schedule(new Runnable() {
            @Override
            public void run() {
                UIEvent.getInstance().sendEvent(66001);
            }
        }, 10000L);

        GroupLogic.getInstance().createGroup(isCorp, members, group);
        // runOnUiThread runs the loading call directly when already on the UI thread and posts it
        // otherwise, so this method can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading(R.string.group_topic_progress_tip);
            }
        });
    }

    /**
     * 处理选择联系人后的语音呼叫
     */
    void processCall(final ArrayList<ContactsSelectSort> contacts, final ArrayList<ContactsSelectSort> numbersSortsList) {
        // The button is re-enabled before any dialog opens, so it stays usable if the choice is
        // cancelled.
        btnContactsSelect.setEnabled(true);
        final String[] items = getResources().getStringArray(R.array.voice_call_list);

        final List<Long> ids = DeviceLinkageManager.getInstance().getImids(contacts);  // 把 contacts 中的uid放入ids中
        final List<String> numbers = DeviceLinkageManager.getInstance().getPhoneNumbers(numbersSortsList);

        // The choice between a new call and a transfer is offered only when the corp is
        // authenticated and the "contact_selector_bottom" component is enabled. Otherwise a new
        // call starts and the activity finishes at once.
        if (EappManager.getInstance().isCorpAuthed() && EappConfig.getInstance().isComponentEnabled("contact_selector_bottom")) {
            DialogManager.getInstance().showChoiceDialog(this, getString(R.string.voice_call_list_title), items, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    switch (arg2) {
                        case 0:
                            processCreateNewCall(numbers, contacts);
                            finish();
                            break;
                        case 1:
                            // The guide is shown only while its flag is 0. Acknowledging it stores
                            // 1, and the transfer then runs from that callback.
                            if (PreferenceUtil.getHiboxGuideShown() == 0) {
                                DialogManager.getInstance().showGuideDialog(
                                        getString(R.string.transfer_to_hibox_guid_title),
                                        getString(R.string.transfer_to_hibox_guid_msg),
                                        getString(R.string.button_know2),
                                        new DialogManager.DialogCallback() {
                                            @Override
                                            public boolean rightLogic() {
                                                return true;
                                            }

                                            @Override
                                            public boolean leftLogic() {
                                                PreferenceUtil.setHiboxGuideShown(1);
                                                // procType is a static field, set before
                                                // transferToHibox is called with the same ids and
                                                // numbers.
                                                DeviceLinkageManager.procType = 5;
                                                DeviceLinkageManager.getInstance().transferToHibox(ContactsSelect.this, ids, numbers);
                                                BusinessReport.reportTransferToHibox(1);

                                                return true;
                                            }
                                        });
                            } else {
                                DeviceLinkageManager.procType = 5;
                                DeviceLinkageManager.getInstance().transferToHibox(ContactsSelect.this, ids, numbers);
                                BusinessReport.reportTransferToHibox(1);
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
        } else {
            processCreateNewCall(numbers, contacts);
            finish();
        }
    }

    void processCreateNewCall(List<String> numbers, ArrayList<ContactsSelectSort> contacts) {
        // Calls are created only when started from "start_from_value_menu_voice". For any other
        // start source this method does nothing.
        if (startFrom.equalsIgnoreCase("start_from_value_menu_voice")) {
            List<Long> callIds = DeviceLinkageManager.getInstance().getImids(contacts);
            //如果创建的是双人会话
            if (callIds.size() == 1 && numbers.size() == 0) {
                ContactsSelectSort contactsSelectSort = contacts.get(0);
                //双人会议并且会议对象是VHBOX
                if ("vhbox".equalsIgnoreCase(contactsSelectSort.getPlat())) {
                    ContactsWithMeeting contactsWithMeeting = new ContactsWithMeeting(contactsSelectSort.getFriendId(), contactsSelectSort.getRoomIdXp(), contactsSelectSort.getDisplayName());
                    InCallPresenter.getInstance().createDoubleCallWithContact(contactsWithMeeting, 11);
                } else {//普通的双人会话
                    InCallPresenter.getInstance().createDoubleCallByImid(callIds.get(0), 11);
                }
            } else if (callIds.size() == 0 && numbers.size() == 1) {  //一呼百通场景
                InCallPresenter.getInstance().createCallByNumber(numbers.get(0), 11);
            } else {
                // Only "vhbox" contacts are passed as meeting entries. All contacts still go in
                // callIds, along with the numbers.
                List<ContactsWithMeeting> contactsWithMeetings = getContactsWithMeetingsByContactsSelectSorts(contacts);
                InCallPresenter.getInstance().createMultiCall(callIds, contactsWithMeetings, numbers, 11);
            }

        }
    }

    List<ContactsWithMeeting> getContactsWithMeetingsByContactsSelectSorts(List<ContactsSelectSort> list) {
        List<ContactsWithMeeting> contactsWithMeetings = new ArrayList<>();
        // The platform is compared case-insensitively. The result is empty when no entry is
        // "vhbox".
        for (ContactsSelectSort contactsSelectSort : list) {
            if ("vhbox".equalsIgnoreCase(contactsSelectSort.getPlat())) {
                ContactsWithMeeting contactsWithMeeting = new ContactsWithMeeting(contactsSelectSort.getFriendId(), contactsSelectSort.getRoomIdXp(), contactsSelectSort.getDisplayName());
                contactsWithMeetings.add(contactsWithMeeting);
            }
        }
        return contactsWithMeetings;
    }

    /**
     * 是否需要身份校验
     * @return 默认不需要
     */
    private boolean needAuthenticate() {
        // This always returns false.
        return false;
    }

    /**
     * 处理返回键，屏蔽了父类方法
     */
    @Override
    public void onBackPressed() {
        // When the search layout is present, back only hides the search and stays on the current
        // page.
        if (rootLayout != null && rootLayout.findViewById(R.id.layout_root) != null) {
            if (null != searchListView) {
                searchListView.hideSearchViewNow();//隐藏搜索页面
                return;
            }
        }
        int currentPage = scrollViews.getCurrentScreen();

        LogUtil.d("contactsselectswitch", "4... currentpage->" + currentPage + "|state->" + state);
        switch (currentPage) {
            case 0:
                state = 0;
                finish();
                break;
            case 1:
                state = 0;
                resetNaviBar(0, state, HiApplication.context.getString(R.string.contacts_select_title));
                scrollViews.snapToScreen(0);
                break;
            case 2:
                // State 3 on page 2 returns to page 1 with state 1. Any other state returns to
                // page 0 with state 0.
                if (state == 3) {
                    state = 1;
                } else {
                    state = 0;
                }
                int index = state == 1 ? 1 : 0;
                resetNaviBar(index, state, HiApplication.context.getString(R.string.contacts_select_title));

                scrollViews.snapToScreen(index);
                break;
            case 3:
                state = 0;
                resetNaviBar(0, state, HiApplication.context.getString(R.string.contacts_select_title));
                // Page 3 jumps to page 0 without the snap animation used by the other pages, and
                // the navigation bar is shown again. Pages outside 0 to 3 ignore back.
                scrollViews.setToScreen(0);
                navibarLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Both overrides are empty, so page changes and fling checks do nothing in this screen.
     */
    @Override
    public void page(int position, boolean isByFling) {
    }

    @Override
    protected void checkFling(int position) {
    }

    /**
     * 头部变化时的回调函数，校正
     */
    @SuppressLint("ObsoleteSdkInt")
    @Override
    public void onChildAdded() {
        // Scrolling to the container width brings the newest header item into view. Smooth
        // scrolling is used above API level 8.
        if (Build.VERSION.SDK_INT > 8) {
            contactsSelectScroll.smoothScrollToPosition(contactsSelectHeaderContainer.getWidth(), 0);
        } else {
            contactsSelectScroll.scrollTo(contactsSelectHeaderContainer.getWidth(), 0);
        }
        //针对企业红点的消除处理 start
        if (!startFrom.equalsIgnoreCase("start_from_create_todo")) {
            //当前有选中人才判断
            if (EappManager.getInstance().isCorpAuthed() && contactsSelectHeaderContainer.getChildCount() > 0) {
                //当前选中人数
                int cursor = contactsSelectHeaderContainer.getChildCount();
                //如果当前选中的是一个成员
                if (contactsSelectHeaderContainer.getChildAt(cursor - 1) instanceof ContactsSelectHeaderWapper) {
                    // Only the last header child, the one just added, is inspected. A member with
                    // a positive friend id outside the corp directory is marked seen. This is
                    // skipped when started from "start_from_create_todo" or when the corp is not
                    // authenticated.
                    ContactsSelectHeaderWapper wapper = (ContactsSelectHeaderWapper) contactsSelectHeaderContainer.getChildAt(cursor - 1);
                    ContactsSelectSort contactsSelectSort = wapper.getContactsSelectSort();
                    if (contactsSelectSort != null && contactsSelectSort.getFriendId() > 0) {
                        //被选中的成员有红点时候
                        if (!EappManager.getInstance().isInCorp(contactsSelectSort)) {
                            //红点业务类添加该联系人并保存在持久化
                            AppNotifyLogic.getInstance().markContactSeen(contactsSelectSort.getFriendId());
                        }
                    }
                }
            }
        }
        //针对企业红点的消除处理 end
    }

}
