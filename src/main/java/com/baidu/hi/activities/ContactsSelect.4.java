package com.baidu.hi.activities;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.adapter.ContactTreeAdapter;
import com.baidu.hi.adapter.ContactsSelectAllAdapter;
import com.baidu.hi.adapter.ContactsSelectSortAdapter;
import com.baidu.hi.adapter.GlobalSearchAdapter;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.entity.ChildDepartmentEntity;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.ContactsSelectAll;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.search.SearchListController;
import com.baidu.hi.ui.AdapterChangeListener;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.widget.ContactsSelectHeaderContainer;
import com.baidu.hi.widget.ContactsSelectHeaderWapper;
import com.baidu.hi.widget.PageContainer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Contact picker screen. Each chosen person appears as a chip in contactsSelectHeaderContainer,
 * and adding or removing a chip is mirrored into the check marks of the list adapters.
 */
public class ContactsSelect extends BaseActivity implements AdapterChangeListener, ContactsSelectHeaderContainer.ChildChangeListener, PageContainer.PageChangeListener {

    // 添加默认成员限制
    int memberMaxNum = Integer.MAX_VALUE;

    // 从哪里启动
    String startFrom = "";

    // 需要过滤掉的成员数量，如已经创建的群中已有的成员
    int memberNum = 0;

    /**
     * -1 until set. On screen 2 it is compared with the chip's group id to decide whether
     * mContactsSelectAdapter holds that chip's row.
     */
    long currentGroupId = -1L;

    private LinearLayout contentLayout;
    private RelativeLayout rootLayout;

    /**
     * Only element 0 is read here, and get(0) throws on an empty list.
     */
    final List<List<ChildDepartmentEntity>> mChildDepartmentEntities = new ArrayList<>();
    /**
     * Ids of selected friends. It holds no duplicates because additions check contains first, and
     * it never holds -1, the id given to phone-number entries.
     */
    private final List<Long> mAllFriendSelectList = new ArrayList<>();

    ContactsSelectHeaderContainer contactsSelectHeaderContainer;

    ContactTreeAdapter mContactTreeAdapter;
    ContactsSelectAllAdapter mContactsGroupAdapter;
    ContactsSelectSortAdapter mContactsSelectAdapter;

    Button btnContactsSelect;
    PageContainer scrollViews;

    SearchListController searchListView;
    float offset;

    /**
     * Holds the activity through a WeakReference so a queued message does not keep a finished
     * activity alive. If the activity has been collected, the message is dropped.
     */
    private static class ContactsSelectHandler extends Handler {
        private final WeakReference<ContactsSelect> activityRef;

        ContactsSelectHandler(final ContactsSelect activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            final ContactsSelect act = activityRef.get();
            if (act != null) {
                act.handleMessage(msg);
            }
        }
    }

    @Override
    public void onChildNumChanged() {
        int num = contactsSelectHeaderContainer.getChildCount();

        if (startFrom.equalsIgnoreCase("start_from_value_menu_voice")
                || startFrom.equalsIgnoreCase("start_from_value_chat_voice_double")
                || startFrom.equalsIgnoreCase("start_from_value_chat_voice_multi")
                || startFrom.equalsIgnoreCase("start_from_value_chat_voice_multi_tg")
                || startFrom.equalsIgnoreCase("start_from_nfc_hibox_call")) {
            btnContactsSelect.setText(String.format(getResources().getString(R.string.capture_call_complete), num));
        } else {
            btnContactsSelect.setText(String.format(getResources().getString(R.string.contacts_select_complete), num));
        }

        // The listed sources need only 1 chip, and every other source needs 2. For example,
        // "start_from_value_topic" with 1 chip is enabled, but a source not listed with 1 chip
        // stays disabled.
        final int limitNum = startFrom.equalsIgnoreCase("start_from_value_topic") || startFrom.equalsIgnoreCase("start_from_create_todo")
                || startFrom.equalsIgnoreCase("start_from_value_chat_voice_double")
                || startFrom.equalsIgnoreCase("start_from_value_chat_voice_multi")
                || startFrom.equalsIgnoreCase("start_from_value_chat_voice_multi_tg")
                || startFrom.equalsIgnoreCase("start_from_group_add_member")
                || startFrom.equalsIgnoreCase("start_from_value_menu_voice")
                || startFrom.equalsIgnoreCase("start_from_nfc_hibox_call") ? 1 : 2;
        btnContactsSelect.setEnabled(num >= limitNum);
    }

