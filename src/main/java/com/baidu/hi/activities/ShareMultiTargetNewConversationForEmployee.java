/*
 * Shows a paged, tabbed picker for share targets: friends, groups, topics, public accounts and,
 * for corp-authenticated users, colleagues. It hands the chosen ids back to the activity that
 * opened it. A bit mask from the selection parameters decides which pages initHeader builds, and
 * scrollerIndex maps each tab view id to its page. Each choice becomes a chip in the header
 * container, and that container's add and remove callbacks keep selectedIds (keyed by type code)
 * and each adapter's checked state in step. Ids passed in through the intent are reapplied once
 * each list is ready, and the collected ids leave through onSelectFinish on confirm, through a
 * bundle on back, or into the contact-tree screen.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.GlobalSearchAdapter;
import com.baidu.hi.adapter.GroupSelectAdapter;
import com.baidu.hi.adapter.PublicAccountAdapter;
import com.baidu.hi.adapter.TeamAndFriendListAdapter;
import com.baidu.hi.adapter.TeamFriendListAdapter;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.eapp.db.PublicAccountDBUtil;
import com.baidu.hi.eapp.entity.DepartmentEntity;
import com.baidu.hi.eapp.event.AuthedChangeEvent;
import com.baidu.hi.eapp.logic.AppNotifyLogic;
import com.baidu.hi.eapp.logic.EappManager;
import com.baidu.hi.entity.ContactItem;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.entity.SelectParameters;
import com.baidu.hi.group.otto.GroupListFragmentInitFinishEvent;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.PublicAccountLogic;
import com.baidu.hi.logic.ShareLogic;
import com.baidu.hi.msgsearch.ItemClickListener;
import com.baidu.hi.search.SearchListController;
import com.baidu.hi.share.SelectCallback;
import com.baidu.hi.ui.AdapterChangeListener;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.IntentUtil;
import com.baidu.hi.utils.KickOutUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.MultiSelectHelper;
import com.baidu.hi.utils.SerializableIdList;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.widget.ContactsSelectHeaderContainer;
import com.baidu.hi.widget.ContactsSelectHeaderWapper;
import com.baidu.hi.widget.EmptyView;
import com.baidu.hi.widget.HorizontalSmoothScrollView;
import com.baidu.hi.widget.NaviBar;
import com.baidu.hi.widget.PageContainer;
import com.baidu.hi.widget.PinnedExpandableListView;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the chip container's child listener, the page container's listener and the
 * adapter change listener, so chip changes, page moves and empty-list signals all come back to
 * this activity.
 */
