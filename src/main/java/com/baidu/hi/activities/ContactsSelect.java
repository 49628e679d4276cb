/*
 * Lets the user pick contacts for one task, chosen by the entry key in the launch intent: creating
 * or forwarding to a group, adding group members, starting or extending a voice call, filling a
 * to-do, or handing ids and numbers to a linked device. Four pages sit in a PageContainer: a main
 * overview, a sub-group overview, a contact list and an organisation tree. The integer field state
 * records which overview a list page came from, so back, fling and the navigation bar return
 * there. Each pick becomes an avatar in a header container, and that container's add and remove
 * callbacks copy the selected flag back into whichever adapters can show the contact and recount
 * the confirm button. Replies and timeouts arrive as messages on a handler that holds the activity
 * weakly. Department and staff data are read on TaskExecutor threads and posted to the UI thread
 * into the group and child lists the tree adapter shows.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.ContactTreeAdapter;
import com.baidu.hi.adapter.ContactsSelectAllAdapter;
import com.baidu.hi.adapter.ContactsSelectSortAdapter;
import com.baidu.hi.adapter.GlobalSearchAdapter;
import com.baidu.hi.adapter.SubContactsGroupAdapter;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.db.GroupMemberDBUtil;
import com.baidu.hi.devicelinkage.logic.DeviceLinkageManager;
import com.baidu.hi.eapp.db.DepartmentDao;
import com.baidu.hi.eapp.entity.DepartmentEntity;
import com.baidu.hi.eapp.entity.EmployeeAttrEntity;
import com.baidu.hi.eapp.entity.EmployeeEntity;
import com.baidu.hi.eapp.event.AuthedChangeEvent;
import com.baidu.hi.eapp.event.GetAllEmployeeFinishEvent;
import com.baidu.hi.eapp.event.GetTreeDeptEmployeeEvent;
import com.baidu.hi.eapp.event.GetTreeDeptEvent;
import com.baidu.hi.eapp.logic.AppNotifyLogic;
import com.baidu.hi.eapp.logic.EappConfig;
import com.baidu.hi.eapp.logic.EappManager;
import com.baidu.hi.entity.ChildDepartmentEntity;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.ContactsGroupItem;
import com.baidu.hi.entity.ContactsSelectAll;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.GroupMember;
import com.baidu.hi.entity.UserInfo2;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.logic.ContactsSelectGroupLogic;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.GroupMemberLogic;
import com.baidu.hi.logic.ShareLogic;
import com.baidu.hi.luckymoney.Loading;
import com.baidu.hi.search.SearchListController;
import com.baidu.hi.ui.AdapterChangeListener;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.CharacterParser;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.IntentUtil;
import com.baidu.hi.utils.LoadingDialogUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.PinyinComparator;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.utils.permission.PermissionCallback;
import com.baidu.hi.utils.permission.PermissionManager;
import com.baidu.hi.voice.call.InCallPresenter;
import com.baidu.hi.voice.callrequest.ContactsWithMeeting;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.utils.NameAbbreviator;
import com.baidu.hi.voice.view.AddPhoneNumActivity;
import com.baidu.hi.widget.ColumnHorizontalScrollView;
import com.baidu.hi.widget.ContactsSelectHeaderContainer;
import com.baidu.hi.widget.ContactsSelectHeaderWapper;
import com.baidu.hi.widget.EmptyView;
import com.baidu.hi.widget.HorizontalSmoothScrollView;
import com.baidu.hi.widget.LetterSearchBar;
import com.baidu.hi.widget.NaviBar;
import com.baidu.hi.widget.PageContainer;
import com.baidu.hi.widget.PinnedExpandableListView;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;
/**
 * 选择联系人列表
 */
public class ContactsSelect extends BaseActivity implements AdapterChangeListener, ContactsSelectHeaderContainer.ChildChangeListener, PageContainer.PageChangeListener {
    // 关键聊天对象
    public static final String START_FROM_KEY = "start_from_key";
    /**
     * Entry value for a chat. onCreate adds the ids in KEY_DEFAULT_SELECT_FRIENDS as fixed
     * avatars. On confirm this page leaves the bridge stack, a FriendData page found on top is
     * closed, and group creation starts.
     */
    public static final String START_FROM_VALUE_CHAT = "start_from_value_chat";
    // 选人后添加新群组-->创建群组
    public static final String START_FROM_CREATE_GROUP = "start_from_create_group";
    // 群组聊天 -- 设置--> 选人
    public static final String START_FROM_GROUP_ADD_MEMBER = "start_from_group_add_member";
    /**
     * Count of members the target already has. It is read with default 0 and added to the header's
     * child count in every limit check, so the picks plus the existing members are measured
     * against KEY_SELECT_MEMBER_MAX_NUM.
     */
    public static final String KEY_SELECT_MEMBER_NUM = "key_select_member_num";
    // 选人最大值
    public static final String KEY_SELECT_MEMBER_MAX_NUM = "key_select_member_max_num";
    // 不可被选人的userIds
    public static final String KEY_CANNOT_SELECT_FRIENDS = "key_cannot_select_friends";
    // 创建新的待办
    public static final String START_FROM_CREATE_TODO = "start_from_create_todo";
    /**
     * Topic entry. It makes commandTimeOut send 12362 instead of 12363, lowers the confirm minimum
     * to one pick, and makes initContactTreeView load the topic's members as the ids that cannot
     * be picked.
     */
    private static final String START_FROM_VALUE_TOPIC = "start_from_value_topic";
    /**
     * On confirm this entry turns the running two-party call into a multi call: selected ids,
     * phone numbers from number picks, and 'vhbox' picks as meeting rooms.
     */
    public static final String START_FROM_VALUE_CHAT_VOICE_DOUBLE = "start_from_value_chat_voice_double";
    /**
     * Adds the picks to the running call on confirm. It also gets the multi-call ordering in the
     * overview adapter and the meeting search in startSearch.
     */
    public static final String START_FROM_VALUE_CHAT_VOICE_MULTI = "start_from_value_chat_voice_multi";
    /**
     * Like the multi entry, but the group queries run by imid and chatType. When can_search_all is
     * false, picks are limited to ids the overview adapter holds and phone-number picks are
     * refused.
     */
    public static final String START_FROM_VALUE_CHAT_VOICE_MULTI_TG = "start_from_value_chat_voice_multi_tg";
    // 选人后新建讨论组
    public static final String START_FROM_FORWARD_CREATE_GROUP = "start_from_forward_create_group";
    /**
     * Chat type of the conversation in KEY_IMID. It goes to the overview adapter and to the
     * by-type group queries of the multi_tg entry. It is 0 when absent.
     */
    public static final String KEY_CHAT_TYPE = "key_chat_type";
    /**
     * Id of the target group or conversation, 0 when absent. Messages 99 and 16409 close the page
     * only when they carry this id, and the add-member path looks up the group and its members by
     * it.
     */
    public static final String KEY_IMID = "key_imid";
    // 默认选人
    public static final String KEY_DEFAULT_SELECT_FRIENDS = "key_default_select_friends";
    // 本地菜单栏呼叫选人
    public static final String START_FROM_VALUE_MENU_VOICE = "start_from_value_menu_voice";

    // NFC picker
    public static final String START_FROM_NFC_HIBOX_CALL = "start_from_nfc_hibox_call";

    // 默认选人电话
    public static final String KEY_DEFAULT_SELECT_PHONE = "key_default_select_phone";

    /**
     * Read with default true when extras exist. With false under multi_tg,
     * canGroupAndTopicMultiCallAddPhoneNum refuses phone-number picks and any contact the overview
     * adapter does not contain.
     */
    public static final String CAN_SEARCH_ALL = "can_search_all";

    private static final String TAG = "ContactsSelect";

    /**
     * Turns display names into pinyin so filledDataByContacts can give each contact an index
     * letter. Assigned in initParam, so it is null before that runs.
     */
    private CharacterParser characterParser;

    /**
     * Expandable list on the tree page: departments are groups, employees are children.
     * initClickListeners binds its group and child clicks.
     */
    PinnedExpandableListView mContactListView;
    /**
     * Result of the last fillGroupChildDeptData call. True means the department shown has no
     * sub-departments, so its direct staff group gets view type 2 and is expanded when the staff
     * reply arrives.
     */
    boolean isLeafNode = false;
    FrameLayout contactsContainer;
    ListView listContacts;
    ProgressBar loadingView;
    /**
     * Which overview the list page was opened from. 0 is the main overview, 1 the sub overview, 2
     * a list from main, 3 a list from sub, 4 the list opened by the right navigation tab. Back and
     * fling return to page 1 only from 3.
     */
    int state;
    /**
     * Entry key from the intent. initParam replaces a null extra with an empty string, so the many
     * equalsIgnoreCase checks run on a non-null value whenever extras were present.
     */
    String startFrom = "";
    String mCorpName;
    String mDeptName;
    /**
     * Without extras, these keep their defaults: no existing members and no upper bound.
     * memberMaxNum then only blocks at Integer.MAX_VALUE.
     */
    int memberNum = 0;
    int memberMaxNum = Integer.MAX_VALUE;
    int chatType;
    /**
     * Only set from a non-null bundle, where the default is true. Without extras it stays at the
     * field default, false.
     */
    boolean canSearchAll;
    NaviBar navibarLayout;
    /**
     * Adapter of the list page. A new one is built each time a group or tab is opened, so
     * onChildAdded, onChildRemoved and getPositionByFriendId always read the list now shown.
     */
    ContactsSelectSortAdapter mContactsSelectAdapter;
    /**
     * Built by whichever runs first: a tree entry click, fillGroupChildDeptData or the tree event.
     * Each creator calls setContractTreeAdapterData before setAdapter.
     */
    ContactTreeAdapter mContactTreeAdapter;
    LetterSearchBar letterSearchBar;
    Button btnContactsSelect;
    TextView contactTreeTitle;

    private HorizontalSmoothScrollView contactsSelectScroll;
    /**
     * Holds one avatar per pick. Its child count is the selection size used by the confirm button,
     * the limit checks and the result lists built on confirm.
     */
    ContactsSelectHeaderContainer contactsSelectHeaderContainer;
    /**
     * Pager with the main overview, sub overview, list and tree at indexes 0 to 3, added in that
     * order by initView. The rest of the code switches pages with snapToScreen or setToScreen.
     */
    PageContainer scrollViews;
    private View contactsGroupContainer;
    private ListView listContactsGroup;
    ContactsSelectAllAdapter mContactsGroupAdapter;
    /**
     * Backing list of the adapter built when a group is opened from the main overview. It is
     * rebuilt by getContactsSelectSortListById on each open.
     */
    ArrayList<ContactsSelectSort> mContactsSelectSort;
    private PinyinComparator pinyinComparator;
    private View noContactsGroup;
    /**
     * Default picks from KEY_DEFAULT_SELECT_FRIENDS, possibly null. The chat and to-do entries
     * turn them into fixed picks, and the tree adapter gets them as selected ids.
     */
    private long[] friendsId;
    /**
     * Ten-second task that sends 66001 if creation gets no reply. The create reply handlers cancel
     * it. Message 18 is handled only while this is non-null.
     */
    private Future groupCreateTimer;
    long imid;
    /**
     * Ten-second task that sends 66042 when an add-member request gets no reply. Each add-member
     * reply handler cancels it before showing its result.
     */
    private Future groupAddMemberTimer;
    /**
     * Five-second task that runs commandTimeOut. updateCommandTimer cancels it before scheduling a
     * new one or re-enabling the button.
     */
    private Future mCommandTimer;
    /**
     * True once the delayed message 100 has shown the loading dialog. The command-end switch then
     * dismisses the dialog. Otherwise it removes the still-queued message so the dialog never
     * appears.
     */
    private boolean isProgressShow = false;
    /**
     * Fifteen-second wait started by onAuthedChangeEvent while employee data loads.
     * onGetAllEmployeeFinishEvent cancels it.
     */
    private Future getEmployeeTimer;
    /**
     * Set when the employee download finishes, so later auth events do not raise the loading
     * dialog again.
     */
    private boolean getEmployeeInfoFinished = false;
    private TextView letterSearchDialog;
    /**
     * Search layer, built by the first startSearch and reused. While it is attached, onBackPressed
     * hides it instead of changing page.
     */
    SearchListController searchListView;
    private View noContacts;
    private LinearLayout contentLayout;
    private RelativeLayout rootLayout;
    /**
     * Built lazily by showLoading(boolean) and dismissed in onDestroy.
     */
    private Dialog loadingDialog;
    EmptyView mNoDataView;

    // 0 main entrance
    // 1 sub entrance
    // 2 list from main entrance
    // 3 list from sub entrance
    private static final int STATE_ENTRANCE_MAIN = 0;
    /**
     * The sub overview follows the main one. The other codes are offsets from the same base.
     */
    private static final int STATE_ENTRANCE_SUB = STATE_ENTRANCE_MAIN + 1;
    private static final int STATE_LIST_FROM_MAIN = STATE_ENTRANCE_MAIN + 2;
    private static final int STATE_LIST_FROM_SUB = STATE_ENTRANCE_MAIN + 3;
    /**
     * These values match the literals assigned to state: 1 after the left tab, 2 for a
     * main-overview group, 3 for a sub-overview group, 4 for the right tab's list.
     */
    private static final int STATE_LIST_SUB = STATE_ENTRANCE_MAIN + 4;

    /**
     * Page indexes used when initView adds the four containers. Navigation code uses the same
     * values as the literals 0 to 3.
     */
    private static final int PAGE_MAIN_ENTRANCE = 0;
    private static final int PAGE_SUB_ENTRANCE = 1;
    private static final int PAGE_LIST = 2;
    private static final int CONTACT_TREE = 3;
    /**
     * Set only when the page below in the bridge stack is a SelectActivity. The forward-create
     * paths hand the chosen group to it instead of opening a chat.
     */
    SelectActivity selectActivity;
    /**
     * Group whose list is on screen, -1 until one is opened. New avatars record it, so removing an
     * avatar on page 2 unticks a list row only while that same group is shown.
     */
    long currentGroupId = -1L;
    /**
     * Ids that cannot be picked. With extras, initParam sets the caller's list plus the current
     * user. For the topic entry, a worker thread later replaces the whole array with the topic
     * members' orderTag values.
     */
    long[] notSelectableFriendsId = null;
    /**
     * Top of the pager at the moment search opens, passed to the search controller.
     */
    float offset;
    private View subNoContactsGroup;
    private ListView subListContactsGroup;
    SubContactsGroupAdapter mSubContactsGroupAdapter;
    View subContactsGroupContainer;
    /**
     * Breadcrumb row on the tree page, one TextView per department on the current path.
     * initTabColumn rebuilds it from userChannelList.
     */
    LinearLayout mRadioGroup_content;
    // 显示字母检索栏所需的最少数量
    private static final int NEED_SHOW_LETTERBAR_NUM = 15;
    /**
     * Same value as the literal 1000 in the add-member checks: existing members plus picks may not
     * reach it.
     */
    private static final int GROUP_MAX_GROUP_MEMBR_COUNT = 1000;
    /**
     * Same value as the page size 500 passed to the org-tree and department-employee requests.
     */
    private static final int PAGE_SIZE = 500;
    /**
     * Same value as the literal 50 in startAddGroupMember's admin test and its dialog texts.
     */
    private static final int GROUP_MAX_TRANSFER_GROUP_MEMBER = 50;
    /**
     * Scroller around the breadcrumb row. initTabColumn binds it to the row, the shades and the
     * column layout.
     */
    ColumnHorizontalScrollView mColumnHorizontalScrollView;
    private TextView contactTreeLastStage;
    private TextView contactTreeClose;
    private RelativeLayout rlColumn;
    private ImageButton contactTreeBackBtn;