    @Override
    public void onChildRemoved(final View view) {
        if (view instanceof ContactsSelectHeaderWapper) {
            ContactsSelectHeaderWapper wapper = (ContactsSelectHeaderWapper) view;
            ContactsSelectSort contactsSelectSort = wapper.getContactsSelectSort();
            long friendId = contactsSelectSort.getFriendId();
            //删除后，将all联系人列表中所有，选择状态相同的项置为false
            if (friendId > -1 && mAllFriendSelectList.contains(friendId)) {
                int index = mAllFriendSelectList.indexOf(friendId);
                if (index > -1) {
                    mAllFriendSelectList.remove(index);
                }
            }
            if (scrollViews.getCurrentScreen() == 0) {
                int count = mContactsGroupAdapter.getCount();
                for (int i = 0; i < count; i++) {
                    ContactsSelectAll entity = (ContactsSelectAll) mContactsGroupAdapter.getItem(i);
                    // This getFriendId() returns an object, so it is null-checked before equals.
                    // friendId is boxed to Long for the comparison.
                    if (entity != null && entity.getFriendId() != null && entity.getFriendId().equals(friendId)) {
                        entity.setSelected(false);
                        mContactsGroupAdapter.refreshItemCheckState(i);
                        // Stops at the first match, so each id is expected at most once per
                        // adapter.
                        break;
                    }
                }
            } else if (scrollViews.getCurrentScreen() == 1) {
                int count = mContactsSelectAdapter.getCount();
                for (int i = 0; i < count; i++) {
                    ContactsSelectSort entity = (ContactsSelectSort) mContactsSelectAdapter.getItem(i);
                    if (entity != null && entity.getFriendId() == friendId) {
                        entity.setSelected(false);
                        mContactsSelectAdapter.refreshItemCheckState(i);
                        break;
                    }
                }

                int num = mContactsGroupAdapter.getCount();
                for (int j = 0; j < num; j++) {
                    ContactsSelectAll contactsSelectAll = (ContactsSelectAll) mContactsGroupAdapter.getItem(j);
                    if (contactsSelectAll != null && contactsSelectAll.getFriendId() != null && contactsSelectAll.getFriendId().equals(friendId)) {
                        contactsSelectAll.setSelected(false);
                        mContactsGroupAdapter.refreshItemCheckState(j);
                        break;
                    }
                }
            } else if (scrollViews.getCurrentScreen() == 2) {
                // 如果当前来自群组
                long groupId = wapper.getGroupId();
                // The sort adapter only holds rows for the group being browsed, so chips from
                // another group are not looked up there.
                if (groupId == currentGroupId) {
                    int count = mContactsSelectAdapter.getCount();
                    for (int i = 0; i < count; i++) {
                        ContactsSelectSort entity = (ContactsSelectSort) mContactsSelectAdapter.getItem(i);
                        if (entity != null && entity.getFriendId() == friendId) {
                            entity.setSelected(false);
                            mContactsSelectAdapter.refreshItemCheckState(i);
                            break;
                        }
                    }
                }

                int num = mContactsGroupAdapter.getCount();
                for (int j = 0; j < num; j++) {
                    ContactsSelectAll contactsSelectAll = (ContactsSelectAll) mContactsGroupAdapter.getItem(j);
                    if (contactsSelectAll != null && contactsSelectAll.getFriendId() != null && contactsSelectAll.getFriendId().equals(friendId)) {
                        contactsSelectAll.setSelected(false);
                        mContactsGroupAdapter.refreshItemCheckState(j);
                        break;
                    }
                }
            } else if (scrollViews.getCurrentScreen() == 3) {
                // Only the first level of the department tree is searched. A chip from a deeper
                // level leaves the tree's check marks untouched.
                if (mChildDepartmentEntities.get(0) != null) {
                    int num = mChildDepartmentEntities.get(0).size();
                    for (int i = 0; i < num; i++) {
                        ChildDepartmentEntity entity = mChildDepartmentEntities.get(0).get(i);
                        // Only rows that are currently selected can match.
                        if (entity != null && entity.isSelected() && friendId == entity.getFriends().getImid()) {
                            mChildDepartmentEntities.get(0).get(i).setSelected(false);
                            mContactTreeAdapter.refreshItemCheckState(i);
                            break;
                        }
                    }
                }

                int num = mContactsGroupAdapter.getCount();
                for (int j = 0; j < num; j++) {
                    ContactsSelectAll contactsSelectAll = (ContactsSelectAll) mContactsGroupAdapter.getItem(j);
                    if (contactsSelectAll != null && contactsSelectAll.getFriendId() != null && contactsSelectAll.getFriendId().equals(friendId)) {
                        contactsSelectAll.setSelected(false);
                        mContactsGroupAdapter.refreshItemCheckState(j);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onChildAdded(View view) {
        if (view instanceof ContactsSelectHeaderWapper) {
            ContactsSelectHeaderWapper wapper = (ContactsSelectHeaderWapper) view;
            ContactsSelectSort contactsSelectSort = wapper.getContactsSelectSort();
            long friendId = contactsSelectSort.getFriendId();
            //添加后，将all联系人列表中所有，选择状态相同的项置为true
            if (friendId > -1 && !mAllFriendSelectList.contains(friendId)) {
                mAllFriendSelectList.add(friendId);
            }
            if (scrollViews.getCurrentScreen() == 2) {
                // 如果当前来自群组
                long groupId = wapper.getGroupId();
                if (groupId == currentGroupId) {
                    int count = mContactsSelectAdapter.getCount();
                    for (int i = 0; i < count; i++) {
                        ContactsSelectSort entity = (ContactsSelectSort) mContactsSelectAdapter.getItem(i);
                        if (entity != null && entity.getFriendId() == friendId) {
                            entity.setSelected(true);
                            mContactsSelectAdapter.refreshItemCheckState(i);
                            break;
                        }
                    }
                }

                int num = mContactsGroupAdapter.getCount();
                for (int j = 0; j < num; j++) {
                    ContactsSelectAll contactsSelectAll = (ContactsSelectAll) mContactsGroupAdapter.getItem(j);
                    if (contactsSelectAll != null && contactsSelectAll.getFriendId() != null && contactsSelectAll.getFriendId().equals(friendId)) {
                        contactsSelectAll.setSelected(true);
                        mContactsGroupAdapter.refreshItemCheckState(j);
                        break;
                    }
                }
            } else if (scrollViews.getCurrentScreen() == 3) {
                if (mChildDepartmentEntities.get(0) != null) {
                    int num = mChildDepartmentEntities.get(0).size();
                    for (int i = 0; i < num; i++) {
                        ChildDepartmentEntity entity = mChildDepartmentEntities.get(0).get(i);
                        if (entity != null && entity.isSelected() && friendId == entity.getFriends().getImid()) {
                            mChildDepartmentEntities.get(0).get(i).setSelected(true);
                            mContactTreeAdapter.refreshItemCheckState(i);
                            break;
                        }
                    }
                }
                int num = mContactsGroupAdapter.getCount();
                for (int j = 0; j < num; j++) {
                    ContactsSelectAll contactsSelectAll = (ContactsSelectAll) mContactsGroupAdapter.getItem(j);
                    if (contactsSelectAll != null && contactsSelectAll.getFriendId() != null && contactsSelectAll.getFriendId().equals(friendId)) {
                        contactsSelectAll.setSelected(true);
                        mContactsGroupAdapter.refreshItemCheckState(j);
                        break;
                    }
                }
            } else if (scrollViews.getCurrentScreen() == 0) {
                int count = mContactsGroupAdapter.getCount();
                for (int j = 0; j < count; j++) {
                    ContactsSelectAll contactsSelectAll = (ContactsSelectAll) mContactsGroupAdapter.getItem(j);
                    if (contactsSelectAll != null && contactsSelectAll.getFriendId() != null && contactsSelectAll.getFriendId().equals(friendId)) {
                        contactsSelectAll.setSelected(true);
                        mContactsGroupAdapter.refreshItemCheckState(j);
                        break;
                    }
                }
            } else {
                int count = mContactsSelectAdapter.getCount();
                for (int i = 0; i < count; i++) {
                    ContactsSelectSort entity = (ContactsSelectSort) mContactsSelectAdapter.getItem(i);
                    if (entity != null && entity.getFriendId() == friendId) {
                        entity.setSelected(true);
                        mContactsSelectAdapter.refreshItemCheckState(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * 展示新版搜索界面
     *
     */
    void startSearch() {
        rootLayout = (RelativeLayout) findViewById(R.id.root_layout);
        contentLayout = (LinearLayout) findViewById(R.id.content_layout);
        offset = scrollViews.getTop();
        if (searchListView == null) {
            this.searchListView = new SearchListController(this, rootLayout, contentLayout, offset, new SearchListController.SearchActionListener() {

                @Override
                public void onSearchTextChanged(String keyword) {
                    // Call-related sources use the call-specific contact search, and all others
                    // use the general one.
                    if (startFrom.equalsIgnoreCase("start_from_value_menu_voice") ||
                            startFrom.equalsIgnoreCase("start_from_nfc_hibox_call") ||
                            startFrom.equalsIgnoreCase("start_from_value_chat_voice_double") ||
                            startFrom.equalsIgnoreCase("start_from_value_chat_voice_multi") ||
                            startFrom.equalsIgnoreCase("start_from_value_chat_voice_multi_tg")) {
                        ContactLogic.getInstance().searchContactsForCall(keyword, searchListView.getGlobalSearchListener(), false);
                    } else {
                        ContactLogic.getInstance().searchContacts(keyword, searchListView.getGlobalSearchListener(), false);
                    }
                }

                @Override
                public void onItemClick2(AdapterView<?> adapterView, View view, int position, long id) {
                    GlobalSearchAdapter.ItemHolder itemHolder = (GlobalSearchAdapter.ItemHolder) view.getTag();
                    LogUtil.voip("ContactsSelect", "id->" + itemHolder.id + " type->" + itemHolder.type);
                    if (java.util.Objects.equals(itemHolder.type, "friends") || java.util.Objects.equals(itemHolder.type, "staffs")) {
                        long friendId = itemHolder.id;
                        // Order matters here: already a chip, then self, then id 0 (an account
                        // with no binding). Each of these ends with a toast before any limit is
                        // checked.
                        if (isContainCurrentItem(friendId)) {
                            String name = getToastString(friendId);
                            Toast.makeText(getApplication(), name, Toast.LENGTH_SHORT).show();
                        } else if (friendId == AccountManager.getInstance().getCurrentImid()) {
                            // A duration of 1 equals Toast.LENGTH_LONG.
                            Toast.makeText(ContactsSelect.this, R.string.self_contain_in_selection, 1).show();
                        } else if (friendId == 0) {
                            Toast.makeText(ContactsSelect.this, R.string.bdstaff_search_nobind, 1).show();
                        } else {
                            if (startFrom.equalsIgnoreCase("start_from_group_add_member")) {
                                // Adding to a group also has a hard cap of 1000 that counts
                                // existing members. For example, memberNum 995 plus 5 chips makes
                                // 1000, which is blocked. The chip count alone is also capped by
                                // memberMaxNum.
                                if (memberNum + contactsSelectHeaderContainer.getChildCount() >= 1000 || contactsSelectHeaderContainer.getChildCount() >= memberMaxNum) {
                                    showToastDependentOnStartFrom();
                                    return;
                                }
                            } else {
                                // For other sources, existing members plus chips are checked
                                // against memberMaxNum only.
                                if (memberNum + contactsSelectHeaderContainer.getChildCount() >= memberMaxNum) {
                                    showToastDependentOnStartFrom();
                                    return;
                                }
                            }


                            // Looks up the chip by id to catch a duplicate that
                            // isContainCurrentItem did not report.
                            View view2 = getHeaderWapperByFriendId(friendId);
                            if (view2 == null) {
                                // A null result means the contact is not known locally. In that
                                // case the contact info is requested, passing the staff's baiduId
                                // and name when the hit is a staff row.
                                ContactsSelectSort contactsSelectSort = GroupLogic.getInstance().getContactSort(friendId);
                                int tfPosition = getPositionByFriendId(friendId);
                                ContactsSelectSort sort;
                                // The matching row in the sort list is marked selected when it is
                                // found there.
                                if (tfPosition > 0) {
                                    sort = (ContactsSelectSort) mContactsSelectAdapter.getItem(tfPosition);
                                    sort.setSelected(true);
                                }
                                if (contactsSelectSort == null) {
                                    String baidu_id = null;
                                    String name = null;
                                    if (itemHolder instanceof GlobalSearchAdapter.StaffHolder) {
                                        GlobalSearchAdapter.StaffHolder staffHolder = (GlobalSearchAdapter.StaffHolder) itemHolder;
                                        baidu_id = staffHolder.baiduId;
                                        name = staffHolder.name;
                                    }
                                    ContactManager3.getInstance().requestContact(friendId, baidu_id, null, name);
                                }
                                LogUtil.voip("ContactsSelect", "CorpId: " + AccountManager.getInstance().getCorpId());
                                ContactsSelectSort selectSort = contactsSelectSort;
                                // Staff hits are built straight from the search result, with sort
                                // type 4 and the corp id stored in the update-time field. This
                                // replaces any locally found entry.
                                if (itemHolder.type.equals("staffs")) {
                                    LogUtil.voip("ContactsSelect", "STAFFS");
                                    GlobalSearchAdapter.StaffHolder staffHolder = (GlobalSearchAdapter.StaffHolder) itemHolder;
                                    selectSort = new ContactsSelectSort();
                                    selectSort.setDisplayName(staffHolder.name);
                                    selectSort.setBaiduId(staffHolder.baiduId);
                                    selectSort.setFriendId(staffHolder.id);
                                    selectSort.setHeadMd5(staffHolder.headMd5);
                                    selectSort.setSortType(4);
                                    selectSort.setUpdateTime(AccountManager.getInstance().getCorpId());
                                }
                                addSelectedFriend(selectSort, tfPosition);
                            } else {
                                Contact2 contact = ContactManager3.getInstance().getContact(friendId);
                                if (contact != null) {
                                    String name = String.format(getResources().getString(R.string.contacts_select_contain_current_friend), contact.getDisplayName());
                                    Toast.makeText(getApplication(), name, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    } else if (java.util.Objects.equals(itemHolder.type, "meetings")) {
                        if (itemHolder instanceof GlobalSearchAdapter.StaffHolder) {
                            GlobalSearchAdapter.StaffHolder staffHolder = (GlobalSearchAdapter.StaffHolder) itemHolder;
                            long friendId = staffHolder.meetingId;
                            if (isContainCurrentItem(friendId)) {
                                String name = getToastString(friendId);
                                Toast.makeText(getApplication(), name, Toast.LENGTH_SHORT).show();
                            } else if (friendId == 0) {
                                Toast.makeText(ContactsSelect.this, R.string.meeting_search_nobind, 1).show();
                            } else {
                                // Meetings are checked only against memberMaxNum, with no 1000
                                // cap.
                                if (memberNum + contactsSelectHeaderContainer.getChildCount() >= memberMaxNum) {
                                    showToastDependentOnStartFrom();
                                    return;
                                }
                                View view2 = getHeaderWapperByFriendId(friendId);
                                if (view2 == null) {
                                    LogUtil.voip("ContactsSelect", "CorpId: " + AccountManager.getInstance().getCorpId());
                                    LogUtil.voip("ContactsSelect", "MEETINGS");
                                    ContactsSelectSort selectSort = new ContactsSelectSort();
                                    selectSort.setDisplayName(staffHolder.name);
                                    selectSort.setRoomIdXp(String.valueOf(staffHolder.id));
                                    selectSort.setPlat("vhbox");
                                    selectSort.setFriendId(friendId);
                                    selectSort.setSortType(8);
                                    selectSort.setUpdateTime(AccountManager.getInstance().getCorpId());
                                    addSelectedFriend(selectSort, -1);
                                } else {
                                    String name = String.format(getResources().getString(R.string.contacts_select_contain_current_friend), ((GlobalSearchAdapter.StaffHolder) itemHolder).name);
                                    Toast.makeText(getApplication(), name, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    } else if (java.util.Objects.equals(itemHolder.type, "hi_phone_contact") || java.util.Objects.equals(itemHolder.type, "local_phone_contact")) {
                        // Phone-number entries are offered only when
                        // canGroupAndTopicMultiCallAddPhoneNum allows it.
                        if (canGroupAndTopicMultiCallAddPhoneNum()) {
                            if (itemHolder instanceof GlobalSearchAdapter.PhoneContactHolder) {
                                GlobalSearchAdapter.PhoneContactHolder phoneContactHolder = (GlobalSearchAdapter.PhoneContactHolder) itemHolder;
                                ContactsSelectSort selectSort = new ContactsSelectSort();
                                // Falls back to the number when the contact has no name.
                                selectSort.setDisplayName(StringUtils2.isNotEmpty(phoneContactHolder.name) ? phoneContactHolder.name : phoneContactHolder.phoneNum);
                                selectSort.setPhoneNum(phoneContactHolder.phoneNum);
                                // -1 marks an entry with no account. It is never tracked in
                                // mAllFriendSelectList, so duplicates are detected by phone number
                                // below instead.
                                selectSort.setFriendId(-1);
                                if (java.util.Objects.equals(itemHolder.type, "hi_phone_contact")) {
                                    // Sort type 6 is for "hi_phone_contact" hits and 7 for
                                    // "local_phone_contact".
                                    selectSort.setSortType(6);
                                } else {
                                    selectSort.setSortType(7);
                                }
                                selectSort.setSelected(true);
                                // Added already checked and not selectable, so the row cannot be
                                // toggled from a list.
                                selectSort.setSelectable(false);

                                int count = contactsSelectHeaderContainer.getChildCount();
                                for (int i = 0; i < count; ++i) {
                                    View view2 = contactsSelectHeaderContainer.getChildAt(i);
                                    if (view2 instanceof ContactsSelectHeaderWapper) {
                                        ContactsSelectSort contactsSelectSort = ((ContactsSelectHeaderWapper) view2).getContactsSelectSort();
                                        // Compares the holder's number against each chip's number.
                                        // Chips with no number never match.
                                        if (phoneContactHolder.phoneNum.equals(contactsSelectSort.getPhoneNum())) {
                                            Toast.makeText(getApplication(), R.string.voip_add_phone_contact_duplicate, Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                    }
                                }
                                addSelectedFriend(selectSort, 1);
                            }
                        }
                    }
                }

                @Override
                public void onItemLongClick2(AdapterView<?> adapterView, View view, int position, long l) {
                }

                @Override
                public void showAmEndProcessor() {
                    ContactsSelect.this.showAmEndProcessor();
                }

                @Override
                public void hideAmEndProcessor() {
                    ContactsSelect.this.hideAmEndProcessor();
                }
            });
        }

        // Opens the search view with an empty keyword.
        this.searchListView.showSearchView("");
        this.searchListView.setStaffListFullHeight(true);
        this.searchListView.setStaffSearchEnabled(true);
        if (startFrom.equalsIgnoreCase("start_from_value_menu_voice") ||
                startFrom.equalsIgnoreCase("start_from_nfc_hibox_call") ||
                startFrom.equalsIgnoreCase("start_from_value_chat_voice_double") ||
                startFrom.equalsIgnoreCase("start_from_value_chat_voice_multi") ||
                startFrom.equalsIgnoreCase("start_from_value_chat_voice_multi_tg")) {
            // Meeting results are enabled only for call-related sources.
            this.searchListView.setMeetingSearchEnabled(true);
        }
        this.searchListView.setShowCancelButton(true);
    }

    /**
     * Restores the content area to plain wrap-content with no layout rules.
     */
    void hideAmEndProcessor() {
        // 修改联系人tree的视图大小
        RelativeLayout.LayoutParams scrollViewsLayoutParams = new RelativeLayout.
                LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        contentLayout.setLayoutParams(scrollViewsLayoutParams);
    }

    /**
     * Pins the content area to the top of the parent and above bottom_layout, so the bottom bar
     * does not cover it.
     */
    void showAmEndProcessor() {
        // 修改联系人tree的视图大小
        RelativeLayout.LayoutParams scrollViewsLayoutParams = new RelativeLayout.
                LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        scrollViewsLayoutParams.addRule(RelativeLayout.ABOVE, R.id.bottom_layout);
        scrollViewsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        contentLayout.setLayoutParams(scrollViewsLayoutParams);
    }
}
