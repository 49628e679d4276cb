package com.baidu.hi.activities;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.ContactTreeAdapter;
import com.baidu.hi.adapter.ContactsSelectAllAdapter;
import com.baidu.hi.adapter.ContactsSelectSortAdapter;
import com.baidu.hi.adapter.SubContactsGroupAdapter;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.eapp.entity.DepartmentEntity;
import com.baidu.hi.eapp.logic.AppNotifyLogic;
import com.baidu.hi.entity.ContactsGroupItem;
import com.baidu.hi.entity.ContactsSelectAll;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.entity.GroupMember;
import com.baidu.hi.entity.UserInfo2;
import com.baidu.hi.logic.ContactsSelectGroupLogic;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.GroupMemberLogic;
import com.baidu.hi.ui.AdapterChangeListener;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.PinyinComparator;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.utils.permission.PermissionCallback;
import com.baidu.hi.utils.permission.request.PermissionManager;
import com.baidu.hi.voice.view.AddPhoneNumActivity;
import com.baidu.hi.widget.ContactsSelectHeaderContainer;
import com.baidu.hi.widget.ContactsSelectHeaderWapper;
import com.baidu.hi.widget.LetterSearchBar;
import com.baidu.hi.widget.NaviBar;
import com.baidu.hi.widget.PageContainer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactsSelect extends BaseActivity implements AdapterChangeListener,
        ContactsSelectHeaderContainer.ChildChangeListener, PageContainer.PageChangeListener {

    // 该分组不显示字母索引，也不按拼音排序
    private static final long BOTTOM_GROUP_ID = 99L;

    // 联系人列表初始使用的分组
    private static final long EXTRA_GROUP_ID = 98L;

    int chatType;
    FrameLayout contactsContainer;
    private View contactsGroupContainer;
    ContactsSelectHeaderContainer contactsSelectHeaderContainer;
    private long[] friendsId;
    long imid;
    LetterSearchBar letterSearchBar;
    ListView listContacts;
    private ListView listContactsGroup;
    ContactTreeAdapter mContactTreeAdapter;
    ContactsSelectAllAdapter mContactsGroupAdapter;
    ContactsSelectSortAdapter mContactsSelectAdapter;
    // current contacts
    ArrayList<ContactsSelectSort> mContactsSelectSort;
    String mCorpName;
    DepartmentEntity mDepartmentEntity;
    String mDeptName;
    SubContactsGroupAdapter mSubContactsGroupAdapter;
    NaviBar navibarLayout;
    private View noContacts;
    private View noContactsGroup;
    private PinyinComparator pinyinComparator;
    PageContainer scrollViews;
    int state;
    View subContactsGroupContainer;
    private ListView subListContactsGroup;
    private View subNoContactsGroup;
    String startFrom = "";
    int memberNum = 0;
    int memberMaxNum = Integer.MAX_VALUE;
    // current group
    long currentGroupId = -1L;
    long[] notSelectableFriendsId = null;
    private final List<Long> mAllFriendSelectList = new ArrayList<>();
    boolean isEmployeeChoose = false;

    private static class ContactsSelectHandler extends Handler {
        private final WeakReference<ContactsSelect> activityRef;

        /**
         * Holds the activity weakly so pending messages do not keep it alive. A message that
         * arrives after the activity is collected is dropped.
         */
        ContactsSelectHandler(ContactsSelect activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ContactsSelect activity = activityRef.get();
            if (activity != null)
                activity.handleMessage(msg);
        }
    }

    /** 显示一级分组树结构 */
    private void initSubContactsGroupView() {
        // Views are looked up only once. The adapter is also kept, but its data is reloaded on
        // every call.
        if (subListContactsGroup == null)
            subListContactsGroup = (ListView) subContactsGroupContainer.findViewById(R.id.list_contacts_group);

        if (subNoContactsGroup == null)
            subNoContactsGroup = subContactsGroupContainer.findViewById(R.id.no_contacts_group);

        if (mSubContactsGroupAdapter == null) {
            mSubContactsGroupAdapter = new SubContactsGroupAdapter(this);
        }

        mSubContactsGroupAdapter.initData();

        mSubContactsGroupAdapter.setAdapterChangeListener(this);

        subListContactsGroup.setAdapter(mSubContactsGroupAdapter);

        subListContactsGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    startSearch();
                } else {
                    ContactsGroupItem item = (ContactsGroupItem) mSubContactsGroupAdapter.getItem(position);
                    if (item.getTotalCount() < 1) {
                        letterSearchBar.setVisibility(View.GONE);
                    } else {
                        letterSearchBar.setVisibility(View.VISIBLE);
                    }
                    navibarLayout.setTitle(item.getGroupName());
                    currentGroupId = item.getGroupId();

                    mContactsSelectAdapter = new ContactsSelectSortAdapter(ContactsSelect.this, listContacts, true, item);
                    mContactsSelectAdapter.initData();
                    listContacts.setAdapter(mContactsSelectAdapter);
                    // State 3 marks a sub-group list opened from the group tree. It is shown on
                    // screen 2, the same screen as an ordinary group.
                    state = 3;
                    resetNaviBar(2, state);
                    scrollViews.snapToScreen(2);
                }
            }
        });
    }

    /** 获取子分组数据 */
    public List<ContactsSelectSort> getSubContactsSort(ContactsGroupItem item) {
        // The multi-call topic entry uses the multi-call queries, which also filter by imid and
        // chatType. In both branches order 2 means a sub-group and anything else a whole group.
        if (startFrom.equalsIgnoreCase("start_from_value_chat_voice_multi_tg")) {
            if (item.getOrder() == 2) {
                return ContactsSelectGroupLogic.getInstance().getMultiCallSubContacts(currentGroupId, imid, chatType);
            } else {
                return ContactsSelectGroupLogic.getInstance().getMultiCallGroupContacts(currentGroupId, imid, chatType);
            }
        } else {
            if (item.getOrder() == 2) {
                return ContactsSelectGroupLogic.getInstance().getSubContacts(currentGroupId);
            } else {
                return ContactsSelectGroupLogic.getInstance().getGroupContacts(currentGroupId);
            }
        }
    }

    /**
     * 子分组数据获取成功，添加完其他必要信息
     *
     * @param allContactsSort
     *            数据
     */
    public void afterGetSubContactsSort(ArrayList<ContactsSelectSort> allContactsSort) {
        if (startFrom.equalsIgnoreCase("start_from_create_todo") && null != friendsId) {
            ArrayList<ContactsSelectSort> tempContacts = new ArrayList<>();
            for (long friendId : friendsId) {
                ContactsSelectSort contact = GroupLogic.getInstance().getContactSort(friendId);
                if (contact != null) {
                    contact.setFixed(true);
                    contact.setSelected(true);
                    tempContacts.add(contact);
                }
                initContactSelectAllState(friendId);
            }
            int selectSize = tempContacts.size();
            // Copies the pinned state onto matching rows of the loaded list. Each pinned friend
            // stops at its first match, so a duplicate row for the same friend keeps its own
            // state.
            for (int i = 0; i < selectSize; i++) {
                int addressSize = allContactsSort.size();
                for (int j = 0; j < addressSize; j++) {
                    if (allContactsSort.get(j).getFriendId() == tempContacts.get(i).getFriendId()) {
                        allContactsSort.get(j).setSelected(true);
                        allContactsSort.get(j).setFixed(tempContacts.get(i).isFixed());
                        break;
                    }
                }
            }
        }

        filledDataByContacts(allContactsSort);

        // The bottom group keeps its loaded order; every other group is sorted by pinyin before
        // the placeholder goes in.
        if (currentGroupId != BOTTOM_GROUP_ID) {
            Collections.sort(allContactsSort, pinyinComparator);
        }

        // Row 0 must be a placeholder because the item click handlers treat position 0 as the
        // search entry. An empty list gets no placeholder, and no merging or blocking of contacts.
        if (allContactsSort.size() > 0) {
            ContactsSelectSort placeholderContact = new ContactsSelectSort();
            allContactsSort.add(0, placeholderContact);
            mergeSelectedContacts(allContactsSort);
            initCannotSelectContacts(allContactsSort);
        }
    }

    /**
     * 初始化group的数据选择状态
     *
     * @param friendId
     *            当前IM FriendId
     */
    private void initContactSelectAllState(long friendId) {
        // Nothing to mark until the group list adapter exists.
        if (mContactsGroupAdapter == null) {
            return;
        }
        for (int j = 0, size = mContactsGroupAdapter.getCount(); j < size; j++) {
            ContactsSelectAll contactSelectAll = (ContactsSelectAll) mContactsGroupAdapter.getItem(j);
            if (contactSelectAll == null) {
                continue;
            }
            // Null-checked because the group list also holds rows with no friend id. Only the
            // first matching row is fixed.
            if (contactSelectAll.getFriendId() != null && contactSelectAll.getFriendId().equals(friendId)) {
                contactSelectAll.setFixed(true);
                break;
            }
        }
    }

    /**
     * 获得企业当前部门的信息
     */
    DepartmentEntity getCurrrentDeptEntity() {
        // With no user, profile or department, this returns whatever mDepartmentEntity already
        // held, which may still be null.
        UserInfo2 visitUser = AccountManager.getInstance().getCurrentUser();
        if (visitUser != null && visitUser.getProfile() != null) {
            // 主部门和子部门暂时没有做处理，默认取第一个部门
            List<DepartmentEntity> deptEntities = visitUser.getProfile().parseAndGetDepartmentEntities();
            if (deptEntities != null && deptEntities.size() > 0) {
                DepartmentEntity departmentEntity = deptEntities.get(0);
                long departmentId = departmentEntity.getDepartmentId();
                String departmentName = deptEntities.get(0).getDepartmentName();
                // Builds a new entity with only the id and name of the first department, replacing
                // any earlier value.
                mDepartmentEntity = new DepartmentEntity();
                mDepartmentEntity.setDepartmentId(departmentId);
                mDepartmentEntity.setDepartmentName(departmentName);
            }
        }
        return mDepartmentEntity;
    }

    /**
     * 设置树结构初始化数据
     */
    void setContractTreeAdapterData() {
        // Passes the shared selection state to the tree. notSelectableFriendsId may still be null
        // at this point if the topic lookup has not finished.
        mContactTreeAdapter.setEmployeeChoose(isEmployeeChoose);
        mContactTreeAdapter.setAllFriendSelectList(mAllFriendSelectList);
        mContactTreeAdapter.setSelectedFriendIds(friendsId);
        mContactTreeAdapter.setNotSelectableFriendIds(notSelectableFriendsId);
    }

    /** 显示树结构的视图 */
    void showContactTeeView() {
        // Screen 3 is the tree view. The navigation bar is hidden while it shows.
        scrollViews.setToScreen(3);
        navibarLayout.setVisibility(View.GONE);
    }

    private void initContactsGroupView() {
        // Only takes effect when the adapter is first created. Later calls keep the existing
        // adapter and just reload its data.
        boolean multiCallOrder = false;
        if (listContactsGroup == null) listContactsGroup = (ListView) contactsGroupContainer.findViewById(R.id.list_contacts_group);

        if (noContactsGroup == null) noContactsGroup = contactsGroupContainer.findViewById(R.id.no_contacts_group);

        if (mContactsGroupAdapter == null) {
            final boolean createGroupFlag = startFrom.equalsIgnoreCase("start_from_create_group");
            if (startFrom.equalsIgnoreCase("start_from_value_menu_voice")
                    || startFrom.equalsIgnoreCase("start_from_nfc_hibox_call")
                    || startFrom.equalsIgnoreCase("start_from_value_chat_voice_multi")
                    || startFrom.equalsIgnoreCase("start_from_value_chat_voice_multi_tg")) {
                multiCallOrder = true;
            }
            mContactsGroupAdapter = new ContactsSelectAllAdapter(this, listContactsGroup, true, createGroupFlag, multiCallOrder, imid, chatType);
        }
        mContactsGroupAdapter.initData();
        mContactsGroupAdapter.setAdapterChangeListener(this);
        mContactsGroupAdapter.setCorpAndDeptName(mCorpName, mDeptName);
        mContactsGroupAdapter.setContactTreeClickListener(contactTreeClickListener);
        mContactsGroupAdapter.setCurrentDeptClickListener(currentDeptClickListener);
        initLetterSearchBar(mContactsGroupAdapter);
        listContactsGroup.setAdapter(mContactsGroupAdapter);

        // Runs after the names were set, so the adapter may first show the old or empty names
        // until the worker posts the new ones.
        getCompanyDeptInfo();

        listContactsGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    startSearch();
                } else {
                    ContactsSelectAll contactsSelectAll = (ContactsSelectAll) mContactsGroupAdapter.getItem(position);

                    // Row order codes: 8 opens phone contacts after a contacts permission check, 7
                    // opens phone contacts without one, 6 adds a number by hand, 5 opens
                    // face-to-face creation, 1 does nothing, 2 toggles one contact, 0 opens screen
                    // 1, and any other code opens that group on screen 2.
                    if (contactsSelectAll.getOrder() == 8) {
                        if(canCallPhoneNum() && canGroupAndTopicMultiCallAddPhoneNum()){
                            // 从通讯录添加
                            PermissionManager.with(ContactsSelect.this).readContacts()
                                    .setCallback(new PermissionCallback() {
                                @Override
                                public void onPermissionGranted(int requestCode, List<String> permissions, Object[] results) {
                                    Intent tmpIntent = new Intent(ContactsSelect.this, PhoneContactActivity.class);
                                    intentToActivityWithContactSelected(tmpIntent);
                                    tmpIntent.putExtra("contact_type", 1);
                                    // Request code 2 is shared by both phone-contact entries;
                                    // contact_type 1 or 0 tells them apart.
                                    startActivityForResult(tmpIntent, 2);
                                }

                                @Override
                                public void onPermissionDenied(int requestCode, List<String> permissions, Object[] results, boolean[] neverAskAgain) {
                                }
                            }).showRationale(true).request();

                        }

                    }else if(contactsSelectAll.getOrder() == 7) {
                        if(canCallPhoneNum() && canGroupAndTopicMultiCallAddPhoneNum()){
                            Intent tmpIntent = new Intent(ContactsSelect.this, PhoneContactActivity.class);
                            intentToActivityWithContactSelected(tmpIntent);
                            tmpIntent.putExtra("contact_type", 0);
                            startActivityForResult(tmpIntent, 2);
                        }

                    }else if(contactsSelectAll.getOrder() == 6) {
                        //从手机号码添加
                        if(canCallPhoneNum() && canGroupAndTopicMultiCallAddPhoneNum()){
                            Intent tmpIntent = new Intent(ContactsSelect.this, AddPhoneNumActivity.class);
                            intentToActivityWithContactSelected(tmpIntent);
                            startActivityForResult(tmpIntent, 1);
                        }

                    }else if(contactsSelectAll.getOrder() == 5) {
                        Intent intent = new Intent(ContactsSelect.this, FaceToFaceCreateActivity.class);
                        startActivity(intent);
                    } else if (contactsSelectAll.getOrder() != 1) {
                        if (contactsSelectAll.getOrder() == 2) {
                            ContactsSelectAll item = (ContactsSelectAll) mContactsGroupAdapter.getItem(position);
                            currentGroupId = item.getGroupId();

                            // A row with no display name cannot be toggled.
                            if (StringUtils2.isNull(item.getDisplayName())) {
                                return;
                            }

                            if (startFrom.equalsIgnoreCase("start_from_group_add_member")) {
                                // When adding group members, a new pick is refused once members
                                // plus picks reach 1000, or once picks alone reach memberMaxNum.
                                // For example, 998 members and 2 picks block a third. Removing a
                                // pick is never blocked.
                                if (((memberNum + contactsSelectHeaderContainer.getChildCount()) >= 1000
                                        || contactsSelectHeaderContainer.getChildCount() >= memberMaxNum) && !item.isSelected()) {
                                    showToastDependentOnStartFrom();
                                    return;
                                }
                            } else if ((memberNum + contactsSelectHeaderContainer.getChildCount()) >= memberMaxNum && !item.isSelected()) {
                                showToastDependentOnStartFrom();
                                return;
                            }
                            // This check comes after the limit check, so at the limit even a fixed
                            // or blocked row shows the toast.
                            if (!item.isSelectable() || item.isFixed()) {
                                return;
                            }

                            if (item.isSelected()) {
                                View headerWapper = getHeaderWapperByFriendId(item.getFriendId());
                                // The row is unselected only if its header chip is found.
                                // Otherwise it stays selected.
                                if (null != headerWapper) {
                                    contactsSelectHeaderContainer.removeView(headerWapper);
                                    item.setSelected(false);
                                }
                            } else {
                                addSelectedFriend(item, position);
                            }
                            mContactsGroupAdapter.refreshItemCheckState(position);

                            return;
                        } else if (contactsSelectAll.getOrder() == 0) {
                            state = 1;
                            resetNaviBar(1, state, "");
                            scrollViews.snapToScreen(1);
                            navibarLayout.setCenterMenuChecked(true);
                        } else {
                            if (contactsSelectAll.getTotalCount() < 1) {
                                letterSearchBar.setVisibility(View.GONE);
                            } else {
                                letterSearchBar.setVisibility(View.VISIBLE);
                            }
                            navibarLayout.setTitle(contactsSelectAll.getGroupName());
                            currentGroupId = contactsSelectAll.getGroupId();
                            // 根据currentGroupId获取通讯录数据
                            mContactsSelectSort = getContactsSelectSortListById(currentGroupId, contactsSelectAll.getOrder());
                            mContactsSelectAdapter = new ContactsSelectSortAdapter(ContactsSelect.this, mContactsSelectSort, listContacts, true);
                            initLetterSearchBar(mContactsSelectAdapter, mContactsSelectSort);
                            listContacts.setAdapter(mContactsSelectAdapter);
                            state = 2;
                            resetNaviBar(2, state);
                            scrollViews.snapToScreen(2);
                        }
                    }
                }
            }
        });
    }

    void intentToActivityWithContactSelected(Intent tmpIntent) {
        ArrayList<ContactsSelectSort> list = new ArrayList<ContactsSelectSort>();
        for(int i=0; i<contactsSelectHeaderContainer.getChildCount(); i++) {
            View view = contactsSelectHeaderContainer.getChildAt(i);
            if(view instanceof ContactsSelectHeaderWapper) {
                list.add(((ContactsSelectHeaderWapper) view).getContactsSelectSort());
            }
        }
        // Removes the <em> search-highlight tags from names and ids before they are handed to the
        // next screen.
        for(ContactsSelectSort contactsSelectSort: list) {
            if(!TextUtils.isEmpty(contactsSelectSort.getDisplayName()))
                contactsSelectSort.setDisplayName(contactsSelectSort.getDisplayName().replace("<em>", "").replace("</em>",""));
            if(!TextUtils.isEmpty(contactsSelectSort.getBaiduId())) {
                contactsSelectSort.setBaiduId(contactsSelectSort.getBaiduId().replace("<em>", "").replace("</em>",""));
            }
        }
        tmpIntent.putExtra("select_contact", list);
        tmpIntent.putExtra("start_from", startFrom);
        tmpIntent.putExtra("member_num", memberNum);
    }

    // 企业通讯录获取公司和部门信息，放到子线程
    private void getCompanyDeptInfo() {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                DepartmentEntity companyDeptEntity = AppNotifyLogic.getInstance().getCompanyDepartment();
                // A lookup that returns null keeps the earlier name.
                if (companyDeptEntity != null) {
                    mCorpName = companyDeptEntity.getDepartmentName();
                }
                DepartmentEntity currDeptEntity = AppNotifyLogic.getInstance().getCurrentDepartment();
                if (currDeptEntity != null) {
                    mDeptName = currDeptEntity.getDepartmentName();
                }
                HiApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mContactsGroupAdapter.setCorpAndDeptName(mCorpName, mDeptName);
                        mContactsGroupAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * 初始化LetterSearchBar
     */
    public void initLetterSearchBar(ContactsSelectSortAdapter adapter, ArrayList<ContactsSelectSort> contacts) {
        // The bottom group never shows the index bar or section headers.
        if (currentGroupId == BOTTOM_GROUP_ID) {
            letterSearchBar.setVisibility(View.GONE);
            adapter.setShowSectionHeader(false);
        } else {
            // 联系人不超过15个时不显示索引
            if (contacts.size() > 15) {
                letterSearchBar.setVisibility(View.VISIBLE);
                adapter.setShowSectionHeader(true);
            } else {
                letterSearchBar.setVisibility(View.GONE);
                adapter.setShowSectionHeader(false);
            }
        }
    }

    private void initLetterSearchBar(ContactsSelectAllAdapter adapter) {
        if (currentGroupId == BOTTOM_GROUP_ID) {
            letterSearchBar.setVisibility(View.GONE);
            adapter.setShowCatalog(false);
        } else {
            // 条目不超过15个时不显示索引
            if (adapter.getCount() > 15) {
                letterSearchBar.setVisibility(View.VISIBLE);
                adapter.setShowCatalog(true);
            } else {
                letterSearchBar.setVisibility(View.GONE);
                adapter.setShowCatalog(false);
            }
        }
    }

    private void initContactsView() {
        if (listContacts == null) listContacts = (ListView) contactsContainer.findViewById(R.id.list_contacts);

        if (noContacts == null) noContacts = contactsContainer.findViewById(R.id.no_contacts);

        // The contact list starts on EXTRA_GROUP_ID. A later tap on a group replaces this adapter.
        mContactsSelectAdapter = new ContactsSelectSortAdapter(this, listContacts, true, EXTRA_GROUP_ID, 2);
        mContactsSelectAdapter.initData();
        mContactsSelectAdapter.setAdapterChangeListener(this);
        listContacts.setAdapter(mContactsSelectAdapter);

        listContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    startSearch();
                } else {
                    ContactsSelectSort item = (ContactsSelectSort) mContactsSelectAdapter.getItem(position);
                    if (StringUtils2.isNull(item.getDisplayName())) {
                        return;
                    }
                    // Same limit rules as the group list: 1000 total or memberMaxNum picks when
                    // adding group members, otherwise members plus picks against memberMaxNum.
                    // Unselecting is always allowed.
                    if (startFrom.equalsIgnoreCase("start_from_group_add_member")) {
                        if (((memberNum + contactsSelectHeaderContainer.getChildCount()) >= 1000
                                || contactsSelectHeaderContainer.getChildCount() >= memberMaxNum) && !item.isSelected()) {
                            showToastDependentOnStartFrom();
                            return;
                        }
                    } else if ((memberNum + contactsSelectHeaderContainer.getChildCount()) >= memberMaxNum && !item.isSelected()) {
                        showToastDependentOnStartFrom();
                        return;
                    }
                    if (!item.isSelectable() || item.isFixed()) {
                        return;
                    }

                    if (item.isSelected()) {
                        View headerWapper = getHeaderWapperByFriendId(item.getFriendId());
                        if (null != headerWapper) {
                            LogUtil.d("mContactsSelectSort", "contact is selected->" + item.isSelected());
                            contactsSelectHeaderContainer.removeView(headerWapper);
                            item.setSelected(false);
                        }
                    } else {
                        addSelectedFriend(item, position);
                    }
                    // Copies the new state onto the same friend's row in the group list so both
                    // lists agree. Only the first matching row is updated.
                    for (int i = 0, size = mContactsGroupAdapter.getCount(); i < size; i++) {
                        ContactsSelectAll allFriends = (ContactsSelectAll) mContactsGroupAdapter.getItem(i);
                        if (allFriends.getFriendId() != null && allFriends.getFriendId().equals(item.getFriendId())) {
                            ((ContactsSelectAll) mContactsGroupAdapter.getItem(i)).setSelected(item.isSelected());
                            mContactsGroupAdapter.refreshItemCheckState(i);
                            break;
                        }
                    }
                    // Updates the tapped row's checkbox directly instead of reloading the whole
                    // list.
                    View chkCheckBox = view.findViewById(R.id.chk_is_select);
                    chkCheckBox.setSelected(item.isSelected());
                }
            }
        });
    }

    // 从话题进入时，话题已有成员不可再选
    private void initContactTreeView() {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Only the topic entry blocks people. The lookup runs on a worker thread, so
                // notSelectableFriendsId stays null until it finishes, and stays null if the topic
                // has no members.
                if (startFrom.equalsIgnoreCase("start_from_value_topic")) {
                    List<GroupMember> groupMembers = GroupMemberLogic.getInstance().getGroupMembers(imid);
                    int size = groupMembers.size();
                    if (size > 0) {
                        long[] notFriendsId = new long[size];
                        int index = 0;
                        for (GroupMember groupMember: groupMembers) {
                            notFriendsId[index] = groupMember.imid;
                            index++;
                        }
                        notSelectableFriendsId = notFriendsId;
                    }
                }
            }
        });
    }
}
