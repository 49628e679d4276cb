/*
 * Runs a screen for picking up to nine share targets at once. It shows a checkable conversation
 * list, a search overlay, and a bottom bar of selected avatar heads whose child count drives the
 * confirm button. Taps in the list or in search results add a head view to that bar, and the bar's
 * add and remove callbacks keep selectedIds (a map from type to an id list) and the adapter's
 * checked flags in step. Some row types open another picker instead; these pass the current
 * selection along and register a callback that appends this screen to the activity array before
 * handing results to the earlier SelectActivity. initView must run before initParam, and initParam
 * before initListView, because each reads views or fields the previous one set.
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
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.ConversationListAdapter;
import com.baidu.hi.adapter.GlobalSearchAdapter;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.eapp.db.PublicAccountDBUtil;
import com.baidu.hi.eapp.event.AuthedChangeEvent;
import com.baidu.hi.eapp.logic.AppNotifyLogic;
import com.baidu.hi.eapp.logic.EappManager;
import com.baidu.hi.db.ConversationManager;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.SelectParameters;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.entity.ContactItem;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.logic.ShareLogic;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.logic.GlobalSearchLogic;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.search.SearchListController;
import com.baidu.hi.share.EmptyShareContentEvent;
import com.baidu.hi.share.SelectCallback;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.IntentUtil;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.SerializableIdList;
import com.baidu.hi.utils.MultiSelectHelper;
import com.baidu.hi.utils.KickOutUtil;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.widget.ContactsSelectHeaderContainer;
import com.baidu.hi.widget.ContactsSelectHeaderWapper;
import com.baidu.hi.widget.HorizontalSmoothScrollView;
import com.baidu.hi.widget.NaviBar;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The activity is also the ChildChangeListener of its own selection bar. select and removeSelect
 * are called only from the bar's onChildAdded and onChildRemoved callbacks, so the bar's views are
 * what drive selectedIds.
 */
@SuppressLint("InflateParams")
public class ShareMultiTargetSelect extends SelectActivity implements ContactsSelectHeaderContainer.ChildChangeListener {

    /**
     * Both the list tap path and the search result path compare the bar's child count against this
     * value with >=, so with nine heads shown a tenth target is refused with an alert.
     */
    public static final int MEMBER_MAX_NUM = 9;

    private static final String TAG = "ShareMultiTargetSelect";
    private RelativeLayout relativeLayout;
    private LinearLayout linearLayout;
    private RelativeLayout searchBox;
    private NaviBar navibarLayout;
    private TextView tvContactSearch;
    /**
     * Built on the first startSearch call and then reused. It stays null until then, which is why
     * onBackPressed and onAuthedChangeEvent check it first.
     */
    SearchListController searchListView;

    private HorizontalSmoothScrollView contacts_select_scroll;
    ContactsSelectHeaderContainer contacts_select_header_container;
    private Button btn_contacts_select;

    /**
     * Created in initListView. Every selection change also flips its per-row checked flags through
     * selectById, and then redraws it.
     */
    ConversationListAdapter conversationListAdapter;

    /**
     * The earlier picker screen that receives the final result. initParam takes it from
     * getSecondActivity, and the confirm button reads it again. While it is null, confirm sends
     * nothing and cancel only closes this screen.
     */
    SelectActivity selectActivity;
    SelectParameters mSelectParameters;

    /**
     * Cancel sends a null id map, so the earlier screen is told to finish without any selection;
     * KickOutUtil is reset before this screen closes.
     */
    private final View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (ShareMultiTargetSelect.this.selectActivity != null) {
                ShareMultiTargetSelect.this.selectActivity.onSelectFinish(new SelectActivity[]
                        {ShareMultiTargetSelect.this}, null);
            }