    /**
     * Tab that initTabColumn marks selected when it rebuilds the row. selectTab updates it.
     */
    private int columnSelectIndex = 0;
    /**
     * Screen width in pixels, read in initTabColumn. selectTab uses it to centre a tab and sees 0
     * before the first rebuild.
     */
    private int mScreenWidth = 0;
    /**
     * Department with id 1 from the local table, found by getRootDepartmentEntity. It is null when
     * the table has no such row.
     */
    DepartmentEntity rootDepartmentEntity;
    /**
     * Department shown in the tree. Both tree event handlers drop events that are not about it,
     * and showBackBtnStatus compares it with the root.
     */
    DepartmentEntity mDepartmentEntity;
    /**
     * Every department row from DepartmentDao. It is reassigned on worker threads by
     * getDepartmentsInfo and on the event thread by onProcessGetTreeDeptEvent.
     */
    List<DepartmentEntity> mAllDepartmentEntities = new ArrayList<DepartmentEntity>();
    /**
     * Id-to-name map rebuilt from mAllDepartmentEntities, so fillTabColumnData can name each id on
     * a department path.
     */
    private final LongSparseArray<String> mAllDeptIdNameMap = new LongSparseArray<>();
    /**
     * Groups shown by the tree adapter. Entry i of mChildDepartmentEntities holds the employees of
     * group i, so the two lists are always changed together, on the UI thread.
     */
    final List<DepartmentEntity> mGroupDepartmentEntities = new ArrayList<DepartmentEntity>();
    final List<List<ChildDepartmentEntity>> mChildDepartmentEntities = new ArrayList<List<ChildDepartmentEntity>>();
    /**
     * Ids of all current picks, maintained by onChildAdded and onChildRemoved. The same list
     * object goes to the tree adapter through setAllFriendSelectList.
     */
    private final List<Long> mAllFriendSelectList = new ArrayList<Long>();
    /**
     * Ids of the departments on the current path, index for index with the names in
     * userChannelList. fillTabColumnData fills both lists together.
     */
    final List<Long> mDeptIdNameList = new ArrayList<Long>();
    final ArrayList<String> userChannelList = new ArrayList<>();
    private ImageView shadeLeft;
    private ImageView shadeRight;
    /**
     * True when the tree was opened from the current-department entry. Loading then starts at the
     * user's own department, and showBackBtnStatus offers the previous-level control. Tab, group
     * and previous-level clicks reset it.
     */
    boolean isFromDeptFlag = false;
    /**
     * Set by both tree entry listeners. While false, a child click in the tree opens a chat
     * instead of toggling a pick.
     */
    boolean isEmployeeChoose = false;
    /**
     * For each department id, the staff total of all its sub-departments from
     * tranvelCalculateDeptEmployeeNum. It is copied on the UI thread and given to the tree
     * adapter.
     */
    final LongSparseArray<Integer> mDeptEmployeeNumberMap = new LongSparseArray<Integer>();

    /**
     * Values accepted by updateCommandTimer, which compares against the literals 1 and 2.
     */
    private static final int COMMAND_TIMER_START = 1;
    private static final int COMMAND_TIMER_HALT = 2;

    private static final int COMMAND_TIMER_PROGRESS_MSG = 100; // 指令发送进度条显示消息

    // 该分组不显示字母索引，也不按拼音排序
    private static final long BOTTOM_GROUP_ID = 99L;

    // 联系人列表初始使用的分组
    private static final long EXTRA_GROUP_ID = 98L;

    // 静态Handler只持有Activity的弱引用，避免内存泄漏
    private static class ContactsSelectHandler extends Handler {
        /**
         * A weak reference, so a message delivered after the activity has gone is dropped instead
         * of keeping the activity reachable.
         */
        private final WeakReference<ContactsSelect> weakReference;

        ContactsSelectHandler(final ContactsSelect activity) {
            weakReference = new WeakReference<ContactsSelect>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final ContactsSelect activity = weakReference.get();
            // A cleared reference means the activity was collected, and the message is ignored.
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }

    /**
     * Also returned from initHandler. Delayed message 100 sent here shows the progress dialog one
     * second after a command starts.
     */
    final Handler contactsSelectHandler = new ContactsSelectHandler(this);

