package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LongSparseArray;
import android.util.SparseArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.ContactTreeAdapter;
import com.baidu.hi.adapter.ContactsSelectAllAdapter;
import com.baidu.hi.adapter.ContactsSelectSortAdapter;
import com.baidu.hi.adapter.SubContactsGroupAdapter;
import com.baidu.hi.eapp.entity.DepartmentEntity;
import com.baidu.hi.entity.ChildDepartmentEntity;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.ShareLogic;
import com.baidu.hi.search.SearchListController;
import com.baidu.hi.ui.AdapterChangeListener;
import com.baidu.hi.utils.CharacterParser;
import com.baidu.hi.utils.IntentUtil;
import com.baidu.hi.utils.LoadingDialogUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.PinyinComparator;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.widget.ColumnHorizontalScrollView;
import com.baidu.hi.widget.ContactsSelectHeaderContainer;
import com.baidu.hi.widget.EmptyView;
import com.baidu.hi.widget.HorizontalSmoothScrollView;
import com.baidu.hi.widget.LetterSearchBar;
import com.baidu.hi.widget.NaviBar;
import com.baidu.hi.widget.PageContainer;
import com.baidu.hi.widget.PinnedExpandableListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public class ContactsSelect extends BaseActivity implements AdapterChangeListener, ContactsSelectHeaderContainer.ChildChangeListener, PageContainer.PageChangeListener {
    // 关键聊天对象
    public static final String START_FROM_KEY = "start_from_key";
    public static final String START_FROM_VALUE_CHAT = "start_from_value_chat";
    // 选人后添加新群组-->创建群组
    public static final String START_FROM_CREATE_GROUP = "start_from_create_group";
    // 群组聊天 -- 设置--> 选人
    public static final String START_FROM_GROUP_ADD_MEMBER = "start_from_group_add_member";
    public static final String KEY_SELECT_MEMBER_NUM = "key_select_member_num";
    // 选人最大值
    public static final String KEY_SELECT_MEMBER_MAX_NUM = "key_select_member_max_num";
    // 不可被选人的userIds
    public static final String KEY_CANNOT_SELECT_FRIENDS = "key_cannot_select_friends";
    // 创建新的待办
    public static final String START_FROM_CREATE_TODO = "start_from_create_todo";
    /**
     * Private, and used only to choose the timeout event code in commandTimeOut.
     */
    private static final String START_FROM_VALUE_TOPIC = "start_from_value_topic";
    public static final String START_FROM_VALUE_CHAT_VOICE_DOUBLE = "start_from_value_chat_voice_double";
    public static final String START_FROM_VALUE_CHAT_VOICE_MULTI = "start_from_value_chat_voice_multi";
    public static final String START_FROM_VALUE_CHAT_VOICE_MULTI_TG = "start_from_value_chat_voice_multi_tg";
    // 选人后新建讨论组
    public static final String START_FROM_FORWARD_CREATE_GROUP = "start_from_forward_create_group";
    public static final String KEY_CHAT_TYPE = "key_chat_type";
    public static final String KEY_IMID = "key_imid";
    // 默认选人
    public static final String KEY_DEFAULT_SELECT_FRIENDS = "key_default_select_friends";
    // 本地菜单栏呼叫选人
    public static final String START_FROM_VALUE_MENU_VOICE = "start_from_value_menu_voice";

    // NFC picker
    public static final String START_FROM_NFC_HIBOX_CALL = "start_from_nfc_hibox_call";

    // 默认选人电话
    public static final String KEY_DEFAULT_SELECT_PHONE = "key_default_select_phone";

    public static final String CAN_SEARCH_ALL = "can_search_all";

    private static final String TAG = "ContactsSelect";

    private CharacterParser characterParser;

    PinnedExpandableListView mContactListView;
    boolean isLeafNode = false;
    FrameLayout contactsContainer;
    ListView listContacts;
    ProgressBar loadingView;
    int state;
    /**
     * Starts as an empty string, so the equalsIgnoreCase checks match no flow until a value is
     * assigned.
     */
    String startFrom = "";
    String mCorpName;
    String mDeptName;
    int memberNum = 0;
    /**
     * Integer.MAX_VALUE means no upper limit on the number of members selected.
     */
    int memberMaxNum = Integer.MAX_VALUE;
    int chatType;
    boolean canSearchAll;
    NaviBar navibarLayout;
    ContactsSelectSortAdapter mContactsSelectAdapter;
    ContactTreeAdapter mContactTreeAdapter;
    LetterSearchBar letterSearchBar;
    Button btnContactsSelect;
    TextView contactTreeTitle;

    private HorizontalSmoothScrollView contactsSelectScroll;
    ContactsSelectHeaderContainer contactsSelectHeaderContainer;
    PageContainer scrollViews;
    private View contactsGroupContainer;
    private ListView listContactsGroup;
    ContactsSelectAllAdapter mContactsGroupAdapter;
    ArrayList<ContactsSelectSort> mContactsSelectSort;
    private PinyinComparator pinyinComparator;
    private View noContactsGroup;
    private long[] friendsId;
    private Future groupCreateTimer;
    long imid;
    private Future groupAddMemberTimer;
    private Future mCommandTimer;
    private boolean isProgressShow = false;
    private Future getEmployeeTimer;
    private boolean getEmployeeInfoFinished = false;
    private TextView letterSearchDialog;
    SearchListController searchListView;
    private View noContacts;
    private LinearLayout contentLayout;
    private RelativeLayout rootLayout;
    private Dialog loadingDialog;
    EmptyView mNoDataView;

    // 0 main entrance
    // 1 sub entrance
    // 2 list from main entrance
    // 3 list from sub entrance
    private static final int STATE_ENTRANCE_MAIN = 0;
    /**
     * The states are offsets from the main entrance, so they range from 0 to 4. STATE_LIST_SUB (4)
     * has no entry in the list above.
     */
    private static final int STATE_ENTRANCE_SUB = STATE_ENTRANCE_MAIN + 1;
    private static final int STATE_LIST_FROM_MAIN = STATE_ENTRANCE_MAIN + 2;
    private static final int STATE_LIST_FROM_SUB = STATE_ENTRANCE_MAIN + 3;
    private static final int STATE_LIST_SUB = STATE_ENTRANCE_MAIN + 4;

    /**
     * These are the child indices passed to PageContainer.addView in initView. Pages are added in
     * this order, so each index equals the number of pages already present at the time it is
     * added.
     */
    private static final int PAGE_MAIN_ENTRANCE = 0;
    private static final int PAGE_SUB_ENTRANCE = 1;
    private static final int PAGE_LIST = 2;
    private static final int CONTACT_TREE = 3;
    SelectActivity selectActivity;
    long currentGroupId = -1L;
    long[] notSelectableFriendsId = null;
    float offset;
    private View subNoContactsGroup;
    private ListView subListContactsGroup;
    SubContactsGroupAdapter mSubContactsGroupAdapter;
    View subContactsGroupContainer;
    LinearLayout mRadioGroup_content;
    // 显示字母检索栏所需的最少数量
    private static final int NEED_SHOW_LETTERBAR_NUM = 15;
    private static final int GROUP_MAX_GROUP_MEMBR_COUNT = 1000;
    private static final int PAGE_SIZE = 500;
    private static final int GROUP_MAX_TRANSFER_GROUP_MEMBER = 50;
    ColumnHorizontalScrollView mColumnHorizontalScrollView;
    private TextView contactTreeLastStage;
    private TextView contactTreeClose;
    private RelativeLayout rlColumn;
    private ImageButton contactTreeBackBtn;

    private int columnSelectIndex = 0;
    private int mScreenWidth = 0;
    DepartmentEntity rootDepartmentEntity;
    DepartmentEntity mDepartmentEntity;
    List<DepartmentEntity> mAllDepartmentEntities = new ArrayList<DepartmentEntity>();
    private final LongSparseArray<String> mAllDeptIdNameMap = new LongSparseArray<>();
    final List<DepartmentEntity> mGroupDepartmentEntities = new ArrayList<DepartmentEntity>();
    final List<List<ChildDepartmentEntity>> mChildDepartmentEntities = new ArrayList<List<ChildDepartmentEntity>>();
    private final List<Long> mAllFriendSelectList = new ArrayList<Long>();
    final List<Long> mDeptIdNameList = new ArrayList<Long>();
    final ArrayList<String> userChannelList = new ArrayList<>();
    private ImageView shadeLeft;
    private ImageView shadeRight;
    boolean isFromDeptFlag = false;
    boolean isEmployeeChoose = false;
    final LongSparseArray<Integer> mDeptEmployeeNumberMap = new LongSparseArray<Integer>();

    private static final int COMMAND_TIMER_START = 1;
    private static final int COMMAND_TIMER_HALT = 2;

    private static final int COMMAND_TIMER_PROGRESS_MSG = 100; // 指令发送进度条显示消息

    // 静态Handler只持有Activity的弱引用，避免内存泄漏
    private static class ContactsSelectHandler extends Handler {
        /**
         * Messages that arrive after the activity has been collected are dropped without being
         * handled.
         */
        private final WeakReference<ContactsSelect> weakReference;

        ContactsSelectHandler(final ContactsSelect activity) {
            weakReference = new WeakReference<ContactsSelect>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final ContactsSelect activity = weakReference.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }

    /**
     * A single handler instance per activity; it must exist before any timer posts
     * COMMAND_TIMER_PROGRESS_MSG to it.
     */
    final Handler contactsSelectHandler = new ContactsSelectHandler(this);

    // 从组织架构入口进入联系人树
    private final View.OnClickListener contactTreeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            isEmployeeChoose = true;
            // isFromDeptFlag tells the tree which entrance was used; the root entrance clears it.
            isFromDeptFlag = false;
            // The tree adapter is created and filled once; later clicks reuse it and only refresh
            // the department data.
            if (mContactTreeAdapter == null) {
                mContactTreeAdapter = new ContactTreeAdapter(ContactsSelect.this, mContactListView);
                setContractTreeAdapterData();
                mContactListView.setAdapter(mContactTreeAdapter);
            }
            getDepartmentsInfo();
            // Entering from the organisation root collapses every group. Entering from the current
            // department keeps the expansion state.
            collapseAllGroups();
            showContactTeeView();
        }
    };

    // 从当前部门入口进入联系人树
    private final View.OnClickListener currentDeptClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            isEmployeeChoose = true;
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

        initContactsGroupView();
        initSubContactsGroupView();
        initContactsView();
        initContactTreeView();
        // In the plain chat flow the ids passed in are pre-selected and marked fixed. Position -1
        // is passed to addSelectedFriend. The select-all state is still initialised for an id that
        // has no sort entry.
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

        listContacts.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    // Only the idle state clears the adapter's busy flag; other scroll states
                    // leave it unchanged.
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

        switch (msg.what) {
            case 16401:
                Bundle bundle = msg.getData();
                if (bundle != null) {
                    long groupId = bundle.getLong("group_id");
                    int type = bundle.getInt("chat_type");
                    // Only a positive group id opens the chat; zero or a missing key leaves the
                    // screen open.
                    if (groupId > 0) {
                        IntentUtil.startActivity(this, Chat.class,
                                "chatUserImid", groupId,
                                "chat_intent_type", type,
                                "chat_unread_nums", 0);
                        finish();
                    }
                }
                break;
            case 99:
                long removeGroupId = UIEvent.getInstance().getFriendId(msg);
                // Reacts only when the event concerns the chat this screen was opened for.
                if (removeGroupId == imid) {
                    ToastUtil.showToast(R.string.chat_group_removed);
                    finish();
                }
                break;
            case 16409:
                if (UIEvent.getInstance().getFriendId(msg) == imid) {
                    finish();
                }
                break;
            case COMMAND_TIMER_PROGRESS_MSG:
                // Records that the dialog is visible so the second switch knows to dismiss it
                // instead of only cancelling the queued message.
                isProgressShow = true;
                LoadingDialogUtil.show(ContactsSelect.this, getResources().getString(R.string.loading));
                break;
            case 4125:
                if (groupCreateTimer != null) {
                    // cancel(false) does not interrupt a timeout task that is already running; it
                    // only stops one that has not yet started.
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
                if (groupCreateTimer != null) {
                    groupCreateTimer.cancel(false);
                }
                showLoading(false);
                Bundle bundleGroup = msg.getData();
                if (bundleGroup != null) {
                    long groupId = bundleGroup.getLong("group_id");
                    int type = bundleGroup.getInt("chat_type");
                    if (groupId > 0) {
                        if (startFrom.equalsIgnoreCase(START_FROM_FORWARD_CREATE_GROUP)) {
                            if (selectActivity != null) {
                                SparseArray<List<Long>> idArray = new SparseArray<>();
                                List<Long> list = new ArrayList<>();
                                list.add(groupId);
                                // The SparseArray is keyed by chat type and holds the single new
                                // group id, e.g. type 2 maps to [groupId].
                                idArray.put(type, list);
                                // The vCard callback is set only when selectActivity has no
                                // callback yet, so an existing callback is not replaced.
                                if (selectActivity.getSelectCallback() == null) {
                                    ShareLogic.getInstance().setVCardCallback(selectActivity);
                                }
                                selectActivity.onSelectFinish(new Activity[]{this}, idArray);
                                onChildNumChanged();
                            }
                            // Returns rather than breaks, so the forward-create path never reaches
                            // the second switch and never calls finish here. This activity is
                            // passed to onSelectFinish in the activities array instead.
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

            case 66048:
                if (groupAddMemberTimer != null) {
                    groupAddMemberTimer.cancel(false);
                }
                showLoading(false);
                ToastUtil.showToast(R.string.group_add_member_need_confirm_success);
                setResult(Activity.RESULT_OK, getIntent());
                finish();
                break;

            case 66043:
                if (groupAddMemberTimer != null) {
                    groupAddMemberTimer.cancel(false);
                }
                showLoading(false);
                ToastUtil.showToast(R.string.group_add_manager_success);
                setResult(Activity.RESULT_OK, getIntent());
                finish();
                break;

            case 1056690:
                showLoading(false);
                if (groupAddMemberTimer != null) {
                    groupAddMemberTimer.cancel(false);
                }
                if (msg.obj != null) {
                    // Unchecked cast: msg.obj must be a List<Long> of member imids for this case.
                    List<Long> inImids = (List<Long>) msg.obj;
                    if (inImids.size() > 0) {
                        StringBuilder cannotInviteMemberNames = new StringBuilder();
                        // Joins the display names with the localized comma, with no separator
                        // after the last one. Newlines are turned into spaces before the toast is
                        // shown.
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
            case 66044:
                if (groupAddMemberTimer != null) {
                    groupAddMemberTimer.cancel(false);
                }
                showLoading(false);
                onChildNumChanged();
                int errorCode = msg.arg1;
                // 401 shows a confirm dialog whose left button closes this screen. The right
                // button returns false and leaves it open.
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
                    // 455 closes the screen, unlike the other error codes, which keep it open so
                    // the selection can be retried.
                    ToastUtil.showToast(R.string.group_has_no_exit);
                    finish();
                } else {
                    ToastUtil.showToast(R.string.group_add_manager_failure);
                }
                break;

            case 66001: // 网络错误
                onChildNumChanged();
                showLoading(false);
                ToastUtil.showToast(R.string.alert_network_error_and_retry);
                break;


            case 66042:
                onChildNumChanged();
                ToastUtil.showToast(R.string.alert_network_error);
                showLoading(false);
                break;

            case 18: // 创建群组需要验证码，显示验证码对话框
                // Acts only when this screen started a group-creation request and so holds a
                // timer; otherwise the message is ignored.
                if (groupCreateTimer != null) {
                    groupCreateTimer.cancel(false);
                    // onChildNumChanged runs again on each failure path so the header and button
                    // reflect the current selection once loading stops.
                    onChildNumChanged();
                    showLoading(false);
                    Bitmap bitmap = BitmapFactory.decodeFile("/data/data/com.baidu.hi.yunduo/v_code.jpg");
                    // decodeFile returns null when the file is missing or cannot be decoded; that
                    // case falls back to the generic creation-error toast.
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
            case 12355:
            case 12359:
            case 12362:
            case 12363:
                btnContactsSelect.setEnabled(true);
                if (isProgressShow) {
                    LoadingDialogUtil.dismiss();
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

        removeActivity(ContactsSelect.this);
        // Also closes the shared loading dialog that COMMAND_TIMER_PROGRESS_MSG may have opened.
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
        // Inflated with no parent, so the layout parameters of the root are not applied here;
        // PageContainer supplies them when the view is added.
        contactsGroupContainer = getLayoutInflater().inflate(R.layout.contacts_group_container, null);
        // Page order here must follow PAGE_MAIN_ENTRANCE, PAGE_SUB_ENTRANCE, PAGE_LIST and
        // CONTACT_TREE, because each page is inserted at the index the constants name.
        scrollViews.addView(contactsGroupContainer, PAGE_MAIN_ENTRANCE);
        // Both entrance pages use the same layout, and each gets its own inflated copy.
        subContactsGroupContainer = getLayoutInflater().inflate(R.layout.contacts_group_container, null);
        scrollViews.addView(subContactsGroupContainer, PAGE_SUB_ENTRANCE);

        contactsContainer = (FrameLayout) getLayoutInflater().inflate(R.layout.contacts_container, null);
        scrollViews.addView(contactsContainer, PAGE_LIST);
        letterSearchBar = (LetterSearchBar) findViewById(R.id.letter_search_bar);
        letterSearchDialog = (TextView) findViewById(R.id.letter_search_dialog);

        contactsSelectScroll = (HorizontalSmoothScrollView) findViewById(R.id.contacts_select_scroll);
        contactsSelectHeaderContainer = (ContactsSelectHeaderContainer) findViewById(R.id.contacts_select_header_container);

        btnContactsSelect = (Button) findViewById(R.id.btn_contacts_select);


        // The menu-call and NFC flows relabel the confirm button as a call action; every other
        // flow keeps the label from the layout.
        if (startFrom.equalsIgnoreCase(START_FROM_VALUE_MENU_VOICE) || startFrom.equalsIgnoreCase(START_FROM_NFC_HIBOX_CALL)) {
            btnContactsSelect.setText(R.string.capture_call);
        }

        View contactTreeContainer = getLayoutInflater().inflate(R.layout.contact_tree,
                null);
        scrollViews.addView(contactTreeContainer, CONTACT_TREE);
        mColumnHorizontalScrollView = (ColumnHorizontalScrollView) contactTreeContainer.findViewById(R.id.mColumnHorizontalScrollView);
        mRadioGroup_content = (LinearLayout) contactTreeContainer.findViewById(R.id.mRadioGroup_content);
        rlColumn = (RelativeLayout) contactTreeContainer.findViewById(R.id.rl_column);
        shadeLeft = (ImageView) contactTreeContainer.findViewById(R.id.shade_left);
        shadeRight = (ImageView) contactTreeContainer.findViewById(R.id.shade_right);

        mContactListView = (PinnedExpandableListView) contactTreeContainer.findViewById(R.id.contact_tree_listview);
        // Inflated against the list view without attaching, so its layout parameters come from the
        // list and the view is used only as the pinned header.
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
            // Sends 12362 for the topic flow and 12363 for every other flow. The second switch in
            // handleMessage handles both codes, re-enabling the select button and closing the
            // progress dialog.
            if (startFrom.equalsIgnoreCase(START_FROM_VALUE_TOPIC)) {
                UIEvent.getInstance().sendEvent(12362);
            } else {
                UIEvent.getInstance().sendEvent(12363);
            }
        }
    };
    final List<DepartmentEntity> groupDepartmentEntities = new ArrayList<>();


}