public class ShareMultiTargetNewConversationForEmployee extends SelectActivity
    implements AdapterChangeListener, ContactsSelectHeaderContainer.ChildChangeListener, PageContainer.PageChangeListener {
    private static final String TAG = "ShareMultiTargetNewConversationForEmployee";
    private RelativeLayout rootLayout;
    private LinearLayout contentLayout;
    private RelativeLayout searchBox;
    private TextView tvContactSearch;
    private NaviBar navibarLayout;
    private EmptyView noContact;
    private EmptyView noColleagues;
    private EmptyView no_publicAccount;
    PinnedExpandableListView teamAndFriendList;
    TeamAndFriendListAdapter teamAdapter;
    private ListView publicAccountListView;
    PageContainer scrollViews;
    private HorizontalSmoothScrollView contacts_select_scroll;
    private Button btn_contacts_select;
    private LinearLayout groupsTabView;
    private LinearLayout topicTabView;
    private LinearLayout publicAccountTabView;
    private LinearLayout friendsTabView;
    private LinearLayout colleaguesTabView;
    private LinearLayout mCompanyNameLayout;
    private RelativeLayout mContactTreeLayout;
    ImageView mTriangleIndicator;
    LinearLayout mCorpRedirectLayout;
    RelativeLayout mCurrentDeptLayout;
    TextView mCurrentDeptName;
    TextView mCurrentCompanyName;
    /**
     * The company name, own-department name and department id are written by the background task
     * in getCompanyDeptInfo and then read on the UI thread. mDeptId stays 0 until that task finds
     * a department.
     */
    String mCorpName;
    String mDeptName;
    long mDeptId;
    ContactsSelectHeaderContainer contacts_select_header_container;
    GroupSelectAdapter groupAdapter;
    GroupListFragment groupListFragment;
    PublicAccountAdapter publicAccountAdapter;
    SearchListController searchListView;
    /**
     * Read from the intent's "parameters" extra in initParam. Its tab flags, title and select mode
     * drive onCreate and the confirm button. It is also used to filter searches and is passed on
     * to every screen this one opens.
     */
    SelectParameters mSelectParameters;
    /**
     * The activity that started the selection flow, taken from getSecondActivity. It receives the
     * final result through onSelectFinish. When it is null, confirm and cancel skip the hand-off.
     */
    SelectActivity selectActivity;
    /**
     * Selected imids grouped by type code: 1 for people, 2 for groups, 6 for topics and 7 for
     * public accounts, as the search handler maps them. After initParam only select and
     * removeSelect change it. A type key is dropped once its list is empty, so size() counts only
     * the types that hold ids.
     */
    SparseArray<List<Long>> selectedIds = new SparseArray<>();
    /**
     * Maps each tab view id to the index of its page in scrollViews, in the order initHeader adds
     * the pages. SparseIntArray.get returns 0 for an id with no entry, which is the first page.
     */
    final SparseIntArray scrollerIndex = new SparseIntArray();
    /**
     * Whether the company section of the colleagues page is unfolded. It starts true to match the
     * expanded indicator set in initColleaguesListView.
     */
    boolean isCompanyExpandedFlag = true;
    /**
     * Cancel reports a finish with null ids to the starting activity, resets KickOutUtil, then
     * closes both the second activity and this one.
     */
    private final View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (selectActivity != null) {
                selectActivity.onSelectFinish(new Activity[] {ShareMultiTargetNewConversationForEmployee.this}, null);
            }
			KickOutUtil.reset();


            Activity activity = getSecondActivity();
            if(activity != null){
                activity.finish();
            }

            finish();
        }
    };
    /**
     * Holds this activity only weakly (see WeakHandler). It is handed to the base class through
     * initHandler.
     */
    private final Handler handler = new WeakHandler(this);

    /**
     * Lets other code turn a tab view id into its page index.
     */
    public SparseIntArray getScrollerIndex() {
        return scrollerIndex;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setSwipeBackEnable(false);
        // The subscriber methods below, for the group-list init event and the authentication
        // change, need this registration. onDestroy undoes it.
        HiApplication.getEventBus().register(this);
        // Tab pages are built only when selection parameters were found. Without them, no list
        // page is added to scrollViews.
        if (mSelectParameters != null) {
            initHeader(mSelectParameters.getTabFlags());
            if(mSelectParameters.getTitle() != null) {
                navibarLayout.setTitle(mSelectParameters.getTitle());
            }
        }
    }
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        setStatusBarColor();
        super.onPostCreate(savedInstanceState);
    }
    /**
     * 初始化header的列表项
     */
    private void initHeader(int allButtons) {
        // Reads the flags as bits, starting from the lowest: offset is the position of the bit
        // being tested, and each set bit of a handled kind adds one page and takes the next index.
        // For example, 6 (binary 110) skips bit 1, gives friends index 0 from bit 2 and groups
        // index 1 from bit 3, then stops when temp reaches 0.
        int temp = allButtons;
        int index = 0;
        int offset = 0;
        for (; temp != 0; ) {
            offset++;
            if (temp % 2 == 1) {
                switch (offset) {
                    // Bits 1 and 4 are recognised but build no page, so the topic tab never gets
                    // an index here.
                    case 1:
                        break;
                    case 2:
                        scrollerIndex.put(R.id.new_conversation_friends, index++);
                        initFriendsListView();
                        break;
                    case 3:
                        scrollerIndex.put(R.id.new_conversation_groups, index++);
                        initGroupsListView();
                        break;
                    case 4:
                        break;
                    // Bit 5 lists only personal followed public accounts and bit 6 lists all
                    // followed accounts; both use the public-account tab id.
                    case 5:
                        scrollerIndex.put(R.id.new_conversation_public_account, index++);
                        initPublicAccountView(false);
                        break;
                    case 6:
                        scrollerIndex.put(R.id.new_conversation_public_account, index++);
                        initPublicAccountView(true);
                    default:
                        break;
                }
            }
            temp /= 2;
        }
        // The colleagues page always comes after every flag-driven page and only for
        // corp-authenticated accounts. In the example above, it would take index 2.
        if (EappManager.getInstance().isCorpAuthed()) {
            scrollerIndex.put(R.id.new_conversation_colleagues, index++);
            initColleaguesListView();
        }

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the friend adapter's pending work before the event-bus registration from onCreate
        // is dropped.
        if (teamAdapter != null) {
            teamAdapter.cancelTasks();
        }
        HiApplication.getEventBus().unregister(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.share_target_new_conversation;
    }

    @SuppressLint("InflateParams")
    @Override
    protected void initView(Context context) {
        navibarLayout = (NaviBar) findViewById(R.id.navibar_layout);
        // Only the tappable search label is shown. The editable field stays hidden, and
        // startSearch builds the real search UI on tap.
        findViewById(R.id.search_edit).setVisibility(View.GONE);
        tvContactSearch = (TextView) findViewById(R.id.search_tv);
        tvContactSearch.setVisibility(View.VISIBLE);
        searchBox = (RelativeLayout) findViewById(R.id.search_box);
        scrollViews = (PageContainer) findViewById(R.id.scrollviews);
        friendsTabView = (LinearLayout) findViewById(R.id.new_conversation_friends);
        colleaguesTabView = (LinearLayout) findViewById(R.id.new_conversation_colleagues);
        groupsTabView = (LinearLayout) findViewById(R.id.new_conversation_groups);
        topicTabView = (LinearLayout) findViewById(R.id.new_conversation_topic);
        publicAccountTabView = (LinearLayout) findViewById(R.id.new_conversation_public_account);

        // The forward button of the navigation bar acts as Cancel.
        navibarLayout.setForwardTitle(getResources().getString(R.string.forward_cancel));
        navibarLayout.setForwardVisibility(View.VISIBLE);
        navibarLayout.setForwardListener(cancelListener);

        // The bottom bar holds the horizontal chip strip and the confirm button.
        LinearLayout ll = (LinearLayout) findViewById(R.id.bottom_layout);
        ll.setVisibility(View.VISIBLE);
        contacts_select_scroll = (HorizontalSmoothScrollView) findViewById(R.id.contacts_select_scroll);
        contacts_select_header_container = (ContactsSelectHeaderContainer) findViewById(R.id.contacts_select_header_container);
        btn_contacts_select = (Button) findViewById(R.id.btn_contacts_select);
    }

    @Override
    protected void initParam(Context context) {
    	Bundle msgBundle = getIntent().getExtras();
    	if (msgBundle != null) {
    		// Earlier selections are read only when parameters are present. They replace the empty
    		// default map, so the restore methods below can reapply them.
    		if (msgBundle.getParcelable("parameters") != null) {
                mSelectParameters = (SelectParameters) msgBundle.getParcelable("parameters");
                if (msgBundle.get("multi_select_id_key") != null) {
                    selectedIds = (SparseArray<List<Long>>) (msgBundle.get("multi_select_id_key"));
                }
            }
    	}

        // The starting activity is cast to SelectActivity so that it can receive the result later.
        BaseBridgeActivity secondActivity = getSecondActivity();
        if (secondActivity != null) {
            selectActivity = (SelectActivity) secondActivity;
        }

        // For any language other than "zh", the confirm button gets a fixed width of 105dp,
        // converted to pixels.
        if(!PreferenceUtil.getCurrentLanguage().equals("zh")){
            ViewGroup.LayoutParams layoutParams = btn_contacts_select.getLayoutParams();

            layoutParams.width = ToastUtil.dip2px(105);
            btn_contacts_select.setLayoutParams(layoutParams);
        }
    }

    // 恢复的数据没有view也没有动画，因此要特殊处理
    void updateTeamAndFriendListContainer(SparseArray<List<Long>> ids) {
        // Runs when the friend adapter calls finish() on the notifier set in initFriendsListView,
        // and handles only type 1 entries. One imid can match several adapter rows; each is
        // checked, but only the first gets a chip, because later passes find that chip by imid.
        for (int i = 0; i < ids.size(); i++) {
            for (Long id : ids.valueAt(i)) {
                if(ids.keyAt(i) == 1) {
                    List<ContactItem> items = teamAdapter.getItemsByImid(id);
                    if (!items.isEmpty()) {
                        for (ContactItem item : items) {
                            item.setSelected(true);
                            teamAdapter.updateSelection(item);
                            if (getHeaderWapperByOppositeUid(id) == null) {
                                addSelectedFriend(item, -1);
                            }
                        }
                    }else if(getHeaderWapperByOppositeUid(id) == null) {
                        String name = ContactManager3.getInstance().getContact(id).getDisplayName();
                        ContactItem item = new ContactItem(id, ids.keyAt(i), name);
                        item.setSelected(true);
                        addSelectedFriend(item, -1);
                    }
                }
                
            }
        }
    }

    // 恢复的数据没有view也没有动画，因此要特殊处理
    private void updateGroupListContainer(SparseArray<List<Long>> ids) {
        // Called from the group-list init event, after groupAdapter has been assigned. Types 2 and
        // 6 are both looked up in the group adapter, and ids not found there produce no chip.
        for (int i = 0; i < ids.size(); i++) {
            for (Long id : ids.valueAt(i)) {
                ContactItem item = null;
                if (ids.keyAt(i) == 2
                    || ids.keyAt(i) == 6) {
                    item = groupAdapter.findItemById(id);
                    if(item !=null){
                        item.setSelected(true);
                        groupAdapter.syncSelection(item);
                    }
                }
                if (getHeaderWapperByOppositeUid(id) == null && item != null) {
                    addSelectedFriend(item, -1);
                }
            }
        }
    }

    // 恢复的数据没有view也没有动画，因此要特殊处理
    private void updatePublicAccountListContainer(SparseArray<List<Long>> ids) {
        // Called right after the public-account adapter is attached. Type 7 ids are looked up by
        // account id, and unknown ids are skipped.
        for (int i = 0; i < ids.size(); i++) {
            for (Long id : ids.valueAt(i)) {
                ContactItem item = null;
                if (ids.keyAt(i) == 7) {
                    item = publicAccountAdapter.findByAccountId(id);
                    if (item != null) {
                        item.setSelected(true);
                        publicAccountAdapter.updateSelection(item);
                    }
                }
                if (getHeaderWapperByOppositeUid(id) == null && item != null) {
                    addSelectedFriend(item, -1);
                }
            }
        }
    }

    @Override
    public void onChildAdded() {
        // Scrolls the chip strip to its full width so the newest chip, appended at the end, comes
        // into view.
        contacts_select_scroll.slowSmoothScrollTo(contacts_select_header_container.getWidth(), 0);
    }

    @Override
    public void onChildNumChanged() {
        // The confirm label shows the chip count through the format string. The button is enabled
        // only while at least one chip exists.
        int childCount = contacts_select_header_container.getChildCount();
        btn_contacts_select.setText(String.format(getResources().getString(R.string.contacts_select_complete),
                childCount));

        if (childCount > 0) {
            btn_contacts_select.setEnabled(true);
        } else {
            btn_contacts_select.setEnabled(false);
        }
    }

    @Override
    public void onChildRemoved(View view) {
        // Together with onChildAdded(View), this is the only caller of removeSelect and select, so
        // selectedIds follows the chips. Here the item is unchecked and the adapter that owns its
        // type code redraws it.
        if (view instanceof ContactsSelectHeaderWapper) {
            ContactItem share_contacts_select_sort = ((ContactsSelectHeaderWapper) view)
                .getShareContactsSelectSort();
            if (share_contacts_select_sort != null) {
                removeSelect(share_contacts_select_sort.getImid(), share_contacts_select_sort.getType());
                share_contacts_select_sort.setSelected(false);

                // Type 1 belongs to the friend list, 2 and 6 to the group list, and 7 to the
                // public-account list. Other types only leave selectedIds.
                if (share_contacts_select_sort.getType() == 1) {
                    teamAdapter.updateSelection(share_contacts_select_sort);
                    teamAdapter.notifyDataSetChanged();
                } else if (share_contacts_select_sort.getType() == 2
                    || share_contacts_select_sort.getType() == 6) {
                    groupListFragment.getGroupAdapter().syncSelection(share_contacts_select_sort);
                    groupListFragment.getGroupAdapter().notifyDataSetChanged();
                } else if (share_contacts_select_sort.getType() == 7) {
                    publicAccountAdapter.updateSelection(share_contacts_select_sort);
                    publicAccountAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onChildAdded(View view) {
        // Records the chip's item in selectedIds and checks it in its adapter. Callers therefore
        // only need to add the chip view, as addSelectedFriend does.
        if (view instanceof ContactsSelectHeaderWapper) {
            ContactItem share_contacts_select_sort = ((ContactsSelectHeaderWapper) view)
                .getShareContactsSelectSort();
            if (share_contacts_select_sort != null) {
                select(share_contacts_select_sort.getImid(), share_contacts_select_sort.getType());
                share_contacts_select_sort.setSelected(true);
                if (share_contacts_select_sort.getType() == 1) {
                    teamAdapter.updateSelection(share_contacts_select_sort);
                    teamAdapter.notifyDataSetChanged();
                    // For a corp-authenticated user, choosing a person with a positive imid whom
                    // isInCorp does not report triggers a staff-info fetch for that imid.
                    if(EappManager.getInstance().isCorpAuthed() && share_contacts_select_sort.getType() == 1
                            && share_contacts_select_sort.getImid() > 0
                            && !EappManager.getInstance().isInCorp(share_contacts_select_sort.getImid())) {
                        AppNotifyLogic.getInstance().fetchStaffInfo(share_contacts_select_sort.getImid());
                    }
                } else if (share_contacts_select_sort.getType() == 2
                    || share_contacts_select_sort.getType() == 6) {
                    groupListFragment.getGroupAdapter().syncSelection(share_contacts_select_sort);
                    groupListFragment.getGroupAdapter().notifyDataSetChanged();
                } else if (share_contacts_select_sort.getType() == 7) {
                    publicAccountAdapter.updateSelection(share_contacts_select_sort);
                    publicAccountAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    void handleMessage(Message msg) {
        // Called by WeakHandler while the activity is still reachable. Code 4122 redraws the group
        // list and 4377 reloads the friend adapter's data; every other code is ignored.
        switch (msg.what) {
            case 4122:
                if (groupListFragment.getGroupAdapter() != null) {
                    groupListFragment.getGroupAdapter().notifyDataSetChanged();
                }
                break;
            case 4377:
                if(teamAdapter != null) {
                    teamAdapter.refreshTaskData();
                }
                break;
            default:
                break;
        }
    }
        @Override
    protected Handler initHandler() {
        return handler;
    }


    @Override
    protected void initListener(Context context) {
        // The five tab views share one click listener that switches on the clicked view's id.
        scrollViews.setPageListener(this);
        friendsTabView.setOnClickListener(tabViewClickListener);
        colleaguesTabView.setOnClickListener(tabViewClickListener);
        groupsTabView.setOnClickListener(tabViewClickListener);
        topicTabView.setOnClickListener(tabViewClickListener);
        publicAccountTabView.setOnClickListener(tabViewClickListener);
        tvContactSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearch();
            }

        });
        navibarLayout.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation bar's back button takes the same path as the system back key.
                onBackPressed();
            }
        });
        contacts_select_header_container.setOnChildChangedNotify(this);
        btn_contacts_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm acts only in select mode 1. The starting activity is looked up again
                // before use. If it has no select callback, ShareLogic's vCard callback is set to
                // it before the ids are handed over.
                if (mSelectParameters.getSelectMode() == 1) {
                    BaseBridgeActivity activity = getSecondActivity();
                    if (activity != null) {
                        selectActivity = (SelectActivity) activity;
                    }
                    if (selectActivity != null) {
                        if (selectActivity.getSelectCallback() == null) {
                            ShareLogic.getInstance().setVCardCallback(selectActivity);
                        }
                        selectActivity.onSelectFinish(new Activity[]{ShareMultiTargetNewConversationForEmployee.this}, selectedIds);
                    }
                }
            }
        });
    }

    /**
     * Left empty, so flings trigger no extra handling on this screen.
     */
    @Override
    protected void checkFling(int direction) {
    }

    @Override
    public void onBackPressed() {
        // rootLayout is assigned only in startSearch. While it contains a view with id layout_root
        // and a search controller exists, back only hides the search view.
        if (rootLayout != null && rootLayout.findViewById(R.id.layout_root) != null
            && searchListView != null) {
            searchListView.hideSearchViewNow();
        } else {
            // Otherwise the selection is packed under "multi_select_id_key", the key initParam
            // reads, and this screen closes. With no selection, the bundle stays empty.
            Bundle bundle = new Bundle();
            if (selectedIds.size() > 0) {
                SerializableIdList<Long> ids = new SerializableIdList<>(selectedIds.size());
                ids.setData(selectedIds);
                bundle.putSerializable("multi_select_id_key", ids);
            }
            IntentUtil.backToShareTarget(this, mSelectParameters, bundle);
            finish();
        }
    }

    @SuppressLint("InflateParams")
    private void initColleaguesListView() {
        // Pages are appended to scrollViews in call order, so this order must match the indexes
        // initHeader stores in scrollerIndex.
        RelativeLayout linearLayout = (RelativeLayout) getLayoutInflater().inflate(
            R.layout.share_target_tab_colleagues, null);
        scrollViews.addView(linearLayout);

        // The empty view is bound once and starts hidden. notifyAdapterDataSetChanged with a first
        // argument of 2 toggles it later.
        if (noColleagues == null) {
            noColleagues = (EmptyView) linearLayout.findViewById(R.id.no_contact);
            noColleagues.setVisibility(View.GONE);
        }
        colleaguesTabView.setVisibility(View.VISIBLE);

        PinnedExpandableListView friendsList = (PinnedExpandableListView) linearLayout
            .findViewById(R.id.list_expandable_friends);
        LinearLayout header = (LinearLayout) getLayoutInflater().inflate(R.layout.contact_tree_entrance, null);
        friendsList.addHeaderView(header);
        // The cast picks the expandable-adapter overload of setAdapter. No child adapter is
        // attached, so the list carries only the contact-tree entrance header.
        friendsList.setAdapter((TeamFriendListAdapter) null);


        LinearLayout contactTypeLayout = (LinearLayout) linearLayout.findViewById(R.id.contact_type_lay);
        LinearLayout contactTreeLayout = (LinearLayout) linearLayout.findViewById(R.id.contact_tree_entrance_layout);

        mCompanyNameLayout = (LinearLayout) linearLayout.findViewById(R.id.company_name_layout);
        mTriangleIndicator = (ImageView) linearLayout.findViewById(R.id.triangle_indicator);
        mCorpRedirectLayout = (LinearLayout) linearLayout.findViewById(R.id.corp_redirect_layout);

        mContactTreeLayout = (RelativeLayout) linearLayout.findViewById(R.id.corp_contact_tree_layout);
        mCurrentDeptLayout = (RelativeLayout) linearLayout.findViewById(R.id.current_department_layout);

        mCurrentCompanyName = (TextView)linearLayout.findViewById(R.id.company_name);
        mCurrentDeptName = (TextView)linearLayout.findViewById(R.id.current_department);
        // initHeader calls this only for corp-authenticated accounts. The entrance views are then
        // shown in the expanded state, and the department lookup and click handlers are set up.
        if (EappManager.getInstance().isCorpAuthed()) {
            contactTypeLayout.setVisibility(View.VISIBLE);
            contactTreeLayout.setVisibility(View.VISIBLE);
            mTriangleIndicator.setImageResource(R.drawable.list_indicator_expanded);
            mCorpRedirectLayout.setVisibility(View.VISIBLE);
            getCompanyDeptInfo();
            initContactTreeListener();
        }
    }

    private void getCompanyDeptInfo() {
        // The department lookups run on TaskExecutor, and the views are filled on the UI thread
        // afterwards. The current-department row is hidden when no department name was found.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                DepartmentEntity corp = AppNotifyLogic.getInstance().getCorpDepartment();
                if (corp != null) {
                    mCorpName = corp.getDepartmentName();
                }
                DepartmentEntity dept = AppNotifyLogic.getInstance().getMyDepartment();
                if (dept != null) {
                    mDeptId = dept.getDepartmentId();
                    mDeptName = dept.getDepartmentName();
                }
                HiApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCurrentCompanyName.setText(mCorpName);
                        if (!TextUtils.isEmpty(mDeptName)) {
                            mCurrentDeptName.setText(mDeptName);
                            mCurrentDeptLayout.setVisibility(View.VISIBLE);
                        }else {
                            mCurrentDeptLayout.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    private void initContactTreeListener() {
        // Tapping the company row flips isCompanyExpandedFlag. It then shows or hides the redirect
        // area and sets the matching indicator image.
        mCompanyNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isCompanyExpandedFlag = !isCompanyExpandedFlag;
                if (isCompanyExpandedFlag) {
                    mTriangleIndicator.setImageResource(R.drawable.list_indicator_expanded);
                    mCorpRedirectLayout.setVisibility(View.VISIBLE);
                }else {
                    mTriangleIndicator.setImageResource(R.drawable.list_indicator_normal);
                    mCorpRedirectLayout.setVisibility(View.GONE);
                }
            }
        });

        // Opens ShareMultiContactTreeActivity without department extras, flagged with
        // employee_forward.
        mContactTreeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(ShareMultiTargetNewConversationForEmployee.this, ShareMultiContactTreeActivity.class);
                intent.putExtra("employee_forward", true);
                redirectToContactTreeActivity(intent);
            }
        });

        mCurrentDeptLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShareMultiTargetNewConversationForEmployee.this, ShareMultiContactTreeActivity.class);
                // Department extras are added only when the id is 0 or more and the name is not
                // empty. Otherwise, only employee_forward is sent.
                if (mDeptId > -1 && !TextUtils.isEmpty(mDeptName)) {
                    intent.putExtra("dept_id", mDeptId);
                    intent.putExtra("dept_name", mDeptName);
                }
                intent.putExtra("employee_forward", true);
                redirectToContactTreeActivity(intent);
            }
        });
    }

    void redirectToContactTreeActivity(Intent intent) {
        // Carries the parameters and the current selection into the contact tree, installs a
        // callback for its result, then starts it and closes this screen.
        intent.putExtra("parameters", mSelectParameters);
        Bundle bundle = new Bundle();
        if (selectedIds.size() > 0) {
            SerializableIdList<Long> ids = new SerializableIdList<>(selectedIds.size());
            ids.setData(selectedIds);
            bundle.putSerializable("multi_select_id_key", ids);
        }
        intent.putExtras(bundle);
        // The callback's Parcelable methods write nothing, so no callback state travels in a
        // parcel.
        setSelectCallback(new SelectCallback<Long>(){

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {

            }

            @Override
            public void onSelectFinish(Activity[] activities, SparseArray<List<Long>> ids) {
                // A null array is treated as empty, and this screen is appended before the result
                // is forwarded. For example, with two incoming activities the new array has length
                // 3: entries 0 and 1 are copied and this screen goes at index 2.
                if (activities == null) activities = new Activity[]{};
                Activity[] newActivities = new Activity[activities.length + 1];
                System.arraycopy(activities, 0, newActivities, 0, newActivities.length - 1);
                newActivities[newActivities.length - 1] = ShareMultiTargetNewConversationForEmployee.this;
                if (selectActivity != null) {
                    if (selectActivity.getSelectCallback() == null) {
                        ShareLogic.getInstance().setVCardCallback(selectActivity);
                    }
                    selectActivity.onSelectFinish(newActivities, ids);
                }
            }
        });
        startActivity(intent);
        finish();
    }

    @SuppressLint("InflateParams")
    private void initFriendsListView() {
        RelativeLayout linearLayout = (RelativeLayout) getLayoutInflater().inflate(
            R.layout.share_target_tab_friends, null);
        scrollViews.addView(linearLayout);

        // Bound once. notifyAdapterDataSetChanged with a first argument of 1 shows or hides it.
        if (noContact == null) {
            noContact = (EmptyView) linearLayout.findViewById(R.id.no_contact);
        }

        friendsTabView.setVisibility(View.VISIBLE);
        // The friends page is built first whenever its flag is set, and its tab starts selected.
        friendsTabView.setSelected(true);

        teamAndFriendList = (PinnedExpandableListView) linearLayout.findViewById(R.id.list_expandable_friends);
        // An existing adapter only reloads its data. A new one is set to select mode with clicks
        // disabled, and its data loading is started.
        if (teamAdapter != null) {
            teamAdapter.refreshTaskData();
        } else {
            teamAdapter = new TeamAndFriendListAdapter(this, mSelectParameters);
            teamAdapter.setSelectMode(true);
            teamAdapter.setClickEnabled(false);
            teamAndFriendList.setPinnerHeaderView(LayoutInflater.from(this).inflate(
                    R.layout.direct_staff_item, teamAndFriendList, false));
            teamAndFriendList.setAdapter(teamAdapter);
            teamAdapter.setActivity(this);
            teamAdapter.initTaskData();
            // When the adapter calls finish() on this notifier, the ids restored from the intent
            // are reapplied to the friend rows.
            teamAdapter.setNotifier(new BaseActivity2() {
                @Override
                public void finish() {
                    updateTeamAndFriendListContainer(selectedIds);
                }
            });
        }
        teamAndFriendList.setOnPinnedHeaderClickLisenter(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Takes the group of the first visible row, the one the pinned header stands for,
                // and toggles its expansion. A negative group position only triggers a redraw.
                int groupPosition = ExpandableListView.getPackedPositionGroup(teamAndFriendList.getExpandableListPosition(teamAndFriendList
                        .getFirstVisiblePosition()));
                if (teamAndFriendList.isGroupExpanded(groupPosition)) {
                    teamAdapter.notifyDataSetChanged();
                    if (groupPosition >= 0)
                        teamAndFriendList.collapseGroup(groupPosition);
                } else {
                    teamAdapter.notifyDataSetChanged();
                    if (groupPosition >= 0)
                        teamAndFriendList.expandGroup(groupPosition);
                }
            }
        });
        teamAndFriendList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                ContactItem item = teamAdapter.getContactItem(groupPosition, childPosition);
                // With nine chips present, an unselected row is refused with an alert and
                // MultiSelectHelper's tip counter goes up. Deselecting still works at the limit.
                if (contacts_select_header_container.getChildCount() >= 9 && !item.isSelected()) {
                    DialogManager.getInstance().showAlertDialog(null, getString(R.string.share_multi_conf_max_members_tips),
                            getString(R.string.button_iknow),null, false);
                    MultiSelectHelper.limitTipCount++;
                } else {
                    // selectedIds changes only in the chip listener callbacks, so removing or
                    // adding the chip is what updates it. The item is unchecked here only when its
                    // chip was found.
                    if (item.isSelected()) {
                        View headerWapper = getHeaderWapperByOppositeUid(item.getImid());
                        if (headerWapper != null) {
                            contacts_select_header_container.removeView(headerWapper);
                            item.setSelected(false);
                        }
                    } else {
                        addSelectedFriend(item, childPosition);
                    }
                    // The row view is stored on the item before the adapter records the new state
                    // and redraws.
                    item.setView(v);
                    teamAdapter.updateSelection(item);
                    teamAdapter.notifyDataSetChanged();
                }
              return true;
            }
        });
        teamAndFriendList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // While the list moves, friend fetching is paused and the adapter is marked busy.
                // Both resume once scrolling settles.
                switch (scrollState) {
                    case SCROLL_STATE_IDLE:
                        ContactLogic.getInstance().resumeFriendsFetch();
                        if (teamAdapter != null)
                            teamAdapter.setBusy(false);
                        break;
                    case SCROLL_STATE_FLING:
                    case SCROLL_STATE_TOUCH_SCROLL:
                        ContactLogic.getInstance().pauseFriendsFetch();
                        if (teamAdapter != null)
                            teamAdapter.setBusy(true);
                        break;
                    default:
                        break;
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // The packed position of the first visible row is split into group and child, so
                // the pinned header tracks that row's group.
                long position = teamAndFriendList.getExpandableListPosition(firstVisibleItem);
                int groupPosition = ExpandableListView.getPackedPositionGroup(position);
                int childPosition = ExpandableListView.getPackedPositionChild(position);
                teamAndFriendList.updatePinnedHeader(groupPosition, childPosition);
            }
        });
    }

    @SuppressLint("InflateParams")
    private void initGroupsListView() {
        // The page holds a frame that the group list fragment replaces. groupAdapter stays unset
        // until the fragment posts GroupListFragmentInitFinishEvent.
        RelativeLayout rl = (RelativeLayout) getLayoutInflater().inflate(R.layout.share_target_tab_groups, null);
        scrollViews.addView(rl);
        groupListFragment = new GroupListFragment();
        Bundle args = new Bundle();
        // Arguments put the fragment in selection mode with header clicks turned off.
        args.putBoolean("is_select", true);
        args.putBoolean("is_head_click", false);
        groupListFragment.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.group_list_framelayout, groupListFragment);
        transaction.commit();

        groupsTabView.setVisibility(View.VISIBLE);
    }

    @Subscribe
    public void onGroupListFragmentInitFinishEvent(GroupListFragmentInitFinishEvent event) {
        // Takes the fragment's adapter, routes its item clicks to itemEvent and reapplies restored
        // group and topic ids. itemEvent reads groupAdapter, which is only set here.
        groupAdapter = groupListFragment.getGroupAdapter();
        groupAdapter.setItemEvent(itemEvent);
        updateGroupListContainer(selectedIds);
    }

    @SuppressLint("InflateParams")
    private void initPublicAccountView(boolean succeedFlag) {
        RelativeLayout linearLayout = (RelativeLayout) getLayoutInflater().inflate(
            R.layout.share_target_tab_public_account, null);
        scrollViews.addView(linearLayout);

        if (publicAccountListView == null) {
            // The list view is bound only the first time, even if a later call inflates another
            // page.
            publicAccountListView = (ListView) linearLayout.findViewById(R.id.list_public);
        }
        publicAccountTabView.setVisibility(View.VISIBLE);


        if (no_publicAccount == null) {
            // Looked up through the activity rather than the new page. This works because that
            // page was already added to scrollViews just above.
            no_publicAccount = (EmptyView) findViewById(R.id.no_public);
        }

        // A true succeedFlag lists all followed accounts, and false lists only the personal ones.
        // A null or empty result shows the no-public message.
        List<PublicAccount> accounts = null;
        if(succeedFlag){
            accounts = PublicAccountLogic.getInstance().getFollowedAccounts();
        }else{
            accounts = PublicAccountLogic.getInstance().getPersonalFollowedAccounts();
        }
        if (accounts == null || accounts.size() == 0) {
            no_publicAccount.setVisibility(View.VISIBLE);
            no_publicAccount.setText(getString(R.string.no_public));
        } else {
            no_publicAccount.setVisibility(View.GONE);
        }

        // The adapter is created once and keeps the first account list it was given. It is then
        // attached, and restored type 7 ids are applied to it.
        if (publicAccountAdapter == null) {
            publicAccountAdapter = new PublicAccountAdapter(this, accounts);
            publicAccountAdapter.setCheckBoxVisible(true);
        }
        publicAccountListView.setAdapter(publicAccountAdapter);
        updatePublicAccountListContainer(selectedIds);
        publicAccountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LogUtil.i(TAG, "ShareTargetNewConversationForEmployee::initListView::onItemClick position->" + position);
                ContactItem item = publicAccountAdapter.getAccountItem(position);
                // Same nine-chip rule as the friend list: only unselected rows are refused at the
                // limit.
                if (contacts_select_header_container.getChildCount() >= 9 && !item.isSelected()) {
                    DialogManager.getInstance().showAlertDialog(null, getString(R.string.share_multi_conf_max_members_tips),
                            getString(R.string.button_iknow),null, false);
                    MultiSelectHelper.limitTipCount++;
                } else {
                    if (item.isSelected()) {
                        View headerWapper = getHeaderWapperByOppositeUid(item.getImid());
                        if (headerWapper != null) {
                            contacts_select_header_container.removeView(headerWapper);
                            item.setSelected(false);
                        }
                    } else {
                        addSelectedFriend(item, position);
                    }
                    // Refreshes the clicked row with the item's new checked state.
                    publicAccountAdapter.updateSelectionAt(position, item);
                }
            }
        });

    }

    private final View.OnClickListener tabViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each case highlights its tab and moves scrollViews to the page index stored for that
            // id. The topic id has no stored index and so reads as 0.
            scrollViews.requestLayout();
            switch (v.getId()) {
                case R.id.new_conversation_colleagues:
                    changeTabsSelect(R.id.new_conversation_colleagues);
                    scrollViews.setToScreen(scrollerIndex.get(R.id.new_conversation_colleagues));
                    break;
                case R.id.new_conversation_friends:
                    changeTabsSelect(R.id.new_conversation_friends);
                    scrollViews.setToScreen(scrollerIndex.get(R.id.new_conversation_friends));
                    break;
                case R.id.new_conversation_groups:
                    changeTabsSelect(R.id.new_conversation_groups);
                    scrollViews.setToScreen(scrollerIndex.get(R.id.new_conversation_groups));
                    break;
                case R.id.new_conversation_topic:
                    changeTabsSelect(R.id.new_conversation_topic);
                    scrollViews.setToScreen(scrollerIndex.get(R.id.new_conversation_topic));
                    break;
                case R.id.new_conversation_public_account:
                    changeTabsSelect(R.id.new_conversation_public_account);
                    scrollViews.setToScreen(scrollerIndex.get(R.id.new_conversation_public_account));
                    break;
                default:
                    break;
            }
        }
    };

    void changeTabsSelect(int id) {
        // Sets the selected state on all five tabs and on each tab's first child, leaving only the
        // given tab highlighted. An unknown id changes nothing.
        switch (id) {
            case R.id.new_conversation_friends:
                friendsTabView.setSelected(true);
                colleaguesTabView.setSelected(false);
                groupsTabView.setSelected(false);
                topicTabView.setSelected(false);
                publicAccountTabView.setSelected(false);
                friendsTabView.getChildAt(0).setSelected(true);
                colleaguesTabView.getChildAt(0).setSelected(false);
                groupsTabView.getChildAt(0).setSelected(false);
                topicTabView.getChildAt(0).setSelected(false);
                publicAccountTabView.getChildAt(0).setSelected(false);

                break;
            case R.id.new_conversation_colleagues:
                friendsTabView.setSelected(false);
                colleaguesTabView.setSelected(true);
                groupsTabView.setSelected(false);
                topicTabView.setSelected(false);
                publicAccountTabView.setSelected(false);
                friendsTabView.getChildAt(0).setSelected(false);
                colleaguesTabView.getChildAt(0).setSelected(true);
                groupsTabView.getChildAt(0).setSelected(false);
                topicTabView.getChildAt(0).setSelected(false);
                publicAccountTabView.getChildAt(0).setSelected(false);
                break;
            case R.id.new_conversation_groups:
                friendsTabView.setSelected(false);
                colleaguesTabView.setSelected(false);
                groupsTabView.setSelected(true);
                topicTabView.setSelected(false);
                publicAccountTabView.setSelected(false);
                friendsTabView.getChildAt(0).setSelected(false);
                colleaguesTabView.getChildAt(0).setSelected(false);
                groupsTabView.getChildAt(0).setSelected(true);
                topicTabView.getChildAt(0).setSelected(false);
                publicAccountTabView.getChildAt(0).setSelected(false);
                break;
            case R.id.new_conversation_topic:
                friendsTabView.setSelected(false);
                colleaguesTabView.setSelected(false);
                groupsTabView.setSelected(false);
                topicTabView.setSelected(true);
                publicAccountTabView.setSelected(false);
                friendsTabView.getChildAt(0).setSelected(false);
                colleaguesTabView.getChildAt(0).setSelected(false);
                groupsTabView.getChildAt(0).setSelected(false);
                topicTabView.getChildAt(0).setSelected(true);
                publicAccountTabView.getChildAt(0).setSelected(false);
                break;
            case R.id.new_conversation_public_account:
                friendsTabView.setSelected(false);
                colleaguesTabView.setSelected(false);
                groupsTabView.setSelected(false);
                topicTabView.setSelected(false);
                publicAccountTabView.setSelected(true);
                friendsTabView.getChildAt(0).setSelected(false);
                colleaguesTabView.getChildAt(0).setSelected(false);
                groupsTabView.getChildAt(0).setSelected(false);
                topicTabView.getChildAt(0).setSelected(false);
                publicAccountTabView.getChildAt(0).setSelected(true);
            default:
                break;
        }
    }

    /**
     * No action is taken on page changes reported by the container.
     */
    @Override
    public void page(int page, boolean moveIndex) {
    }

    void startSearch() {
        // The root and content layouts are fetched on every call. The controller is created once
        // and reused, and the search box's top edge is passed to it.
        rootLayout = (RelativeLayout) findViewById(R.id.root_layout);
        contentLayout = (LinearLayout) findViewById(R.id.content_layout);
        float tabTop = searchBox.getTop();
        if (searchListView == null) {
            searchListView = new SearchListController(this, rootLayout, contentLayout, tabTop,
                    new SearchListController.SearchActionListener() {
                        @Override
                        public void onSearchTextChanged(String cont) {
                            // Every text change runs a search filtered by the same selection
                            // parameters, with results going to the controller's global search
                            // listener.
                            ContactLogic.getInstance().searchWithParameters(mSelectParameters, cont,
                                    searchListView.getGlobalSearchListener(), false);
                        }

                        @Override
                        public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
                            LogUtil.d("shareTargetNewConversationForEm", "searchList is clicked");
                            // The row's ItemHolder gives the type string and id, and its avatar
                            // field is used as the display name. Friends and staffs map to type 1,
                            // groups to 2, topics to 6 and public to 7. Any other type leaves imId
                            // at -1, so nothing happens.
                            GlobalSearchAdapter.ItemHolder item = (GlobalSearchAdapter.ItemHolder) view
                                    .getTag();
                            if (item != null) {
                                long imId = -1;
                                String name = "";
                                if (item.avatar != null) {
                                    name = item.avatar;
                                }
                                int type = -1;
                                switch (item.type) {
                                    case "friends":
                                        type = 1;
                                        imId = item.id;
                                        break;
                                    case "groups":
                                        type = 2;
                                        imId = item.id;
                                        break;
                                    case "staffs":
                                        type = 1;
                                        imId = item.id;
                                        break;
                                    case "topics":
                                        type = 6;
                                        imId = item.id;
                                        break;
                                    case "public":
                                        type = 7;
                                        imId = item.id;
                                    default:
                                        break;
                                }
                                // 不能转发给自己
                                if (imId == AccountManager.getInstance().getCurrentImid()) {
                                    Toast.makeText(ShareMultiTargetNewConversationForEmployee.this, R.string.self_selected,
                                            Toast.LENGTH_LONG).show();
                                } else if (imId == 0) {
                                    Toast.makeText(ShareMultiTargetNewConversationForEmployee.this,
                                            R.string.bdstaff_search_nobind, Toast.LENGTH_LONG).show();
                                    return;
                                } else if(imId != -1) {
                                    // For staff rows, the StaffHolder's id and name fields also go
                                    // into the temporary contact, which is registered before any
                                    // chip is made.
                                    String baiduId = null;
                                    String staffCode = null;
                                    if(item instanceof GlobalSearchAdapter.StaffHolder) {
                                        baiduId = ((GlobalSearchAdapter.StaffHolder) item).baiduId;
                                        staffCode = ((GlobalSearchAdapter.StaffHolder) item).name;
                                    }
                                    ContactManager3.getInstance().addTempContact(imId, baiduId, name, staffCode);
                                    // Here the nine-chip limit applies before the duplicate check,
                                    // so even an already chosen target hits the alert when nine
                                    // chips exist.
                                    if (contacts_select_header_container.getChildCount() >= 9) {
                                        DialogManager.getInstance().showAlertDialog(null, getString(R.string.share_multi_conf_max_members_tips),
                                                getString(R.string.button_iknow), null, false);
                                        MultiSelectHelper.limitTipCount++;
                                    } else {
                                        // A target whose imid is already on the strip gets the
                                        // contains-current-friend toast instead of a second chip.
                                        if (getHeaderWapperByOppositeUid(imId) == null) {
                                            switch (item.type) {
                                                case "friends":
                                                    // Friends are selected only if the friend adapter
                                                    // has rows for them. A friend missing there adds no
                                                    // chip.
                                                    List<ContactItem> items = teamAdapter.getItemsByImid(imId);
                                                    if (items != null && !items.isEmpty()) {
                                                        for (ContactItem temp : items) {
                                                            temp.setSelected(true);
                                                            teamAdapter.updateSelection(temp);
                                                            if (getHeaderWapperByOppositeUid(imId) == null) {
                                                                addSelectedFriend(temp, -1);
                                                            }
                                                        }
                                                    }
                                                    break;
                                                case "groups":
                                                case "topics":
                                                    // Groups and topics are taken from the group
                                                    // adapter, and the chip stores the search row's
                                                    // position.
                                                    ContactItem tempItem = groupListFragment.getGroupAdapter().findItemById(imId);
                                                    if (tempItem != null) {
                                                        tempItem.setSelected(true);
                                                        groupListFragment.getGroupAdapter().syncSelection(tempItem);
                                                        addSelectedFriend(tempItem, position);
                                                    }
                                                    break;
                                                case "public":
                                                    tempItem = publicAccountAdapter.findByAccountId(imId);
                                                    if (tempItem != null) {
                                                        tempItem.setSelected(true);
                                                        publicAccountAdapter.updateSelection(tempItem);
                                                        addSelectedFriend(tempItem, position);
                                                    }
                                                    break;
                                                case "staffs":
                                                    // Staff results are not in any list, so a new type 1
                                                    // item is built, and its chip loads the online head
                                                    // icon.
                                                    tempItem = new ContactItem(imId, type, name);
                                                    addSelectedFriend(tempItem, -1, true);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        } else {
                                            String toastInfo = String.format(getResources().getString(
                                                    R.string.contacts_select_contain_current_friend), "");
                                            Toast.makeText(getApplication(), toastInfo, Toast.LENGTH_SHORT)
                                                    .show();
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void onItemLongClick2(AdapterView<?> parent, View view, int position, long id) {
                        }

                        @Override
                        public void showAmEndProcessor() {
                            // The controller's resize requests are forwarded to the layout helpers
                            // below.
                            ShareMultiTargetNewConversationForEmployee.this.showAmEndProcessor();

                        }

                        @Override
                        public void hideAmEndProcessor() {
                            ShareMultiTargetNewConversationForEmployee.this.hideAmEndProcessor();

                        }
                    });
        }
        searchListView.showSearchView(getString(R.string.hint_search_btn));
        searchListView.setStaffSearchEnabled(true);
        searchListView.setShowCancelButton(true);
        searchListView.setStaffListFullHeight(true);
    }

    void showAmEndProcessor() {
        // Anchors the content layout to the top and above bottom_layout, so its content ends above
        // the chip bar instead of overlapping it.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ABOVE, R.id.bottom_layout);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        contentLayout.setLayoutParams(lp);
    }

    void hideAmEndProcessor() {
        // Resets the content layout to full-width params with no position rules.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        contentLayout.setLayoutParams(lp);
    }

    View getHeaderWapperByOppositeUid(long oppositeUid) {
        // Scans the chips in order, comparing imid only, so a chip of another type with the same
        // imid also matches. Returns the first match or null. Every child is cast to
        // ContactsSelectHeaderWapper.
        View headerWapper = null;
        int childCount = contacts_select_header_container.getChildCount();
        for (int k = 0; k < childCount; k++) {
            View subView = contacts_select_header_container.getChildAt(k);
            if (((ContactsSelectHeaderWapper) subView).getShareContactsSelectSort() != null
                    && ((ContactsSelectHeaderWapper) subView).getShareContactsSelectSort().getImid() == oppositeUid) {
                headerWapper = subView;
                break;
            }
        }
        return headerWapper;
    }

    void addSelectedFriend(ContactItem item, int position) {
        // Ordinary targets take the non-staff avatar path.
        addSelectedFriend(item, position, false);
    }

    void addSelectedFriend(ContactItem item, int position, boolean isStaff) {
        ContactsSelectHeaderWapper headerWapper = new ContactsSelectHeaderWapper(
                ShareMultiTargetNewConversationForEmployee.this, contacts_select_header_container, true);
        // Each chip is a square of hw_1 pixels with a px_15 left margin.
        int wh = getResources().getDimensionPixelSize(R.dimen.hw_1);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(wh, wh);
        layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.px_15);
        headerWapper.setLayoutParams(layoutParams);
        int type = item.getType();
        long imid = item.getImid();
        String name = item.getName();
        // The avatar loader is picked by type code: 7 loads the stored public account's avatar URL
        // (null if not stored), 2 the group avatar, 6 the topic avatar, and anything else a staff
        // or friend avatar.
        if (type == 7) {
            PublicAccount pa = PublicAccountDBUtil.getInstance().findById(imid);
            ImageLoader.getInstance().loadPublicHeadIconDefault(pa != null ? pa.getAvatarUrl() : null, headerWapper);
        } else if (type == 2) {
            Group group = GroupLogic.getInstance().getGroupFromDb(imid);
            ImageLoader.getInstance().loadGroupAvatar(name,
                    group == null ? "" : group.getDisplayName(), imid, headerWapper);
        } else if (type == 6) {
            ImageLoader.getInstance().loadTopicAvatar(name, imid, headerWapper);
        } else {
           if(isStaff) {
               ImageLoader.getInstance().loadOnlineHeadIcon(name,headerWapper);
           }else {
               ImageLoader.getInstance().loadFriendAvatar(name, imid, headerWapper);
           }
        }
        // The chip keeps the list position, its container and the item, which the container's
        // callbacks read back through getShareContactsSelectSort.
        headerWapper.setPosition(position);
        headerWapper.setContainer(contacts_select_header_container);
        headerWapper.setShareContactsSelectSort(item);
        contacts_select_header_container.addView(headerWapper);
        // The item is marked selected after the chip is added, whichever list it came from.
        item.setSelected(true);
    }

    private void select(long imid, int type) {
        LogUtil.d("shareTargetNewConversationForEm", "imid->" + imid);
        LogUtil.i(TAG, "ShareTargetNewConversationForEmployee::select imid->" + imid + "type->" + type);
        // Creates the type's list on first use and ignores a duplicate imid. After the add the
        // list is never empty, so it is always stored.
        List<Long> ids = selectedIds.get(type);
        if (ids == null) {
            ids = new ArrayList<>();
        }
        if(!ids.contains(imid)) ids.add(imid);
        if (ids.size() != 0) {
            selectedIds.put(type, ids);
        } else {
            selectedIds.remove(type);
        }
    }

    private void removeSelect(long imid, int type) {
        LogUtil.d("shareTargetNewConversationForEm", "imid->" + imid);
        LogUtil.i(TAG, "ShareTargetNewConversationForEmployee::removeSelect imid->" + imid + "type->" + type);
        List<Long> ids = selectedIds.get(type);
        if (ids == null) {
            ids = new ArrayList<>();
        }
        // The long imid is boxed to Long, so remove drops that value rather than an index. An
        // emptied list removes its type key: with {1:[100]}, removing 100 leaves selectedIds
        // empty, and onBackPressed then bundles nothing.
        ids.remove(imid);
        if (ids.size() != 0) {
            selectedIds.put(type, ids);
        } else {
            selectedIds.remove(type);
        }
    }

    // 内部人员接口更新
    @Subscribe
    public void onAuthedChangeEvent(AuthedChangeEvent event) {
        // A null event is ignored. Otherwise, an already created search controller reruns its
        // staff search.
        if (event == null) {
            return;
        }
        if (searchListView != null) {
            searchListView.searchStaff();
        }
    }
    @Override
    public void notifyAdapterDataSetChanged(int size, int type) {
        LogUtil.d(TAG,"ContactOpt::notifyAdapterDataSetChanged: " + size + "|" + type);
        // The first argument picks the empty view: 2 for colleagues and 1 for friends. A positive
        // second argument hides it, otherwise it is shown with its message. Views not yet bound
        // are left alone.
        if (2 == size) {
            if (noColleagues != null) {
                if (type > 0) {
                    noColleagues.setVisibility(View.GONE);
                } else {
                    noColleagues.setVisibility(View.VISIBLE);
                    noColleagues.setText(getString(R.string.no_colleague));
                }
            }
        } else if (1 == size) {
            if (noContact != null) {
                if (type > 0) {
                    noContact.setVisibility(View.GONE);
                } else {
                    noContact.setVisibility(View.VISIBLE);
                    noContact.setText(getString(R.string.no_contact));
                }
            }
        }
    }


    /**
     * Static, so it holds no implicit reference to the activity. Messages that arrive after the
     * activity has been collected are dropped.
     */
    private static class WeakHandler extends Handler {
        private final WeakReference<ShareMultiTargetNewConversationForEmployee> activityRef;

        WeakHandler(ShareMultiTargetNewConversationForEmployee activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ShareMultiTargetNewConversationForEmployee activity = activityRef.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }

    /**
     * Given to groupAdapter in the group-list init event. It applies the same nine-chip and toggle
     * rules as the other lists, and long clicks do nothing.
     */
    private final ItemClickListener<Group> itemEvent = new ItemClickListener() {
        @Override
        public void onItemClick(int position, Object data) {
            toggleItemSelected(position, (Group) data);
        }

        @Override
        public void onItemLongClick(int position, Object data) {
            handleItemLongClick(position, (Group) data);
        }

        public void toggleItemSelected(int position, Group group) {
            // Takes the item at the clicked position from groupAdapter. The Group argument is not
            // read.
            ContactItem item = groupAdapter.getItemAt(position);
            if (contacts_select_header_container.getChildCount() >= 9
                    && !item.isSelected()) {
                DialogManager.getInstance().showAlertDialog(null, getString(R.string.share_multi_conf_max_members_tips),
                        getString(R.string.button_iknow), null, false);
                MultiSelectHelper.limitTipCount++;
            } else {
                if (item.isSelected()) {
                    View headerWapper = getHeaderWapperByOppositeUid(item.getImid());
                    if (headerWapper != null) {
                        contacts_select_header_container.removeView(headerWapper);
                        item.setSelected(false);
                    }
                } else {
                    addSelectedFriend(item, position);
                }
                // Stores the item's new checked state at that position in the group adapter.
                groupAdapter.setItemSelected(position, item);
            }
        }

        public void handleItemLongClick(int position, Group group) {
        }
    };
}