    // 从组织架构入口进入联系人树
    private final View.OnClickListener contactTreeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Organisation entry. The adapter is built once, and setContractTreeAdapterData runs
            // before setAdapter so it starts with the current picks and blocked ids.
            isEmployeeChoose = true;
            isFromDeptFlag = false;
            if (mContactTreeAdapter == null) {
                mContactTreeAdapter = new ContactTreeAdapter(ContactsSelect.this, mContactListView);
                setContractTreeAdapterData();
                mContactListView.setAdapter(mContactTreeAdapter);
            }
            // Loading runs on a worker thread. The groups are collapsed first, so groups left open
            // on an earlier visit do not show expanded over the new data.
            getDepartmentsInfo();
            collapseAllGroups();
            // Switches straight to page 3 and hides the navigation bar. The tree page has its own
            // title row with back, previous-level and close controls.
            showContactTeeView();
        }
    };

    // 从当前部门入口进入联系人树
    private final View.OnClickListener currentDeptClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            isEmployeeChoose = true;
            // Same as the organisation entry, except that isFromDeptFlag makes getDepartmentsInfo
            // start at the user's own department. The groups are not collapsed on this path.
            isFromDeptFlag = true;
            if (mContactTreeAdapter == null) {
                mContactTreeAdapter = new ContactTreeAdapter(ContactsSelect.this, mContactListView);
                setContractTreeAdapterData();
                mContactListView.setAdapter(mContactTreeAdapter);
            }
            getDepartmentsInfo();
            showContactTeeView();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeBackEnable(false);
        addActivity(ContactsSelect.this);

        // Order matters: initContactsGroupView creates mContactsGroupAdapter, and
        // initContactSelectAllState below reads it to mark preselected rows fixed.
        initContactsGroupView();
        initSubContactsGroupView();
        initContactsView();
        initContactTreeView();
        // For the chat entry, each default friend known to GroupLogic becomes a fixed avatar with
        // position -1, meaning no list group. Its overview row is marked fixed too, so neither can
        // be toggled off.
        if (startFrom.equalsIgnoreCase(START_FROM_VALUE_CHAT) && friendsId != null) {
            for (long id : friendsId) {
                ContactsSelectSort contactsSelectSort = GroupLogic.getInstance().getContactSort(id);
                if (contactsSelectSort != null) {
                    contactsSelectSort.setFixed(true);
                    addSelectedFriend(contactsSelectSort, -1);
                }
                initContactSelectAllState(id);
            }
        }

        // When scrolling stops, the list adapter's busy flag is cleared. The other scroll states
        // and onScroll do nothing.
        listContacts.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case SCROLL_STATE_IDLE:
                        if (mContactsSelectAdapter != null) {
                            mContactsSelectAdapter.setBusy(false);
                        }
                        break;
                    default:
                        break;
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

    }

    /**
     * 处理来自handler的消息
     *
     * @param msg
     */
    void handleMessage(Message msg) {

        // Two switches read msg.what. The first acts on replies and timeouts. The second
        // re-enables the confirm button for command-end codes. The code sets of the two switches
        // do not overlap.
        switch (msg.what) {
            // Opens the chat named by group_id and chat_type in the message data and closes this
            // page. A missing bundle or a non-positive id leaves the page as it is.
            case 16401:
                Bundle bundle = msg.getData();
                if (bundle != null) {
                    long groupId = bundle.getLong("group_id");
                    int type = bundle.getInt("chat_type");
                    if (groupId > 0) {
                        IntentUtil.startActivity(this, Chat.class,
                                "chatUserImid", groupId,
                                "chat_intent_type", type,
                                "chat_unread_nums", 0);
                        finish();
                    }
                }
                break;
            // The group this page targets was removed: a toast is shown and the page closes.
            // Removals of other groups are ignored.
            case 99:
                long removeGroupId = UIEvent.getInstance().getFriendId(msg);
                if (removeGroupId == imid) {
                    ToastUtil.showToast(R.string.chat_group_removed);
                    finish();
                }
                break;
            // Closes the page without a toast when the event carries the target id.
            case 16409:
                if (UIEvent.getInstance().getFriendId(msg) == imid) {
                    finish();
                }
                break;
            // Delayed message posted after a command starts. Showing the dialog here sets
            // isProgressShow, so the command-end switch knows to dismiss it.
            case COMMAND_TIMER_PROGRESS_MSG:
                isProgressShow = true;
                LoadingDialogUtil.show(ContactsSelect.this, getResources().getString(R.string.loading));
                break;
            // Group creation failed. The timer is cancelled, the button is recounted through
            // onChildNumChanged, and arg1 picks the toast. Codes without their own branch get the
            // generic error.
            case 4125:
                if (groupCreateTimer != null) {
                    groupCreateTimer.cancel(false);
                }
                showLoading(false);

                onChildNumChanged();
                int errCode = msg.arg1;
                if (errCode == 401) {
                    ToastUtil.showToast(R.string.group_create_error_permissions);
                } else if (errCode == 404) {
                    ToastUtil.showToast(R.string.group_create_error_name);
                } else if (errCode == 413) {
                    ToastUtil.showToast(R.string.group_create_error_banned);
                } else if (errCode == 453) {
                    ToastUtil.showToast(R.string.group_create_error_maximum);
                } else {
                    ToastUtil.showToast(R.string.group_create_error);
                }
                break;

            case 4124: // 创建讨论组成功,返回该讨论组id和type
                // The create timer is stopped first, so its 66001 cannot follow this success.
                if (groupCreateTimer != null) {
                    groupCreateTimer.cancel(false);
                }
                showLoading(false);
                Bundle bundleGroup = msg.getData();
                if (bundleGroup != null) {
                    long groupId = bundleGroup.getLong("group_id");
                    int type = bundleGroup.getInt("chat_type");
                    if (groupId > 0) {
                        // Forward entry: the new group goes to the SelectActivity as a one-element
                        // list keyed by chat type, and the page stays open. Other entries toast,
                        // open the chat and finish with RESULT_OK.
                        if (startFrom.equalsIgnoreCase(START_FROM_FORWARD_CREATE_GROUP)) {
                            if (selectActivity != null) {
                                SparseArray<List<Long>> idArray = new SparseArray<>();
                                List<Long> list = new ArrayList<>();
                                list.add(groupId);
                                idArray.put(type, list);
                                // The share callback is installed on the select activity first
                                // when it has none.
                                if (selectActivity.getSelectCallback() == null) {
                                    ShareLogic.getInstance().setVCardCallback(selectActivity);
                                }
                                selectActivity.onSelectFinish(new Activity[]{this}, idArray);
                                onChildNumChanged();
                            }
                            // Return instead of break skips the command-end switch, which has no
                            // case for this code.
                            return;
                        }
                        ToastUtil.showToast(R.string.group_create_success);
                        IntentUtil.startActivity(this, Chat.class,
                                "chatUserImid", groupId,
                                "chat_intent_type", type,
                                "chat_unread_nums", 0);
                        setResult(Activity.RESULT_OK,
                                getIntent());
                        finish();
                    }
                }
                break;

            // The add-member request was accepted and needs confirmation. The page toasts and
            // finishes with RESULT_OK.
            case 66048:
                if (groupAddMemberTimer != null) {
                    groupAddMemberTimer.cancel(false);
                }
                showLoading(false);
                ToastUtil.showToast(R.string.group_add_member_need_confirm_success);
                setResult(Activity.RESULT_OK, getIntent());
                finish();
                break;

            // Members were added. The timer is cancelled and the page finishes with RESULT_OK.
            case 66043:
                if (groupAddMemberTimer != null) {
                    groupAddMemberTimer.cancel(false);
                }
                showLoading(false);
                ToastUtil.showToast(R.string.group_add_manager_success);
                setResult(Activity.RESULT_OK, getIntent());
                finish();
                break;

            // Partial add: msg.obj lists ids that could not be invited. Their display names are
            // joined with the localized comma, so ids a and b give name(a), comma, name(b).
            // Newlines become spaces, the toast is shown, and the page finishes with RESULT_OK
            // either way.
            case 1056690:
                showLoading(false);
                if (groupAddMemberTimer != null) {
                    groupAddMemberTimer.cancel(false);
                }
                if (msg.obj != null) {
                    List<Long> inImids = (List<Long>) msg.obj;
                    if (inImids.size() > 0) {
                        StringBuilder cannotInviteMemberNames = new StringBuilder();
                        for (int i = 0; i < inImids.size(); i++) {
                            cannotInviteMemberNames.append(ContactManager3.getInstance().getContact(inImids.get(i)).getDisplayName());
                            if (i != inImids.size() - 1) {
                                cannotInviteMemberNames.append(getString(R.string.topic_name_comma));
                            }
                        }
                        if (StringUtils2.isNotEmpty(cannotInviteMemberNames.toString())) {
                            ToastUtil.showToast(HiApplication.context.getString(R.string.group_add_member_failed, cannotInviteMemberNames.toString().trim().replace("\n", " ")));
                        }
                    }
                }
                setResult(Activity.RESULT_OK, getIntent());
                finish();
                break;
            // Add-member failed, and arg1 chooses the message. For 401 an alert closes the page
            // when its left button is pressed. For 455 a toast is shown and the page closes at
            // once. Other codes keep the page open.
            case 66044:
                if (groupAddMemberTimer != null) {
                    groupAddMemberTimer.cancel(false);
                }
                showLoading(false);
                onChildNumChanged();
                int errorCode = msg.arg1;
                if (errorCode == 401) {
                    DialogManager.getInstance().showAlertDialog("", getString(R.string.group_info_add_member_no_permission), getString(R.string.transfer_to_hibox_ok), new DialogManager.DialogCallback() {
                        @Override
                        public boolean leftLogic() {
                            ContactsSelect.this.finish();
                            return true;
                        }

                        @Override
                        public boolean rightLogic() {
                            return false;
                        }
                    });
                } else if (errorCode == 402) {
                    ToastUtil.showToast(R.string.group_member_reach_limit);
                } else if (errorCode == 481) {
                    ToastUtil.showToast(R.string.join_group_response_rejected);
                } else if (errorCode == 455) {
                    ToastUtil.showToast(R.string.group_has_no_exit);
                    finish();
                } else {
                    ToastUtil.showToast(R.string.group_add_manager_failure);
                }
                break;

            case 66001: // 网络错误
                // The create timeout sends this code through UIEvent after ten seconds, so a slow
                // reply also ends here with a retry toast.
                onChildNumChanged();
                showLoading(false);
                ToastUtil.showToast(R.string.alert_network_error_and_retry);
                break;


            // The add-member timeout sends this code through UIEvent after ten seconds. The button
            // is recounted and the loading dialog closed.
            case 66042:
                onChildNumChanged();
                ToastUtil.showToast(R.string.alert_network_error);
                showLoading(false);
                break;

            case 18: // 创建群组需要验证码，显示验证码对话框
                // Handled only while a create timer exists, so this message does nothing when no
                // create is pending.
                if (groupCreateTimer != null) {
                    groupCreateTimer.cancel(false);
                    onChildNumChanged();
                    showLoading(false);
                    // The verification image is read from a fixed file path. If it cannot be
                    // decoded, the generic create error is shown instead of the dialog.
                    Bitmap bitmap = BitmapFactory.decodeFile("/data/data/com.baidu.hi.yunduo/v_code.jpg");
                    if (bitmap == null) {
                        ToastUtil.showToast(R.string.group_create_error);
                    } else {
                        GroupLogic.getInstance().showVerifyDialog(this, bitmap);
                    }
                }
                break;

            default:
                break;

        }

        // 指令结束或超时后恢复按钮并关闭进度提示
        switch (msg.what) {
            // Command-end codes, including 12362 and 12363 from commandTimeOut. The button comes
            // back, and either the shown dialog is dismissed or the still-queued message 100 is
            // removed.
            case 12355:
            case 12359:
            case 12362:
            case 12363:
                btnContactsSelect.setEnabled(true);
                if (isProgressShow) {
                    LoadingDialogUtil.dismiss();
                    isProgressShow = false;
                } else {
                    contactsSelectHandler.removeMessages(COMMAND_TIMER_PROGRESS_MSG);
                }
                break;

            default:
                break;
        }
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // 设置标题栏的颜色
        setStatusBarColor();
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // 对列表适配器，以及内层的多选适配器进行销毁
        if (loadingDialog != null) {
            // The dialog and each adapter's loading are stopped before super.onDestroy runs.
            loadingDialog.dismiss();
        }
        if (mContactsSelectAdapter != null) {
            mContactsSelectAdapter.cancelLoading();
        }
        if (mSubContactsGroupAdapter != null) {
            mSubContactsGroupAdapter.cancelLoading();
        }

        if (mContactsGroupAdapter != null) {
            mContactsGroupAdapter.cancelLoading();
        }
        super.onDestroy();

        // The page leaves the bridge stack after the base teardown. The shared loading dialog is
        // dismissed last.
        removeActivity(ContactsSelect.this);
        LoadingDialogUtil.dismiss();
    }


    @Override
    protected int getLayoutId() {
        return R.layout.contacts_select;
    }

    @SuppressLint("InflateParams")
    @Override
    protected void initView(Context context) {
        navibarLayout = (NaviBar) this.findViewById(R.id.navibar_layout);
        scrollViews = (PageContainer) findViewById(R.id.scrollviews);
        // Pages are added at explicit indexes 0 to 3 in ascending order, because the rest of the
        // code reaches each page by those numbers.
        contactsGroupContainer = getLayoutInflater().inflate(R.layout.contacts_group_container, null);
        scrollViews.addView(contactsGroupContainer, PAGE_MAIN_ENTRANCE);
        // The sub overview inflates the same layout as the main one. Each copy is searched through
        // its own container, so the same ids resolve to different views.
        subContactsGroupContainer = getLayoutInflater().inflate(R.layout.contacts_group_container, null);
        scrollViews.addView(subContactsGroupContainer, PAGE_SUB_ENTRANCE);

        contactsContainer = (FrameLayout) getLayoutInflater().inflate(R.layout.contacts_container, null);
        scrollViews.addView(contactsContainer, PAGE_LIST);
        letterSearchBar = (LetterSearchBar) findViewById(R.id.letter_search_bar);
        letterSearchDialog = (TextView) findViewById(R.id.letter_search_dialog);

        contactsSelectScroll = (HorizontalSmoothScrollView) findViewById(R.id.contacts_select_scroll);
        contactsSelectHeaderContainer = (ContactsSelectHeaderContainer) findViewById(R.id.contacts_select_header_container);

        btnContactsSelect = (Button) findViewById(R.id.btn_contacts_select);


        // Both call entries label the confirm button as a call action.
        if (startFrom.equalsIgnoreCase(START_FROM_VALUE_MENU_VOICE) || startFrom.equalsIgnoreCase(START_FROM_NFC_HIBOX_CALL)) {
            btnContactsSelect.setText(R.string.capture_call);
        }

        // The tree page has its own back, previous-level and close controls. showContactTeeView
        // hides the navigation bar while it shows.
        View contactTreeContainer = getLayoutInflater().inflate(R.layout.contact_tree,
                null);
        scrollViews.addView(contactTreeContainer, CONTACT_TREE);
        mColumnHorizontalScrollView = (ColumnHorizontalScrollView) contactTreeContainer.findViewById(R.id.mColumnHorizontalScrollView);
        mRadioGroup_content = (LinearLayout) contactTreeContainer.findViewById(R.id.mRadioGroup_content);
        rlColumn = (RelativeLayout) contactTreeContainer.findViewById(R.id.rl_column);
        shadeLeft = (ImageView) contactTreeContainer.findViewById(R.id.shade_left);
        shadeRight = (ImageView) contactTreeContainer.findViewById(R.id.shade_right);

        mContactListView = (PinnedExpandableListView) contactTreeContainer.findViewById(R.id.contact_tree_listview);
        // The pinned header is inflated against the list for its layout params but not attached,
        // then handed to the list as its pinner view.
        View headerView = getLayoutInflater().inflate(R.layout.direct_staff_item, mContactListView, false);
        mContactListView.setPinnerHeaderView(headerView);
        mNoDataView = (EmptyView) findViewById(R.id.no_contact_tree_data);
        contactTreeBackBtn = (ImageButton) contactTreeContainer.findViewById(R.id.chat_title_back);
        contactTreeLastStage = (TextView) contactTreeContainer.findViewById(R.id.back_to_last_stage);
        contactTreeTitle = (TextView) contactTreeContainer.findViewById(R.id.contact_tree_title);
        contactTreeClose = (TextView) contactTreeContainer.findViewById(R.id.contact_tree_close);

        loadingView = (ProgressBar) findViewById(R.id.loading);


    }

    // 指令响应超时后发送对应的事件
    private final Runnable commandTimeOut = new Runnable() {
        @Override
        public void run() {
            LogUtil.e(TAG, "response time expired: ContactsSelect " + startFrom);
            // The topic entry reports the timeout as 12362 and every other entry as 12363. Both
            // are command-end codes in handleMessage's second switch.
            if (startFrom.equalsIgnoreCase(START_FROM_VALUE_TOPIC)) {
                UIEvent.getInstance().sendEvent(12362);
            } else {
                UIEvent.getInstance().sendEvent(12363);
            }
        }
    };
    /**
     * Scratch list of the shown department's direct sub-departments, built on a worker thread by
     * fillGroupChildDeptData and copied into mGroupDepartmentEntities on the UI thread. The
     * employee event also checks it to decide whether the tree is empty.
     */
    final List<DepartmentEntity> groupDepartmentEntities = new ArrayList<>();


    @Override
    protected void initParam(final Context savedInstanceData) {
        state = 0;

        // Without extras every field keeps its default, including a null notSelectableFriendsId
        // and an empty startFrom.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            memberNum = bundle.getInt("key_select_member_num", 0);
            memberMaxNum = bundle.getInt("key_select_member_max_num", Integer.MAX_VALUE);
            startFrom = bundle.getString("start_from_key");

            startFrom = startFrom != null ? startFrom : "";
            friendsId = bundle.getLongArray("key_default_select_friends");
            long[] alternatives = bundle.getLongArray("key_cannot_select_friends");

            // The caller's blocked ids are copied into an array one slot longer so the current
            // user can be appended, e.g. [7, 9] becomes [7, 9, self]. With none given, the array
            // holds only the current user, so the user cannot pick themselves from the lists.
            if (alternatives != null && alternatives.length != 0) {
                notSelectableFriendsId = new long[alternatives.length + 1];
                System.arraycopy(alternatives, 0, notSelectableFriendsId, 0, alternatives.length);
                notSelectableFriendsId[notSelectableFriendsId.length - 1] = AccountManager.getInstance().getCurrentImid();
            } else {
                notSelectableFriendsId = new long[] {AccountManager.getInstance().getCurrentImid()};
            }

            imid = bundle.getLong("key_imid", 0L);
            chatType = bundle.getInt("key_chat_type", 0);
            canSearchAll = bundle.getBoolean("can_search_all", true);
        }

        BaseBridgeActivity secondActivity = getSecondActivity();
        // Only a SelectActivity below is told of the selection; other callers get the result.
        if (secondActivity instanceof SelectActivity) {
            selectActivity = (SelectActivity) secondActivity;
        }

        navibarLayout.setBackVisibility(View.GONE);

        // 实例化汉字转拼音类
        characterParser = CharacterParser.getInstance();

        pinyinComparator = new PinyinComparator();

        letterSearchBar.setTextView(letterSearchDialog);

        // The menu and NFC call entries get the call title. Every other entry gets the generic
        // select title.
        if ((startFrom.equalsIgnoreCase("start_from_value_menu_voice")
                || startFrom.equalsIgnoreCase("start_from_nfc_hibox_call"))) {
            navibarLayout.setTitle(getResources().getString(R.string.contact_select_voip_title));
        } else {
            navibarLayout.setTitle(getResources().getString(R.string.contacts_select_title));
        }

        letterSearchBar.setOnTouchingLetterChangedListener(new LetterSearchBar.OnTouchingLetterChangedListener() {

            // Index 0 scrolls to the top. Any other letter scrolls to the first row of its
            // section. When the adapter returns -1 (no such section), the list stays where it is.
            @Override
            public void onTouchingLetterChanged(final String letter, final int index) {
                // 该字母首次出现的位置
                if (index == 0) {
                    listContacts.setSelection(0);
                } else {
                    int position = mContactsSelectAdapter.getPositionForSection(letter.charAt(0));
                    if (position != -1) {
                        listContacts.setSelection(position);
                    }
                }
            }

        });


        // A rightward fling counts as back when it moves more than 80 px across and less than 80
        // px down, e.g. x 100 to 250 with 30 px drift. Page 0 closes, page 1 returns to 0, and
        // page 2 returns to the overview it came from.
        GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    if (velocityX > 0) {
                        float x = e2.getX() - e1.getX();
                        float y = Math.abs(e2.getY() - e1.getY());
                        if (x > 80.0F && y < 80.0F) {

                            switch (scrollViews.getCurrentScreen()) {
                                case 0:
                                    state = 0;
                                    finish();
                                    break;

                                case 1:
                                    state = 0;
                                    resetNaviBar(0, state,
                                            HiApplication.context.getString(R.string.contacts_select_title));
                                    scrollViews.snapToScreen(0);
                                    break;

                                case 2:
                                    int screen = 0;
                                    // Only a list opened from the sub overview (state 3) returns
                                    // to page 1 with state 1. Every other list returns to page 0.
                                    if (state == 3) {
                                        state = 1;
                                        screen = 1;
                                    } else {
                                        state = 0;
                                    }
                                    resetNaviBar(screen, state,
                                            HiApplication.context.getString(R.string.contacts_select_title));
                                    scrollViews.snapToScreen(screen);
                                    break;

                                default:
                                    break;
                            }
                        }
                    }
                }
                // The fling is never consumed here. The result comes from the default listener.
                return super.onFling(e1, e2, velocityX, velocityY);
            }

        });

        scrollViews.setGestureDetector(gestureDetector);

        // When the language setting is not Chinese, the confirm button gets a fixed width of 105
        // dp.
        if (!PreferenceUtil.getCurrentLanguage().equals("zh")) {
            ViewGroup.LayoutParams layoutParams = btnContactsSelect.getLayoutParams();
            layoutParams.width = ToastUtil.dip2px(105);
            btnContactsSelect.setLayoutParams(layoutParams);
        }

        // The tree page's back, previous-level, close, group and child listeners are bound once
        // here.
        initContactTreeListener();
    }


    @Override
    protected Handler initHandler() {
        return contactsSelectHandler;
    }


    @Override
    protected void initListener(final Context savedInstanceData) {
        // Same page logic as the fling. Page 3 has no case because the tree hides this bar while
        // it shows.
        navibarLayout.setBackListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (scrollViews.getCurrentScreen()) {
                    case 0:
                        state = 0;
                        finish();
                        break;
                    case 1:
                        state = 0;
                        resetNaviBar(0, state,
                                HiApplication.context.getString(R.string.contacts_select_title));
                        scrollViews.snapToScreen(0);
                        break;
                    case 2:
                        int screen = 0;
                        if (state == 3) {
                            state = 1;
                            screen = 1;
                        } else {
                            state = 0;
                        }
                        resetNaviBar(screen, state, HiApplication.context.getString(R.string.contacts_select_title));
                        scrollViews.snapToScreen(screen);
                        break;
                    default:
                        break;
                }
            }

        });

        // The forward button closes the page without setting a result.
        navibarLayout.setForwardListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 设置监听
        scrollViews.setPageListener(this);

        contactsSelectHeaderContainer.setOnChildChangedNotify(this);

        // 确定
        btnContactsSelect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Picks are split by kind: entries whose sort type is five to seven carry phone
                // numbers and go to otherResult, and everything else goes to selectedResult.
                // Avatars that are not ContactsSelectHeaderWapper are skipped.
                final ArrayList<ContactsSelectSort> selectedResult = new ArrayList<>();
                final ArrayList<ContactsSelectSort> otherResult = new ArrayList<>();

                int childCount = contactsSelectHeaderContainer.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View view = contactsSelectHeaderContainer.getChildAt(i);
                    if (view instanceof ContactsSelectHeaderWapper) {
                        if (!((ContactsSelectHeaderWapper) view).getContactsSelectSort().isTypeFiveToSeven()) {
                            selectedResult.add(((ContactsSelectHeaderWapper) view).getContactsSelectSort());
                        } else {
                            otherResult.add(((ContactsSelectHeaderWapper) view).getContactsSelectSort());
                        }
                    }
                }

                // Search highlight tags are removed in place, e.g. '<em>Li</em> Lei' becomes 'Li
                // Lei'. The same objects sit inside the avatars, so the avatars see the cleaned
                // text too.
                for (ContactsSelectSort contactsSelectSort : selectedResult) {
                    if (!TextUtils.isEmpty(contactsSelectSort.getDisplayName())) {
                        contactsSelectSort.setDisplayName(
                                contactsSelectSort.getDisplayName().replace("<em>", "")
                                        .replace("</em>", ""));
                    }
                    if (!TextUtils.isEmpty(contactsSelectSort.getBaiduId())) {
                        contactsSelectSort.setBaiduId(
                                contactsSelectSort.getBaiduId().replace("<em>", "")
                                        .replace("</em>", ""));
                    }
                }

                // Disabled against repeated taps. Branches that keep the page open enable it again
                // through onChildNumChanged, a dialog callback, processCall, or a command-end
                // message.
                btnContactsSelect.setEnabled(false);

                // To-do entry: the picks go back in the launching intent under 'contacts' with
                // RESULT_OK.
                if (startFrom.equalsIgnoreCase("start_from_create_todo")) {
                    Intent result = getIntent();
                    result.putParcelableArrayListExtra("contacts", selectedResult);
                    setResult(RESULT_OK, result);
                    finish();
                    contactsSelectHandler.sendEmptyMessageDelayed(100, 1000L);

                } else if (startFrom.equalsIgnoreCase("start_from_group_add_member")) {
                    if (!NetworkUtil.isConnected()) {
                        onChildNumChanged();
                        return;
                    }

                    final Group targetGroup = GroupLogic.getInstance().findGroup(imid);
                    if (targetGroup == null) {
                        ToastUtil.showToast(R.string.group_has_no_exit);
                        onChildNumChanged();
                        return;
                    }

                    final boolean isManager =
                                    GroupMemberLogic.getInstance().isMemberManager(imid, AccountManager.getInstance().getCurrentImid());

                    if (!isManager && targetGroup.joinPermission == 2) {
                        DialogManager.getInstance().showConfirmDialog("",
                                getString(R.string.group_add_member_need_confirm),
                                getString(R.string.cancel),
                                getString(R.string.add), new DialogManager.DialogCallback() {
                                    public boolean leftLogic() {
                                        onChildNumChanged();
                                        return true;
                                    }

                                    public boolean rightLogic() {
                                        processGroupAddMember(selectedResult, targetGroup);
                                        return true;
                                    }
                                }, false);
                    } else {
                        processGroupAddMember(selectedResult, targetGroup);
                    }
                } else if (startFrom.equalsIgnoreCase("start_from_create_group")
                                || startFrom.equalsIgnoreCase("start_from_value_chat")
                                || startFrom.equalsIgnoreCase("start_from_forward_create_group")) {
                    if (!NetworkUtil.isConnected()) {
                        onChildNumChanged();
                        return;
                    }

                    // The page is removed from the bridge stack before the top is read, so getTopActivity()
                    // returns the page beneath it. A FriendData page there is closed too.
                    if (startFrom.equalsIgnoreCase("start_from_value_chat")) {
                        // Chat页面跳到此页面时，需要finish非本类中未finish的activity
                        BaseBridgeActivity.removeActivity(ContactsSelect.this);
                        Activity activity = BaseBridgeActivity.getTopActivity();
                        if (activity instanceof FriendData) {
                            activity.finish();
                        }
                    }

                    processCreateGroup(selectedResult);
                } else if (startFrom.equalsIgnoreCase("start_from_value_chat_voice_double")) {
                    List<Long> friendsId = new ArrayList<Long>();
                    List<String> phoneNumber = new ArrayList<String>();
                    for (ContactsSelectSort contactsSelectSort : selectedResult) {
                        friendsId.add(contactsSelectSort.getFriendId());
                    }
                    for (ContactsSelectSort contactsSelectSort : otherResult) {
                        phoneNumber.add(contactsSelectSort.getPhoneNum());
                    }
                    List<ContactsWithMeeting> contactsWithMeetings =
                            getContactsWithMeetingsByContactsSelectSorts(selectedResult);
                    InCallPresenter.getInstance()
                            .convertDoubleToMultiCall(friendsId, contactsWithMeetings, phoneNumber, false);
                    finish();
                    contactsSelectHandler.sendEmptyMessageDelayed(100, 1000L);
                } else if (startFrom.equalsIgnoreCase("start_from_value_chat_voice_multi")
                                || startFrom.equalsIgnoreCase("start_from_value_chat_voice_multi_tg")) {
                    // Multi entries add the same three lists to the running call and close. No
                    // progress message is queued here.
                    List<Long> friendsId = new ArrayList<Long>();
                    List<String> phoneNumber = new ArrayList<String>();
                    for (ContactsSelectSort contactsSelectSort : selectedResult) {
                        friendsId.add(contactsSelectSort.getFriendId());
                    }
                    for (ContactsSelectSort contactsSelectSort : otherResult) {
                        phoneNumber.add(contactsSelectSort.getPhoneNum());
                    }
                    List<ContactsWithMeeting> contactsWithMeetings =
                            getContactsWithMeetingsByContactsSelectSorts(selectedResult);
                    InCallPresenter.getInstance()
                            .addMembersToCall(friendsId, contactsWithMeetings, phoneNumber, false);
                    finish();
                } else if (startFrom.equalsIgnoreCase("start_from_value_menu_voice")) {
                    // The menu call opens the chooser in processCall, which may keep the page
                    // open.
                    processCall(selectedResult, otherResult);
                } else if (startFrom.equalsIgnoreCase("start_from_nfc_hibox_call")) {
                    // NFC entry: ids and numbers are stored on DeviceLinkageManager with auto-dial
                    // on and source 5. The page stays open with the button enabled.
                    DeviceLinkageManager.source = 5;
                    btnContactsSelect.setEnabled(true);
                    List<Long> friendsId = DeviceLinkageManager.getInstance().collectImids(selectedResult);
                    List<String> phoneNum = DeviceLinkageManager.getInstance().collectPhoneNumbers(otherResult);
                    DeviceLinkageManager.getInstance().setImids(friendsId);
                    DeviceLinkageManager.getInstance().setPhoneNumbers(phoneNum);
                    DeviceLinkageManager.getInstance().setAutoDial(true);
                } else {
                    // Entries with no branch of their own only queue the progress message.
                    contactsSelectHandler.sendEmptyMessageDelayed(100, 1000L);
                }
            }
        });

        navibarLayout.setCenterBtnsCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The left tab shows the sub overview as state 1. Any other tab builds a fresh
                // list for EXTRA_GROUP_ID in mode 2 and shows it as state 4.
                switch (checkedId) {
                    case R.id.center_left_btn:
                        state = 1;
                        resetNaviBar(1, state);

                        if (subContactsGroupContainer != null) {
                            // The container is removed and added again at index 1 before the pager
                            // snaps to it.
                            scrollViews.removeViewAt(1);
                            scrollViews.addView(subContactsGroupContainer, 1);
                        }
                        scrollViews.snapToScreen(1);
                        navibarLayout.setCenterMenuChecked(true);
                        break;
                    default:
                        mContactsSelectAdapter = new ContactsSelectSortAdapter(ContactsSelect.this,
                                listContacts, true, 98l, 2);
                        mContactsSelectAdapter.initListData();
                        listContacts.setAdapter(mContactsSelectAdapter);

                        state = 4;
                        resetNaviBar(2, state);

                        if (contactsContainer != null) {
                            scrollViews.removeViewAt(2);
                            scrollViews.addView(contactsContainer, 2);
                        }
                        scrollViews.snapToScreen(2);
                        break;
                }
            }
        });

    }


    void processGroupAddMember(final ArrayList<ContactsSelectSort> selectedResult, final Group inputGroup) {
        // The full member list is the picks plus the current members from the local database, so
        // findGroupWithMembers can offer an existing group with the same people.
        List<Long> friendsId = new ArrayList<Long>();
        for (ContactsSelectSort contactsSelectSort : selectedResult) {
            friendsId.add(contactsSelectSort.getFriendId());
        }
        friendsId.addAll(GroupMemberDBUtil.getInstance().listFriendIds(inputGroup.id));
        GroupLogic.getInstance().findGroupWithMembers(friendsId, new GroupLogic.GroupFoundCallback() {

            @Override
            public void onResult(final Group group) {
                if (group != null) {
                    String title = getString(R.string.add_group_member_has_exit);
                    String[] strArrays = getResources().getStringArray(R.array.group_add_member_exit_strs);
                    DialogManager.getInstance().showGroupListDialog(ContactsSelect.this, title,
                            group.id + ":"
                                    + (StringUtils2.isNotEmpty(group.head) ? group.head : "") + ":"
                                    + group.type, group.getDisplayName(), strArrays, new AdapterView.OnItemClickListener() {

                                public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                                    // Choice 0 opens the existing group's chat and closes. Choice
                                    // 1 adds the picks anyway. Any other choice recounts the
                                    // button.
                                    switch (position) {
                                        case 0:
                                            IntentUtil.startActivity(ContactsSelect.this, Chat.class,
                                                    "chatUserImid", group.id,
                                                    "chat_intent_type", group.type);
                                            finish();
                                            break;

                                        case 1:
                                            startAddGroupMember(selectedResult, inputGroup);
                                            break;

                                        default:
                                            onChildNumChanged();
                                            break;
                                    }
                                }
                            }, false);
                } else {
                    startAddGroupMember(selectedResult, inputGroup);
                }
            }
        });
    }


    /**
     * 拉人进群
     */
    void startAddGroupMember(final ArrayList<ContactsSelectSort> members, final Group group) {
        final List<ContactsSelectSort> errorContacts = new ArrayList<ContactsSelectSort>();
        final ArrayList<ContactsSelectSort> contacts = new ArrayList<ContactsSelectSort>();
        // Only groups with a positive corpId are checked. Picks outside the company directory go
        // to errorContacts and the rest to contacts. For other groups errorContacts stays empty
        // and the request goes out unchanged.
        if (group.corpId > 0) {
            for (ContactsSelectSort sort : members) {
                if (!EappManager.getInstance().isInCorp(sort.getFriendId())) {//如果选择的contact不在 公司通讯录之内
                    errorContacts.add(sort);
                } else {
                    contacts.add(sort);
                }
            }
        }
        boolean isAdmin = false;
        // isAdmin holds when the group stays within 50 members after adding, or when the current
        // user is the group's baseId. For example, 45 members plus 5 picks is 50, so it is true.
        // It decides whether a new ordinary group is offered.
        if (group.memberCount + members.size() <= 50 || group.baseId == AccountManager.getInstance().getCurrentImid()) {
            isAdmin = true;
        }

        if (errorContacts.size() == 0) {
            sendGroupAddMemberReq(members, group);
        } else {
            // The dialog names the first outsider. With two or more, the second is joined with
            // '、'. With three or more, the pair is wrapped in a count text, e.g. three outsiders
            // become name1、name2 plus the count 3. Newlines are removed from the names.
            String name = errorContacts.get(0).getDisplayName().replace("\n", "");
            // Every pick is outside the company. An admin may create a new ordinary group with all
            // of them or cancel. Others only see an alert that recounts the button.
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
                // Some picks are outside. An admin chooses: add only company members, create an
                // ordinary group with everyone, or cancel. Others choose: add only company
                // members, or cancel.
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
        // Sends a non-company create with every pick. The group argument is passed straight to
        // GroupLogic.createGroup and may be null.
        sendGroupCreateReq(members, false, group);
    }


    void sendGroupAddMemberReq(final List<ContactsSelectSort> members, final Group group) {
        // Picks with a positive id and a known contact are marked sort type 4, and the contact's
        // corpId is stored in their update-time field before the request.
        for (ContactsSelectSort sort : members) {
            Contact2 contact =  ContactManager3.getInstance().getContact(sort.getFriendId());
            if (sort.getFriendId() > 0 && contact != null) {
                sort.setSortType(4);//4表示corp
                sort.setUpdateTime(contact.getCorpId());
            }
        }
        // The timeout is scheduled before the request, so a reply handler always finds it to
        // cancel.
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
            String[] items = getResources().getStringArray(R.array.create_chat_no_authed);
            DialogManager.getInstance().showListDialog(this, getString(R.string.create_group_no_authed), items, false, new AdapterView.OnItemClickListener() {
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
            });
        } else {
            // The current user is added only for the lookup. The sorts passed on to creation do
            // not include them.
            members.add(AccountManager.getInstance().getCurrentImid());

            GroupLogic.getInstance().findGroupWithMembers(members, new GroupLogic.GroupFoundCallback() {

                @Override
                public void onResult(final Group group) {
                    if (group != null) {
                        final String retDialogTitle = getString(R.string.create_group_has_exit);
                        final String[] items = getResources().getStringArray(
                                R.array.create_chat_exit_strs);
                        DialogManager.getInstance().showGroupListDialog(ContactsSelect.this, retDialogTitle,
                                group.id + ":" + (StringUtils2.isNotEmpty(group.head) ? group.head : "")
                                        + ":" + group.type, group.getDisplayName(), items,
                                new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                                            long arg3) {
                                        switch (arg2) {
                                            case 0:
                                                // Choosing the existing group: the forward entry
                                                // hands it to the SelectActivity and stays open.
                                                // Other entries open its chat and close.
                                                if (startFrom.equalsIgnoreCase("start_from_forward_create_group")) {
                                                    if (selectActivity != null) {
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
        // Only an authenticated company splits the picks. Without authentication errorContacts
        // stays empty and an ordinary create goes out with isCorp false.
        boolean isCorpOwner = EappManager.getInstance().isCorpAuthed();
        if (isCorpOwner) {
            for (ContactsSelectSort sort : members) {
                if (!EappManager.getInstance().isInCorp(sort.getFriendId())) {//如果选择的contact不在 公司通讯录之内
                    errorContacts.add(sort);
                } else {
                    contacts.add(sort);
                }
            }
        }
        // No outsiders: a company group when authenticated. All outsiders: an ordinary group
        // without asking. A mix: the user chooses a company group of members only, an ordinary
        // group of everyone, or cancel.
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
        // Sends 66001 after ten seconds unless a create reply cancels the task first.
        groupCreateTimer = TaskExecutor.getInstance().schedule(new Runnable() {
            @Override
            public void run() {
                UIEvent.getInstance().sendEvent(66001);
            }
        }, 10000L);

        GroupLogic.getInstance().createGroup(isCorp, members, group);
        // The loading dialog is posted through runOnUiThread, so it shows on the UI thread
        // whichever thread calls this.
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
        // Enabled again at once, since the chooser below may leave the page open.
        btnContactsSelect.setEnabled(true);
        final String[] items = getResources().getStringArray(R.array.voice_call_list);

        final List<Long> ids = DeviceLinkageManager.getInstance().collectImids(contacts);  // 把 contacts 中的uid放入ids中
        final List<String> numbers = DeviceLinkageManager.getInstance().collectPhoneNumbers(numbersSortsList);

        // Only an authenticated company with the contact_selector_bottom module sees the chooser.
        // Choice 0 starts the call here and closes. Choice 1 transfers to the linked device, after
        // a guide alert the first time. Everyone else calls directly.
        if (EappManager.getInstance().isCorpAuthed() && EappConfig.getInstance().isModuleEnabled("contact_selector_bottom")) {
            DialogManager.getInstance().showListDialog(this, getString(R.string.voice_call_list_title), items, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    switch (arg2) {
                        case 0:
                            processCreateNewCall(numbers, contacts);
                            finish();
                            break;
                        case 1:
                            // The guide shows while the stored flag is 0. Its left button stores 1
                            // and then transfers, so later choices transfer without it.
                            if (PreferenceUtil.getHiboxGuideShown() == 0) {
                                DialogManager.getInstance().showAlertDialog(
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
                                                // source is a static field, set before
                                                // transferToHibox is called with the same ids and
                                                // numbers.
                                                DeviceLinkageManager.source = 5;
                                                DeviceLinkageManager.getInstance().transferToHibox(ContactsSelect.this, ids, numbers);
                                                BusinessReport.reportHiboxTransfer(1);

                                                return true;
                                            }
                                        });
                            } else {
                                DeviceLinkageManager.source = 5;
                                DeviceLinkageManager.getInstance().transferToHibox(ContactsSelect.this, ids, numbers);
                                BusinessReport.reportHiboxTransfer(1);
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
        if (startFrom.equalsIgnoreCase("start_from_value_menu_voice")) {
            // Only the menu-voice entry places a call here. One id and no numbers makes a
            // two-party call. No ids and one number calls that number. Anything else, e.g. two ids
            // or one id plus one number, makes a multi call.
            List<Long> callIds = DeviceLinkageManager.getInstance().collectImids(contacts);
            //如果创建的是双人会话
            if (callIds.size() == 1 && numbers.size() == 0) {
                // The two-party target is the first pick. A 'vhbox' pick is called as a meeting
                // room by its id, room and name. Any other pick is called by imid.
                ContactsSelectSort contactsSelectSort = contacts.get(0);
                //双人会议并且会议对象是VHBOX
                if ("vhbox".equalsIgnoreCase(contactsSelectSort.getPlat())) {
                    ContactsWithMeeting contactsWithMeeting = new ContactsWithMeeting(contactsSelectSort.getFriendId(), contactsSelectSort.getRoomIdXp(), contactsSelectSort.getDisplayName());
                    InCallPresenter.getInstance().createDoubleCallWithContact(contactsWithMeeting, 11);
                } else {//普通的双人会话
                    InCallPresenter.getInstance().createDoubleCallByImid(callIds.get(0), 11);
                }
            } else if (callIds.size() == 0 && numbers.size() == 1) {  //一呼百通场景
                InCallPresenter.getInstance().createDoubleStrange(numbers.get(0), 11);
            } else {
                List<ContactsWithMeeting> contactsWithMeetings = getContactsWithMeetingsByContactsSelectSorts(contacts);
                InCallPresenter.getInstance().createMultiCall(callIds, contactsWithMeetings, numbers, 11);
            }

        }
    }


    List<ContactsWithMeeting> getContactsWithMeetingsByContactsSelectSorts(List<ContactsSelectSort> list) {
        // Keeps only picks whose plat equals 'vhbox' ignoring case, in order. A list without such
        // picks gives an empty list.
        List<ContactsWithMeeting> contactsWithMeetings = new ArrayList<>();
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
        return false;
    }


    /**
     * 处理返回键，屏蔽了父类方法
     */
    @Override
    public void onBackPressed() {
        // While the search layer is attached under the root layout, back only hides search.
        if (rootLayout != null && rootLayout.findViewById(R.id.layout_root) != null) {
            if (null != searchListView) {
                searchListView.hideSearchViewNow();//隐藏搜索页面
                return;
            }
        }
        int currentPage = scrollViews.getCurrentScreen();

        LogUtil.d("contactsselectswitch", "4... currentpage->" + currentPage + "|state->" + state);
        // Page 0 closes the page, page 1 returns to 0, and page 2 returns to its overview. Page 3
        // jumps to 0 without animation and shows the navigation bar the tree hid.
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
                if (state == 3) {
                    state = 1;
                } else {
                    state = 0;
                }
                // The page follows the new state: a list from the sub overview (state 3 becomes 1)
                // returns to page 1, and any other to page 0.
                int index = state == 1 ? 1 : 0;
                resetNaviBar(index, state, HiApplication.context.getString(R.string.contacts_select_title));

                scrollViews.snapToScreen(index);
                break;
            case 3:
                state = 0;
                resetNaviBar(0, state, HiApplication.context.getString(R.string.contacts_select_title));
                scrollViews.setToScreen(0);
                navibarLayout.setVisibility(View.VISIBLE);
                break;
        }
    }


    @Override
    public void page(int position, boolean isByFling) {
    }


    @Override
    protected void checkFling(int direction) {
    }


    /**
     * 头部变化时的回调函数，校正
     */
    @SuppressLint("ObsoleteSdkInt")
    @Override
    public void onChildAdded() {
        // Scrolls the avatar row to its end so the newest pick is visible. Devices above SDK 8
        // animate the scroll.
        if (Build.VERSION.SDK_INT > 8) {
            contactsSelectScroll.slowSmoothScrollTo(contactsSelectHeaderContainer.getWidth(), 0);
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
                    // Only the last avatar, the one just added, is checked. A pick outside the
                    // company is marked seen so its red dot clears.
                    ContactsSelectHeaderWapper wapper = (ContactsSelectHeaderWapper) contactsSelectHeaderContainer.getChildAt(cursor - 1);
                    ContactsSelectSort contactsSelectSort = wapper.getContactsSelectSort();
                    if (contactsSelectSort != null && contactsSelectSort.getFriendId() > 0) {
                        //被选中的成员有红点时候
                        if (!EappManager.getInstance().isInCorp(contactsSelectSort.getFriendId())) {
                            //红点业务类添加该联系人并保存在持久化
                            AppNotifyLogic.getInstance().markContactSeen(contactsSelectSort.getFriendId());
                        }
                    }
                }
            }
        }
        //针对企业红点的消除处理 end
    }


    @Override
    public void onChildNumChanged() {
        // The button shows the pick count. Call, topic, to-do and add-member entries need one
        // pick, and the rest need two. For example, create_group with one pick leaves the button
        // disabled.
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
            // The tick is cleared where this contact can show on the current page. Page 0: the
            // overview. Page 1: the list adapter and the overview. Page 2: the list only while it
            // shows the avatar's group, then the overview. Page 3: tree group 0 and the overview.
            if (scrollViews.getCurrentScreen() == 0) {
                int count = mContactsGroupAdapter.getCount();
                for (int i = 0; i < count; i++) {
                    ContactsSelectAll entity = (ContactsSelectAll) mContactsGroupAdapter.getItem(i);
                    if (entity != null && entity.getFriendId() != null && entity.getFriendId().equals(friendId)) {
                        entity.setSelected(false);
                        mContactsGroupAdapter.refreshItemCheckState(i);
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
                // Only child group 0 is searched, the slot where the staff list is inserted. Each
                // loop stops at the first match.
                if (mChildDepartmentEntities.get(0) != null) {
                    int num = mChildDepartmentEntities.get(0).size();
                    for (int i = 0; i < num; i++) {
                        ChildDepartmentEntity entity = mChildDepartmentEntities.get(0).get(i);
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
            // The tick is set where the contact can show. Page 2 checks the avatar's group as
            // removal does. The final else covers page 1 and uses the list adapter only.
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
        // The pager's top is read each time and passed to the controller only when it is first
        // built.
        offset = scrollViews.getTop();
        // The controller is built once. Later calls show it again with an empty query and reapply
        // the flags below.
        if (searchListView == null) {
            this.searchListView = new SearchListController(this, rootLayout, contentLayout, offset, new SearchListController.SearchActionListener() {

                @Override
                public void onSearchTextChanged(String keyword) {
                    // Call entries search friends and phone numbers. Other entries search only
                    // validated friends.
                    if (startFrom.equalsIgnoreCase("start_from_value_menu_voice") ||
                            startFrom.equalsIgnoreCase("start_from_nfc_hibox_call") ||
                            startFrom.equalsIgnoreCase("start_from_value_chat_voice_double") ||
                            startFrom.equalsIgnoreCase("start_from_value_chat_voice_multi") ||
                            startFrom.equalsIgnoreCase("start_from_value_chat_voice_multi_tg")) {
                        ContactLogic.getInstance().searchFriendsAndPhones(keyword, searchListView.getGlobalSearchListener(), false);
                    } else {
                        ContactLogic.getInstance().searchValidatedFriends(keyword, searchListView.getGlobalSearchListener(), false);
                    }
                }

                @Override
                public void onItemClick2(AdapterView<?> adapterView, View view, int position, long id) {
                    GlobalSearchAdapter.ItemHolder itemHolder = (GlobalSearchAdapter.ItemHolder) view.getTag();
                    LogUtil.voip("ContactsSelect", "id->" + itemHolder.id + " type->" + itemHolder.type);
                    // Friend and staff hits are checked in order: already in the target, self,
                    // unbound (id 0), over the limit, already picked. Only a hit that passes all
                    // checks is added.
                    if (java.util.Objects.equals(itemHolder.type, "friends") || java.util.Objects.equals(itemHolder.type, "staffs")) {
                        long friendId = itemHolder.id;
                        if (isContainCurrentItem(friendId)) {
                            String name = getToastString(friendId);
                            Toast.makeText(getApplication(), name, Toast.LENGTH_SHORT).show();
                        } else if (friendId == AccountManager.getInstance().getCurrentImid()) {
                            Toast.makeText(ContactsSelect.this, R.string.self_contain_in_selection, 1).show();
                        } else if (friendId == 0) {
                            Toast.makeText(ContactsSelect.this, R.string.bdstaff_search_nobind, 1).show();
                        } else {
                            if (startFrom.equalsIgnoreCase("start_from_group_add_member")) {
                                // Add-member also caps the total at 1000. For example, 995
                                // existing members plus 5 picks blocks the next one even if
                                // memberMaxNum is higher.
                                if (memberNum + contactsSelectHeaderContainer.getChildCount() >= 1000 || contactsSelectHeaderContainer.getChildCount() >= memberMaxNum) {
                                    showToastDependentOnStartFrom();
                                    return;
                                }
                            } else {
                                if (memberNum + contactsSelectHeaderContainer.getChildCount() >= memberMaxNum) {
                                    showToastDependentOnStartFrom();
                                    return;
                                }
                            }


                            View view2 = getHeaderWapperByFriendId(friendId);
                            if (view2 == null) {
                                // tfPosition is the hit's row when the list page is on screen,
                                // otherwise -1. The row is ticked only above 0 because row 0 is
                                // the placeholder.
                                ContactsSelectSort contactsSelectSort = GroupLogic.getInstance().getContactSort(friendId);
                                int tfPosition = getPositionByFriendId(friendId);
                                ContactsSelectSort sort;
                                if (tfPosition > 0) {
                                    sort = (ContactsSelectSort) mContactsSelectAdapter.getItem(tfPosition);
                                    sort.setSelected(true);
                                }
                                // A contact unknown to GroupLogic is registered as temporary. For
                                // a staff hit, its id and name are included. For a plain friend,
                                // both are null.
                                if (contactsSelectSort == null) {
                                    String baidu_id = null;
                                    String name = null;
                                    if (itemHolder instanceof GlobalSearchAdapter.StaffHolder) {
                                        GlobalSearchAdapter.StaffHolder staffHolder = (GlobalSearchAdapter.StaffHolder) itemHolder;
                                        baidu_id = staffHolder.baiduId;
                                        name = staffHolder.name;
                                    }
                                    ContactManager3.getInstance().addTempContact(friendId, baidu_id, null, name);
                                }
                                LogUtil.voip("ContactsSelect", "CorpId: " + AccountManager.getInstance().getCorpId());
                                ContactsSelectSort selectSort = contactsSelectSort;
                                // Staff hits are rebuilt as sort type 4 with the company id in
                                // update time, replacing the looked-up sort.
                                if (itemHolder.type.equals("staffs")) {
                                    LogUtil.voip("ContactsSelect", "STAFFS");
                                    GlobalSearchAdapter.StaffHolder staffHolder = (GlobalSearchAdapter.StaffHolder) itemHolder;
                                    selectSort = new ContactsSelectSort();
                                    selectSort.setDisplayName(staffHolder.name);
                                    selectSort.setBaiduId(staffHolder.baiduId);
                                    selectSort.setFriendId(staffHolder.id);
                                    selectSort.setHeadMd5(staffHolder.headUrl);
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
                        // Meeting hits use the holder's imId as the pick id and its own id as the
                        // room, with plat 'vhbox' and sort type 8. They use the plain limit even
                        // for add-member.
                        if (itemHolder instanceof GlobalSearchAdapter.StaffHolder) {
                            GlobalSearchAdapter.StaffHolder staffHolder = (GlobalSearchAdapter.StaffHolder) itemHolder;
                            long friendId = staffHolder.imId;
                            if (isContainCurrentItem(friendId)) {
                                String name = getToastString(friendId);
                                Toast.makeText(getApplication(), name, Toast.LENGTH_SHORT).show();
                            } else if (friendId == 0) {
                                Toast.makeText(ContactsSelect.this, R.string.meeting_search_nobind, 1).show();
                            } else {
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
                        // Phone contacts become picks with id -1 and sort type 6 or 7 by source,
                        // preselected and not selectable. A number already in the header is
                        // refused with a toast.
                        if (canGroupAndTopicMultiCallAddPhoneNum()) {
                            if (itemHolder instanceof GlobalSearchAdapter.PhoneContactHolder) {
                                GlobalSearchAdapter.PhoneContactHolder phoneContactHolder = (GlobalSearchAdapter.PhoneContactHolder) itemHolder;
                                ContactsSelectSort selectSort = new ContactsSelectSort();
                                selectSort.setDisplayName(StringUtils2.isNotEmpty(phoneContactHolder.name) ? phoneContactHolder.name : phoneContactHolder.phoneNum);
                                selectSort.setPhoneNum(phoneContactHolder.phoneNum);
                                selectSort.setFriendId(-1L);
                                if (java.util.Objects.equals(itemHolder.type, "hi_phone_contact")) {
                                    selectSort.setSortType(6);
                                } else {
                                    selectSort.setSortType(7);
                                }
                                selectSort.setSelected(true);
                                selectSort.setSelectable(false);

                                int count = contactsSelectHeaderContainer.getChildCount();
                                for (int i = 0; i < count; ++i) {
                                    View view2 = contactsSelectHeaderContainer.getChildAt(i);
                                    if (view2 instanceof ContactsSelectHeaderWapper) {
                                        ContactsSelectSort contactsSelectSort = ((ContactsSelectHeaderWapper) view2).getContactsSelectSort();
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
                    // Both processor callbacks only change the content layout's layout params.
                    ContactsSelect.this.showAmEndProcessor();
                }

                @Override
                public void hideAmEndProcessor() {
                    ContactsSelect.this.hideAmEndProcessor();
                }
            });
        }

        this.searchListView.showSearchView("");
        this.searchListView.setStaffListFullHeight(true);
        this.searchListView.setStaffSearchEnabled(true);
        if (startFrom.equalsIgnoreCase("start_from_value_menu_voice") ||
                startFrom.equalsIgnoreCase("start_from_nfc_hibox_call") ||
                startFrom.equalsIgnoreCase("start_from_value_chat_voice_double") ||
                startFrom.equalsIgnoreCase("start_from_value_chat_voice_multi") ||
                startFrom.equalsIgnoreCase("start_from_value_chat_voice_multi_tg")) {
            this.searchListView.setMeetingSearchEnabled(true);
        }
        this.searchListView.setShowCancelButton(true);
    }


    void hideAmEndProcessor() {
        // 修改联系人tree的视图大小
        RelativeLayout.LayoutParams scrollViewsLayoutParams = new RelativeLayout.
                LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        contentLayout.setLayoutParams(scrollViewsLayoutParams);
    }


    void showAmEndProcessor() {
        // 修改联系人tree的视图大小
        RelativeLayout.LayoutParams scrollViewsLayoutParams = new RelativeLayout.
                LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        scrollViewsLayoutParams.addRule(RelativeLayout.ABOVE, R.id.bottom_layout);
        scrollViewsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        contentLayout.setLayoutParams(scrollViewsLayoutParams);
    }


    /** 显示一级分组树结构 */
    private void initSubContactsGroupView() {
        // Views are looked up once. The adapter is reused, but initData reloads its rows on every
        // call.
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
                // Row 0 opens search. Any other row opens that group's list as state 3 and hides
                // the letter bar for empty groups.
                if (position == 0) {
                    startSearch();
                } else {
                    ContactsGroupItem item = (ContactsGroupItem) mSubContactsGroupAdapter.getItem(position);
                    if (item.getTotalCount() < 1) {
                        letterSearchBar.setVisibility(View.GONE);
                    } else {
                        letterSearchBar.setVisibility(View.VISIBLE);
                    }
                    navibarLayout.setTitle(item.getTeamName());
                    currentGroupId = item.getGroupId();

                    mContactsSelectAdapter = new ContactsSelectSortAdapter(ContactsSelect.this, listContacts, true, item);
                    mContactsSelectAdapter.initListData();
                    listContacts.setAdapter(mContactsSelectAdapter);
                    state = 3;
                    resetNaviBar(2, state);
                    scrollViews.snapToScreen(2);
                }
            }
        });
    }


    /** 获取子分组数据 */
    public List<ContactsSelectSort> getSubContactsSort(ContactsGroupItem item) {
        // Mode 2 uses the group query and any other mode the company-group query, as in
        // getContactsSelectSortListById. multi_tg uses the by-type variants with imid and
        // chatType.
        if (startFrom.equalsIgnoreCase("start_from_value_chat_voice_multi_tg")) {
            if (item.getMode() == 2) {
                return ContactsSelectGroupLogic.getInstance().getGroupSortsByType(currentGroupId, imid, chatType);
            } else {
                return ContactsSelectGroupLogic.getInstance().getCorpGroupSortsByType(currentGroupId, imid, chatType);
            }
        } else {
            if (item.getMode() == 2) {
                return ContactsSelectGroupLogic.getInstance().getGroupSorts(currentGroupId);
            } else {
                return ContactsSelectGroupLogic.getInstance().getCorpGroupSorts(currentGroupId);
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
        // For the to-do entry, default friends known to GroupLogic are marked fixed and selected,
        // and so is the first list entry with the same id.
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

        // The group with BOTTOM_GROUP_ID keeps the order it was loaded in. Every other group is
        // sorted by the index letters just filled in.
        if (currentGroupId != BOTTOM_GROUP_ID) {
            Collections.sort(allContactsSort, pinyinComparator);
        }

        // A blank entry goes in at index 0 as the row that opens search. mergeSelectedContacts and
        // initCannotSelectContacts start at index 1 to skip it. An empty list gets no placeholder.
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
        // Marks the first overview row with this id as fixed. It does nothing before the overview
        // adapter exists or when no row matches.
        if (mContactsGroupAdapter == null) {
            return;
        }
        for (int j = 0, size = mContactsGroupAdapter.getCount(); j < size; j++) {
            ContactsSelectAll contactSelectAll = (ContactsSelectAll) mContactsGroupAdapter.getItem(j);
            if (contactSelectAll == null) {
                continue;
            }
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
        // With no user, employee card or department, this returns whatever mDepartmentEntity already
        // held, which may still be null.
        UserInfo2 visitUser = AccountManager.getInstance().getCurrentUser();
        if (visitUser != null && visitUser.getEmployee() != null) {
            // 主部门和子部门暂时没有做处理，默认取第一个部门
            List<DepartmentEntity> deptEntities = visitUser.getEmployee().parseAndGetDepartmentEntities();
            // The first department on the employee card is used. A new entity copies only its id
            // and name, so dealWithFromDeptRedirect later swaps in the full row.
            if (deptEntities != null && deptEntities.size() > 0) {
                DepartmentEntity departmentEntity = deptEntities.get(0);
                long departmentId = departmentEntity.getDepartmentId();
                String departmentName = deptEntities.get(0).getDepartmentName();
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
        // Passes the live pick list and the default and blocked ids. Callers run this before
        // setAdapter.
        mContactTreeAdapter.setEmployeeChoose(isEmployeeChoose);
        mContactTreeAdapter.setAllFriendSelectList(mAllFriendSelectList);
        mContactTreeAdapter.setSelectedFriendIds(friendsId);
        mContactTreeAdapter.setNotSelectableFriendIds(notSelectableFriendsId);
    }


    /** 显示树结构的视图 */
    void showContactTeeView() {
        // Jumps without animation and hides the navigation bar that the tree page replaces.
        scrollViews.setToScreen(3);
        navibarLayout.setVisibility(View.GONE);
    }


    private void initContactsGroupView() {
        boolean multiCallOrder = false;
        if (listContactsGroup == null) listContactsGroup = (ListView) contactsGroupContainer.findViewById(R.id.list_contacts_group);

        if (noContactsGroup == null) noContactsGroup = contactsGroupContainer.findViewById(R.id.no_contacts_group);

        if (mContactsGroupAdapter == null) {
            // Multi-call ordering applies to the menu, NFC, multi and multi_tg entries. The
            // create-group flag applies to create_group only.
            final boolean createGroupFlag = startFrom.equalsIgnoreCase("start_from_create_group");
            if (startFrom.equalsIgnoreCase("start_from_value_menu_voice")
                    || startFrom.equalsIgnoreCase("start_from_nfc_hibox_call")
                    || startFrom.equalsIgnoreCase("start_from_value_chat_voice_multi")
                    || startFrom.equalsIgnoreCase("start_from_value_chat_voice_multi_tg")) {
                multiCallOrder = true;
            }
            mContactsGroupAdapter = new ContactsSelectAllAdapter(this, listContactsGroup, true, createGroupFlag, multiCallOrder, imid, chatType);
        }
        mContactsGroupAdapter.initListData();
        mContactsGroupAdapter.setAdapterChangeListener(this);
        // The company names are still null on first use. getCompanyDeptInfo fills them on a worker
        // thread and refreshes the adapter.
        mContactsGroupAdapter.setCompanyInfo(mCorpName, mDeptName);
        mContactsGroupAdapter.setContactTreeClickListener(contactTreeClickListener);
        mContactsGroupAdapter.setCurrentDeptClickListener(currentDeptClickListener);
        initLetterSearchBar(mContactsGroupAdapter);
        listContactsGroup.setAdapter(mContactsGroupAdapter);

        getCompanyDeptInfo();

        listContactsGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 opens search. Orders 8, 7 and 6 open phone pages only when dialling is
                // allowed and the multi_tg rule passes, and 8 also needs contact-read permission.
                // Order 5 opens face-to-face creation.
                if (position == 0) {
                    startSearch();
                } else {
                    ContactsSelectAll contactsSelectAll = (ContactsSelectAll) mContactsGroupAdapter.getItem(position);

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

                            if (StringUtils2.isNull(item.getDisplayName())) {
                                return;
                            }

                            if (startFrom.equalsIgnoreCase("start_from_group_add_member")) {
                                // The limit only blocks adding. A selected row can always be
                                // unselected.
                                if (((memberNum + contactsSelectHeaderContainer.getChildCount()) >= 1000
                                        || contactsSelectHeaderContainer.getChildCount() >= memberMaxNum) && !item.isSelected()) {
                                    showToastDependentOnStartFrom();
                                    return;
                                }
                            } else if ((memberNum + contactsSelectHeaderContainer.getChildCount()) >= memberMaxNum && !item.isSelected()) {
                                showToastDependentOnStartFrom();
                                return;
                            }
                            // Rows that are not selectable, or are fixed, never toggle.
                            if (!item.isSelectable() || item.isFixed()) {
                                return;
                            }

                            if (item.isSelected()) {
                                View headerWapper = getHeaderWapperByFriendId(item.getFriendId());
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
        // Sends the current picks, highlight-stripped in place as on confirm, plus the entry key
        // and member count, so the phone pages can show and extend the selection and send it back.
        ArrayList<ContactsSelectSort> list = new ArrayList<ContactsSelectSort>();
        for(int i=0; i<contactsSelectHeaderContainer.getChildCount(); i++) {
            View view = contactsSelectHeaderContainer.getChildAt(i);
            if(view instanceof ContactsSelectHeaderWapper) {
                list.add(((ContactsSelectHeaderWapper) view).getContactsSelectSort());
            }
        }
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
                DepartmentEntity companyDeptEntity = AppNotifyLogic.getInstance().getCorpDepartment();
                if (companyDeptEntity != null) {
                    mCorpName = companyDeptEntity.getDepartmentName();
                }
                DepartmentEntity currDeptEntity = AppNotifyLogic.getInstance().getMyDepartment();
                if (currDeptEntity != null) {
                    mDeptName = currDeptEntity.getDepartmentName();
                }
                // Both names are read on the worker first. The adapter is then updated and
                // refreshed on the UI thread.
                HiApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mContactsGroupAdapter.setCompanyInfo(mCorpName, mDeptName);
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
        // More than 15 entries shows the letter bar and section headers. The count includes the
        // placeholder, so 15 contacts plus the placeholder (16) show it.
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
        // Same rule as above, using the adapter's row count.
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

        // Until a group is opened, the list shows EXTRA_GROUP_ID in mode 2.
        mContactsSelectAdapter = new ContactsSelectSortAdapter(this, listContacts, true, EXTRA_GROUP_ID, 2);
        mContactsSelectAdapter.initListData();
        mContactsSelectAdapter.setAdapterChangeListener(this);
        listContacts.setAdapter(mContactsSelectAdapter);

        listContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    startSearch();
                } else {
                    ContactsSelectSort item = (ContactsSelectSort) mContactsSelectAdapter.getItem(position);
                    // Rows without a display name are ignored.
                    if (StringUtils2.isNull(item.getDisplayName())) {
                        return;
                    }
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
                    // The overview row for the same contact takes the new state, and only the
                    // first match is changed.
                    for (int i = 0, size = mContactsGroupAdapter.getCount(); i < size; i++) {
                        ContactsSelectAll allFriends = (ContactsSelectAll) mContactsGroupAdapter.getItem(i);
                        if (allFriends.getFriendId() != null && allFriends.getFriendId().equals(item.getFriendId())) {
                            ((ContactsSelectAll) mContactsGroupAdapter.getItem(i)).setSelected(item.isSelected());
                            mContactsGroupAdapter.refreshItemCheckState(i);
                            break;
                        }
                    }
                    // The tapped row's checkbox view is set directly as well.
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
                // Runs on a worker thread. When the topic has members, their orderTag values
                // replace the whole blocked array, including the current user and the caller's
                // ids.
                if (startFrom.equalsIgnoreCase("start_from_value_topic")) {
                    List<GroupMember> groupMembers = GroupMemberLogic.getInstance().getGroupMembers(imid);
                    int size = groupMembers.size();
                    if (size > 0) {
                        long[] notFriendsId = new long[size];
                        int index = 0;
                        for (GroupMember groupMember: groupMembers) {
                            notFriendsId[index] = groupMember.orderTag;
                            index++;
                        }
                        notSelectableFriendsId = notFriendsId;
                    }
                }
            }
        });
    }


    @SuppressLint("InflateParams")
    void addSelectedFriend(ContactsSelectSort mContactsSelectSort, int position) {
        // Under multi_tg, a pick outside the overview adapter is refused with a toast before any
        // view is built.
        if (!canGroupAndTopicMultiCallAddPhoneNum(mContactsSelectSort.getFriendId())) {
            return;
        }
        final ContactsSelectHeaderWapper contactsSelectHeaderWapper
                = new ContactsSelectHeaderWapper(this, contactsSelectHeaderContainer);

        // Each avatar is an hw_1 square with a px_15 left margin.
        int size = getResources().getDimensionPixelSize(R.dimen.hw_1);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.px_15);
        contactsSelectHeaderWapper.setLayoutParams(params);
        // Type 5 shows the last four digits of the number as avatar text, e.g. '13800001234' shows
        // '1234'. Shorter numbers show whole, and a null number shows empty.
        if (mContactsSelectSort.getSortType() == 5) {
            String strPhoneNum = mContactsSelectSort.getPhoneNum();
            if (strPhoneNum != null && strPhoneNum.length() >= 4) {
                strPhoneNum = strPhoneNum.substring(strPhoneNum.length() - 4);
            }
            ImageLoader.getInstance().loadContactAvatar(contactsSelectHeaderWapper,
                    strPhoneNum == null ? "" : strPhoneNum,
                    R.drawable.ic_default_headicon1);
            contactsSelectHeaderWapper
                    .setContactsSelectSort(mContactsSelectSort);
            mContactsSelectSort.setSelected(true);
            contactsSelectHeaderContainer.addView(contactsSelectHeaderWapper);
        } else if (mContactsSelectSort.isTypeSixOrSeven()) {
            String strNickName;
            String strPhoneNum;
            if (StringUtils2.isNotEmpty(mContactsSelectSort.getDisplayName())) {
                strNickName = mContactsSelectSort.getDisplayName();
            } else {
                strNickName = mContactsSelectSort.getPhoneNum();
            }
            if (mContactsSelectSort.getSortType() == 6) {
                strPhoneNum = NameAbbreviator.abbreviateName(strNickName);
                ImageLoader.getInstance().loadContactAvatar(contactsSelectHeaderWapper,
                        strPhoneNum,
                        R.drawable.ic_default_headicon2);
            } else {
                strPhoneNum = NameAbbreviator.abbreviateName(strNickName);
                ImageLoader.getInstance().loadContactAvatar(contactsSelectHeaderWapper,
                        strPhoneNum,
                        R.drawable.ic_default_headicon9);
            }
            contactsSelectHeaderWapper
                    .setContactsSelectSort(mContactsSelectSort);
            mContactsSelectSort.setSelected(true);
            contactsSelectHeaderContainer.addView(contactsSelectHeaderWapper);
        } else {
            if (mContactsSelectSort.getSortType() == 4) {
                ImageLoader.getInstance().loadOnlineHeadIcon(mContactsSelectSort.getHeadMd5(), contactsSelectHeaderWapper);
            } else if (mContactsSelectSort.getSortType() == 8) {
                ImageLoader.getInstance().loadResourceImageDefault(R.drawable.meeting_head, contactsSelectHeaderWapper);
            } else {
                ImageLoader.getInstance().loadFriendAvatar(mContactsSelectSort.getHeadMd5(),
                        mContactsSelectSort.getFriendId(),
                        contactsSelectHeaderWapper);
            }
            // Position -1 means the pick did not come from a list row, so the avatar's group stays
            // -1 and removal never unticks a list row for it.
            if (position == -1) {
                contactsSelectHeaderWapper
                        .setGroupId(-1);
            } else {
                contactsSelectHeaderWapper
                        .setGroupId(currentGroupId);
            }
            contactsSelectHeaderWapper.setPosition(position);
            contactsSelectHeaderWapper.setContainer(contactsSelectHeaderContainer);
            contactsSelectHeaderWapper
                    .setContactsSelectSort(mContactsSelectSort);
            contactsSelectHeaderContainer.addView(contactsSelectHeaderWapper);
            mContactsSelectSort.setSelected(true);
            // On page 2, only the matching overview row is ticked. Elsewhere the avatar also takes
            // that row's group and index, so a later removal finds it.
            if (mContactsSelectAdapter != null) {
                // 刷新分组桶内选中状态的变化
                mContactsSelectAdapter.refreshItemCheckState(position);
                if (scrollViews.getCurrentScreen() == 2) {
                    ContactsSelectAll mContactsSelectAll;
                    for (int i = 0; i < mContactsGroupAdapter.getCount(); i++) {
                        mContactsSelectAll = (ContactsSelectAll) mContactsGroupAdapter
                                .getItem(i);
                        if (mContactsSelectAll.getFriendId() != null
                                && mContactsSelectAll.getFriendId().equals(
                                mContactsSelectSort.getFriendId())) {
                            ((ContactsSelectAll) mContactsGroupAdapter
                                    .getItem(i)).setSelected(true);
                            mContactsGroupAdapter.refreshItemCheckState(i);
                            break;
                        }
                    }
                } else {
                    // 在总览中同步选中状态，并记录头像对应的分组和位置
                    ContactsSelectAll mContactsSelectAll;
                    for (int i = 0; i < mContactsGroupAdapter.getCount(); i++) {
                        mContactsSelectAll = (ContactsSelectAll) mContactsGroupAdapter
                                .getItem(i);
                        if (mContactsSelectAll.getFriendId() != null
                                && mContactsSelectAll.getFriendId().equals(
                                mContactsSelectSort.getFriendId())) {
                            ((ContactsSelectAll) mContactsGroupAdapter
                                    .getItem(i)).setSelected(true);
                            mContactsGroupAdapter.refreshItemCheckState(i);
                            contactsSelectHeaderWapper
                                    .setGroupId(mContactsSelectAll
                                            .getGroupId());
                            contactsSelectHeaderWapper.setPosition(i);
                            break;
                        }
                    }
                }
            }
        }
    }


    void addSelectedFriend(ContactsSelectAll mContactsSelectAll, int position) {
        // Overview-row version: a sort key of 4 loads the online head, and any other key loads the
        // friend avatar. The avatar keeps the row index as its position.
        final ContactsSelectHeaderWapper contactsSelectHeaderWapper
                = new ContactsSelectHeaderWapper(this, contactsSelectHeaderContainer);

        final int size = getResources().getDimensionPixelSize(R.dimen.hw_1);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.px_15);
        contactsSelectHeaderWapper.setLayoutParams(params);

        if (mContactsSelectAll.getSortKey() == 4) {
            ImageLoader.getInstance().loadOnlineHeadIcon(mContactsSelectAll.getHeadMd5(), contactsSelectHeaderWapper);
        } else {
            ImageLoader.getInstance().loadFriendAvatar(mContactsSelectAll.getHeadMd5(),
                    mContactsSelectAll.getFriendId(), contactsSelectHeaderWapper);
        }

        if (position == -1) {
            contactsSelectHeaderWapper
                    .setGroupId(-1);
        } else {
            contactsSelectHeaderWapper
                    .setGroupId(currentGroupId);
        }

        contactsSelectHeaderWapper.setPosition(position);
        contactsSelectHeaderWapper.setContainer(contactsSelectHeaderContainer);
        contactsSelectHeaderWapper.setContactsSelectAll(mContactsSelectAll);
        contactsSelectHeaderContainer.addView(contactsSelectHeaderWapper);
        mContactsSelectAll.setSelected(true);

        if (mContactsGroupAdapter != null) {
            // 刷新分组桶内选中状态的变化
            mContactsGroupAdapter.refreshItemCheckState(position);
        }
    }


    void addContactTreeSelectFriend(ChildDepartmentEntity childDepartmentEntity, int position) {
        // Tree version: a child without a contact is ignored. Group id 3 marks the avatar as
        // coming from the tree. The sort type read back after setFriends chooses the head loader.
        Contact2 friends = childDepartmentEntity.getFriends();
        if (friends == null) return;
        ContactsSelectHeaderWapper contactsSelectHeaderWapper = new ContactsSelectHeaderWapper(this, contactsSelectHeaderContainer);
        int size = getResources().getDimensionPixelSize(R.dimen.hw_1);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.px_15);
        contactsSelectHeaderWapper.setLayoutParams(params);
        if (position == -1) {
            contactsSelectHeaderWapper.setGroupId(-1);
        } else {
            contactsSelectHeaderWapper.setGroupId(3);
        }
        contactsSelectHeaderWapper.setPosition(position);
        contactsSelectHeaderWapper.setContainer(contactsSelectHeaderContainer);
        contactsSelectHeaderWapper.setFriends(friends);
        if (contactsSelectHeaderWapper.getContactsSelectSort().getSortType() == 4) {
            ImageLoader.getInstance().loadOnlineHeadIcon(friends.getHeadMd5(), contactsSelectHeaderWapper);
        } else {
            ImageLoader.getInstance().loadFriendAvatar(friends.getHeadMd5(),
                    friends.getImid(), contactsSelectHeaderWapper);
        }
        contactsSelectHeaderContainer.addView(contactsSelectHeaderWapper);
        childDepartmentEntity.setSelected(true);
        if (mContactTreeAdapter != null) {
            // 刷新分组桶内选中状态的变化
            mContactTreeAdapter.refreshItemCheckState(position);
        }
    }


    private void mergeSelectedContacts(final ArrayList<ContactsSelectSort> mSourceDateList) {
        // For each avatar, the first list entry with its id (skipping the placeholder) is ticked
        // and takes the avatar's fixed flag. The avatar is then pointed at this group and index.
        // The cost is the number of avatars times the list size.
        ContactsSelectHeaderWapper contactsSelectHeaderWapper;
        int totalCount = contactsSelectHeaderContainer.getChildCount();
        for (int i = 0; i < totalCount; i++) {
            if (contactsSelectHeaderContainer.getChildAt(i) instanceof ContactsSelectHeaderWapper) {
                contactsSelectHeaderWapper = (ContactsSelectHeaderWapper) contactsSelectHeaderContainer.getChildAt(i);
                int sortListSize = mSourceDateList.size();
                for (int j = 1; j < sortListSize; j++) {
                    if (mSourceDateList.get(j).getFriendId() == contactsSelectHeaderWapper
                            .getContactsSelectSort().getFriendId()) {
                        mSourceDateList.get(j).setSelected(true);
                        mSourceDateList.get(j).setFixed(contactsSelectHeaderWapper
                                .getContactsSelectSort().isFixed());
                        contactsSelectHeaderWapper
                                .setGroupId(currentGroupId);
                        contactsSelectHeaderWapper
                                .setPosition(j);
                        break;
                    }
                }
            }
        }
    }


    private void initCannotSelectContacts(final ArrayList<ContactsSelectSort> mSourceDateList) {
        // Each blocked id disables the first entry with that id after the placeholder. A null
        // array leaves every entry selectable.
        if (notSelectableFriendsId != null) {
            for (long aNotSelectableFriendsId : notSelectableFriendsId) {
                int sortListSize = mSourceDateList.size();
                for (int j = 1; j < sortListSize; j++) {
                    if (mSourceDateList.get(j).getFriendId() == aNotSelectableFriendsId) {
                        mSourceDateList.get(j).setSelectable(false);
                        break;
                    }
                }
            }
        }
    }


    // 按 displayName 拼音首字母填充排序字母，非字母时用 "#"
    private void filledDataByContacts(ArrayList<ContactsSelectSort> mDateList) {
        // A name whose pinyin starts with a letter gets that letter upper-cased. An empty name,
        // empty pinyin or a leading non-letter gets '#'. The result is stored in the remark-name
        // field.
        int size = mDateList.size();
        for (int i = 0; i < size; i++) {
            String displayName = mDateList.get(i).getDisplayName();
            if (StringUtils2.isNotEmpty(displayName)) {
                String pinyin = characterParser.toPinyin(displayName);
                if (StringUtils2.isNotEmpty(pinyin)) {
                    // 取得排序首字母
                    String sortString = pinyin.substring(0, 1).toUpperCase(Locale.getDefault());

                    // 正则表达式，判断首字母是否是英文字母
                    if (sortString.matches("[A-Z]")) {
                        mDateList.get(i).setRemarkName(sortString);
                    } else {
                        mDateList.get(i).setRemarkName("#");
                    }
                } else {
                    mDateList.get(i).setRemarkName("#");
                }
            } else {
                mDateList.get(i).setRemarkName("#");
            }
        }
    }


    // 根据好友imid 获取列表中的position
    int getPositionByFriendId(long imid) {
        // Searches only while the list page is on screen, starting after the placeholder.
        // Otherwise, or when the id is missing, it returns -1.
        if (scrollViews.getCurrentScreen() == 2) {
            int listCount = mContactsSelectAdapter.getCount();
            for (int i = 1; i < listCount; i++) {
                if (((ContactsSelectSort) mContactsSelectAdapter
                        .getItem(i)).getFriendId() == imid) {
                    return i;
                }
            }
        }
        return -1;
    }


    View getHeaderWapperByFriendId(long id) {
        // Returns the first avatar with this id, or null. Phone picks all carry -1, so looking up
        // -1 finds the first of them.
        int totalCount = contactsSelectHeaderContainer.getChildCount();
        View v;
        for (int i = 0; i < totalCount; i++) {
            v = contactsSelectHeaderContainer.getChildAt(i);
            if (v instanceof ContactsSelectHeaderWapper) {
                if (((ContactsSelectHeaderWapper) v)
                        .getContactsSelectSort().getFriendId() == id) {
                    return v;
                }
            }
        }
        return null;
    }


    GroupMember getGroupMember(long id){
        // Looks up the member in the target group imid in the local database.
        GroupMember groupMember
                = GroupMemberDBUtil.getInstance().findMember(imid, id);
        return groupMember == null ? null : groupMember;
    }


    boolean isContainCurrentItem(long id) {
        // Call entries check the blocked ids. Other entries check membership of the target group
        // in the local database.
        if (startFrom
                .equalsIgnoreCase("start_from_value_chat_voice_double")
                || startFrom
                .equalsIgnoreCase("start_from_value_chat_voice_multi")
                || startFrom
                .equalsIgnoreCase("start_from_value_chat_voice_multi_tg")) {
            for (long aNotSelectableFriendsId : notSelectableFriendsId) {
                if (aNotSelectableFriendsId == id) {
                    return true;
                }
            }
        } else {
            GroupMember groupMember = getGroupMember(id);
            return groupMember != null;
        }
        return false;
    }


    String getToastString(long id) {
        // Call entries report the callee as busy. Other entries name the existing member after
        // attaching its contact. An unknown member gives an empty string.
        String failToastString = "";
        if (startFrom.equalsIgnoreCase("start_from_value_chat_voice_double")
                || startFrom.equalsIgnoreCase("start_from_value_chat_voice_multi")
                || startFrom.equalsIgnoreCase("start_from_value_chat_voice_multi_tg")) {
            failToastString = getString(R.string.error_callee_busy);
        } else {
            GroupMember groupMember = getGroupMember(id);
            if (groupMember != null) {
                ContactManager3 mgr = ContactManager3.getInstance();
                groupMember.friends = mgr.getContact(groupMember.orderTag);
                failToastString = String.format(getString(R.string.contacts_topic_contain_current_friend), groupMember.getShowName());
            }
        }
        return failToastString;
    }


    /**
     * 启动或结束命令超时计时器
     *
     * @param type 1 为启动计时，2 为恢复按钮可用
     */
    public void updateCommandTimer(int type) {
        // A pending timeout is cancelled first. Type 1 then schedules the five-second timeout and
        // the one-second progress message, and type 2 only enables the button.
        if (mCommandTimer != null)
            mCommandTimer.cancel(false);
        if (type == 1) {
            mCommandTimer = TaskExecutor.getInstance().schedule(
                    commandTimeOut, 5000L);
            contactsSelectHandler.sendEmptyMessageDelayed(100, 1000);
        } else if (type == 2) {
            btnContactsSelect.setEnabled(true);
        }
    }


    void resetNaviBar(int showModel, int currentScreen, String centerTxt) {
        // Mode 0 is the plain title bar. Mode 1 is the overview with both tabs. Other modes are
        // list pages, where currentScreen 2 or 3 hides the tabs and sets the title.
        switch (showModel) {
            case 0:
                navibarLayout.setCenterMenuVisibility(View.GONE);
                navibarLayout.setBackVisibility(View.GONE);
                navibarLayout.setTitle(centerTxt);
                break;
            case 1:
                navibarLayout.setCenterMenuVisibility(View.VISIBLE);
                navibarLayout.setBackVisibility(View.VISIBLE);

                navibarLayout.setCenterLeftBtnText(HiApplication.context
                        .getString(R.string.topic_create_navibar_centerleft));
                navibarLayout.setCenterRightBtnText(HiApplication.context
                        .getString(R.string.topic_create_navibar_centerright));

                break;
            default:
                if (currentScreen == 2) {
                    // 桶内
                    navibarLayout.setCenterMenuVisibility(View.GONE);
                    navibarLayout.setTitle(centerTxt);
                } else if (currentScreen == 3) {
                    // 搜索页
                    navibarLayout.setCenterMenuVisibility(View.GONE);
                    navibarLayout.setTitle(centerTxt);
                } else {
                    // 默认显示总览的navibar信息
                    navibarLayout.setCenterMenuVisibility(View.VISIBLE);

                    navibarLayout.setCenterLeftBtnText(HiApplication.context
                            .getString(R.string.topic_create_navibar_centerleft));
                    navibarLayout.setCenterRightBtnText(HiApplication.context
                            .getString(R.string.topic_create_navibar_centerright));
                }
                navibarLayout.setBackVisibility(View.VISIBLE);
                break;
        }
    }


    void resetNaviBar(int showModel, int currentScreen) {
        // Same as the three-argument form, but the title is left unchanged.
        switch (showModel) {
            case 0:
                navibarLayout.setCenterMenuVisibility(View.GONE);
                navibarLayout.setBackVisibility(View.GONE);
                break;
            case 1:
                navibarLayout.setCenterMenuVisibility(View.VISIBLE);
                navibarLayout.setBackVisibility(View.VISIBLE);
                navibarLayout.setCenterLeftBtnText(HiApplication.context
                        .getString(R.string.topic_create_navibar_centerleft));
                navibarLayout.setCenterRightBtnText(HiApplication.context
                        .getString(R.string.topic_create_navibar_centerright));
                break;
            default:
                if (currentScreen == 2) {
                    // 桶内
                    navibarLayout.setCenterMenuVisibility(View.GONE);
                } else if (currentScreen == 3) {
                    // 搜索页
                    navibarLayout.setCenterMenuVisibility(View.GONE);
                } else {
                    // 默认显示总览的navibar信息
                    navibarLayout.setCenterMenuVisibility(View.VISIBLE);

                    navibarLayout.setCenterLeftBtnText(HiApplication.context
                            .getString(R.string.topic_create_navibar_centerleft));
                    navibarLayout.setCenterRightBtnText(HiApplication.context
                            .getString(R.string.topic_create_navibar_centerright));
                }
                navibarLayout.setBackVisibility(View.VISIBLE);
                break;
        }
    }


    // 根据条件进行筛选，进而进行排序
    public ArrayList<ContactsSelectSort> getContactsSelectSortListById(
            long id, int mShowMode) {
        // Same pipeline as afterGetSubContactsSort: query, to-do preselection, index letters, sort
        // except for group 99, placeholder at 0, picks merged in, blocked ids marked.
        ArrayList<ContactsSelectSort> mDateList;

        if (startFrom.equalsIgnoreCase("start_from_value_chat_voice_multi_tg")) {
            mDateList = mShowMode == 2 ? ContactsSelectGroupLogic.getInstance()
                    .getGroupSortsByType(id, imid, chatType) :
                    ContactsSelectGroupLogic.getInstance().getCorpGroupSortsByType(id, imid, chatType);
        } else {
            mDateList = mShowMode == 2 ? ContactsSelectGroupLogic
                    .getInstance().getGroupSorts(id)
                    : ContactsSelectGroupLogic.getInstance()
                    .getCorpGroupSorts(id);
        }

        if (startFrom.equalsIgnoreCase("start_from_create_todo")) {
            if (friendsId != null) {
                ArrayList<ContactsSelectSort> checkList = new ArrayList<>();
                ContactsSelectSort mSortEntity;
                for (long aFriendsId : friendsId) {
                    mSortEntity = GroupLogic.getInstance().getContactSort(aFriendsId);
                    if (mSortEntity != null) {
                        mSortEntity.setFixed(true);
                        mSortEntity.setSelected(true);
                        checkList.add(mSortEntity);
                    }
                }
                int cListSize = checkList.size();
                for (int i = 0; i < cListSize; i++) {
                    int sortListSize = mDateList.size();
                    for (int j = 0; j < sortListSize; j++) {
                        if (mDateList.get(j).getFriendId() == checkList
                                .get(i).getFriendId()) {
                            mDateList.get(j).setSelected(true);
                            mDateList.get(j).setFixed(checkList.get(i).isFixed());
                            break;
                        }
                    }
                }
            }
        }
        filledDataByContacts(mDateList);
        // 根据a-z进行排序源数据
        if (id != 99L) {
            Collections.sort(mDateList, pinyinComparator);
        }

        if (mDateList.size() > 0) {
            ContactsSelectSort mSortEntity = new ContactsSelectSort();
            mDateList.add(0, mSortEntity);// 占位选择
            mergeSelectedContacts(mDateList);
            initCannotSelectContacts(mDateList);
        }
        return mDateList;
    }


    @Subscribe
    public void onAuthedChangeEvent(AuthedChangeEvent event) {
        if (event != null) {
            // Reruns staff search when search is open, since authentication changes the staff
            // results.
            if (searchListView != null) {
                searchListView.searchStaff();
            }
            // After authentication, the group entries wait for employee data. The loading dialog
            // stays until onGetAllEmployeeFinishEvent or until the 15-second task closes it with a
            // network error.
            if ((startFrom.equalsIgnoreCase("start_from_create_group")
                    || startFrom.equalsIgnoreCase("start_from_group_add_member")
                    || startFrom.equalsIgnoreCase("start_from_forward_create_group"))
                    && EappManager.getInstance().isCorpAuthed()) {
                if (btnContactsSelect.isClickable() && !getEmployeeInfoFinished) {
                    showLoading(R.string.loading_enterprise_information);
                    getEmployeeTimer = TaskExecutor.getInstance()
                            .schedule(new Runnable() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showLoading(false);
                                            ToastUtil.showToast(R.string.alert_network_error);
                                        }
                                    });
                                }
                            }, 15 * 1000);
                }
            }
        }
    }


    // 获取所有员工完成
    @Subscribe
    public void onGetAllEmployeeFinishEvent(GetAllEmployeeFinishEvent event) {
        if (event != null) {
            // The wait task is cancelled and the dialog closed. The flag stops later auth events
            // from showing the dialog again.
            if (getEmployeeTimer != null) {
                getEmployeeTimer.cancel(false);
            }
            showLoading(false);
            getEmployeeInfoFinished = true;
        }
    }


    /**
     * 入口为创建群、群加成员或转发创建群时调用 onChildNumChanged();
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // For the three group entries, returning to this page recounts the picks and sets the
        // button state.
        if (startFrom.equalsIgnoreCase("start_from_create_group")
                || startFrom.equalsIgnoreCase("start_from_group_add_member")
                || startFrom.equalsIgnoreCase("start_from_forward_create_group")) {
            onChildNumChanged();
        }
    }


    void showLoading(int messageId) {
        // The spinner is restarted on every call. A positive message id also replaces the dialog
        // text.
        showLoading(true);
        if (null != loadingDialog) {
            Loading loading = (Loading) loadingDialog.findViewById(R.id.loading);
            if (loading != null) {
                loading.startRotation();
                if (messageId > 0) {
                    loading.setDesc(messageId);
                }
            }
        }
    }


    @SuppressLint("ObsoleteSdkInt")
    void showLoading(boolean show) {
        // Does nothing while finishing or, on API 17 and later, after destruction. The dialog is
        // built once, is not cancellable, and has a transparent window.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && isDestroyed()) || isFinishing()) {
            return;
        }

        if (loadingDialog == null) {
            loadingDialog = new Dialog(this);
            loadingDialog.setContentView(R.layout.view_loading_dialog);
            loadingDialog.setCancelable(false);
            Window window = loadingDialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
            }
        }
        if (show) {
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        } else {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    }


    LongSparseArray<Integer> tranvelCalculateDeptEmployeeNum() {
        // One entry per department, holding the sum for its sub-departments from the recursive
        // helper below.
        LongSparseArray<Integer> employeeNumArray = new LongSparseArray<>();
        for (int i = 0; i < mAllDepartmentEntities.size(); i++) {
            employeeNumArray.put(mAllDepartmentEntities.get(i).getDepartmentId(),
                    tranvelCalculateDeptEmployeeNum(mAllDepartmentEntities.get(i)));
        }
        return employeeNumArray;
    }


    private int tranvelCalculateDeptEmployeeNum(DepartmentEntity departmentEntity) {
        // Adds each child's own count plus its children's sums. Example: dept 2 has children 3 (10
        // staff) and 4 (5), and 3 has child 5 (2); dept 2 gets 10+2+5 = 17 and dept 3 gets 2. The
        // department's own count is left out.
        int num = 0;
        for (int i = 0; i < mAllDepartmentEntities.size(); i++) {
            if (departmentEntity.getDepartmentId() == mAllDepartmentEntities.get(i).getPid()) {
                num += mAllDepartmentEntities.get(i).getCountEmp();
                num += tranvelCalculateDeptEmployeeNum(mAllDepartmentEntities.get(i));
            }
        }
        return num;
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
                // showListView posts to the UI thread. Everything else in this task runs on the
                // worker.
                showListView();
                mAllDepartmentEntities = DepartmentDao.getInstance().queryAll("_id");
                departmentsCount = mAllDepartmentEntities.size();
                if (departmentsCount > 0) {
                    rootDepartmentEntity = getRootDepartmentEntity(mAllDepartmentEntities);
                    // Current-department entry: when the user has no department, the root is used,
                    // then dealWithFromDeptRedirect builds path and groups. The organisation entry
                    // always starts at the root.
                    if (isFromDeptFlag) {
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
                    // The totals are computed on the worker. The map is cleared and refilled on
                    // the UI thread, where the adapter reads it.
                    allDepartEmployeeMap = tranvelCalculateDeptEmployeeNum();
                    HiApplication.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showBackBtnStatus();
                            mDeptEmployeeNumberMap.clear();
                            for (int i = 0; i < allDepartEmployeeMap.size(); i++) {
                                mDeptEmployeeNumberMap.append(allDepartEmployeeMap.keyAt(i), allDepartEmployeeMap.valueAt(i));
                            }
                            mContactTreeAdapter.setDeptEmployeeNumberMap(mDeptEmployeeNumberMap);
                            mContactTreeAdapter.notifyDataSetChanged();
                        }
                    });
                }
                // Offline with no usable tree shows the real empty view. Otherwise the first page
                // of 500 is requested, and the spinner shows only when nothing is stored locally.
                if (!NetworkUtil.isConnected() && (mAllDepartmentEntities.size() == 0 || rootDepartmentEntity == null)) {
                    showEmptyView(true);
                } else {
                    if (mAllDepartmentEntities.size() == 0) {
                        showLoadingCirle();
                    }
                    AppNotifyLogic.getInstance().requestOrgTree(1, 1, 500);
                }
            }
        });

    }


    void getDeptEmployeeInfo(final DepartmentEntity departmentEntity, final boolean isRootDept) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                showListView();
                // Stored direct staff of this department are read first, so the list can show
                // before the request below returns.
                final List<Contact2> directEmployee = AppNotifyLogic.getInstance().getDeptEmployees(departmentEntity.getDepartmentId(),
                        departmentEntity.getCorpId());
                final List<ChildDepartmentEntity> directEmployeeList = convertFriendToFriendSelect(directEmployee);
                if (directEmployee != null && directEmployee.size() > 0) {
                    final DepartmentEntity entity = new DepartmentEntity();
                    // isRootDept carries the leaf flag from fillGroupChildDeptData. A leaf's staff
                    // group gets view type 2 and is expanded. Otherwise it is view type 0 above
                    // the sub-departments.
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
                            // An earlier view-type-0 staff group at index 0 is replaced, and its
                            // child list goes with it, so groups and children stay aligned.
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
                            if (isRootDept && mChildDepartmentEntities.size() > 0) {
                                mContactListView.expandGroup(0);
                            }
                        }
                    });
                }
                // Offline with nothing to show gives the real empty view. Otherwise fresh staff
                // are requested, with the spinner only when nothing is shown.
                if (!NetworkUtil.isConnected() && ((directEmployee != null && directEmployee.size() == 0 && isRootDept)
                        || (mGroupDepartmentEntities.size() == 0 && !isRootDept))) {
                    showEmptyView(true);
                } else {
                    if ((directEmployee != null && directEmployee.size() == 0 && isRootDept)
                            || (mGroupDepartmentEntities.size() == 0 && !isRootDept)) {
                        showLoadingCirle();
                    }
                    AppNotifyLogic.getInstance().requestDeptEmployees(1, 1, 500, departmentEntity.getVersion(),
                            departmentEntity.getDepartmentId(), departmentEntity.getCorpId());
                }
            }
        });
    }



    /**
     * 查找部门ID为1的根部门，路径为空时补全为"1."
     */
    DepartmentEntity getRootDepartmentEntity(final List<DepartmentEntity> departmentEntityList) {
        int departmentListSize = departmentEntityList.size();
        if (departmentListSize > 0) {
            for (int i = 0; i < departmentListSize; i++) {
                DepartmentEntity mDepartmentEntity = departmentEntityList.get(i);
                if ((mDepartmentEntity != null) && (mDepartmentEntity.getDepartmentId() == 1)) {
                    // A root without a path gets '1.', so fillTabColumnData still makes a one-tab
                    // row for it.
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
            // Direct children of deptId. When deptId is 0, each child also rebuilds the tab lists.
            if (entity.getPid() == deptId) {
                groupDepartmentEntities.add(entity);
                if (deptId == 0) {
                    fillTabColumnData(entity);
                }
            }
        }
        //处理叶结点的情况
        final boolean isRootDept = groupDepartmentEntities.size() == 0;
        // Build one empty child list per new group now, because the UI-thread task below clears
        // mChildDepartmentEntities before refilling it, and groups and children are matched by
        // index.
        final List<List<ChildDepartmentEntity>> childDepartmentEntitiesTmp = new ArrayList<>();
        for (int i = 0; i < groupDepartmentEntities.size(); i++) {
            childDepartmentEntitiesTmp.add(new ArrayList<ChildDepartmentEntity>());
        }
        LogUtil.v("ContactsSelect", "ContactTreeActivity::" + "fillGroupChildDeptData::" + userChannelList.toString());
        HiApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A tab click keeps the existing row. Other callers rebuild it from the path lists
                // first.
                if (!isTabSelected) {
                    initTabColumn();
                }
                // The tab for this department on the path. indexOf gives -1 when it is not on the
                // path.
                int index = mDeptIdNameList.indexOf(deptId);
                selectTab(index);
                mGroupDepartmentEntities.clear();
                mChildDepartmentEntities.clear();
                mGroupDepartmentEntities.addAll(groupDepartmentEntities);
                mChildDepartmentEntities.addAll(childDepartmentEntitiesTmp);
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
                // Chains to the staff load for this department, passing the leaf flag.
                getDeptEmployeeInfo(departmentEntity, isRootDept);
            }
        });
        return isRootDept;
    }


    /**
     * 判断显示返回上级或关闭联系人界面，这里分以下几种情况
     * 只有该企业 || 当前显示部门为根节点
     * （当前显示部门为子部门）&& （该节点由from字段跳转）
     */
    void showBackBtnStatus() {
        // At the root, only the close button shows. Elsewhere the previous-level control shows
        // when the tree came from the current-department entry or a non-root department is shown.
        if (mDepartmentEntity != null && rootDepartmentEntity != null
                && rootDepartmentEntity.getDepartmentId() == mDepartmentEntity.getDepartmentId()
                && rootDepartmentEntity.getDepartmentName().equals(mDepartmentEntity.getDepartmentName())) {
            contactTreeLastStage.setVisibility(View.GONE);
            contactTreeBackBtn.setVisibility(View.VISIBLE);
        } else {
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
                // Back and close both return to page 0 with state 0, restoring the bar title and
                // showing the navigation bar.
                resetNaviBar(state, state, HiApplication.context.getString(R.string.contacts_select_title));
                scrollViews.setToScreen(0);
                navibarLayout.setVisibility(View.VISIBLE);
            }
        });
        contactTreeLastStage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes up one tab: finds the shown department at index i above 0 and selects i-1.
                // For path [1, 5, 12] showing 12, it selects 5. At the root searchIndex stays 0.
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

                // The department at the chosen tab is found in the full list. If none matches, the
                // shown department stays the same.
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
                // View type 1 groups are sub-departments: a click drills into them and consumes
                // the event. For type 0, the direct staff group, expanding it requests staff for
                // the root department.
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
                    if (!mContactListView.isGroupExpanded(groupPosition)) {
                        AppNotifyLogic.getInstance().requestDeptEmployees(1, 1, 500, rootDepartmentEntity.getVersion(), rootDepartmentEntity.getDepartmentId(), rootDepartmentEntity.getCorpId());
                    }
                }
                // False lets the list expand or collapse the group as usual.
                return false;
            }
        });
        mContactListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPos, int childPos, long l) {
                // Picking oneself is refused with a toast. Under multi_tg, ids outside the
                // overview adapter are refused too.
                final ChildDepartmentEntity childFriendSelect = mChildDepartmentEntities.get(groupPos).get(childPos);
                /**
                 * 不能选择自己
                 */
                long friendImid;
                if (childFriendSelect != null && childFriendSelect.getFriends() != null) {
                    friendImid = childFriendSelect.getFriends().getImid();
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
                        // The limits only block adding. An already selected child can still be
                        // unselected.
                        if ((memberNum + contactsSelectHeaderContainer.getChildCount() >= 1000
                                || contactsSelectHeaderContainer.getChildCount() >= memberMaxNum) && !childFriendSelect.isSelected()) {
                            showToastDependentOnStartFrom();
                            return true;
                        }
                    } else {
                        if ((memberNum + contactsSelectHeaderContainer.getChildCount() >= memberMaxNum) && !childFriendSelect.isSelected()) {
                            showToastDependentOnStartFrom();
                            return true;
                        }
                    }
                    /**
                     * 不可选择或固定的成员不能改变选中状态
                     */
                    if (!childFriendSelect.isSelectable() || childFriendSelect.isFixed()) {
                        // Blocked or fixed children never toggle.
                        return true;
                    }
                    if (childFriendSelect.isSelected()) {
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
                    // Without isEmployeeChoose, a child click opens the chat with the target imid
                    // instead.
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
        // Splits the dotted path into ids. For example, '1.5.12.' gives 1, 5 and 12, because split
        // drops the trailing empty part. Each id is named from mAllDeptIdNameMap, and the name is
        // null when not loaded.
        mDeptIdNameList.clear();
        userChannelList.clear();
        if (departmentEntity != null && !TextUtils.isEmpty(departmentEntity.getPath())) {
            String[] departMentIds = departmentEntity.getPath().split("\\.");
            for (String departMentId : departMentIds) {
                long parentIdTmp = Long.valueOf(departMentId);
                mDeptIdNameList.add(parentIdTmp);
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
        // Acts only while nothing or the root is shown, so a drill-down is not reset. Code 0 shows
        // the real empty view.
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
            // The totals are recomputed. On the UI thread, an empty table shows the blank empty
            // view, and otherwise the list and the adapter's totals are refreshed.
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



    void dealWithFromDeptRedirect() {
        // Swaps the light copy from getCurrrentDeptEntity for the full row with the same id, then
        // builds the path and groups from it. The title is the last name on the path.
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

        if (userChannelList.size() > 0) {
            showTitleText(userChannelList.get(userChannelList.size() - 1));
        }
    }



    void showTitleText(final String text) {
        // Posts to the UI thread, so worker-thread callers can use it. It skips the update when
        // the title view is missing.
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
                // Events for a department other than the one shown are dropped.
                if (mDepartmentEntity == null || mDepartmentEntity.getDepartmentId() != event.getDeptId()) {
                    return;
                }

                final long deptId = event.getDeptId();
                final long corpId = AccountManager.getInstance().getCorpId();
                hideLoadingCirle();

                if (event.getCode() == 0) {
                    showEmptyView(true);
                } else {
                    showListView();
                    List<Contact2> employeeList = AppNotifyLogic.getInstance().getDeptEmployees(deptId, corpId);

                    if (employeeList != null && employeeList.size() > 0) {
                        final List<ChildDepartmentEntity> childDepartmentEntityList = convertFriendToFriendSelect(employeeList);
                        final DepartmentEntity departmentEntity = new DepartmentEntity();
                        // For a leaf, the staff group gets view type 2 and is expanded. Otherwise
                        // it gets view type 0 and carries the department's id, lm and staff count.
                        if (isLeafNode) {
                            departmentEntity.setViewType(2);
                        } else {
                            departmentEntity.setViewType(0);
                            departmentEntity.setLm(mDepartmentEntity.getLm());

                            departmentEntity.setDepartmentId(mDepartmentEntity.getDepartmentId());
                            departmentEntity.setCountEmp(childDepartmentEntityList.size());
                        }
                        departmentEntity.setDepartmentName(getString(R.string.corp_directly_staff));
                        // A count of 0 or more that differs from the cached total is written to
                        // the database on the worker and to the map on the UI thread.
                        int employeeCount = event.getRealCountEmp();
                        if (employeeCount > -1) {
                            if (mDeptEmployeeNumberMap.get(departmentEntity.getDepartmentId()) != null
                                    && mDeptEmployeeNumberMap.get(departmentEntity.getDepartmentId()) != employeeCount) {
                                DepartmentDao.getInstance().updateEmployeeCount(
                                        employeeCount, departmentEntity.getDepartmentId(), departmentEntity.getCorpId());
                            }
                        }
                        HiApplication.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // As in getDeptEmployeeInfo, an earlier view-type-0 staff group
                                // and its child list are replaced together at index 0.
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
                                mContactTreeAdapter.setGroupData(mGroupDepartmentEntities);
                                mContactTreeAdapter.setChildData(mChildDepartmentEntities);
                                mContactTreeAdapter.notifyDataSetChanged();
                                if (isLeafNode && mChildDepartmentEntities.size() > 0) {
                                    mContactListView.expandGroup(0);
                                }
                            }
                        });

                    } else {
                        // No staff and no sub-departments: the blank empty view shows unless the
                        // event says a contact query is still pending.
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




    List<ChildDepartmentEntity> convertFriendToFriendSelect(final List<Contact2> employeeList) {
        // Null or empty input returns null. Otherwise it returns one wrapper per contact, in
        // order.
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


    void initTabColumn() {
        // Builds one centred TextView per path name, with ids 0 to n-1. Every tab but the first
        // gets a 36 px arrow on its left. After 50 ms the row scrolls to its full width, bringing
        // the deepest department into view.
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
                    // A tab click selects that tab, sets the title, collapses the groups, finds
                    // that department and reloads it without rebuilding the row.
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



    void collapseAllGroups() {
        // Reads the tree adapter's group count, so the adapter must already exist.
        for (int index = 0; index < mContactTreeAdapter.getGroupCount(); index++) {
            if (mContactListView.isGroupExpanded(index)) {
                mContactListView.collapseGroup(index);
            }
        }
    }



    void selectTab(int tabPosition) {
        // Centres the chosen tab: scrollX = left + width/2 - screenWidth/2. For example, left 300,
        // width 100 and screen 1080 give -190. The second loop selects only that tab. An index of
        // -1 finds no tab and deselects all.
        columnSelectIndex = tabPosition;
        for (int i = 0; i < mRadioGroup_content.getChildCount(); i++) {
            View checkView = mRadioGroup_content.getChildAt(tabPosition);
            if (checkView != null) {
                int width = checkView.getMeasuredWidth();
                int left = checkView.getLeft();
                int scrollX = left + width / 2 - mScreenWidth / 2;
                mColumnHorizontalScrollView.smoothScrollTo(scrollX, 0);
            }
        }
        for (int j = 0; j < mRadioGroup_content.getChildCount(); j++) {
            View checkView = mRadioGroup_content.getChildAt(j);
            if (checkView != null) {
                checkView.setSelected(j == tabPosition);
            }
        }
    }



    void showEmptyView(final boolean isReal) {
        // isReal chooses the no-data text, and false leaves the view blank. Both cases hide the
        // tree list.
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
        // Hides the empty view and shows the tree list on the UI thread.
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
        // Shows the spinner on the UI thread, so worker-thread loaders can call it.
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
        // Hides the spinner on the UI thread.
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
        // Only multi_tg with canSearchAll false restricts picks: the id must be one the overview
        // adapter holds, otherwise an outdated-version toast is shown.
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
        // Number picks are refused outright under the same multi_tg condition.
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
        // Dialling must be enabled, and the user's employee card must have the '座机' attribute with
        // a non-empty first value. Each failure shows its own toast.
        if (!EappManager.getInstance().isHiPhoneEnabled()) {
            ToastUtil.showToast(R.string.no_auth_dial_number);
            return false;
        } else {
            EmployeeEntity emp = AccountManager.getInstance().getCurrentUser().getEmployee();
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
        // Call entries use the call session's member-limit tip. Group entries show the 1000-member
        // alert when the total has reached 1000, otherwise the memberMaxNum alert. Other entries
        // show a toast.
        if (startFrom == null) {
            Toast.makeText(getApplication(), getResources().getString(R.string.contacts_select_max_num), Toast.LENGTH_SHORT).show();
            return;
        }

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
            if (memberNum + contactsSelectHeaderContainer.getChildCount() >= 1000) {
                DialogManager.getInstance().showAlertDialog("", getString(R.string.group_contacts_memebr_max_num, 1000), getString(R.string.ok),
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
                DialogManager.getInstance().showAlertDialog("", getString(R.string.group_contacts_select_max_num, memberMaxNum),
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


    @Override
    public void notifyAdapterDataSetChanged(int adapterType, int dataSize) {
        // Type 3 controls the list page's empty view, 4 the sub overview's and 5 the main
        // overview's. A size of zero or less shows the empty view and attaches it to its list.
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
        // Request 1 is the number page and request 2 the phone-contact page. Result 1 replaces
        // every avatar with the returned list. Result 2 closes this page too.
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
