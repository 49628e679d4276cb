/*
 * Shows a group's members and runs in one of two modes, picked by the
 * "group_member_select_start_from" extra: tapping a member opens that member's roaming messages,
 * or members are picked and then deleted from the group. initParam reads the group id and chat
 * type, asks GroupMemberLogic for the member list (with a progress dialog while the request is
 * pending) and builds the adapter. The adapter reports back through notifyAdapterDataSetChanged,
 * which refreshes mContactsSelectSort and the letter bar. In delete mode, picked members appear as
 * head views in a header container, and that container's child callbacks keep selectedIds and the
 * confirm button in step. Results from the network arrive as messages on the static handler.
 */
package com.baidu.hi.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.UiThread;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.adapter.GlobalSearchAdapter;
import com.baidu.hi.adapter.GroupMemberSelectAdapter;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.GroupMember;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.GroupMemberLogic;
import com.baidu.hi.msgsearch.ItemClickListener;
import com.baidu.hi.msgsearch.MembersRoamMsgActivity;
import com.baidu.hi.search.SearchListController;
import com.baidu.hi.ui.AdapterChangeListener;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.IntentUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.widget.ContactsSelectHeaderContainer;
import com.baidu.hi.widget.ContactsSelectHeaderWapper;
import com.baidu.hi.widget.HorizontalSmoothScrollView;
import com.baidu.hi.widget.LetterSearchBar;
import com.baidu.hi.widget.NaviBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 群成员选择页面
 */
public class GroupMemberSelectActivity extends BaseActivity implements ItemClickListener<GroupMember>, AdapterChangeListener, ContactsSelectHeaderContainer.ChildChangeListener {

    private static final String TAG = "GroupMemberSelectActivity";

    /**
     * Value of the start-from extra for the mode that opens a member's roaming messages on tap.
     */
    public static final String START_FROM_MEMBER_SEARCH = "start_from_member_search";

    /**
     * Value of the start-from extra for the mode that picks members and deletes them.
     */
    public static final String START_FROM_DELETE_MEMBER = "start_from_delete_member";

    /**
     * Most members that can be picked in one delete; isBeyond compares it with the size of
     * selectedIds.
     */
    private static final int DELETE_MEMBER_MAX_SIZE = 10;

    // 当成员总数不超过15时，不显示字母索引定位条
    private static final int NEED_SHOW_LETTERBAR_NUM = 15;
    /**
     * Returned from initHandler, so network and UI events for this screen end up in its
     * handleMessage.
     */
    private final GroupMemberSelectHandler mHandler = new GroupMemberSelectHandler(this);

