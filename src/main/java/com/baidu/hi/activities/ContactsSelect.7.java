package com.baidu.hi.activities;

import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.eapp.db.DepartmentDao;
import com.baidu.hi.eapp.entity.DepartmentEntity;
import com.baidu.hi.eapp.event.GetTreeDeptEvent;
import com.baidu.hi.eapp.logic.DepartmentLogic;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.ChildDepartmentEntity;
import com.baidu.hi.utils.IntentUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.widget.ContactsSelectHeaderContainer;
import com.baidu.hi.widget.NaviBar;
import com.baidu.hi.widget.PageContainer;
import com.baidu.hi.widget.PinnedExpandableListView;
import com.baidu.hi.ui.AdapterChangeListener;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Description: 选择联系人页面
 */
public class ContactsSelect extends BaseActivity implements AdapterChangeListener,
        ContactsSelectHeaderContainer.ChildChangeListener, PageContainer.PageChangeListener {
    long imid;
    PinnedExpandableListView mContactListView;
    com.baidu.hi.adapter.ContactTreeAdapter mContactTreeAdapter;
    PageContainer scrollViews;
    TextView contactTreeTitle;
    /**
     * 返回上一级
     */
    private TextView contactTreeLastStage;
    private TextView contactTreeClose;
    private ImageButton contactTreeBackBtn;
    ContactsSelectHeaderContainer contactsSelectHeaderContainer;
    int state;
    NaviBar navibarLayout;
    /**
     * ContactsSelect所属的activity
     */
    String startFrom = "";
    /**
     * 已经选择的成员总数
     */
    int memberNum = 0;
    /**
     * 最大选择数量
     */
    int memberMaxNum = Integer.MAX_VALUE;
    /**
     * 根部门实体
     */
    DepartmentEntity rootDepartmentEntity;
    /**
     * 展示的实体
     */
    DepartmentEntity mDepartmentEntity;
    /**
     * 所有部门信息
     */
    List<DepartmentEntity> mAllDepartmentEntities = new ArrayList<>();
    /**
     * 部门名称与部门ID的map
     */
    private final LongSparseArray<String> mAllDeptIdNameMap = new LongSparseArray<>();
    final List<DepartmentEntity> mGroupDepartmentEntities = new ArrayList<>();
    final List<List<ChildDepartmentEntity>> mChildDepartmentEntities = new ArrayList<>();
    final List<Long> mDeptIdNameList = new ArrayList<>();
    final ArrayList<String> userChannelList = new ArrayList<>();
    /**
     * 部门跳转标志位
     */
    boolean isFromDeptFlag = false;
    boolean isEmployeeChoose = false;
    /**
     * 是否为叶子节点标志位
     */
    boolean isLeafNode = false;
    final LongSparseArray<Integer> mDeptEmployeeNumberMap = new LongSparseArray<>();
    final List<DepartmentEntity> groupDepartmentEntities = new ArrayList<>();

    /**
     * 持有页面弱引用的Handler，将消息转交给页面处理
     */
    private static class ContactsSelectHandler extends Handler {
        private final WeakReference<ContactsSelect> activityRef;
        ContactsSelectHandler(final ContactsSelect activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            // The handler holds the page only weakly, so queued messages do not keep a closed page
            // alive; messages arriving after it is collected are dropped.
            ContactsSelect contactsSelectActivity = activityRef.get();
            if (contactsSelectActivity != null) {
                contactsSelectActivity.handleMessage(msg);
            }
        }
    }

    /**
     * 通过数据库请求部门信息，并在UI线程更新树状结构
     */
    void getDepartmentsInfo() {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                int departmentsCount;
                final LongSparseArray<Integer> allDepartEmployeeMap;
                showListView();
                // Runs on a TaskExecutor thread; the list field is replaced, not changed in place.
                mAllDepartmentEntities = DepartmentDao.getInstance().queryAll("_id");
                departmentsCount = mAllDepartmentEntities.size();
                if (departmentsCount > 0) {
                    rootDepartmentEntity = getRootDepartmentEntity(mAllDepartmentEntities);
                    if (isFromDeptFlag) {
                        // When coming from a department redirect and no current department
                        // resolves, fall back to the root before redirecting.
                        if (getCurrrentDeptEntity() == null) {
                            mDepartmentEntity = rootDepartmentEntity;
                        }
                        dealWithFromDeptRedirect();
                    } else {
                        if (rootDepartmentEntity != null) {
                            mDepartmentEntity = rootDepartmentEntity;
                            fillTabColumnData(rootDepartmentEntity);
                            isLeafNode = fillGroupChildDeptData(rootDepartmentEntity, false);
                            showTitleText(rootDepartmentEntity.getDepartmentName());
                        }
                    }
                    // Counts are computed on the worker thread; only copying them into the
                    // adapter's map happens on the UI thread.
                    allDepartEmployeeMap = tranvelCalculateDeptEmployeeNum();
                    HiApplication.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showBackBtnStatus();
                            // The adapter holds this same map instance, so it is cleared and
                            // refilled in place rather than replaced.
                            mDeptEmployeeNumberMap.clear();
                            for (int i = 0; i < allDepartEmployeeMap.size(); i++) {
                                mDeptEmployeeNumberMap.append(allDepartEmployeeMap.keyAt(i), allDepartEmployeeMap.valueAt(i));
                            }
                            mContactTreeAdapter.setDeptEmployeeNumberMap(mDeptEmployeeNumberMap);
                            mContactTreeAdapter.notifyDataSetChanged();
                        }
                    });
                }
                // Offline with no cached tree or no root: show the empty view. Otherwise always
                // ask for a fresh tree; the loading spinner is shown only when nothing is cached,
                // so a cached tree stays visible while it refreshes.
                if (!NetworkUtil.isConnected() && (mAllDepartmentEntities.size() == 0 || rootDepartmentEntity == null)) {
                    showEmptyView(true);
                } else {
                    if (mAllDepartmentEntities.size() == 0) {
                        showLoadingCirle();
                    }
                    DepartmentLogic.getInstance().requestDeptTree(1, 1, 500);
                }
            }
        });

    }

    void getDeptEmployeeInfo(final DepartmentEntity departmentEntity, final boolean isRootDept) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                showListView();
                final List<Contact2> directEmployee = DepartmentLogic.getInstance().getDeptEmployees(departmentEntity.getDepartmentId(),
                        departmentEntity.getCorpId());
                final List<ChildDepartmentEntity> directEmployeeList = convertFriendToFriendSelect(directEmployee);
                if (directEmployee != null && directEmployee.size() > 0) {
                    // Synthetic group for staff attached directly to this department, with id 0
                    // and the staff count as its size. View type 2 is used when isRootDept is set,
                    // otherwise 0, which the group click listener treats as an expandable employee
                    // group.
                    final DepartmentEntity entity = new DepartmentEntity();
                    if (isRootDept) {
                        entity.setViewType(2);
                    } else {
                        entity.setViewType(0);
                    }
                    entity.setDepartmentName(getString(R.string.corp_directly_staff));
                    entity.setDepartmentId(0);
                    entity.setCountEmp(directEmployee.size());
                    HiApplication.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Group and child lists are matched by index, so both are removed and
                            // inserted together. Only a view type 0 direct-staff row at the head
                            // is replaced; other rows stay and the new entry goes in front of
                            // them.
                            if (mGroupDepartmentEntities.size() > 0 && mGroupDepartmentEntities.get(0).getViewType() == 0) {
                                mGroupDepartmentEntities.remove(0);
                                mChildDepartmentEntities.remove(0);
                            }
                            mGroupDepartmentEntities.add(0, entity);
                            mChildDepartmentEntities.add(0, directEmployeeList);
                            mContactTreeAdapter.setDeptEmployeeNumberMap(mDeptEmployeeNumberMap);
                            mContactTreeAdapter.setGroupData(mGroupDepartmentEntities);
                            mContactTreeAdapter.setChildData(mChildDepartmentEntities);
                            mContactTreeAdapter.notifyDataSetChanged();
                            // Only the isRootDept case opens the direct-staff group automatically.
                            if (isRootDept && mChildDepartmentEntities.size() > 0) {
                                mContactListView.expandGroup(0);
                            }
                        }
                    });
                }
                // Same rule as for the tree: offline with nothing to show gives the empty view,
                // otherwise employees are requested. A spinner appears only while nothing is
                // listed. A null employee list matches neither case and always leads to a request.
                if (!NetworkUtil.isConnected() && ((directEmployee != null && directEmployee.size() == 0 && isRootDept)
                        || (mGroupDepartmentEntities.size() == 0 && !isRootDept))) {
                    showEmptyView(true);
                } else {
                    if ((directEmployee != null && directEmployee.size() == 0 && isRootDept)
                            || (mGroupDepartmentEntities.size() == 0 && !isRootDept)) {
                        showLoadingCirle();
                    }
                    DepartmentLogic.getInstance().requestDeptEmployees(1, 1, 500, departmentEntity.getVersion(),
                            departmentEntity.getDepartmentId(), departmentEntity.getCorpId());
                }
            }
        });
    }


    /**
     * 查找部门ID为1的根部门，路径为空时补全为"1."
     */
    DepartmentEntity getRootDepartmentEntity(final List<DepartmentEntity> departmentEntityList) {
        // Returns the first entry with department id 1, or null when the list is empty or holds no
        // such entry.
        int departmentListSize = departmentEntityList.size();
        if (departmentListSize > 0) {
            for (int i = 0; i < departmentListSize; i++) {
                DepartmentEntity mDepartmentEntity = departmentEntityList.get(i);
                if ((mDepartmentEntity != null) && (mDepartmentEntity.getDepartmentId() == 1)) {
                    // With no stored path the root gets "1.", so the tab column still shows one
                    // tab for it.
                    if (TextUtils.isEmpty(mDepartmentEntity.getPath())) {
                        mDepartmentEntity.setPath("1.");
                    }
                    return mDepartmentEntity;
                }
            }
        }
        return null;
    }

    /**
     * 填充当前部门的子部门分组并刷新列表，返回当前部门是否为叶子节点
     */
    boolean fillGroupChildDeptData(final DepartmentEntity departmentEntity, final boolean isTabSelected) {
        final long deptId = departmentEntity.getDepartmentId();
        mAllDeptIdNameMap.clear();
        groupDepartmentEntities.clear();
        for (DepartmentEntity entity : mAllDepartmentEntities) {
            mAllDeptIdNameMap.put(entity.getDepartmentId(), entity.getDepartmentName());
            if (entity.getPid() == deptId) {
                groupDepartmentEntities.add(entity);
                if (deptId == 0) {
                    fillTabColumnData(entity);
                }
            }
        }
        //处理叶结点的情况
        final boolean isRootDept = groupDepartmentEntities.size() == 0;
        // Copy the current child lists now, because the UI-thread task below clears
        // mChildDepartmentEntities before refilling it; without this copy it would add back
        // nothing.
        final List<List<ChildDepartmentEntity>> childDepartmentEntitiesTmp = new ArrayList<>(mChildDepartmentEntities);
        LogUtil.v("ContactsSelect", "ContactTreeActivity::" + "fillGroupChildDeptData::" + userChannelList.toString());
        HiApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A tab click already has a matching tab column, so it is only rebuilt for other
                // callers.
                if (!isTabSelected) {
                    initTabColumn();
                }
                int index = mDeptIdNameList.indexOf(deptId);
                selectTab(index);
                mGroupDepartmentEntities.clear();
                mChildDepartmentEntities.clear();
                mGroupDepartmentEntities.addAll(groupDepartmentEntities);
                mChildDepartmentEntities.addAll(childDepartmentEntitiesTmp);
                // The adapter is created lazily by whichever of this method or the tree event
                // handler reaches the UI thread first.
                if (mContactTreeAdapter == null) {
                    mContactTreeAdapter = new com.baidu.hi.adapter.ContactTreeAdapter(ContactsSelect.this,
                            mContactListView);
                    setContractTreeAdapterData();
                    mContactListView.setAdapter(mContactTreeAdapter);
                }
                mContactTreeAdapter.setGroupData(mGroupDepartmentEntities);
                mContactTreeAdapter.setChildData(mChildDepartmentEntities);
                mContactTreeAdapter.notifyDataSetChanged();
                initClickListeners();
                // Employees are fetched after the new groups are in place, so the direct-staff row
                // lands at index 0 of the new list.
                getDeptEmployeeInfo(departmentEntity, isRootDept);
            }
        });
        // Returns before the posted UI update has run.
        return isRootDept;
    }

    /**
     * 判断显示返回上级或关闭联系人界面，这里分以下几种情况
     * 只有该企业 || 当前显示部门为根节点
     * （当前显示部门为子部门）&& （该节点由from字段跳转）
     */
    void showBackBtnStatus() {
        // The root counts as shown only when both id and name match.
        if (mDepartmentEntity != null && rootDepartmentEntity != null
                && rootDepartmentEntity.getDepartmentId() == mDepartmentEntity.getDepartmentId()
                && rootDepartmentEntity.getDepartmentName().equals(mDepartmentEntity.getDepartmentName())) {
            contactTreeLastStage.setVisibility(View.GONE);
            contactTreeBackBtn.setVisibility(View.VISIBLE);
        } else {
            // After a department redirect, "last stage" is shown even when the root check above
            // fails only on the name.
            if (isFromDeptFlag) {
                contactTreeLastStage.setVisibility(View.VISIBLE);
                contactTreeBackBtn.setVisibility(View.GONE);
            } else {
                if (mDepartmentEntity != null && rootDepartmentEntity != null
                        && rootDepartmentEntity.getDepartmentId() != mDepartmentEntity.getDepartmentId()) {
                    contactTreeLastStage.setVisibility(View.VISIBLE);
                    contactTreeBackBtn.setVisibility(View.GONE);
                } else {
                    contactTreeLastStage.setVisibility(View.GONE);
                    contactTreeBackBtn.setVisibility(View.VISIBLE);
                }
            }

        }
    }

    /**
     * 初始化联系人通讯录界面的点击事件
     */
    private void initContactTreeListener() {
        contactTreeBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /**
                 * 返回联系人选择页面，通知container改变页面，并修改状态位
                 */
                state = 0;
                resetNaviBar(state, state, HiApplication.context.getString(R.string.contacts_select_title));
                scrollViews.setToScreen(0);
                navibarLayout.setVisibility(View.VISIBLE);
            }
        });
        contactTreeLastStage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Step one tab back along the path: with ids [1, 5, 12] and department 12 shown,
                // tab 1 (department 5) is chosen. If the current department is the first tab or is
                // not in the path, searchIndex stays 0 and the first tab is used.
                int searchIndex = 0;
                isFromDeptFlag = false;
                for (int i = 0; i < mDeptIdNameList.size(); i++) {
                    if (mDepartmentEntity != null && mDeptIdNameList.get(i) == mDepartmentEntity.getDepartmentId()
                            && i > 0) {
                        selectTab(i - 1);
                        searchIndex = i - 1;
                        break;
                    }
                }
                if (searchIndex >= 0 && searchIndex < userChannelList.size()) {
                    contactTreeTitle.setText(userChannelList.get(searchIndex));
                }
                collapseAllGroups();

                for (int i = 0, size = mAllDepartmentEntities.size(); i < size; i++) {
                    if (mAllDepartmentEntities.get(i) != null
                            && mAllDepartmentEntities.get(i).getDepartmentId() == mDeptIdNameList.get(searchIndex)) {
                        mDepartmentEntity = mAllDepartmentEntities.get(i);
                        break;
                    }
                }
                if (mDepartmentEntity != null) {
                    fillGroupChildDeptData(mDepartmentEntity, true);
                }
                showBackBtnStatus();
            }
        });
        contactTreeClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /**
                 * 监听点击关闭通讯录事件，通知container改变页面，并修改状态位
                 */
                state = 0;
                resetNaviBar(state, state, HiApplication.context.getString(R.string.contacts_select_title));
                scrollViews.setToScreen(0);
                navibarLayout.setVisibility(View.VISIBLE);
            }
        });
        initClickListeners();
    }

    /**
     * 为部门分组和员工设置点击事件
     */
    void initClickListeners() {
        mContactListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View groupView,
                                        final int groupPosition, long id) {
                isFromDeptFlag = false;
                DepartmentEntity entity = mGroupDepartmentEntities.get(groupPosition);
                mDepartmentEntity = entity;
                // View type 1 is a sub-department: drill into it and return true so the list does
                // not expand the row. Other types return false and expand or collapse normally.
                if (entity.getViewType() == 1) {
                    if (mAllDepartmentEntities.size() > 0) {
                        collapseAllGroups();
                        contactTreeTitle.setText(entity.getDepartmentName());
                        fillTabColumnData(entity);
                        isLeafNode = fillGroupChildDeptData(entity, false);
                        showBackBtnStatus();
                        return true;
                    }
                } else if (entity.getViewType() == 0) {
                    // Employees are requested only when the group is about to open, not when it
                    // closes.
                    if (!mContactListView.isGroupExpanded(groupPosition)) {
                        DepartmentLogic.getInstance().requestDeptEmployees(1, 1, 500, rootDepartmentEntity.getVersion(), rootDepartmentEntity.getDepartmentId(), rootDepartmentEntity.getCorpId());
                    }
                }
                return false;
            }
        });
        mContactListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPos, int childPos, long l) {
                final ChildDepartmentEntity childFriendSelect = mChildDepartmentEntities.get(groupPos).get(childPos);
                /**
                 * 不能选择自己
                 */
                long friendImid;
                if (childFriendSelect != null && childFriendSelect.getFriends() != null) {
                    friendImid = childFriendSelect.getFriends().getImid();
                    // The current user cannot select themselves.
                    if (friendImid == AccountManager.getInstance().getCurrentImid()) {
                        Toast.makeText(ContactsSelect.this, R.string.self_selected, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    if (!canGroupAndTopicMultiCallAddPhoneNum(friendImid)) {
                        return true;
                    }
                }
                if (isEmployeeChoose && childFriendSelect != null) {
                    /**
                     * 对于群添加的情况，好友总数不能超过1000
                     */
                    if (startFrom.equalsIgnoreCase("start_from_group_add_member")) {
                        // Group add allows at most 1000 people, counting existing members plus
                        // those already picked, and also caps the picks alone at memberMaxNum.
                        // E.g. 998 members and 2 picked gives 1000, so a new pick is refused.
                        // Deselecting is never blocked.
                        if ((memberNum + contactsSelectHeaderContainer.getChildCount() >= 1000
                                || contactsSelectHeaderContainer.getChildCount() >= memberMaxNum) && !childFriendSelect.isSelected()) {
                            showToastDependentOnStartFrom();
                            return true;
                        }
                    } else {
                        // Elsewhere existing members plus picks must stay below memberMaxNum; with
                        // the default Integer.MAX_VALUE this is in effect no limit.
                        if ((memberNum + contactsSelectHeaderContainer.getChildCount() >= memberMaxNum) && !childFriendSelect.isSelected()) {
                            showToastDependentOnStartFrom();
                            return true;
                        }
                    }
                    /**
                     * 不可选择或固定的成员不能改变选中状态
                     */
                    if (!childFriendSelect.isSelectable() || childFriendSelect.isFixed()) {
                        return true;
                    }
                    if (childFriendSelect.isSelected()) {
                        // The selected flag is only cleared when a matching header view is found
                        // and removed, keeping header and list in step.
                        View hw = getHeaderWapperByFriendId(childFriendSelect.getFriends().getImid());
                        if (hw != null) {
                            LogUtil.i("ContactsSelect", "contact is selected->" + childFriendSelect.isSelected());
                            contactsSelectHeaderContainer.removeView(hw);
                            mChildDepartmentEntities.get(groupPos).get(childPos).setSelected(false);
                        }
                    } else {
                        addContactTreeSelectFriend(childFriendSelect, childPos);
                    }
                    mContactTreeAdapter.updateChildSelection(childPos);
                } else {
                    IntentUtil.startActivity(ContactsSelect.this, Chat.class, "chatUserImid", imid);
                }
                return false;
            }
        });
    }

    /**
     * 根据部门实体填充ContractTree tab的部门名称信息和部门ID信息，userChannelList和mDeptIdNameList需要一一对应
     */

    void fillTabColumnData(final DepartmentEntity departmentEntity) {
        mDeptIdNameList.clear();
        userChannelList.clear();
        if (departmentEntity != null && !TextUtils.isEmpty(departmentEntity.getPath())) {
            // A path is a dot-separated chain of department ids from the top down, e.g. "1.5.12."
            // gives ids [1, 5, 12]; String.split drops the trailing empty piece. A non-numeric
            // piece makes Long.valueOf throw NumberFormatException.
            String[] departMentIds = departmentEntity.getPath().split("\\.");
            for (String departMentId : departMentIds) {
                long parentIdTmp = Long.valueOf(departMentId);
                mDeptIdNameList.add(parentIdTmp);
                // Names are read from mAllDeptIdNameMap as it stands, which fillGroupChildDeptData
                // rebuilds; an id not in it adds a null name. Both lists are filled in one loop so
                // they keep the same length and order.
                userChannelList.add(mAllDeptIdNameMap.get(parentIdTmp));
            }
        }
    }

    /**
     * 通过Event Bus接受最新的通讯录部门信息
     */
    @Subscribe
    public void onProcessGetTreeDeptEvent(final GetTreeDeptEvent event) {
        LogUtil.d("ContactsSelect", "otto_event::onProcessGetTreeDeptEvent");
        int departmentsCount;
        // Tree updates are applied only while the root, or nothing, is shown, so a sub-department
        // the user opened is not replaced. A result code of 0 shows the empty view and skips the
        // reload.
        if (event != null && (mDepartmentEntity == null || mDepartmentEntity.getDepartmentId() == 1)) {
            hideLoadingCirle();
            if (event.getCode() == 0) {
                showEmptyView(true);
                return;
            }
            mAllDepartmentEntities = DepartmentDao.getInstance().queryAll("_id");
            departmentsCount = mAllDepartmentEntities.size();
            if (departmentsCount > 0) {
                rootDepartmentEntity = getRootDepartmentEntity(mAllDepartmentEntities);
                if (isFromDeptFlag) {
                    dealWithFromDeptRedirect();
                } else {
                    if (rootDepartmentEntity != null) {
                        fillTabColumnData(rootDepartmentEntity);
                        isLeafNode = fillGroupChildDeptData(rootDepartmentEntity, false);
                        showTitleText(rootDepartmentEntity.getDepartmentName());
                    }
                }
            }
            // Counts are computed on the thread that delivered the event; view changes are posted
            // to the UI thread.
            final LongSparseArray<Integer> allDepartEmployeeMap = tranvelCalculateDeptEmployeeNum();
            HiApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mAllDepartmentEntities.size() == 0) {
                        showEmptyView(false);
                    } else {
                        showListView();
                        mDeptEmployeeNumberMap.clear();
                        for (int i = 0; i < allDepartEmployeeMap.size(); i++) {
                            mDeptEmployeeNumberMap.append(allDepartEmployeeMap.keyAt(i),
                                    allDepartEmployeeMap.valueAt(i));
                        }
                        if (mContactTreeAdapter == null) {
                            mContactTreeAdapter = new com.baidu.hi.adapter.ContactTreeAdapter(ContactsSelect.this,
                                    mContactListView);
                            setContractTreeAdapterData();
                            mContactListView.setAdapter(mContactTreeAdapter);
                        }
                        mContactTreeAdapter.setDeptEmployeeNumberMap(mDeptEmployeeNumberMap);
                        mContactTreeAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }
}
