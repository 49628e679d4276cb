package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.ContactTreeAdapter;
import com.baidu.hi.adapter.ContactsSelectAllAdapter;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.eapp.entity.DepartmentEntity;
import com.baidu.hi.eapp.entity.EmployeeAttrEntity;
import com.baidu.hi.eapp.entity.EmployeeEntity;
import com.baidu.hi.eapp.event.GetTreeDeptEmployeeEvent;
import com.baidu.hi.eapp.logic.AppNotifyLogic;
import com.baidu.hi.eapp.logic.DeptEmployeeCountLogic;
import com.baidu.hi.eapp.logic.EappManager;
import com.baidu.hi.entity.ChildDepartmentEntity;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.ui.AdapterChangeListener;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.widget.ColumnHorizontalScrollView;
import com.baidu.hi.widget.ContactsSelectHeaderContainer;
import com.baidu.hi.widget.EmptyView;
import com.baidu.hi.widget.PageContainer;
import com.baidu.hi.widget.PinnedExpandableListView;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ContactsSelect extends BaseActivity implements AdapterChangeListener,
        ContactsSelectHeaderContainer.ChildChangeListener, PageContainer.PageChangeListener {
    /*已选头像布局*/
    ContactsSelectHeaderContainer contactsSelectHeaderContainer;

    ProgressBar loadingView;
    /*无数据显示*/
    EmptyView mNoDataView;
    /**
     * Defaults to "" rather than null, so the equals checks on it stay valid unless it is later
     * set to null.
     */
    String startFrom = ""; //标识从哪个页面起到选人
    private View subNoContactsGroup;
    private ListView subListContactsGroup;

    //当前群聊人数
    int memberNum = 0;
    //群聊整体最大人数
    int memberMaxNum = Integer.MAX_VALUE;
    private ListView listContactsGroup;
    private View noContactsGroup;

    TextView contactTreeTitle;

    boolean canSearchAll;

    /*组织树相关*/
    ColumnHorizontalScrollView mColumnHorizontalScrollView;
    LinearLayout mRadioGroup_content;
    private ImageView shadeLeft;
    private ImageView shadeRight;
    private int columnSelectIndex = 0;
    private int mScreenWidth = 0;

    List<DepartmentEntity> mAllDepartmentEntities = new ArrayList<>();
    DepartmentEntity mDepartmentEntity;

    PinnedExpandableListView mContactListView;
    ContactTreeAdapter mContactTreeAdapter;
    private final LongSparseArray<String> mAllDeptIdNameMap = new LongSparseArray<>();

    /**
     * These two lists are index-aligned: the children of group n are at position n of
     * mChildDepartmentEntities. Add or remove from both together.
     */
    final List<DepartmentEntity> mGroupDepartmentEntities = new ArrayList<>();
    final List<List<ChildDepartmentEntity>> mChildDepartmentEntities = new ArrayList<>();
    final List<Long> mDeptIdNameList = new ArrayList<>();

    final ArrayList<String> userChannelList = new ArrayList<>();

    private RelativeLayout rlColumn;
    boolean isFromDeptFlag = false;

    boolean isLeafNode = false;
    /**
     * Cached employee counts, keyed by department id, shared with the tree adapter.
     */
    final LongSparseArray<Integer> mDeptEmployeeNumberMap = new LongSparseArray<>();
    private View noContacts;
    ListView listContacts;
    final List<DepartmentEntity> groupDepartmentEntities = new ArrayList<>();
    ContactsSelectAllAdapter mContactsGroupAdapter;

    /**
     * Holds the activity only weakly, so a pending message does not keep a finished activity
     * alive. Messages that arrive after it has been collected are dropped.
     */
    private static class ContactsSelectHandler extends Handler {
        private final WeakReference<ContactsSelect> activityRef;

        ContactsSelectHandler(ContactsSelect activity) {
            this.activityRef = new WeakReference<ContactsSelect>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ContactsSelect contactSelect = activityRef.get();
            if (contactSelect != null) {
                contactSelect.handleMessage(msg);
            }

        }
    }


    /**
     * Requires mDepartmentEntity to be non-null. It is swapped for the instance in
     * mAllDepartmentEntities with the same id. The id-to-name map is filled only up to and
     * including that match, because the loop stops there. If nothing matches, the passed-in entity
     * is kept.
     */
    void dealWithFromDeptRedirect() {
        mAllDeptIdNameMap.clear();
        for (int i = 0; i < mAllDepartmentEntities.size(); i++) {
            DepartmentEntity departmentEntity = mAllDepartmentEntities.get(i);
            mAllDeptIdNameMap.put(departmentEntity.getDepartmentId(), departmentEntity.getDepartmentName());
            if (mDepartmentEntity.getDepartmentId() == mAllDepartmentEntities.get(i).getDepartmentId()) {
                mDepartmentEntity = mAllDepartmentEntities.get(i);

                break;
            }
        }

        fillTabColumnData(mDepartmentEntity);
        isLeafNode = fillGroupChildDeptData(mDepartmentEntity, false);

        // The last breadcrumb entry is the deepest department, so it becomes the title.
        if (userChannelList.size() > 0) {
            showTitleText(userChannelList.get(userChannelList.size() - 1));
        }
    }


    /**
     * May be called from a background thread. The text is applied on the UI thread, and only if
     * the title view exists.
     */
    void showTitleText(final String text) {
        HiApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (contactTreeTitle != null) {
                    contactTreeTitle.setText(text);
                }
            }
        });
    }


    @Subscribe
    public void onProcessGetTreeDeptEmployeeEvent(final GetTreeDeptEmployeeEvent event) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // This runs on a TaskExecutor thread, so every view change goes through the
                // runOnUiThread helpers. An event for a department other than the one now shown is
                // dropped, so a late reply cannot overwrite the list after the user has moved on.
                if (mDepartmentEntity == null || mDepartmentEntity.getDepartmentId() != event.getDeptId()) {
                    return;
                }

                final long deptId = event.getDeptId();
                final long corpId = AccountManager.getInstance().getCorpId();
                hideLoadingCirle();

                // A result code of 0 shows the "no data" text. Any other code loads this
                // department's employees from AppNotifyLogic.
                if (event.getCode() == 0) {
                    showEmptyView(true);
                } else {
                    showListView();
                    List<Contact2> employeeList = AppNotifyLogic.getInstance().getDeptEmployees(deptId, corpId);

                    if (employeeList != null && employeeList.size() > 0) {
                        final List<ChildDepartmentEntity> childDepartmentEntityList = convertFriendToFriendSelect(employeeList);
                        final DepartmentEntity departmentEntity = new DepartmentEntity();
                        // A leaf department gets a viewType 2 group. A non-leaf one gets a
                        // viewType 0 "direct staff" header carrying the department's id and lm,
                        // with its count set to the number of employees returned.
                        if (isLeafNode) {
                            departmentEntity.setViewType(2);
                        } else {
                            departmentEntity.setViewType(0);
                            departmentEntity.setLm(mDepartmentEntity.getLm());

                            departmentEntity.setDepartmentId(mDepartmentEntity.getDepartmentId());
                            departmentEntity.setCountEmp(childDepartmentEntityList.size());
                        }
                        departmentEntity.setDepartmentName(getString(R.string.corp_directly_staff));
                        int employeeCount = event.getRealCountEmp();
                        // Only a non-negative real count is used. The count is written back only
                        // when a cached count already exists for this department and differs from
                        // it. A department with no cached entry is never updated here.
                        if (employeeCount > -1) {
                            if (mDeptEmployeeNumberMap.get(departmentEntity.getDepartmentId()) != null
                                    && mDeptEmployeeNumberMap.get(departmentEntity.getDepartmentId()) != employeeCount) {
                                DeptEmployeeCountLogic.getInstance().updateEmployeeCount(
                                        employeeCount, departmentEntity.getDepartmentId(), departmentEntity.getCorpId());
                            }
                        }
                        HiApplication.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only a viewType 0 header at index 0 is replaced, so repeated
                                // events for the same department do not stack headers. Both lists
                                // are changed together so each group keeps its children at the
                                // same index.
                                if (mGroupDepartmentEntities.size() > 0) {
                                    if (mGroupDepartmentEntities.get(0).getViewType() == 0) {
                                        mGroupDepartmentEntities.remove(0);
                                        mChildDepartmentEntities.remove(0);
                                    }
                                }
                                mGroupDepartmentEntities.add(0, departmentEntity);
                                mChildDepartmentEntities.add(0, childDepartmentEntityList);

                                int employeeCount = event.getRealCountEmp();
                                if (employeeCount > -1) {
                                    if (mDeptEmployeeNumberMap.get(departmentEntity.getDepartmentId()) != null
                                            && mDeptEmployeeNumberMap.get(departmentEntity.getDepartmentId()) != employeeCount) {
                                        mDeptEmployeeNumberMap.put(departmentEntity.getDepartmentId(), employeeCount);
                                    }
                                }

                                mContactTreeAdapter.setDeptEmployeeNumberMap(mDeptEmployeeNumberMap);
                                mContactTreeAdapter.setGroupEntities(mGroupDepartmentEntities);
                                mContactTreeAdapter.setChildEntities(mChildDepartmentEntities);
                                mContactTreeAdapter.notifyDataSetChanged();
                                // A leaf department has only this one group, so it is expanded at
                                // once.
                                if (isLeafNode && mChildDepartmentEntities.size() > 0) {
                                    mContactListView.expandGroup(0);
                                }
                            }
                        });

                    } else {
                        // With no employees, a blank empty view is shown only when no other groups
                        // are listed and no contact query is still pending. Otherwise the current
                        // list stays on screen.
                        if (groupDepartmentEntities.size() == 0) {
                            if (!event.isWaitingContactQuery()) {
                                showEmptyView(false);
                            }
                        }
                    }
                }
            }
        });

    }



    /**
     * Returns null, not an empty list, for null or empty input. Otherwise it returns one entry per
     * employee, in input order.
     */
    List<ChildDepartmentEntity> convertFriendToFriendSelect(final List<Contact2> employeeList) {
        List<ChildDepartmentEntity> childDepartmentEntityList = null;
        if (employeeList == null || employeeList.size() <= 0) {
            return childDepartmentEntityList;
        }
        childDepartmentEntityList = new ArrayList<>();

        for (int i = 0; i < employeeList.size(); i++) {
            ChildDepartmentEntity childDepartmentEntity = new ChildDepartmentEntity(employeeList.get(i));
            childDepartmentEntityList.add(childDepartmentEntity);
        }
        return childDepartmentEntityList;
    }

    /**
     * Builds one tab per breadcrumb entry. The tab index doubles as the view id, and
     * mDeptIdNameList must stay index-aligned with userChannelList so a tab can be mapped back to
     * its department.
     */
    void initTabColumn() {
        mRadioGroup_content.removeAllViews();
        int count = userChannelList.size();

        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mColumnHorizontalScrollView.bindViews(this, mScreenWidth, mRadioGroup_content, shadeLeft, shadeRight, null, rlColumn);
        for (int i = 0; i < count; i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.leftMargin = 5;
            params.rightMargin = 5;
            TextView columnTextView = new TextView(this);
            columnTextView.setTextSize(16);
            columnTextView.setGravity(Gravity.CENTER);
            columnTextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Every tab except the first gets a leading arrow, giving the path a "root > child >
            // grandchild" look.
            if (i > 0) {
                Drawable drawable = getResources().getDrawable(R.drawable.right_arrow);
                drawable.setBounds(0, 0, 36, 36);
                columnTextView.setCompoundDrawables(drawable, null, null, null);
                columnTextView.setCompoundDrawablePadding(18);
            }
            columnTextView.setGravity(Gravity.CENTER);
            columnTextView.setPadding(5, 5, 5, 5);
            columnTextView.setId(i);
            columnTextView.setText(userChannelList.get(i));
            columnTextView.setTextColor(getResources().getColorStateList(
                    R.color.top_category_scroll_text_color_day));
            if (columnSelectIndex == i) {
                columnTextView.setSelected(true);
            }
            columnTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isFromDeptFlag = false;
                    int count = mRadioGroup_content.getChildCount();
                    int position = 0;
                    for (int i = 0; i < count; i++) {
                        View localView = mRadioGroup_content.getChildAt(i);
                        if (localView != v) {
                            localView.setSelected(false);
                        } else {
                            localView.setSelected(true);
                            position = i;
                            selectTab(i);
                        }
                    }

                    contactTreeTitle.setText(userChannelList.get(position));

                    collapseAllGroups();

                    int departmentCount = mAllDepartmentEntities.size();
                    for (int j = 0; j < departmentCount; j++) {
                        // If no department has the tab's id, mDepartmentEntity keeps its previous
                        // value.
                        if (mAllDepartmentEntities.get(j) != null && mAllDepartmentEntities.get(j).getDepartmentId() == mDeptIdNameList.get(position)) {
                            mDepartmentEntity = mAllDepartmentEntities.get(j);
                            break;
                        }
                    }
                    showBackBtnStatus();
                    isLeafNode = fillGroupChildDeptData(mDepartmentEntity, true);
                }
            });
            mRadioGroup_content.addView(columnTextView, i, params);
        }

        // This is delayed so the row is laid out first. Before layout, getWidth() would be 0.
        // Scrolling to the full width brings the deepest tab into view.
        mColumnHorizontalScrollView.postDelayed(new Runnable() {
            @Override
            @SuppressLint("ObsoleteSdkInt")
            public void run() {
                if (Build.VERSION.SDK_INT > 8) {
                    mColumnHorizontalScrollView.smoothScrollToAbsolute(mRadioGroup_content.getWidth(), 0);
                } else {
                    mColumnHorizontalScrollView.scrollTo(mRadioGroup_content.getWidth(), 0);
                }
            }
        }, 50);
    }


    /**
     * Goes through every group of the adapter so that switching departments never leaves a stale
     * group open.
     */
    void collapseAllGroups() {
        for (int index = 0; index < mContactTreeAdapter.getGroupCount(); index++) {
            if (mContactListView.isGroupExpanded(index)) {
                mContactListView.collapseGroup(index);
            }
        }
    }


    void selectTab(int tabPosition) {
        columnSelectIndex = tabPosition;
        for (int i = 0; i < mRadioGroup_content.getChildCount(); i++) {
            View checkView = mRadioGroup_content.getChildAt(tabPosition);
            if (checkView != null) {
                int k = checkView.getMeasuredWidth();
                int l = checkView.getLeft();
                // This centres the tab on screen. For example, with left 400, width 200 and a
                // screen of 1080, 400 + 100 - 540 = -40.
                int i2 = l + k / 2 - mScreenWidth / 2;
                mColumnHorizontalScrollView.smoothScrollTo(i2, 0);
            }
        }
        // Exactly one tab ends up selected: the one at tabPosition.
        for (int j = 0; j < mRadioGroup_content.getChildCount(); j++) {
            View checkView = mRadioGroup_content.getChildAt(j);
            if (checkView != null) {
                checkView.setSelected(j == tabPosition);
            }
        }
    }


    /**
     * When isReal is true, the "no data" text is shown. When it is false, the empty view is shown
     * with blank text, as a neutral placeholder. The tree list is hidden in both cases.
     */
    void showEmptyView(final boolean isReal) {
        HiApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mNoDataView != null) {
                    mNoDataView.setVisibility(View.VISIBLE);
                    if (isReal) {
                        mNoDataView.setText(getString(R.string.contact_tree_no_data));
                    } else {
                        mNoDataView.setText("");
                    }
                }

                if (mContactListView != null) {
                    mContactListView.setVisibility(View.GONE);
                }
            }
        });
    }

    void showListView() {
        HiApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mNoDataView != null) {
                    mNoDataView.setVisibility(View.GONE);
                }

                if (mContactListView != null) {
                    mContactListView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    void showLoadingCirle() {
        HiApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingView != null) {
                    loadingView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    void hideLoadingCirle() {
        HiApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
            }
        });
    }


    /**
     * 多人语音（群/话题）选人时，判断该组能否加入
     *
     * @param groupUid 组的id(不区分普通群、部门群和topic)
     * @return true 代表可以加入，false 代表不可以（会提示版本过旧）
     */
    boolean canGroupAndTopicMultiCallAddPhoneNum(long groupUid) {
        // Only the multi-person voice entry for groups and topics is restricted. Without
        // canSearchAll, only groups the group adapter already holds may be added. Any other group
        // shows the old-version toast and is refused.
        if (startFrom.equalsIgnoreCase("start_from_value_chat_voice_multi_tg")) {
            if (!canSearchAll && !mContactsGroupAdapter.containsContactId(groupUid)) {
                ToastUtil.showToast(getResources().getString(R.string.multi_conf_has_old_version));
                return false;
            }
        }
        return true;
    }

    /**
     * 多人语音（群/话题）选人时，判断能否继续添加
     *
     * @return true 代表可以加入，false 代表不可以（会提示版本过旧）
     */
    boolean canGroupAndTopicMultiCallAddPhoneNum() {
        // In the same mode without canSearchAll, any further addition is refused with the
        // old-version toast. Every other mode always allows it.
        if (startFrom.equalsIgnoreCase("start_from_value_chat_voice_multi_tg")) {
            if (!canSearchAll) {
                ToastUtil.showToast(getResources().getString(R.string.multi_conf_has_old_version));
                return false;
            }
        }
        return true;
    }

    /**
     * 判断是否有拨号权限并且当前员工配置了座机号
     *
     * @return true代表可以 false代表不可以
     */
    boolean canCallPhoneNum() {
        // Each refusal shows its own toast: one for a missing dial permission, and one for a
        // missing or empty desk-phone attribute.
        if (!EappManager.getInstance().hasDialNumberAuth()) {
            ToastUtil.showToast(R.string.no_auth_dial_number);
            return false;
        } else {
            EmployeeEntity emp = AccountManager.getInstance().getCurrentUser().getEmployeeEntity();
            if (emp != null) {
                boolean hasDeskPhone = false;
                List<EmployeeAttrEntity> employeeAttributeList = emp.parseAndGetEntities();
                for (EmployeeAttrEntity attribute : employeeAttributeList) {
                    // 接口回传的values可能为null
                    if (TextUtils.equals(attribute.getName(), "座机") && attribute.getValues() != null
                            && !TextUtils.isEmpty(attribute.getValues()[0])) {
                        hasDeskPhone = true;
                        break;
                    }
                }
                if (!hasDeskPhone) {
                    ToastUtil.showToast(R.string.no_tel_dial_number);
                }
                return hasDeskPhone;
            } else {
                ToastUtil.showToast(R.string.no_tel_dial_number);
                return false;
            }
        }
    }

    void showToastDependentOnStartFrom() {
        // With no entry point known, the generic maximum-selection toast is shown.
        if (startFrom == null) {
            Toast.makeText(getApplication(), getResources().getString(R.string.contacts_select_max_num), Toast.LENGTH_SHORT).show();
            return;
        }

        // All voice-call entry points defer to the call session's own member-limit tip.
        if (startFrom.equals("start_from_value_menu_voice")
                || startFrom.equalsIgnoreCase("start_from_nfc_hibox_call")
                || startFrom.equals("start_from_value_chat_voice_double")
                || startFrom.equals("start_from_value_chat_voice_multi")
                || startFrom.equalsIgnoreCase("start_from_value_chat_voice_multi_tg")) {
            CallSession.showMaxMembersTips();
        } else if (startFrom.equalsIgnoreCase("start_from_group_add_member")
                || startFrom.equalsIgnoreCase("start_from_create_group")
                || startFrom.equalsIgnoreCase("start_from_forward_create_group")
                || startFrom.equalsIgnoreCase("start_from_value_chat")) {
            // Creating a group or adding members has a hard cap of 1000. For example, 990 existing
            // members plus 10 selected heads hits the cap and shows the 1000 dialog. Below the
            // cap, the dialog reports memberMaxNum instead.
            if (memberNum + contactsSelectHeaderContainer.getChildCount() >= 1000) {
                DialogManager.getInstance().showDialog("", getString(R.string.group_contacts_memebr_max_num, 1000), getString(R.string.ok),
                        new DialogManager.DialogCallback() {
                            @Override
                            public boolean leftLogic() {
                                return true;
                            }

                            @Override
                            public boolean rightLogic() {
                                return false;
                            }
                        }, false);
            } else {
                DialogManager.getInstance().showDialog("", getString(R.string.group_contacts_select_max_num, memberMaxNum),
                        getString(R.string.ok),
                        new DialogManager.DialogCallback() {
                            @Override
                            public boolean leftLogic() {
                                return true;
                            }

                            @Override
                            public boolean rightLogic() {
                                return false;
                            }
                        }, false);
            }
        } else {
            Toast.makeText(getApplication(), getResources().getString(R.string.contacts_select_max_num), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adapter types 3, 4 and 5 each map to their own list and empty-view pair. Any other type is
     * ignored.
     */
    @Override
    public void notifyAdapterDataSetChanged(int adapterType, int dataSize) {
        if (adapterType == 3) {
            if (dataSize <= 0) {
                noContacts.setVisibility(View.VISIBLE);
                listContacts.setEmptyView(noContacts);
            } else {
                noContacts.setVisibility(View.GONE);
            }
        }

        if (adapterType == 4) {
            if (dataSize <= 0) {
                subNoContactsGroup.setVisibility(View.VISIBLE);
                subListContactsGroup.setEmptyView(subNoContactsGroup);
            } else {
                subNoContactsGroup.setVisibility(View.GONE);
            }
        }

        if (adapterType == 5) {
            if (dataSize <= 0) {
                noContactsGroup.setVisibility(View.VISIBLE);
                listContactsGroup.setEmptyView(noContactsGroup);
            } else {
                noContactsGroup.setVisibility(View.GONE);
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 1 and 2 are handled the same way. Result 1 replaces the whole header
        // selection with the returned list. Result 2 closes this screen as well.
        switch (requestCode) {
            case 1:
                if (resultCode == 1) {
                    ArrayList<ContactsSelectSort> selectList = data.getParcelableArrayListExtra("select_contact");
                    if (selectList != null) {
                        contactsSelectHeaderContainer.removeAllViews();
                        for (ContactsSelectSort sort : selectList) {
                            addSelectedFriend(sort, 1);
                        }
                    }
                } else if (resultCode == 2) {
                    finish();
                }
                break;
            case 2:
                if (resultCode == 1) {
                    ArrayList<ContactsSelectSort> selectList = data.getParcelableArrayListExtra("select_contact");
                    if (selectList != null) {
                        contactsSelectHeaderContainer.removeAllViews();
                        for (ContactsSelectSort sort : selectList) {
                            addSelectedFriend(sort, 1);
                        }
                    }
                } else if (resultCode == 2) {
                    finish();
                }
                break;
            default:

                break;
        }

    }
}