    private NaviBar naviBar;
    private TextView searchTv;
    GroupMemberSelectAdapter memberAdapter;
    RecyclerView memberListView;
    private LetterSearchBar letterSearchBar;
    int chatType;
    long id;
    Context mContext;
    String startFrom;
    SearchListController searchListView;
    private RelativeLayout mainContainer;
    private ProgressDialog dialog;
    /**
     * The adapter's sorted entries. Row positions from taps index into this list, so it must be
     * replaced whenever the adapter re-sorts, as notifyAdapterDataSetChanged does.
     */
    List<ContactsSelectSort> mContactsSelectSort;
    private LinearLayout bottomLayout;
    private HorizontalSmoothScrollView contactsSelectScroll;
    ContactsSelectHeaderContainer contactsSelectHeaderContainer;
    private Button btnContactsSelect;
    /**
     * Friend ids of the picked heads that are not fixed. onChildAdded and onChildRemoved keep it
     * up to date, and this list, not the header views, is what gets sent to deleteMembers.
     */
    final List<Long> selectedIds = new ArrayList<>();
    private AlertDialog alert;
    /**
     * Set only when initMemberData actually starts a member request. Message 4121 reloads the
     * adapter only while it is set.
     */
    boolean isGetMemebr = false;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= 23) {
            setCustomizeNaviBar(R.id.navi_layout);
        }
        setStatusBarColor();
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_msg_search_members;
    }

    @Override
    protected void initView(Context context) {
        naviBar = (NaviBar) findViewById(R.id.navi_layout);
        // The real search field and cancel button are hidden. searchTv is shown as a tappable hint
        // that opens the search overlay through onSearchClick.
        findViewById(R.id.search_edit).setVisibility(View.GONE);
        findViewById(R.id.cancel_bt).setVisibility(View.GONE);
        searchTv = (TextView) findViewById(R.id.search_tv);
        searchTv.setVisibility(View.VISIBLE);
        searchTv.setText(R.string.group_msg_search_choose_hint);
        findViewById(R.id.search_edit);
        memberListView = (RecyclerView) findViewById(R.id.groupMember_listView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        memberListView.setLayoutManager(layoutManager);
        // All animation durations are zero, so selection toggles and reloads redraw rows at once.
        memberListView.getItemAnimator().setAddDuration(0);
        memberListView.getItemAnimator().setChangeDuration(0);
        memberListView.getItemAnimator().setMoveDuration(0);
        memberListView.getItemAnimator().setRemoveDuration(0);
        letterSearchBar = (LetterSearchBar) findViewById(R.id.letter_search_bar);
        TextView letterSearchDialog = (TextView) findViewById(R.id.letter_search_dialog);
        letterSearchBar.setTextView(letterSearchDialog);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
        contactsSelectScroll = (HorizontalSmoothScrollView) findViewById(R.id.contacts_select_scroll);
        contactsSelectHeaderContainer = (ContactsSelectHeaderContainer) findViewById(R.id.contacts_select_header_container);
        btnContactsSelect = (Button) findViewById(R.id.btn_contacts_select);
    }

    @Override
    protected void initParam(Context context) {
        mContext = this;
        chatType = IntentUtil.getIntExtra(this, "chat_intent_type", 0);
        id = IntentUtil.getLongExtra(this, "group_id");
        startFrom = IntentUtil.getStringExtra(this, "group_member_select_start_from");

        // Delete mode shows the bottom selection bar, and here the window resizes for the soft
        // keyboard. The other modes pan instead.
        if (START_FROM_DELETE_MEMBER.equals(startFrom)) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        // initMemberData uses memberListView, so initView must already have run.
        initMemberData();
        refreshView();
    }

    /**
     * 初始化页面
     */
    private void refreshView() {
        // startFrom must be non-null here, because a switch on a null String throws
        // NullPointerException. Any other value leaves the bottom bar and title as they are in the
        // layout.
        switch (startFrom) {
            case START_FROM_MEMBER_SEARCH:
                bottomLayout.setVisibility(View.GONE);
                naviBar.setTitle(getString(R.string.group_msg_search_choose_members));
                break;
            case START_FROM_DELETE_MEMBER:
                bottomLayout.setVisibility(View.VISIBLE);
                naviBar.setTitle(getString(R.string.group_member_delete_title));
                break;
            default:
                break;
        }
    }

    @Override
    protected Handler initHandler() {
        return mHandler;
    }

    @Override
    public void onItemClick(int position, GroupMember groupMember) {
        // Only the two known modes react to taps; any other startFrom value ignores them.
        switch (startFrom) {
            case START_FROM_MEMBER_SEARCH:
                startFromSearchClick(groupMember);
                break;
            case START_FROM_DELETE_MEMBER:
                startFromDeleteClick(position);
                break;
            default:
                break;
        }
    }

    private void startFromSearchClick(GroupMember groupMember) {
        Map<String, String> params = new HashMap<>();
        params.put("chat_from", "GroupMemberSelectActivity");
        params.put("chat_intent_chatId", String.valueOf(id));
        params.put("chat_intent_type", String.valueOf(chatType));
        // The member's orderTag is what is passed as the chat user id for the roaming message
        // screen.
        params.put("chatUserImid", String.valueOf(groupMember.orderTag));
        IntentUtil.startActivity(mContext, MembersRoamMsgActivity.class, params);
    }

    /**
     * Toggles the row at position in mContactsSelectSort. Unselecting removes the matching head
     * view. Selecting is refused when isBeyond reports the limit. selectedIds is not changed here:
     * this activity is the header container's child listener, so onChildAdded and onChildRemoved
     * update it.
     */
    private void startFromDeleteClick(int position) {
        ContactsSelectSort contactsSelectSort = mContactsSelectSort.get(position);
        if (contactsSelectSort.isSelected()) {
            contactsSelectSort.setSelected(false);
            View view = getHeaderWapperByFriendId(contactsSelectSort);
            if (view != null) {
                contactsSelectHeaderContainer.removeView(view);
            }
        } else {
            if (!isBeyond()) {
                contactsSelectSort.setSelected(true);
                addSelectedFriend(contactsSelectSort, position);
            }
        }
    }

    /**
     * Finds the head view whose entry has the same friend id by a linear scan, skipping children
     * that are not wrappers. Returns null when no head matches, which callers must handle.
     */
    View getHeaderWapperByFriendId(ContactsSelectSort contactsSelectSort) {
        View view = null;
        int childCount = contactsSelectHeaderContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = contactsSelectHeaderContainer.getChildAt(i);
            if (child instanceof ContactsSelectHeaderWapper) {
                ContactsSelectHeaderWapper wapper = (ContactsSelectHeaderWapper) child;
                if (wapper.getContactsSelectSort().getFriendId() == contactsSelectSort.getFriendId()) {
                    view = child;
                    break;
                }
            }
        }
        return view;
    }

    /**
     * Builds a square head view, chat_head pixels on each side with a px_15 left margin, loads the
     * avatar and appends it to the container. The stored position is read back in onChildRemoved
     * to unselect the list row.
     */
    void addSelectedFriend(ContactsSelectSort item, int position) {
        int height = getResources().getDimensionPixelSize(R.dimen.chat_head);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                height, height);
        lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.px_15);

        ContactsSelectHeaderWapper headWapper = new ContactsSelectHeaderWapper(this,
                contactsSelectHeaderContainer, true);
        headWapper.setLayoutParams(lp);

        // Sort type 4 loads an online head icon from the md5 alone; every other type loads a
        // friend avatar by md5 and friend id.
        if (item.getSortType() == 4) {
            ImageLoader.getInstance().loadOnlineHeadIcon(item.getHeadMd5(), headWapper);
        } else {
            ImageLoader.getInstance().loadFriendAvatar(item.getHeadMd5(), item.getFriendId(), headWapper);
        }
        headWapper.setPosition(position);
        headWapper.setContainer(contactsSelectHeaderContainer);
        headWapper.setContactsSelectSort(item);
        contactsSelectHeaderContainer.addView(headWapper);
        item.setSelected(true);
    }

    /**
     * Returns true, and shows a toast with the limit, only in delete mode once selectedIds already
     * holds DELETE_MEMBER_MAX_SIZE ids. For example, with 9 ids it returns false and a 10th member
     * can be picked; with 10 it returns true. In any other mode it is always false.
     */
    boolean isBeyond() {
        boolean isOutSize = false;
        if (startFrom.equalsIgnoreCase(START_FROM_DELETE_MEMBER)
                && selectedIds.size() >= DELETE_MEMBER_MAX_SIZE) {
            isOutSize = true;
            ToastUtil.showToast(getResources().getString(R.string.group_contacts_select_max_num,
                    DELETE_MEMBER_MAX_SIZE));
        }
        return isOutSize;
    }

    /**
     * Long presses are ignored in both modes.
     */
    @Override
    public void onItemLongClick(int i, GroupMember contactBean) {

    }

    @Override
    protected void initListener(Context context) {
        // Registers this activity so that adding or removing heads calls onChildAdded,
        // onChildRemoved and onChildNumChanged.
        contactsSelectHeaderContainer.setOnChildChangedNotify(this);
        naviBar.setForwardListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        searchTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearchClick();
            }
        });

        letterSearchBar.setOnTouchingLetterChangedListener(new LetterSearchBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String letter, int index) {
                // Looks up the first row for the touched letter by its first character; -1 means
                // no member is filed under it. scrollToPositionWithOffset with offset 0 then puts
                // that row at the top, instead of just scrolling it into view.
                int position = memberAdapter.getPositionForSection(letter.charAt(0));
                if (position != -1) {
                    memberListView.scrollToPosition(position);
                    LinearLayoutManager mLayoutManager =
                            (LinearLayoutManager) memberListView.getLayoutManager();
                    mLayoutManager.scrollToPositionWithOffset(position, 0);
                }
            }
        });

        btnContactsSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When offline, no request is sent. The button text and enabled state are only
                // refreshed from the current head count.
                if (!NetworkUtil.isConnected()) {
                    onChildNumChanged();
                    return;
                }
                if (startFrom.equalsIgnoreCase(START_FROM_DELETE_MEMBER)) {
                    ArrayList<ContactsSelectSort> friends = new ArrayList<>();
                    // Collects the picked entries in header order for the confirm text. The cast
                    // needs every child to be a ContactsSelectHeaderWapper, otherwise it throws
                    // ClassCastException.
                    int childCount = contactsSelectHeaderContainer.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        ContactsSelectHeaderWapper headWapper = (ContactsSelectHeaderWapper) contactsSelectHeaderContainer.getChildAt(i);
                        friends.add(headWapper.getContactsSelectSort());
                    }

                    // 去掉搜索结果中的高亮标签
                    for (ContactsSelectSort selectSort : friends) {
                        // Names from search results may carry <em> highlight tags, so
                        // "<em>ab</em>c" becomes "abc". The shared entry objects are edited in
                        // place, so the list shows the plain text afterwards too.
                        if (!TextUtils.isEmpty(selectSort.getDisplayName())) {
                            selectSort.setDisplayName(selectSort.getDisplayName()
                                    .replace("<em>", "")
                                    .replace("</em>", ""));
                        }
                        if (!TextUtils.isEmpty(selectSort.getBaiduId())) {
                            selectSort.setBaiduId(selectSort.getBaiduId()
                                    .replace("<em>", "")
                                    .replace("</em>", ""));
                        }
                    }

                    // The dialog text lists every head, but the request that follows uses
                    // selectedIds, which leaves out fixed entries.
                    processDeleteMembebrs(friends);
                }
            }
        });
    }

    /**
     * Builds the confirm text. Up to three names are joined with "、". With more, the first three
     * names are followed by a count tip: with 2 picks the text is "A、B", and with 5 it is "A、B、C"
     * plus the tip formatted with 5. Confirming sends the delete for selectedIds and shows a
     * progress alert. The result comes back as message 12322 or 12323.
     */
    void processDeleteMembebrs(ArrayList<ContactsSelectSort> contactsSelectSorts) {
        StringBuilder sb = new StringBuilder();
        if (contactsSelectSorts.size() <= 3) {
            for (int i = 0; i < contactsSelectSorts.size(); i++) {
                sb.append(contactsSelectSorts.get(i).getDisplayName());
                if (i != contactsSelectSorts.size() - 1) {
                    sb.append("、");
                }
            }
        } else {
            for (int i = 0; i < 3; i++) {
                if (i != 2) {
                    sb.append(contactsSelectSorts.get(i).getDisplayName()).append("、");
                } else {
                    sb.append(contactsSelectSorts.get(i).getDisplayName())
                            .append(getString(R.string.delete_group_member_content_num_tips, contactsSelectSorts.size()));
                }
            }
        }
        String content = getString(R.string.delete_group_member_content_multi, sb);
        DialogManager.getInstance().showConfirmDialog(null, content,
                getString(R.string.cancel), getString(R.string.ok),
                new DialogManager.DialogCallback() {
                    @Override
                    public boolean leftLogic() {
                        return true;
                    }

                    @Override
                    public boolean rightLogic() {
                        GroupMemberLogic.getInstance().deleteMembers(id, selectedIds);
                        showUploadingAlert();
                        return true;
                    }
                }, false);
    }

    /**
     * The alert can be cancelled with back but not by touching outside it. Cancelling closes the
     * whole page, while the delete request already sent is not withdrawn.
     */
    void showUploadingAlert() {
        alert = android.app.ProgressDialog.show(this, null, getString(R.string.delete_friend_loading));
        alert.setCancelable(true);
        alert.setCanceledOnTouchOutside(false);
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
    }

    /**
     * Shown when the delete fails with code 401. Either button closes the page.
     */
    void showDeleteMemberError() {
        DialogManager.getInstance().showAlertDialog("", getString(R.string.group_member_delete_no_permission),
                getString(R.string.transfer_to_hibox_ok), new DialogManager.DialogCallback() {
                    @Override
                    public boolean leftLogic() {
                        finish();
                        return true;
                    }

                    @Override
                    public boolean rightLogic() {
                        finish();
                        return true;
                    }
                }, false);
    }

    void cancelUploadingAlert() {
        // Setting alert to null makes later calls do nothing, even after the dialog has closed
        // itself.
        if (alert != null && alert.isShowing()) {
            alert.dismiss();
            alert = null;
        }
    }

    /**
     * 根据最新数据适配adapter
     */
    @Override
    public void notifyAdapterDataSetChanged(int lastSelectedItem, int notifyType) {
        // The second argument is used as a count against NEED_SHOW_LETTERBAR_NUM: 16 or more shows
        // the letter bar, and 15 or fewer hides it.
        if (notifyType > NEED_SHOW_LETTERBAR_NUM) {
            letterSearchBar.setVisibility(View.VISIBLE);
        } else {
            letterSearchBar.setVisibility(View.GONE);
        }
        mContactsSelectSort = memberAdapter.getSortedContacts();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // A back press while the search overlay is open closes the overlay instead of the page.
        // The list is then refreshed so that picks made in search show up, and the event is
        // consumed. mainContainer is only set by onSearchClick, so before any search this always
        // falls through.
        if (mainContainer != null && mainContainer.isShown() && keyCode == KeyEvent.KEYCODE_BACK
                && searchListView != null && searchListView.isSearchOpened()) {
            searchListView.dispatchKey(keyEvent);
            searchListView.setSearchOpened(false);
            memberAdapter.notifyDataSetChanged();
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    /**
     * 显示正在搜索加载框
     */
    @UiThread
    private void openDialog() {
        // The dialog is created once and reused on later calls.
        if (dialog == null) {
            final String strMessage = getResources().getString(R.string.group_msg_search_members_dialog);
            // The second argument is a dialog theme id.
            dialog = new ProgressDialog(mContext, 3);
            dialog.setMessage(strMessage);
            dialog.setIndeterminate(true);
            dialog.setCancelable(true);
            //可返回
        }

        dialog.show();
    }

    /**
     * 隐藏搜索加载框
     */
    void closeDialog() {
        // Does nothing if the dialog was never created or is already hidden.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * 点击搜索框打开搜索界面
     */
    void onSearchClick() {
        // The controller is created on the first tap and reused afterwards. It gets the current
        // top of search_box2 as its offset. mainContainer is assigned here, and
        // hideAmEndProcessor, showAmEndProcessor and onKeyDown rely on that.
        RelativeLayout rootView = (RelativeLayout) findViewById(R.id.msg_search_members_root);
        mainContainer = (RelativeLayout) findViewById(R.id.msg_search_members_container);
        RelativeLayout searchBox2 = (RelativeLayout) findViewById(R.id.search_box2);
        float offset = searchBox2.getTop();
        if (searchListView == null) {
            searchListView = new SearchListController(this, rootView,
                    mainContainer, offset, new SearchListController.SearchActionListener() {
                @Override
                public void onSearchTextChanged(String searchText) {
                    // Member search is started only for chat types 2 and 6; for other types,
                    // typing starts no search.
                    switch (chatType) {
                        case 2:
                        case 6:
                            ContactLogic.getInstance().searchGroupMembers(searchText, id, false,
                                    searchListView.getGlobalSearchListener(), false);
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onItemClick2(AdapterView<?> adapterView, View view, int i, long l) {
                    searchResultClick(view);
                }

                @Override
                public void onItemLongClick2(AdapterView<?> adapterView, View view, int i, long l) {
                }

                @Override
                public void showAmEndProcessor() {
                    // The container is resized only in delete mode, where the bottom bar is
                    // visible.
                    if (startFrom.equalsIgnoreCase(START_FROM_DELETE_MEMBER)) {
                        GroupMemberSelectActivity.this.showAmEndProcessor();
                    }
                }

                @Override
                public void hideAmEndProcessor() {
                    if (startFrom.equalsIgnoreCase(START_FROM_DELETE_MEMBER)) {
                        GroupMemberSelectActivity.this.hideAmEndProcessor();
                    }
                }
            });
        }
        searchListView.showSearchView(getString(R.string.group_msg_search_choose_hint));
        searchListView.setShowCancelButton(true);
        searchListView.setShowExtraInfo(true);
        if (START_FROM_DELETE_MEMBER.equals(startFrom)) {
            searchListView.setStaffListFullHeight(true);
        } else {
            searchListView.setStaffListFullHeight(false);
        }
    }

    /**
     * Resets mainContainer to full width with no layout rules, so it is no longer held above the
     * bottom bar.
     */
    void hideAmEndProcessor() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mainContainer.setLayoutParams(layoutParams);
    }

    /**
     * Keeps mainContainer between the top of the parent and bottom_layout, so the selection bar
     * stays visible below the search results.
     */
    void showAmEndProcessor() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ABOVE, R.id.bottom_layout);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mainContainer.setLayoutParams(layoutParams);
    }

    /**
     * 在搜索页点击后的回调
     */
    void searchResultClick(View view) {
        switch (startFrom) {
            case START_FROM_MEMBER_SEARCH:
                View imageView = view.findViewById(R.id.friend_head);
                LogUtil.i("NullP", "View ?:" + imageView);
                // The friend id is read from a tag on the result's friend_head view. Unboxing
                // throws if that view or the tag is missing.
                long friendId = (Long) imageView.getTag(R.id.tag_imageview_id);
                Map<String, String> params = new HashMap<>();
                params.put("chat_from", "GroupMemberSelectActivity");
                params.put("chat_intent_chatId", String.valueOf(id));
                params.put("chat_intent_type", String.valueOf(chatType));
                params.put("chatUserImid", String.valueOf(friendId));
                IntentUtil.startActivity(mContext, MembersRoamMsgActivity.class, params);
                break;
            case START_FROM_DELETE_MEMBER:
                processDeleteSearchClick(view);
                break;
            default:
                break;
        }
    }

    /**
     * Picks a member from a search result by the id in the row's GlobalSearchAdapter.ItemHolder.
     * Unlike a list tap, this never unselects. The limit is checked first, so at 10 picks even an
     * unpickable member gets the limit toast. An id that is not in mContactsSelectSort is silently
     * ignored.
     */
    private void processDeleteSearchClick(View view) {
        GlobalSearchAdapter.ItemHolder holder = (GlobalSearchAdapter.ItemHolder) view.getTag();
        long friendId = holder.id;
        if (!isBeyond()) {
            ContactsSelectSort tempSort = null;
            int size = mContactsSelectSort.size();
            int i;
            for (i = 0; i < size; i++) {
                if (mContactsSelectSort.get(i).getFriendId() == friendId) {
                    tempSort = mContactsSelectSort.get(i);
                    break;
                }
            }

            if (tempSort != null) {
                // Entries marked as not selectable get a toast and stay unpicked.
                if (!tempSort.isSelectable()) {
                    ToastUtil.showToast(getString(R.string.contacts_select_can_not_choose));
                    return;
                }

                // A member who is already picked gets a toast naming them and is not added twice.
                if (selectedIds.contains(friendId)) {
                    ToastUtil.showToast(String.format(getString(R.string.contacts_select_contain_current_friend),
                            tempSort.getDisplayName()));
                    return;
                }

                // i still holds the matching row index after the loop breaks. It is used both for
                // the head's stored position and to redraw that row.
                tempSort.setSelected(true);
                addSelectedFriend(tempSort, i);
                memberAdapter.notifyItemChanged(i);
            }
        }
    }

    //初始化成员数据
    private void initMemberData() {
        // findGroup must return a group for this id, since its lastUpdateId is read directly. When
        // requestGroupMembers reports that a request was sent, the dialog is shown and isGetMemebr
        // marks that a reload is due on message 4121.
        Group group = GroupLogic.getInstance().findGroup(id);
        if (GroupMemberLogic.getInstance().requestGroupMembers(id, 0, group.lastUpdateId)) {
            isGetMemebr = true;
            openDialog();
        }
        // The list stays empty until the adapter reports its sorted data through
        // notifyAdapterDataSetChanged.
        mContactsSelectSort = new ArrayList<>();
        if (memberAdapter == null) {
            memberAdapter = new GroupMemberSelectAdapter(mContext, id, startFrom, this);
            memberAdapter.reload();
            memberAdapter.setNotifier(this);
            memberListView.setAdapter(memberAdapter);
        } else {
            memberAdapter.reload();
        }
    }

    /**
     * Scrolls the header strip to its full width, which is the right end where new heads are
     * appended.
     */
    @Override
    public void onChildAdded() {
        int totalWidth = contactsSelectHeaderContainer.getWidth();
        int x = totalWidth;
        int y = 0;
        contactsSelectScroll.slowSmoothScrollTo(x, y);
    }

    /**
     * Fixed entries are shown as heads but are not put in selectedIds. So they neither count
     * toward the limit nor get sent for deletion.
     */
    @Override
    public void onChildAdded(View child) {
        ContactsSelectHeaderWapper childContact = (ContactsSelectHeaderWapper) child;
        ContactsSelectSort sort = childContact.getContactsSelectSort();
        if (!sort.isFixed()) {
            selectedIds.add(sort.getFriendId());
        }
    }

    /**
     * The button label counts every head, including fixed ones, and the button is disabled when
     * there are none.
     */
    @Override
    public void onChildNumChanged() {
        int childCount = contactsSelectHeaderContainer.getChildCount();
        btnContactsSelect.setText(String.format(getResources().getString(R.string.contacts_select_complete), childCount));
        if (childCount > 0) {
            btnContactsSelect.setEnabled(true);
        } else {
            btnContactsSelect.setEnabled(false);
        }
    }

    /**
     * Undoes a pick when its head leaves the container: the entry is marked unselected, its id is
     * dropped from selectedIds, and the adapter row at the head's stored position is unselected.
     */
    @Override
    public void onChildRemoved(View child) {
        ContactsSelectHeaderWapper contact = (ContactsSelectHeaderWapper) child;
        ContactsSelectSort sort = contact.getContactsSelectSort();
        sort.setSelected(false);
        selectedIds.remove(sort.getFriendId());
        memberAdapter.deselectItem(contact.getPosition());
    }

    /**
     * Holds the activity only weakly, so queued messages do not keep a finished screen alive.
     * Messages that arrive after the activity is gone are dropped.
     */
    private static class GroupMemberSelectHandler extends Handler {
        final WeakReference<GroupMemberSelectActivity> activityRef;

        GroupMemberSelectHandler(GroupMemberSelectActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            GroupMemberSelectActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case 99:
                        // 当前群已被移除
                        long groupId = UIEvent.getInstance().getFriendId(msg);
                        // The removal event can be for any group, so the page closes only when the
                        // id matches this one.
                        if (groupId == activity.id) {
                            ToastUtil.showToast(R.string.chat_group_removed);
                            activity.finish();
                        }
                        LogUtil.i(TAG, "msg.arg1::" + msg.arg1 + ":gid::" + activity.id);
                        break;
                    case 4115:
                        // 获取群成员失败
                        LogUtil.i(TAG, "data::GROUP_MEMBER_FAILED");
                        // On failure the dialog closes and the list keeps whatever the adapter
                        // already held.
                        activity.closeDialog();
                        ToastUtil.showToast(R.string.group_member_get_failed);
                        break;
                    case 4121:
                        // 群成员请求完成
                        activity.closeDialog();
                        // Reloads only if this screen started the request, and clears the flag so
                        // a repeated 4121 does not reload again.
                        if (activity.isGetMemebr) {
                            activity.memberAdapter.reload();
                            activity.isGetMemebr = false;
                        }
                        break;
                    case 12322:
                        // 删除群成员成功
                        ToastUtil.showToast(R.string.group_member_delete_success);
                        // The progress alert is dismissed before finishing, so its cancel listener
                        // does not also run.
                        activity.cancelUploadingAlert();
                        activity.finish();
                        break;
                    case 12323:
                        // 删除群成员失败，arg1 为错误码
                        activity.cancelUploadingAlert();
                        int result = msg.arg1;
                        // Code 401 keeps the page open until the permission dialog is dismissed.
                        // Code 457 and every other code close the page at once, each with its own
                        // toast.
                        if (result == 401) {
                            activity.showDeleteMemberError();
                            return;
                        } else if (result == 457) {
                            ToastUtil.showToast(R.string.group_member_delete_repeat);
                            activity.finish();
                            return;
                        }
                        ToastUtil.showToast(R.string.group_member_delete_failed);
                        activity.finish();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
