/*
 * Shows the members of one group, picked by the "group_id" intent extra, and lets the user search
 * them, open a member's chat or profile, add or delete members and change manager status. When
 * started with ACTION_SELECT_MEMBER (see selectChatMembers), it works as a picker instead, and a
 * confirmed pick calls GroupLogic.startTransfer. initView reads the intent and binds views,
 * initParam loads the group and schedules the first reload, and onCreate asks GroupMemberLogic for
 * fresh members behind a progress dialog. Handler messages, group-card callbacks and event-bus
 * events all lead back to refreshGroupMembers, which rebuilds the sorted list, letter bar,
 * navigation button and title. hiChat, gid, chatMembersList and isSelectMemberAction are shared by
 * all of these paths.
 */
package com.baidu.hi.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.GroupMemberListAdapter;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.db.GroupMemberDBUtil;
import com.baidu.hi.eapp.event.GetAllEmployeeFinishEvent;
import com.baidu.hi.eapp.logic.EappManager;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.GroupMember;
import com.baidu.hi.group.cache.GroupCard;
import com.baidu.hi.group.card2.GroupCardManager;
import com.baidu.hi.loader.DataLoader;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.GroupMemberLogic;
import com.baidu.hi.logic.PopupMenuManager;
import com.baidu.hi.menu.VCardMenuBuilder;
import com.baidu.hi.search.SearchListController;
import com.baidu.hi.utils.AssistantSettingListener;
import com.baidu.hi.utils.DelayTimer;
import com.baidu.hi.utils.IntentUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.widget.LetterSearchBar;
import com.baidu.hi.widget.NaviBar;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GroupMembers extends BaseActivity implements View.OnClickListener, GroupCardManager.GetCardsCallback, AssistantSettingListener {
    /**
     * The letter bar appears only when the list is strictly larger than this: 16 members show it,
     * 15 hide it.
     */
    private static final int NEED_SHOW_LETTERBAR_NUM = 15;
    private static final String TAG = "GroupMember";
    private static final String ACTION_SELECT_MEMBER = "ACTION_SELECT_MEMBER";
    /**
     * Passed to startForResult in startAddMembers; onActivityResult below ignores every result, so
     * nothing reads it back here.
     */
    public static final int REQUEST_CODE_ADD_MEMBERS = 16;
    /**
     * Load type handed to DataLoader in initNaviBarListener; loadData and loadFinish act only on
     * this value.
     */
    private static final int QUERY_GROUP_MANAGER_AUTH = 100;
    private ProgressDialog dialog;
    Context context;
    RelativeLayout mainPage;
    FrameLayout mainFrame;
    SearchListController searchListView;
    long gid;
    /**
     * Starts as a placeholder whose only set field is the id from initView. initParam replaces it
     * with findGroup's result and loadData with getGroup's result, and either may be null, so the
     * setup paths check it before use.
     */
    Group hiChat = new Group();
    ListView groupMember;
    GroupMemberListAdapter membersAdapter;
    /**
     * Assigned only inside the delayed reload and null until the first one runs; startAddMembers
     * and getGroupMembersId read it.
     */
    List<GroupMember> chatMembersList;
    private TextView searchTv;
    NaviBar naviBar;
    /**
     * Both counts are filled by initTitle from the stored group and shown as (online/total) after
     * the group name.
     */
    int memberCount = 0;
    int memberOnline = 0;
    LetterSearchBar letterSearchBar;
    /**
     * Id of the last long-pressed member; 0 means none. The delete option resets it to 0 after
     * launching its screen.
     */
    Long selectedMemberId = 0L;
    /**
     * Set by loadData; decides whether the more button shows when the group is restricted, and
     * whether the menu offers delete.
     */
    boolean isGroupManager;
    /**
     * True only when the intent action equals ACTION_SELECT_MEMBER. It filters the current user
     * out of the list, turns the forward button into Cancel, makes row taps pick a member instead
     * of opening a chat, and makes long presses do nothing.
     */
    boolean isSelectMemberAction = false;
    /**
     * Kept so the next refreshGroupMembers call can cancel a reload that is still waiting.
     */
    private DelayTimer lastRefreshTimer;
    private final MembersHandler groupMemberHandler = new MembersHandler(this);

    /**
     * Holds the activity only through a WeakReference, so queued messages do not keep a finished
     * activity reachable; messages that arrive after it is collected are dropped.
     */
    private static class MembersHandler extends Handler {
        final WeakReference<GroupMembers> members;

        MembersHandler(GroupMembers members) {
            this.members = new WeakReference<GroupMembers>(members);
        }

        @Override
        public void handleMessage(Message msg) {
            GroupMembers activity = members.get();
            if (activity != null) {
                LogUtil.i(TAG, "msg.what:" + msg.what);
                switch (msg.what) {
                    // These three codes share one branch that only schedules a reload and leaves
                    // the progress dialog as it is.
                    case 4113:
                    case 4114:
                    case 66045:
                        activity.refreshGroupMembers();

                        break;

                    case 4115:
                        LogUtil.i(TAG, "data::GROUP_MEMBER_FAILED");
                        activity.closeDialogAndAnimation();
                        ToastUtil.showToast(R.string.group_member_get_failed);
                        break;

                    // Unlike the reload-only codes, this one also closes the progress dialog
                    // opened by onCreate or buttonRefresh, and then asks for group cards, whose
                    // callback reloads the list again.
                    case 4121:
                        activity.refreshGroupMembers();
                        activity.closeDialogAndAnimation();
                        //从服务端获取群名片
                        activity.getGroupCards();
                        break;

                    // The screen closes only when the group id in the message equals this screen's
                    // gid; messages for other groups are just logged.
                    case 99: {
                        long gid = UIEvent.getInstance().getFriendId(msg);
                        if (gid == activity.gid) {
                            ToastUtil.showToast(R.string.chat_group_removed);
                            activity.finish();
                        }
                        LogUtil.i(TAG, "msg.arg1::" + msg.arg1 + ":gid::" + activity.hiChat.id);
                        break;
                    }

                    case 16409: {
                        long gid = UIEvent.getInstance().getFriendId(msg);
                        if (gid == activity.gid) {
                            activity.finish();
                        }
                        break;
                    }
                    // arg1 of 200 closes the screen; any other value leaves it open and shows a
                    // toast.
                    case 4126: {
                        if (msg.arg1 == 200) {
                            activity.finish();
                        } else {
                            ToastUtil.showToast(R.string.group_info_transfer_result);
                        }
                        break;
                    }
                    // Status codes 200, 401 and 402 each get their own toast; any other value
                    // falls through to the generic add failure toast.
                    case 66036:
                        switch (msg.arg1) {
                            case 200:
                                ToastUtil.showToast(R.string.group_add_manager_success);
                                break;
                            case 401:
                                ToastUtil.showToast(R.string.group_cancel_manager_no_permissions);
                                break;
                            case 402:
                                ToastUtil.showToast(R.string.group_manage_reach_limit);
                                break;
                            default:
                                ToastUtil.showToast(R.string.group_add_manager_failure);
                                break;
                        }
                        break;
                    // Same pattern for the cancel direction, with only 200 and 401 told apart.
                    case 66037:
                        if (msg.arg1 == 200) {
                            ToastUtil.showToast(R.string.group_cancel_manager_success);
                        } else if (msg.arg1 == 401) {
                            ToastUtil.showToast(R.string.group_cancel_manager_no_permissions);
                        } else {
                            ToastUtil.showToast(R.string.group_cancel_manager_failure);
                        }
                        break;

                    case 66039:
                        ToastUtil.showToast(R.string.group_manager_operation_timeout);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Only stores the value; the title is not redrawn here, and the next initTitle overwrites it
     * from the stored group.
     */
    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public void setNaviBarEnable(boolean enable) {
        naviBar.setForwardEnable(enable);
    }

    /**
     * For QUERY_GROUP_MANAGER_AUTH, reloads hiChat from GroupLogic and, when found, records
     * whether the current account is a manager of it. hiChat is replaced even when the lookup
     * returns null, and isGroupManager then keeps its old value.
     */
    @Override
    public void loadData(final int type) {
        switch (type) {
            case QUERY_GROUP_MANAGER_AUTH:
                hiChat = GroupLogic.getInstance().getGroup(gid);
                if (null != hiChat) {
                    isGroupManager = GroupMemberLogic.getInstance().isMemberManager(hiChat.id,
                            AccountManager.getInstance().getCurrentImid());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads hiChat and isGroupManager as loadData left them. In picker mode the forward button
     * becomes a visible Cancel. Otherwise the more button shows for managers, or for anyone when
     * the group is not restricted, and is hidden in every other case, including a null group.
     */
    @Override
    public void loadFinish(int type) {
        switch (type) {
            case QUERY_GROUP_MANAGER_AUTH:
                if (isSelectMemberAction) {
                    naviBar.setForwardVisibility(View.VISIBLE);
                    naviBar.setForwardTitle(getString(R.string.cancel));
                } else {
                    if (hiChat != null && (isGroupManager || !hiChat.isRestricted())) {
                        naviBar.setForwardImg(R.drawable.black_more_btn_selector);
                        naviBar.setForwardVisibility(View.VISIBLE);
                    } else {
                        naviBar.setForwardVisibility(View.GONE);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * context is assigned before super.onCreate, so anything that runs inside it already sees it
     * set. Registering on the event bus, paired with unregister in onDestroy, is what delivers
     * onGetAllEmployeeFinishEvent. If the member request cannot be sent, any showing dialog is
     * dismissed; otherwise the progress dialog stays until a handler message closes it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);
        HiApplication.getEventBus().register(this);
        if (hiChat != null) {
            GroupMemberLogic.getInstance().ensureGroupOwner(hiChat.id);
            if (!GroupMemberLogic.getInstance().requestGroupMembers(hiChat.id, 0, hiChat.lastUpdateId)) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            } else {
                openDialog();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HiApplication.getEventBus().unregister(this);
    }

    /**
     * gid is written into the placeholder hiChat so that code running before initParam sees the
     * right id. The adapter starts with no members, and the first reload fills it. The editable
     * search field is hidden and a tappable text view opens the search overlay instead.
     */
    @Override
    protected void initView(Context context) {
        gid = IntentUtil.getLongExtra(this, "group_id");
        this.hiChat.id = gid;

        if (getIntent() != null && StringUtils2.isNotNull(getIntent().getAction())) {
            isSelectMemberAction = getIntent().getAction().equals(ACTION_SELECT_MEMBER);
        }
        naviBar = (NaviBar) this.findViewById(R.id.navibar_layout);
        groupMember = (ListView) this.findViewById(R.id.groupMember_listView);

        this.findViewById(R.id.search_edit).setVisibility(View.GONE);
        searchTv = (TextView) this.findViewById(R.id.search_tv);
        searchTv.setVisibility(View.VISIBLE);

        groupMember.setHeaderDividersEnabled(true);
        membersAdapter = new GroupMemberListAdapter(context, null, isSelectMemberAction);
        groupMember.setAdapter(membersAdapter);

        letterSearchBar = (LetterSearchBar) this.findViewById(R.id.letter_search_bar);
        TextView overlay = (TextView) this.findViewById(R.id.letter_search_dialog);
        letterSearchBar.setTextView(overlay);
    }

    /**
     * In picker mode the title is fixed. Otherwise the generic title is set at once, and a
     * background task builds "name(online/total)" from the stored group, e.g. 3 online of 10 gives
     * the suffix "(3/10)". The title is replaced only when the stored group has a non-empty name.
     */
    void initTitle() {
        if (isSelectMemberAction) {
            naviBar.setTitle(getString(R.string.select_transfer_member));
        } else {
            naviBar.setTitle(getResources().getString(R.string.group_member_title_hint));
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    Group hiChat = GroupLogic.getInstance().getGroup(gid);
                    if (hiChat != null && !StringUtils2.isNull(hiChat.name)) {
                        memberCount = hiChat.memberCount;
                        memberOnline = GroupMemberDBUtil.getInstance().countOnlineMembers(hiChat.id);
                        String groupName = hiChat.name;
                        // If truncate throws, the exception is logged and groupName keeps the full
                        // name, so no ellipsis is added.
                        try {
                            groupName = ToastUtil.truncate(hiChat.name, 12, "");
                        } catch (Exception e) {
                            LogUtil.e(TAG, "", e);
                        }
                        // A length change is the only sign that truncate shortened the name, and
                        // that is when the ellipsis is appended.
                        if (groupName.length() != hiChat.name.length()) {
                            groupName = groupName + "…";
                        }
                        final String title = groupName
                                + String.format(Locale.getDefault(), "(%1$d/%2$d)", memberOnline, memberCount);
                        // The title is set through naviBar.post because this Runnable runs on
                        // TaskExecutor rather than directly on the view.
                        naviBar.post(new Runnable() {
                            @Override
                            public void run() {
                                naviBar.setTitle(title);
                            }
                        });
                    }
                }
            });

        }
    }

    /**
     * With a non-zero gid, hiChat is reloaded from GroupLogic. If that yields null, no title,
     * listener or reload is set up, and the list stays empty until a handler message or event
     * triggers a refresh.
     */
    @Override
    protected void initParam(Context context) {
        if (hiChat != null) {
            if (gid != 0) {
                LogUtil.i(TAG, "获取群成员::" + gid);
                this.hiChat = GroupLogic.getInstance().findGroup(gid);
            }

            if (hiChat != null) {
                LogUtil.i(TAG, "group::" + hiChat.toString());
                if (isSelectMemberAction) {
                    naviBar.setTitle(getString(R.string.select_transfer_member));
                } else {
                    if (!StringUtils2.isNull(hiChat.name)) {
                        initTitle();
                    } else {
                        naviBar.setTitle(getResources().getString(R.string.group_member_title_hint));
                    }
                }
                initNaviBarListener();
                refreshGroupMembers();
            }
        }
    }

    /**
     * Called from initParam and again after every reload, so the manager flag is queried again and
     * the forward listener replaced each time. The menu is rebuilt on each tap: managers get add
     * and delete, and other members get add only when the group is not restricted.
     */
    void initNaviBarListener() {
        DataLoader.getInstance().load(this, QUERY_GROUP_MANAGER_AUTH, this);
        naviBar.setForwardListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSelectMemberAction) {
                    setGroupMemberSelectResult(0);
                } else {
                    VCardMenuBuilder menuBuilder = new VCardMenuBuilder(context);
                    if (isGroupManager) {
                        menuBuilder.addGroupMember();
                        menuBuilder.deleteGroupMember();
                    } else {
                        if (!hiChat.isRestricted()) {
                            menuBuilder.addGroupMember();
                        }
                    }
                    // menuIds runs parallel to the titles, so the popup's clicked position maps
                    // straight back to a menu id.
                    final Integer[] menuIds = menuBuilder.getIds();
                    PopupMenuManager.getInstance().showPopupMenu(R.id.groupMember_frame_layout, v, GroupMembers.this,
                            menuBuilder.getTitles(), menuBuilder.getIconIds(), new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    int menuId = menuIds[position];
                                    switch (menuId) {
                                        // add member
                                        case 9:
                                            startAddMembers();
                                            break;
                                        // delete member
                                        case 10:
                                            IntentUtil.startActivity(context, GroupMemberSelectActivity.class, "group_id", gid,
                                                    "chat_intent_type", hiChat.type,
                                                    "group_member_select_start_from", "start_from_delete_member");
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            });
                }
            }
        });
    }

    /**
     * For a group with corpId above 0 while the account is not corp-authenticated, a confirm
     * dialog is shown whose right button starts authentication. Otherwise the member picker opens
     * for this chat with a cap of 50.
     */
    void startAddMembers() {
        if (!EappManager.getInstance().isCorpAuthed() && hiChat.corpId > 0) {
            DialogManager.getInstance().showConfirmDialog("", context.getString(R.string.group_add_member_no_authed),
                    context.getString(R.string.cancel), context.getString(R.string.verify_immediately),
                    new DialogManager.DialogCallback() {
                        @Override
                        public boolean leftLogic() {
                            return true;
                        }

                        @Override
                        public boolean rightLogic() {
                            EappManager.getInstance().startAuthenticate(context);
                            return true;
                        }
                    }, false);
        } else {
            IntentUtil.ChatLauncherBuilder chatBuilder =
                    new IntentUtil.ChatLauncherBuilder(this).setStartFrom("start_from_group_add_member").setChatId(gid);
            // The guard keeps getGroupMembersId from returning null or an empty array. With 8
            // loaded members, 8 ids are preselected and the first 8 are marked unselectable, so
            // existing members cannot be removed from the selection.
            if (chatMembersList != null && chatMembersList.size() > 0) {
                long[] oldGroupMembers = getGroupMembersId();
                chatBuilder.setSelectedMembers(oldGroupMembers).setUnselectableCount(oldGroupMembers.length);
            }
            chatBuilder.setMaxCount(50);
            chatBuilder.startForResult(REQUEST_CODE_ADD_MEMBERS);
        }
    }

    /**
     * Each call cancels the waiting timer and schedules a new one with a delay of 200, so a burst
     * of triggers yields a single reload. The reload reads this group's members, leaves out the
     * current user in picker mode, sorts them and then posts the view update.
     */
    void refreshGroupMembers() {
        if (lastRefreshTimer != null) {
            lastRefreshTimer.cancel();
        }
        lastRefreshTimer = new DelayTimer(new Runnable() {
            @Override
            public void run() {
                LogUtil.d(TAG, "GroupMembers::refreshGroupMembers");
                List<Long> needFilters = new ArrayList<Long>();
                if (isSelectMemberAction) {
                    needFilters.add(AccountManager.getInstance().getCurrentImid());
                }
                // The whole list is replaced before the UI post, and the adapter is handed this
                // same list object.
                chatMembersList =
                        GroupMemberLogic.getInstance().getMembersByIds(gid, needFilters);
                GroupMemberListAdapter.sortMembers(chatMembersList, isSelectMemberAction);
                final Runnable refreshView = new Runnable() {
                    @Override
                    public void run() {
                        membersAdapter.setMembers(chatMembersList);
                        membersAdapter.notifyDataSetChanged();
                        if (chatMembersList.size() > NEED_SHOW_LETTERBAR_NUM) {
                            letterSearchBar.setVisibility(View.VISIBLE);
                        } else {
                            letterSearchBar.setVisibility(View.GONE);
                        }
                        initNaviBarListener();
                        initTitle();
                    }
                };
                // View.post runs the adapter, letter bar, navigation bar and title updates on the
                // UI thread.
                groupMember.post(refreshView);
            }
        }, 200);
    }

    /**
     * Cards are requested only when the group is still in the local store. The group's
     * contactsVersion is passed along, and results arrive in onSuccess.
     */
    void getGroupCards() {
        if (hiChat != null) {
            Group localGroup = GroupLogic.getInstance().findGroup(hiChat.id);
            if (null != localGroup) {
                GroupCardManager.getInstance().requestCards(hiChat.id, hiChat.contactsVersion, this);
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.group_member_layout_main;
    }

    /**
     * The search controller is created on the first tap, anchored at the search box's top at that
     * moment, and reused for every later tap.
     */
    void onSearchGroupMemberClick() {
        mainPage = (RelativeLayout) this.findViewById(R.id.groupMember_mainLayout);
        mainFrame = (FrameLayout) findViewById(R.id.groupMember_frame_layout);

        RelativeLayout searchBox = (RelativeLayout) findViewById(R.id.search_box2);
        float top = searchBox.getTop();
        if (searchListView == null) {
            searchListView =
                    new SearchListController(this, mainFrame, mainPage, top, new SearchListController.SearchActionListener() {
                        @Override
                        public void onSearchTextChanged(String search) {
                            // Each text change runs the member search again, scoped to this gid
                            // and the picker flag, with results going to the controller's
                            // listener.
                            ContactLogic.getInstance().searchGroupMembers(search, gid, isSelectMemberAction,
                                    searchListView.getGlobalSearchListener(), false);
                        }

                        @Override
                        public void showAmEndProcessor() {
                        }

                        @Override
                        public void hideAmEndProcessor() {
                        }

                        @Override
                        public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
                            if (view == null) {
                                LogUtil.i("NullP", "View isNull");
                            } else {
                                View tag = view.findViewById(R.id.friend_head);
                                LogUtil.i("NullP", "View ?:" + tag);

                                // The member id comes from a tag on the row's avatar view. Tapping
                                // your own row does nothing, and in picker mode any other row is
                                // offered for selection.
                                long imId = (Long) tag.getTag(R.id.tag_imageview_id);
                                LogUtil.i("NullP", "USER ?:" + AccountManager.getInstance().getCurrentUser());
                                if (imId != AccountManager.getInstance().getCurrentImid()) {
                                    if (isSelectMemberAction) {
                                        setGroupMemberSelectResult(imId);
                                    } else {
                                        IntentUtil.startActivity(context, Chat.class, "chatUserImid", imId);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onItemLongClick2(AdapterView<?> adapterView, View view, int i, long l) {
                        }
                    });
        }
        searchListView.showSearchView(getString(R.string.group_member_search_hint));
        searchListView.setShowCancelButton(true);
    }

    @Override
    protected Handler initHandler() {
        return this.groupMemberHandler;
    }

    /**
     * Wires the search entry, row taps, long presses and the letter bar; the views must already be
     * bound by initView.
     */
    @Override
    protected void initListener(Context context) {
        searchTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearchGroupMemberClick();
            }
        });
        groupMember.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                if (view == null) {
                    LogUtil.i("NullP", "View isNull");
                } else {
                    View tag = view.findViewById(R.id.friend_head);
                    LogUtil.i("NullP", "View ?:" + tag);
                    if (tag != null) {
                        long imId = (Long) tag.getTag(R.id.tag_imageview_id);

                        LogUtil.i("NullP", "USER ?:" + AccountManager.getInstance().getCurrentUser());

                        // With no current user, every row counts as someone else's and is
                        // tappable.
                        if (AccountManager.getInstance().getCurrentUser() == null
                                || imId != AccountManager.getInstance().getCurrentImid()) {
                            if (isSelectMemberAction) {
                                setGroupMemberSelectResult(imId);
                            } else {
                                // Contacts of type 2 open the member profile; all other ids go to
                                // a chat.
                                if (ContactManager3.getInstance().isContactOfType(2, imId)) {
                                    GroupMemberLogic.getInstance().openMemberProfile(GroupMembers.this, imId);
                                } else {
                                    Activity activity;
                                     /*
                                     * 如果聊天界面和此界面在一个栈里面的话，那么直接finish掉聊天界面，新的聊天界面会重新启动
                                     */
                                    for (Activity activity2 : activities) {
                                        activity = activity2;
                                        if (activity instanceof Chat) {
                                            activity.finish();
                                        }
                                    }
                                    IntentUtil.startActivity(context, Chat.class, "chatUserImid", imId);
                                }
                            }
                        }
                    }
                }

            }
        });
        groupMember.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                           long id) {
                // The press is always reported as handled, even in picker mode where nothing is
                // shown.
                if (!isSelectMemberAction) {
                    GroupMember user = membersAdapter.getMembers().get(
                            position);
                    if (user != null) {
                        // orderTag serves as the member id here, as it does in getGroupMembersId.
                        selectedMemberId = user.orderTag;
                        if (AccountManager.getInstance().getCurrentUser() != null
                                && selectedMemberId != AccountManager.getInstance().getCurrentImid()) {
                            // sortFlag is compared as a rank between the current user's stored
                            // record and the pressed member.
                            int hisLevel = user.sortFlag;
                            long myUid = AccountManager.getInstance().getCurrentUser().imid;
                            GroupMember me =
                                    GroupMemberDBUtil.getInstance().findMember(gid, myUid);
                            GroupMember he =
                                    GroupMemberDBUtil.getInstance().findMember(gid, selectedMemberId);

                            String memberName = user.getShowName();
                            List<String> mList = new ArrayList<String>();
                            if (me != null) {
                                // only the owner may add or cancel managers
                                if (me.sortFlag == 2) {
                                    if (he.sortFlag == 1) {
                                        mList.add(getString(R.string.group_cancel_manager));
                                    } else {
                                        mList.add(getString(R.string.group_add_manager));
                                    }
                                }

                                // Delete is offered only when your rank is strictly higher: ranks
                                // 2 against 1 offer it, and equal ranks never do.
                                if (me.sortFlag > hisLevel) {
                                    mList.add(getString(R.string.group_member_delete));
                                }
                            }

                            // Newlines are flattened so the dialog title stays on one line.
                            memberName = memberName.trim().replace("\n", " ");
                            // With no permitted options, no dialog opens.
                            if (mList.size() > 0) {
                                String[] optionItems = mList.toArray(new String[]{});
                                // 打开选择界面
                                DialogManager.getInstance()
                                        .showListDialog(GroupMembers.this, memberName, optionItems, groupMemberOptionsClickListener);
                            }
                        }
                    }
                }

                return true;
            }
        });

        letterSearchBar.setOnTouchingLetterChangedListener(new LetterSearchBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String letter, int index) {
                // Returns -1 when the adapter has no section for that letter, and the list is then
                // left where it is.
                int position = membersAdapter.getPositionForSection(letter.charAt(0));
                if (position != -1) {
                    groupMember.setSelection(position);
                }
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return dispatchTouchProcess(ev);
    }

    @Override
    protected void checkFling(int direction) {
        if (direction == FLING_RIGHT) {
            this.finish();
        }
    }

    /**
     * A manual refresh runs only with a non-zero id while online. If the request is not sent, the
     * dialog closes at once; otherwise a handler message closes it.
     */
    public void buttonRefresh(View v) {
        if (hiChat != null && hiChat.id != 0 && HiApplication.isOnline()) {
            openDialog();
            if (!GroupMemberLogic.getInstance().requestGroupMembers(hiChat.id, 0, hiChat.lastUpdateId)) {
                closeDialogAndAnimation();
            }
        }
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * The chosen option is identified by comparing its text to string resources, so these labels
     * must match the ones the long-press handler adds.
     */
    final AdapterView.OnItemClickListener groupMemberOptionsClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (parent != null && parent.getAdapter() != null) {
                if (parent.getAdapter() instanceof BaseAdapter) {
                    BaseAdapter adapter = (BaseAdapter) parent.getAdapter();
                    if (adapter == null || adapter.getItem(position) == null) {
                        return;
                    }
                    String item = adapter.getItem(position).toString();
                    if (item.equals(getString(R.string.group_member_delete))) {
                        // Opens DeleteGroupMember with imId and gid, then clears the selection, so
                        // another delete needs a new long press.
                        if (selectedMemberId != 0) {
                            IntentUtil.startActivity(GroupMembers.this, DeleteGroupMember.class, "imId", selectedMemberId, "gid", gid);
                            selectedMemberId = 0L;
                        }
                    } else if (item.equals(getString(R.string.group_cancel_manager))) {
                        // Both manager actions need a connection and are skipped without feedback
                        // when offline; selectedMemberId is not cleared here.
                        if ((selectedMemberId != 0) && NetworkUtil.isConnected()) {
                            GroupMemberLogic.getInstance().requestMemberStatus(gid, selectedMemberId);
                        }
                    } else if (item.equals(getString(R.string.group_add_manager))) {
                        if ((selectedMemberId != 0) && NetworkUtil.isConnected()) {
                            GroupMemberLogic.getInstance().requestMemberDetail(gid, selectedMemberId);
                        }
                    }
                }
            }
        }
    };

    /**
     * Back while the search overlay is open is passed to the controller, which is marked closed;
     * the list is redrawn and the key counts as handled. Any other key, or Back with search
     * closed, goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isOk = false;
        if (mainPage != null && mainPage.isShown()) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (searchListView != null && searchListView.isSearchOpened()) {
                    searchListView.dispatchKey(event);
                    searchListView.setSearchOpened(false);
                    membersAdapter.notifyDataSetChanged();
                    isOk = true;
                }
            }
            if (!isOk) {
                isOk = super.onKeyDown(keyCode, event);
            }
        } else {
            isOk = super.onKeyDown(keyCode, event);
        }
        return isOk;
    }

    /**
     * The dialog is created once, then reused and shown again on each call; the user can cancel
     * it.
     */
    private void openDialog() {
        if (dialog == null) {
            String msg = this.getResources().getString(R.string.group_member_searching);
            dialog = new ProgressDialog(context, 3);
            dialog.setMessage(msg);
            dialog.setIndeterminate(true);
            dialog.setCancelable(true);
        }
        dialog.show();
    }

    void closeDialogAndAnimation() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * A null or empty card list causes no reload. Otherwise the reload is scheduled from the UI
     * thread.
     */
    @Override
    public void onSuccess(List<GroupCard> cards) {
        if (cards != null && !cards.isEmpty()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshGroupMembers();
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Opens this screen in picker mode for the given gid, as a new task.
     */
    public static void selectChatMembers(Activity activity, long gid) {
        Intent intent = new Intent(activity, GroupMembers.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("group_id", gid);
        intent.setAction(ACTION_SELECT_MEMBER);
        activity.startActivityForResult(intent, 0);
    }

    /**
     * A memberId of 0 (the Cancel button) or below just closes the screen. A positive id with a
     * stored member shows a confirm dialog naming them, falling back to the contact's display name
     * when the member has no name, with newlines removed. Confirming starts the transfer only when
     * connected; the handler's reply then closes the screen or shows a toast.
     */
    void setGroupMemberSelectResult(final long memberId) {
        if (memberId > 0) {

            GroupMember transferMember = GroupMemberDBUtil.getInstance().findMember(gid, memberId);
            Contact2 c = ContactManager3.getInstance().getContact(memberId);
            if (transferMember != null) {
                String memberName = transferMember.getShowName();
                if (memberName == null) {
                    if (c != null) {
                        memberName = c.getDisplayName();
                    }
                }
                if (memberName != null) {
                    memberName = memberName.replace("\n", "");
                }
                String msg = getString(R.string.corp_group_transfer_tip, memberName);

                DialogManager.getInstance().showConfirmDialog("", msg, getString(R.string.button_cancel),
                        getString(R.string.button_confirm), new DialogManager.DialogCallback() {
                            @Override
                            public boolean leftLogic() {
                                return true;
                            }

                            @Override
                            public boolean rightLogic() {
                                if (NetworkUtil.isConnected()) {
                                    GroupLogic.getInstance().startTransfer(gid, memberId);
                                }
                                return true;
                            }
                        });
            }
        } else {
            finish();
        }
    }

    /**
     * Returns null when no list is loaded yet; otherwise it copies each member's orderTag in list
     * order.
     */
    long[] getGroupMembersId() {
        long[] ids = null;
        if (chatMembersList != null) {
            ids = new long[chatMembersList.size()];
            int i = 0;
            for (GroupMember bean : chatMembersList) {
                ids[i] = bean.orderTag;
                i++;
            }
        }
        return ids;
    }

    /**
     * Any non-null event of this type schedules a reload, so newly loaded employee data reaches
     * the list.
     */
    @Subscribe
    public void onGetAllEmployeeFinishEvent(GetAllEmployeeFinishEvent event) {
        if (null != event) {
            refreshGroupMembers();
        }
    }
}