            KickOutUtil.reset();
            ShareMultiTargetSelect.this.finish();

        }
    };

    /**
     * Current selection keyed by conversation type. The avatar loading below treats 1 as a
     * contact, 2 as a group, 6 as a topic and 7 as a public account. Each list holds uids or gids
     * with no repeats, and a type whose list empties is removed, so size() counts only types that
     * have at least one id.
     */
    final SparseArray<List<Long>> selectedIds = new SparseArray<>();

    /**
     * Preselection read from the intent in initParam. It is given to the adapter once in
     * initListView and is cleared after the bar is rebuilt from it.
     */
    SparseArray<List<Long>> bottomSelectedIds = new SparseArray<>();

    /**
     * Holds the activity only weakly, so a message still queued after the screen is gone does not
     * keep it in memory.
     */
    private static class ActivityHandler extends Handler{
        private final WeakReference<ShareMultiTargetSelect> activityRef;

        ActivityHandler(ShareMultiTargetSelect activity){
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            // A collected activity means the message is dropped silently.
            final ShareMultiTargetSelect activity = activityRef.get();
            if(activity != null){
                activity.handleMessage(msg);
            }
        }
    }

    /**
     * The single handler instance, returned to the base class through initHandler.
     */
    private final Handler handler = new ActivityHandler(this);

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeBackEnable(false);
        // Registers the @Subscribe methods at the end of this class; onDestroy unregisters them.
        HiApplication.getEventBus().register(this);

        // initListView reads mSelectParameters and bottomSelectedIds, so it has to come after
        // initParam has filled them.
        initListView();

        // Without a title in the parameters, the navigation bar keeps whatever title the layout
        // gives it.
        if (mSelectParameters.getTitle() != null) {
            navibarLayout.setTitle(mSelectParameters.getTitle());
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        setStatusBarColor();
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only logs how many types are selected; this class writes nothing of selectedIds into any
        // bundle.
        LogUtil.d(TAG, "ShareMultiTargetSelect :: onDestroy" + selectedIds.size());
        HiApplication.getEventBus().unregister(this);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        LogUtil.d(TAG, "ShareMultiTargetSelect :: onSaveInstanceState" + selectedIds.size());
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        LogUtil.d(TAG, "ShareMultiTargetSelect :: onRestoreInstanceState" + selectedIds.size());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.share_target_select;
    }

    @Override
    protected void initView(final Context context) {
        // The editable search field is hidden and a plain text view is shown in its place; tapping
        // that view opens the search overlay in startSearch.
        navibarLayout = (NaviBar) findViewById(R.id.navibar_layout);
        findViewById(R.id.search_edit).setVisibility(View.GONE);
        tvContactSearch = (TextView) findViewById(R.id.search_tv);
        tvContactSearch.setVisibility(View.VISIBLE);
        searchBox = (RelativeLayout) findViewById(R.id.search_box);
        // The navigation bar's forward slot becomes the cancel button wired to cancelListener.
        navibarLayout.setForwardTitle(getResources().getString(R.string.forward_cancel));
        navibarLayout.setForwardVisibility(View.VISIBLE);
        navibarLayout.setForwardListener(cancelListener);

        // The bottom layout holds the scrolling head bar and the confirm button.
        LinearLayout mYMactivity = (LinearLayout) findViewById(R.id.bottom_layout);
        mYMactivity.setVisibility(View.VISIBLE);

        contacts_select_scroll = (HorizontalSmoothScrollView) findViewById(
                R.id.contacts_select_scroll);
        contacts_select_header_container = (ContactsSelectHeaderContainer) findViewById(
                R.id.contacts_select_header_container);

        btn_contacts_select = (Button) findViewById(R.id.btn_contacts_select);
        // Sets the confirm label and its disabled state for the starting bar before any head
        // exists.
        onChildNumChanged();
    }

    /**
     * Reads btn_contacts_select, so initView must already have run.
     */
    @Override
    protected void initParam(final Context context) {
        final String currentLanguage = PreferenceUtil.getCurrentLanguage();
        //如果是非中文
        if (!currentLanguage.equals("zh")) {
            ViewGroup.LayoutParams layoutParams = btn_contacts_select.getLayoutParams();
            layoutParams.width = ToastUtil.dip2px(105.0F);
            btn_contacts_select.setLayoutParams(layoutParams);
        }

        final Bundle bundle = getIntent().getExtras();
        // Parameters and preselection are taken only when the "parameters" extra is present;
        // otherwise both fields keep their defaults.
        if ((bundle != null) && (bundle.getParcelable("parameters") != null)) {
            mSelectParameters = bundle.getParcelable("parameters");

            // Preselection under the same key this screen writes when it opens another picker from
            // the list.
            Object ob = bundle.get("multi_select_id_key");
            if (ob != null) {
                bottomSelectedIds = (SparseArray<List<Long>>) ob;
            }
        }
        // The result target is fixed here once; the confirm handler looks it up again so that a
        // later change is picked up.
        final BaseBridgeActivity secondActivity = getSecondActivity();
        if (secondActivity != null) {
            selectActivity = (SelectActivity) secondActivity;
        }

    }

    public SelectActivity getSelectActivity() {
        return selectActivity;
    }

    public SelectParameters getmSelectParameters() {
        return mSelectParameters;
    }

    /**
     * select cache 添加一条选中记录
     */
    private void select(long imid, int type) {
        // Lists are CopyOnWriteArrayList, and an id already present is not added twice. Example:
        // calling select(42, 2) twice leaves selectedIds.get(2) as [42].
        LogUtil.i(TAG, "ShareMultiTargetSelect::select imid->" + imid + "type->" + type);
        List<Long> list = selectedIds.get(type);
        if (null == list) {
            list = new CopyOnWriteArrayList<>();
        }
        if (!list.contains(imid)) {
            list.add(imid);
        }
        // After an add the list is never empty, so this path always stores the list under its
        // type.
        if (0 != list.size()) {
            selectedIds.put(type, list);
        } else {
            selectedIds.remove(type);
        }
    }

    /**
     * select cache 移除一条选中记录
     */
    private void removeSelect(long imid, int type) {
        // An id not in the list leaves it unchanged. Removing the last id drops the type key
        // entirely, keeping the no-empty-list rule of selectedIds.
        LogUtil.i(TAG, "ShareMultiTargetSelect::select removeSelect->" + imid + "type->" + type);
        List<Long> list = selectedIds.get(type);
        if (null == list) {
            list = new CopyOnWriteArrayList<>();
        }

        // Boxing to Long makes this a remove-by-value, not a remove-by-index.
        list.remove(Long.valueOf(imid));
        if (0 != list.size()) {
            selectedIds.put(type, list);
        } else {
            selectedIds.remove(type);
        }
    }

    /**
    * 初始化底部选中区域
    */
    void updateBottomContainer(SparseArray<List<Long>> bottomIds) {
        // Walks every type key and every id under it; an empty map does nothing.
        for (int i = 0; i < bottomIds.size(); i++) {
            List<Long> ids = bottomIds.valueAt(i);
            for (long id : ids) {
                // The name becomes the avatar key of the ContactItem fallback. Types other than 1,
                // 2, 6 and 7 keep the empty string.
                String name = "";
                switch (bottomIds.keyAt(i)) {
                    case 1:
                        Contact2 contact2 = ContactManager3.getInstance().getContact(id);
                        name = contact2 != null ? contact2.getHead() : "";
                        break;
                    case 2:
                    case 6:
                        Group group = GroupLogic.getInstance().getGroupFromDb(id);
                        name = Group.normalizeAvatarPath(group.head);
                        break;
                    case 7:
                        PublicAccount publicAccount = PublicAccountDBUtil.getInstance().findById(id);
                        name = publicAccount != null ? publicAccount.getHead() : "";
                        break;
                    default:
                        break;
                }
                // The adapter row is checked by id first, then the list is redrawn. This happens
                // once per id.
                conversationListAdapter.selectById(id, true);
                conversationListAdapter.notifyDataSetChanged();
                // The conversation is looked up by both id and type, so a contact and a group that
                // share a number are kept apart.
                Conversation con = ConversationManager.getInstance().findConversation(id, bottomIds.keyAt(i));
                if (con != null) {
                    con.setSelected(true);
                    // -1 marks a head that was not added by tapping a list row.
                    addSelectedFriend(con, -1);
                } else {
                    // With no conversation on record, a bare ContactItem carries the id, type and
                    // avatar key into the bar instead.
                    ContactItem contactItem = new ContactItem(id, bottomIds.keyAt(i), name);
                    contactItem.setSelected(true);
                    addSelectedFriend(contactItem, -1);
                }
            }
        }
    }

    /**
     * Scrolls as far right as the bar allows, so the newest head, added at the end, stays in view.
     */
    @Override
    public void onChildAdded() {
        contacts_select_scroll.slowSmoothScrollTo(contacts_select_header_container.getWidth(), 0);
    }

    @Override
    public void onChildNumChanged() {
        // The label is formatted with the head count; for example, three heads put 3 into
        // contacts_select_complete. A count of zero disables confirm.
        final int childCount = contacts_select_header_container.getChildCount();
        btn_contacts_select.setText(
                String.format(getResources().getString(R.string.contacts_select_complete),
                        childCount));
        if (childCount > 0) {
            btn_contacts_select.setEnabled(true);
        } else {
            btn_contacts_select.setEnabled(false);
        }
    }

    /**
     * Undoes a selection when a head leaves the bar, whether the head carries a Conversation or
     * only a ContactItem.
     */
    @Override
    public void onChildRemoved(final View child) {
        if (child instanceof ContactsSelectHeaderWapper) {
            final ContactsSelectHeaderWapper header = (ContactsSelectHeaderWapper) child;
            Conversation con = header.getConversation();

            long operateId;
            // A head built from a search result may have no conversation yet. Unchecking it in the
            // adapter returns the matching row's Conversation if the list has one, and that is
            // attached so the normal path below applies.
            if (null == con) {
                ContactItem contactItem = header.getShareContactsSelectSort();
                if (contactItem != null) {
                    contactItem.setSelected(false);
                    con = conversationListAdapter.selectById(contactItem.getImId(), contactItem.isSelected());
                    if (con != null) {
                        header.setConversation(con);
                    }
                }
            }

            // Groups (2) and topics (6) are keyed by gid; public accounts (7) and every other type
            // are keyed by the opposite uid. This is the same rule used by onChildAdded and the
            // list tap handler.
            if (null != con) {
                if (con.getType() == 7) {
                    operateId = con.getOppositeUid();
                } else {
                    if (con.getType() == 2) {
                        operateId = con.getGid();
                    } else if (con.getType() == 6) {
                        operateId = con.getGid();
                    } else {
                        operateId = con.getOppositeUid();
                    }
                }
                removeSelect(operateId, con.getType());
                con.setSelected(false);
                this.conversationListAdapter.selectById(operateId, false);
                // Passes null where initListView passed the preselection map, then redraws with
                // the row flags set above.
                conversationListAdapter.setSelectedIds(null);
                conversationListAdapter.notifyDataSetChanged();
            } else {
                // Without any conversation, only selectedIds is updated, using the ContactItem's
                // own id and type.
                ContactItem contactItem = header.getShareContactsSelectSort();
                if (null != contactItem) {
                    removeSelect(contactItem.getImId(), contactItem.getType());
                }
            }
        }
    }

    /**
     * Mirror of onChildRemoved: it records the new head in selectedIds and checks its adapter row.
     */
    @Override
    public void onChildAdded(final View child) {
        if (child instanceof ContactsSelectHeaderWapper) {
            final ContactsSelectHeaderWapper header = (ContactsSelectHeaderWapper) child;

            long operateId;
            Conversation con = header.getConversation();
            // For a head built from a ContactItem, the Conversation is looked up by id and type
            // and attached when found, so later lookups by type and gid work.
            if (null == con) {
                ContactItem contactItem = header.getShareContactsSelectSort();
                if (contactItem != null) {
                    contactItem.setSelected(true);
                    con = ConversationManager.getInstance().findConversation(contactItem.getImId(), contactItem.getType());
                    if (con != null) {
                        header.setConversation(con);
                    }
                    // For a contact (type 1) with a positive id outside the company, while the
                    // enterprise features are on, staff details are fetched in the background.
                    if (EappManager.getInstance().isEappEnabled() && contactItem.getType() == 1
                            && contactItem.getImId() > 0
                            && !EappManager.getInstance().isInCorp(contactItem.getImId())) {
                        AppNotifyLogic.getInstance().fetchStaffInfo(contactItem.getImId());
                    }
                }
            }

            // Same id rule as in onChildRemoved: gid for types 2 and 6, the opposite uid
            // otherwise.
            if (null != con) {
                if (con.getType() == 7) {
                    operateId = con.getOppositeUid();
                } else {
                    if (con.getType() == 2) {
                        operateId = con.getGid();
                    } else if (con.getType() == 6) {
                        operateId = con.getGid();
                    } else {
                        operateId = con.getOppositeUid();
                    }
                }

                select(operateId, con.getType());

                con.setSelected(true);
                this.conversationListAdapter.selectById(operateId, true);
                conversationListAdapter.setSelectedIds(null);
                conversationListAdapter.notifyDataSetChanged();
            } else {
                ContactItem contactItem = header.getShareContactsSelectSort();
                if (null != contactItem) {
                    final Conversation c =
                            ConversationManager.getInstance().findConversation(contactItem.getImId(), contactItem.getType());
                    if (null != c) {
                        header.setConversation(c);
                    }
                    select(contactItem.getImId(), contactItem.getType());
                }
            }
        }
    }

    /**
     * Only one message code is acted on, and it just reloads the adapter; any other code is
     * ignored.
     */
    void handleMessage(final Message msg) {
        switch (msg.what) {
            case 4122:
                if (conversationListAdapter != null) {
                    conversationListAdapter.refresh();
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
    protected void initListener(final Context context) {
        // 搜索
        tvContactSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View arg0) {
                startSearch();
            }
        });
        // The navigation back arrow takes the same path as the hardware back key.
        navibarLayout.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Makes this activity receive the bar's add, remove and count callbacks.
        contacts_select_header_container.setOnChildChangedNotify(this);

        btn_contacts_select.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Only choice type 1 sends anything on confirm; for any other choice type the
                // button does nothing.
                if (mSelectParameters.getChoiceType() == 1) {
                    BaseBridgeActivity secondActivity = BaseBridgeActivity.getSecondActivity();
                    if (secondActivity != null) {
                        selectActivity = (SelectActivity) secondActivity;
                    }

                    if (selectActivity != null) {

                        // When the earlier screen has no select callback, ShareLogic installs one
                        // on it first, so onSelectFinish has something to deliver to.
                        if (selectActivity.getSelectCallback() == null) {
                            ShareLogic.getInstance().setVCardCallback(selectActivity);
                        }

                        // Passes the live selectedIds field along with this screen, so the
                        // receiver can close it.
                        selectActivity.onSelectFinish(new SelectActivity[]
                                {ShareMultiTargetSelect.this},
                                selectedIds);
                    }
                }
            }
        });
    }

    /**
     * Overridden with an empty body, so a fling in any direction triggers nothing here.
     */
    @Override
    protected void checkFling(final int direction) {
    }

    @Override
    public void onBackPressed() {
        // relativeLayout is set only by startSearch. While it is null, or while its layout_root
        // child cannot be found, back means finish selecting; otherwise back only closes the
        // search overlay.
        if ((relativeLayout == null) || (relativeLayout.findViewById(R.id.layout_root) == null)) {
            if ((mSelectParameters.getChoiceType() == 1)
                    && (selectActivity != null)) {

                // The selection is stored through MultiSelectHelper before the earlier screen is
                // told to finish; the finish itself passes null ids.
                MultiSelectHelper.saveSelected(selectedIds, true);

                if (selectActivity.getSelectCallback() == null) {
                    ShareLogic.getInstance().setVCardCallback(selectActivity);
                }
                selectActivity.onSelectFinish(new SelectActivity[]
                        {ShareMultiTargetSelect.this},
                        null);
            }
        } else if (searchListView != null) {
            // Leaves the selection and this screen as they are.
            searchListView.hideSearchView();
        }
    }

    void startSearch() {
        // The controller is built once and reused on later searches. The view opens with the hint
        // and staff search every time; the parameters choose the other scopes.
        relativeLayout = (RelativeLayout) findViewById(R.id.root_layout);
        linearLayout = (LinearLayout) findViewById(R.id.content_layout);
        // The search box's top offset tells the controller where the overlay begins.
        float otherTop2 = searchBox.getTop();
        if (searchListView == null) {
            searchListView = new SearchListController(this, relativeLayout, linearLayout, otherTop2,
                    new SearchListController.SearchActionListener() {

                        @Override
                        public void onSearchTextChanged(final String txt) {
                            // Each text change starts a search limited by the same parameters as
                            // the list; results flow back through the controller's own listener.
                            ContactLogic.getInstance()
                                    .searchWithParameters(mSelectParameters, txt, searchListView.getGlobalSearchListener(), false);
                        }

                        @Override
                        public void onItemClick2(final AdapterView<?> arg0, final View arg1,
                                final int arg2, final long arg3) {
                            // Result rows keep their data in the view tag; a row without a tag is
                            // ignored.
                            GlobalSearchAdapter.ItemHolder holder = (GlobalSearchAdapter.ItemHolder) arg1.getTag();
                            if (holder != null) {
                                long id = -1;
                                int type;
                                String name = "";
                                if (holder.avatar != null) {
                                    name = holder.avatar;
                                }

                                // The row's kind picks the conversation type: friends and staff
                                // become 1 and public accounts 7, while groups read their type
                                // from the item data. Any other kind leaves id at -1, which
                                // returns below.
                                if (java.util.Objects.equals(holder.type, "friends")) {
                                    type = 1;
                                    id = holder.id;
                                } else if (java.util.Objects
                                        .equals(holder.type, "groups")) {
                                    String value = GlobalSearchLogic
                                            .getValueOrEmpty(holder.itemData, "type");
                                    type = Integer.parseInt(value);
                                    id = holder.id;
                                } else if (holder.type.equals("staffs")) {
                                    type = 1;
                                    id = holder.id;
                                } else if (java.util.Objects
                                        .equals(holder.type, "public")) {
                                    type = 7;
                                    id = holder.id;
                                } else {
                                    type = -1;
                                }

                                // Choosing oneself is refused with a toast.
                                if (id == AccountManager.getInstance().getCurrentImid()) {
                                    Toast.makeText(ShareMultiTargetSelect.this, R.string.self_selected,
                                            Toast.LENGTH_LONG).show();
                                    return;
                                }

                                // An id of 0 gets the bdstaff_search_nobind toast instead of a
                                // selection.
                                if (id == 0) {
                                    Toast.makeText(ShareMultiTargetSelect.this,
                                            R.string.bdstaff_search_nobind, Toast.LENGTH_LONG)
                                            .show();
                                    return;
                                }

                                if (id == -1) {
                                    return;
                                }

                                String baiduId = null;
                                String nickname = null;
                                boolean isStaff = false;
                                // Staff rows also carry an account id and a display name, which go
                                // into the temporary contact and pick the online-avatar loader.
                                if (holder instanceof GlobalSearchAdapter.StaffHolder) {
                                    isStaff = true;
                                    GlobalSearchAdapter.StaffHolder staffHolder = (GlobalSearchAdapter.StaffHolder) holder;
                                    baiduId = staffHolder.baiduId;
                                    nickname = staffHolder.name;
                                }

                                // A temporary contact is registered before the head is built, so
                                // that later lookups of this id can find a contact.
                                ContactManager3.getInstance().addTempContact(id, baiduId, name, nickname);

                                ContactItem contactItem = new ContactItem(id, type, name);

                                // 判断群发不能超过9个用户
                                int currentContentCount = contacts_select_header_container
                                        .getChildCount();
                                // Unlike the list tap, this check has no exception for an already
                                // selected target, so at nine heads even a duplicate pick shows
                                // the limit alert.
                                if (currentContentCount >= MEMBER_MAX_NUM) {
                                    DialogManager.getInstance().showAlertDialog(null,
                                            getString(R.string.share_multi_conf_max_members_tips),
                                            getString(R.string.button_iknow), null, false);
                                    MultiSelectHelper.tipShownCount++;
                                    return;
                                }

                                // Looks the target up in the bar first; a head already present
                                // there gives the "already contains" toast instead of a second
                                // head.
                                View headerWapperView = getHeaderWapperByOppositeUid(id, type);
                                if (null == headerWapperView) {
                                    int position = getPositionByFriendId(id, type);
                                    // A match in the conversation list is added as that row's
                                    // Conversation, so the list row is checked too. Otherwise
                                    // (position -1) a bare ContactItem is added.
                                    if (position > 0) {
                                        Object obj =
                                                conversationListAdapter.getItem(position);
                                        Conversation c = (Conversation) obj;
                                        c.setSelected(true);
                                        addSelectedFriend(c, position);
                                    } else {
                                        addSelectedFriend(contactItem, position, isStaff);
                                    }
                                } else {
                                    String toastContent = String.format(
                                            getResources().getString(
                                                    R.string.contacts_select_contain_current_friend),
                                            "");
                                    Toast.makeText(getApplication(), toastContent,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        }

                        @Override
                        public void onItemLongClick2(final AdapterView<?> arg0, final View arg1,
                                final int arg2, final long arg3) {

                        }

                        @Override
                        public void showAmEndProcessor() {
                            // Lets the controller resize the content area through the two layout
                            // methods below.
                            ShareMultiTargetSelect.this.showAmEndProcessor();
                        }

                        @Override
                        public void hideAmEndProcessor() {
                            ShareMultiTargetSelect.this.hideAmEndProcessor();
                        }
                    });
        }
        // Shown with the search hint each time, with staff search switched on.
        searchListView.showSearchView(getString(R.string.hint_search_btn));
        searchListView.setStaffSearchEnabled(true);
    }

    void showAmEndProcessor() {
        // Stretches the content area from the top down to just above the bottom bar, so the bar
        // stays visible.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ABOVE, R.id.bottom_layout);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        linearLayout.setLayoutParams(params);
    }

    @SuppressLint("ClickableViewAccessibility")
    void hideAmEndProcessor() {
        // New params with no rules, so the content area loses the above-bottom-bar rule set by
        // showAmEndProcessor.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(params);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Only the first press of the back key is routed to onBackPressed and reported as handled;
        // repeats and other keys go to the base class.
        boolean hasConsumed = false;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
            hasConsumed = true;
        } else {
            hasConsumed = super.onKeyDown(keyCode, event);
        }
        return hasConsumed;
    }

    private void initListView() {
        final ListView listView = (ListView) findViewById(R.id.lv_conversation);

        // The adapter receives the list view and the select parameters, which must already be set
        // by initParam.
        conversationListAdapter = new ConversationListAdapter(this, listView, mSelectParameters);
        if (mSelectParameters.getMode() == 1) {
            conversationListAdapter.setCheckable(true);
        } else {
            conversationListAdapter.setCheckable(true);
        }

        // The preselection is applied only when there is one. The adapter gets the id map plus an
        // object whose finish() rebuilds the bar from it and then empties it, so this rebuild
        // happens at most once per map.
        if (bottomSelectedIds.size() > 0) {
            conversationListAdapter.setSelectedIds(bottomSelectedIds);
            conversationListAdapter.setActivity(new BaseActivity2() {
                @Override
                public void finish() {
                    updateBottomContainer(bottomSelectedIds);
                    bottomSelectedIds.clear();
                }
            });
        }

        listView.setAdapter(conversationListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view,
                    final int position, final long id) {
                LogUtil.i(TAG, "ShareMultiTargetSelect::initListView::onItemClick position->" + position);
                long operateId;

                // Row types 1 and 4 do nothing when tapped.
                if (conversationListAdapter
                        .getItemViewType(position) == 1
                        || conversationListAdapter
                        .getItemViewType(position) == 4) {
                    return;
                }

                if (conversationListAdapter
                        .getItemViewType(position) == 7) {
                    // Type 7 opens a group-creation chat picker (limited to 50 members) and first
                    // leaves a callback for its result.
                    ShareMultiTargetSelect.this.setSelectCallback(new SelectCallback<Long>() {
                        @Override
                        public int describeContents() {
                            return 0;
                        }

                        @Override
                        public void writeToParcel(Parcel dest, int flags) {

                        }

                        @Override
                        public void onSelectFinish(Activity[] originalActivities,
                                SparseArray<List<Long>> selectedIds) {
                            // A null activity array counts as empty. Example: an incoming array of
                            // two activities becomes three, with this screen last, so the receiver
                            // can close the whole chain.
                            Activity[] activities = originalActivities;
                            if (activities == null) {
                                activities = new Activity[0];
                            }

                            Activity[] activities2 = new Activity[activities.length + 1];
                            System.arraycopy(activities, 0, activities2, 0, activities2.length - 1);
                            activities2[activities2.length - 1] = ShareMultiTargetSelect.this;

                            if (selectActivity != null) {
                                if (selectActivity.getSelectCallback() == null) {
                                    ShareLogic.getInstance().setVCardCallback(selectActivity);
                                }

                                ShareMultiTargetSelect.this.selectActivity
                                        .onSelectFinish(activities2, selectedIds);
                            }
                        }
                    });

                    (new IntentUtil.ChatLauncherBuilder(ShareMultiTargetSelect.this))
                            .setStartFrom("start_from_forward_create_group")
                            .setChatType(1)
                            .setMaxCount(50)
                            .launch();
                } else if (conversationListAdapter
                        .getItemViewType(position) == 0) {
                    // Type 0 opens the employee picker with the current selection, when there is
                    // one, under multi_select_id_key. This screen then finishes.
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    if (selectedIds.size() > 0) {
                        SerializableIdList<Long> sLongArr =
                                new SerializableIdList<>(selectedIds.size());
                        sLongArr.setData(selectedIds);
                        bundle.putSerializable("multi_select_id_key", sLongArr);
                    }
                    intent.putExtras(bundle);

                    intent.setClass(ShareMultiTargetSelect.this,
                            ShareMultiTargetNewConversationForEmployee.class);
                    intent.putExtra("parameters", mSelectParameters);

                    // Same forwarding callback as for type 7: this screen is appended and the
                    // result goes to selectActivity.
                    ShareMultiTargetSelect.this.setSelectCallback(new SelectCallback<Long>() {
                        @Override
                        public int describeContents() {
                            return 0;
                        }

                        @Override
                        public void writeToParcel(Parcel dest, int flags) {
                        }

                        @Override
                        public void onSelectFinish(Activity[] originalActivities,
                                SparseArray<List<Long>> selectedIds) {
                            Activity[] activities = originalActivities;
                            if (activities == null) {
                                activities = new Activity[0];
                            }

                            Activity[] activities2 = new Activity[activities.length + 1];
                            System.arraycopy(activities, 0, activities2, 0, activities2.length - 1);
                            activities2[activities2.length - 1] = ShareMultiTargetSelect.this;

                            if (selectActivity != null) {
                                if (selectActivity.getSelectCallback() == null) {
                                    ShareLogic.getInstance().setVCardCallback(selectActivity);
                                }

                                selectActivity.onSelectFinish(activities2, selectedIds);
                            }
                        }
                    });
                    // The next screen is started before this one finishes, and the callback set
                    // just above is registered on this screen.
                    startActivity(intent);
                    finish();
                } else if (conversationListAdapter
                        .getItemViewType(position) == 3
                        || conversationListAdapter
                        .getItemViewType(position) == 6) {

                    // Types 3 and 6 open another picker with the parameters and the current
                    // selection.
                    Intent intent = new Intent(ShareMultiTargetSelect.this,
                            ShareMultiTargetNewSelectActivity.class);
                    intent.putExtra("parameters", mSelectParameters);
                    Bundle bundle = new Bundle();
                    if (selectedIds.size() > 0) {
                        SerializableIdList<Long> sLongArr =
                                new SerializableIdList<>(selectedIds.size());
                        sLongArr.setData(selectedIds);
                        bundle.putSerializable("multi_select_id_key", sLongArr);
                    }
                    intent.putExtras(bundle);

                    // Only type 3 carries forward_to_app_from.
                    if (conversationListAdapter.getItemViewType(position) == 3) {
                        // 已打开的页面中有 Share 时为 2，否则为 3
                        int forwardFrom = 3;
                        for (BaseBridgeActivity activity : activities) {
                            if (activity instanceof Share) {
                                forwardFrom = 2;
                                break;
                            }
                        }
                        intent.putExtra("forward_to_app_from", forwardFrom);
                    }

                    ShareMultiTargetSelect.this.setSelectCallback(new SelectCallback<Long>() {
                        @Override
                        public int describeContents() {
                            return 0;
                        }

                        @Override
                        public void writeToParcel(Parcel dest, int flags) {

                        }

                        @Override
                        public void onSelectFinish(Activity[] originalActivities,
                                SparseArray<List<Long>> selectedIds) {
                            Activity[] activities = originalActivities;
                            if (activities == null) {
                                activities = new Activity[0];
                            }

                            Activity[] activities2 = new Activity[activities.length + 1];
                            System.arraycopy(activities, 0, activities2, 0, activities2.length - 1);
                            activities2[activities2.length - 1] = ShareMultiTargetSelect.this;

                            if (selectActivity != null) {
                                if (selectActivity.getSelectCallback() == null) {
                                    ShareLogic.getInstance().setVCardCallback(selectActivity);
                                }

                                selectActivity.onSelectFinish(activities2, selectedIds);
                            }
                        }
                    });

                    // After the new picker starts, type 6 also closes this screen, while type 3
                    // keeps it in the back stack.
                    startActivity(intent);
                    if (conversationListAdapter.getItemViewType(position) == 6) {
                        finish();
                    }
                } else {
                    final ConversationListAdapter.ItemTag holder = (ConversationListAdapter.ItemTag) view.getTag();
                    if (holder != null) {
                        // Same id rule as the bar callbacks, read from the row tag: gid for types
                        // 2 and 6, the plain id otherwise.
                        if (holder.type == 7) {
                            operateId = holder.id;
                        } else {
                            if (holder.type == 2) {
                                operateId = holder.gid;
                            } else if (holder.type == 6) {
                                operateId = holder.gid;
                            } else {
                                operateId = holder.id;
                            }
                        }

                        final Conversation e =
                                (Conversation) conversationListAdapter.getItem(position);
                        // 判断群发不能超过9个用户
                        int currentContentCount = contacts_select_header_container
                                .getChildCount();
                        // Deselecting is still allowed at the limit. Example: with nine heads,
                        // tapping a checked row removes it, while tapping an unchecked row shows
                        // the alert and counts it in tipShownCount.
                        if (currentContentCount >= MEMBER_MAX_NUM && !e.isSelected()) {
                            DialogManager.getInstance().showAlertDialog(null,
                                    getString(R.string.share_multi_conf_max_members_tips),
                                    getString(R.string.button_iknow), null, false);
                            MultiSelectHelper.tipShownCount++;
                            return;
                        }

                        // A checked row is unchecked by removing its head from the bar, whose
                        // remove callback updates selectedIds. If no head matches, the row stays
                        // checked.
                        if (e.isSelected()) {

                            View headerWapperView =
                                    getHeaderWapperByOppositeUid(operateId, holder.type);
                            if (null != headerWapperView) {
                                contacts_select_header_container.removeView(headerWapperView);
                                e.setSelected(false);
                            }
                        } else {
                            e.setSelected(true);
                            // Adding the head also marks the conversation selected; the bar's add
                            // callback then records the id.
                            addSelectedFriend(e, position);
                        }

                        // Redraws the tapped row's checkbox state.
                        conversationListAdapter.updateChecked(position);
                    }
                }
            }
        });
    }

    /**
     * 按 uid 或 gid 查找会话列表中的位置，未找到时返回 -1
     */
    int getPositionByFriendId(long operateId, int type) {
        // Starts at index 1, so row 0 is never matched; callers treat any result above 0 as a hit.
        int position = -1;
        int conversationListAdapterCount = conversationListAdapter.getCount();
        for (int i = 1; i < conversationListAdapterCount; i++) {
            // Groups and topics match on gid alone. Any other type must match both the opposite
            // uid and the type.
            if (type == 6 || type == 2) {
                if (((Conversation) conversationListAdapter.getItem(i)).getGid() == operateId) {
                    position = i;
                    break;
                }
            } else {
                if (((Conversation) conversationListAdapter.getItem(i)).getOppositeUid() == operateId
                        && ((Conversation) conversationListAdapter.getItem(i)).getType() == type) {
                    position = i;
                    break;
                }
            }
        }

        return position;
    }

    /**
     * 在已选区域中查找对应 uid 或 gid 的头像视图，未找到时返回 null
     */
    View getHeaderWapperByOppositeUid(long operateId, int type) {
        // Every child of the bar is cast to ContactsSelectHeaderWapper, so only such heads may be
        // added to it.
        View wapperViwe = null;
        int count = contacts_select_header_container.getChildCount();
        for (int i = 0; i < count; i++) {
            View tempViwe = contacts_select_header_container.getChildAt(i);
            if (((ContactsSelectHeaderWapper) tempViwe).getConversation() != null) {
                if (((ContactsSelectHeaderWapper) tempViwe).getConversation().getType() == type) {
                    // A head with a conversation matches when the types agree and either its
                    // opposite uid or its gid equals the id.
                    if (((ContactsSelectHeaderWapper) tempViwe).getConversation()
                            .getOppositeUid() == operateId
                            || ((ContactsSelectHeaderWapper) tempViwe).getConversation()
                            .getGid() == operateId) {
                        wapperViwe = tempViwe;
                        break;
                    }
                }
            } else {
                // A head holding only a ContactItem matches on the id alone, whatever its type.
                if (((ContactsSelectHeaderWapper) tempViwe).getShareContactsSelectSort() != null) {
                    if (((ContactsSelectHeaderWapper) tempViwe)
                            .getShareContactsSelectSort().getImId() == operateId) {
                        wapperViwe = tempViwe;
                        break;
                    }
                }
            }
        }

        return wapperViwe;
    }

    /**
     * Builds a head for a non-staff ContactItem.
     */
    private void addSelectedFriend(final ContactItem contactItem, final int position) {
        addSelectedFriend(contactItem, position, false);
    }

    void addSelectedFriend(final ContactItem contactItem, final int position, final boolean isStaff) {

        final ContactsSelectHeaderWapper wapper =
                new ContactsSelectHeaderWapper(ShareMultiTargetSelect.this,
                        contacts_select_header_container, true);

        // Each head is a square of dimension hw_1, with a left margin of px_15 from the previous
        // head.
        int size = getResources().getDimensionPixelSize(R.dimen.hw_1);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.px_15);
        wapper.setLayoutParams(params);

        final int contactItemType = contactItem.getType();
        final long imId = contactItem.getImId();
        final String contactItemName = contactItem.getHead();
        // The avatar loader follows the type: a public account icon for 7, a group avatar for 2, a
        // topic avatar for 6 and a person avatar for the rest. Staff use the online head icon,
        // with the item's head value as the key.
        if (contactItemType == 7) {
            PublicAccount publicAccount = PublicAccountDBUtil.getInstance().findById(imId);
            ImageLoader.getInstance().loadPublicHeadIconDefault(publicAccount != null ? publicAccount.getHead() : null, wapper);
        } else if (contactItemType == 2) {
            Group group = GroupLogic.getInstance().getGroup(imId);
            ImageLoader.getInstance().loadGroupAvatar(Group.normalizeAvatarPath(group.head), group.getDisplayName(), imId, wapper);
        } else if (contactItemType == 6) {
            Group group = GroupLogic.getInstance().getGroup(imId);
            ImageLoader.getInstance().loadTopicAvatar(Group.normalizeAvatarPath(group.head), imId, wapper);
        } else {
            if (isStaff) {
                ImageLoader.getInstance().loadOnlineHeadIcon(contactItemName, wapper);
            } else {
                ImageLoader.getInstance().loadFriendAvatar(contactItemName, imId, wapper);
            }
        }
        // The head keeps the source list position (-1 when not from a tap) and its container, and
        // addView puts it into the bar.
        wapper.setPosition(position);
        wapper.setContainer(contacts_select_header_container);
        wapper.setShareContactsSelectSort(contactItem);
        contacts_select_header_container.addView(wapper);
        // Marked selected after the head is added; selectedIds itself is updated in the bar's
        // onChildAdded, not here.
        contactItem.setSelected(true);
    }

    void addSelectedFriend(final Conversation conversation, final int position) {
        final ContactsSelectHeaderWapper wapper =
                new ContactsSelectHeaderWapper(ShareMultiTargetSelect.this,
                        contacts_select_header_container, true);
        int size = getResources().getDimensionPixelSize(R.dimen.hw_1);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.px_15);
        wapper.setLayoutParams(params);
        // Same type-to-avatar choice as the ContactItem version, but group and topic avatars use
        // the conversation's gid.
        if (conversation.getType() == 7) {
            PublicAccount publicAccount = PublicAccountDBUtil.getInstance().findById(conversation.getOppositeUid());
            ImageLoader.getInstance().loadPublicHeadIconDefault(publicAccount != null ? publicAccount.getHead() : null, wapper);
        } else if (conversation.getType() == 2) {
            final long conversionGid = conversation.getGid();
            Group group = GroupLogic.getInstance().getGroup(conversionGid);
            ImageLoader.getInstance().loadGroupAvatar(Group.normalizeAvatarPath(group.head), group.getDisplayName(), conversation.getGid(), wapper);
        } else if (conversation.getType() == 6) {
            final long conversionGid = conversation.getGid();
            Group group = GroupLogic.getInstance().getGroup(conversionGid);
            ImageLoader.getInstance().loadTopicAvatar(Group.normalizeAvatarPath(group.head), conversation.getGid(), wapper);
        } else {
            // A contact conversation with no head hash falls back to the avatar stored on the
            // contact; if that contact is also missing, null is passed.
            if (StringUtils2.isNull(conversation.getHeadMd5())
                    && conversation.getType() == 1) {
                Contact2 contact = ContactManager3.getInstance().getContact(conversation.getOppositeUid());
                ImageLoader.getInstance().loadFriendAvatar(contact != null ? contact.getHead() : null, conversation.getOppositeUid(), wapper);
            } else {
                ImageLoader.getInstance().loadFriendAvatar(conversation.getHeadMd5(), conversation.getOppositeUid(), wapper);
            }
        }
        wapper.setPosition(position);
        wapper.setContainer(contacts_select_header_container);
        // Attaching the conversation lets the bar callbacks and getHeaderWapperByOppositeUid match
        // this head by uid, gid and type.
        wapper.setConversation(conversation);
        contacts_select_header_container.addView(wapper);
        conversation.setSelected(true);
    }

    @Subscribe
    public void onAuthedChangeEvent(AuthedChangeEvent event) {
        // When the event arrives after the search controller exists, the staff search runs again.
        if (event != null && searchListView != null) {
            searchListView.searchStaff();
        }
    }

    @Subscribe
    public void onEmptyShareContent(EmptyShareContentEvent event) {
        // An empty error message closes the screen without a toast.
        if (!TextUtils.isEmpty(event.getErrorMsg())) {
            Toast.makeText(this, event.getErrorMsg(), Toast.LENGTH_SHORT).show();
        }
        // Leaves through the base class's orignalFinish instead of this class's finish path.
        super.orignalFinish();
    }
}
