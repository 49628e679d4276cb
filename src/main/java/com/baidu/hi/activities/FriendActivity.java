/*
 * Shows the user's contacts on two swipeable pages: on the left, an expandable list of teams and
 * friends with a pinned group header, and on the right, a letter-indexed contact list topped by a
 * follow-list fragment. The two center buttons of the NaviBar switch pages, and the page open at
 * destroy time is saved and restored shortly after the next start. Messages reach handleMessage
 * through the weakly held FriendHandler and make the adapters reload. The adapters report back
 * through notifyAdapterDataSetChanged, which toggles the empty views, the loading spinner and the
 * letter bar. initFriendView and initContactsSortView rely on the views that initView creates.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.TeamAndFriendListAdapter;
import com.baidu.hi.adapter.ContactsSelectSortAdapter;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.ContactsSelectGroupLogic;
import com.baidu.hi.logic.FollowManager;
import com.baidu.hi.ui.AdapterChangeListener;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.IntentUtil;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.PinyinComparator;
import com.baidu.hi.utils.CharacterParser;
import com.baidu.hi.widget.LetterSearchBar;
import com.baidu.hi.widget.NaviBar;
import com.baidu.hi.widget.PageContainer;
import com.baidu.hi.widget.PinnedExpandableListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * 类描述：好友联系人页面显示
 */
public class FriendActivity extends BaseActivity implements AdapterChangeListener, PageContainer.PageChangeListener,
        ContactsSelectSortAdapter.ItemDeleteListener {
    /**
     * The letter bar appears only when the right list has more than this many rows, so 16 rows
     * show it and 15 hide it.
     */
    private static final int NEED_SHOW_LETTERBAR_NUM = 15;
    /**
     * Child indexes inside scrollViews, also used as snap targets: the left center button maps to
     * 0 and the right one to 1.
     */
    private static final int PAGE_SUB_LEFT = 0;
    private static final int PAGE_SUB_RIGHT = 1;
    private static final String TAG = "FriendActivity";
    private CharacterParser characterParser;
    TeamAndFriendListAdapter friendAdapter;
    private LinearLayout leftEmptyView;
    private LetterSearchBar letterSearchBar;
    private TextView letterSearchDialog;
    ListView mContactList;
    LinearLayout mContactsContainer;
    FrameLayout mContactsIndexContainer;
    ContactsSelectSortAdapter mContactsSelectAdapter;
    private RelativeLayout mContentLoading;
    NaviBar naviBar;
    private PinyinComparator pinyinComparator;
    private View rightEmptyView;
    PageContainer scrollViews;
    PinnedExpandableListView teamAndFriendList;
    /**
     * Created during field initialisation and returned from initHandler, so every handled message
     * is routed back here through a weak reference.
     */
    private final Handler friendHandler = new FriendHandler(this);

    @SuppressLint("InflateParams")
    @Override
    protected void initView(Context context) {
        naviBar = (NaviBar) findViewById(R.id.navibar_layout);
        scrollViews = (PageContainer) findViewById(R.id.scrollviews);
        LayoutInflater inflater = getLayoutInflater();
        // Each page is inflated without a parent and then added at its fixed index; the left page
        // is added first, before index 1 is used.
        mContactsContainer = (LinearLayout) inflater.inflate(R.layout.contact_friend_group_container, null);
        leftEmptyView = (LinearLayout) mContactsContainer.findViewById(R.id.no_contact);
        mContentLoading = (RelativeLayout) mContactsContainer.findViewById(R.id.content_loading);
        scrollViews.addView(mContactsContainer, PAGE_SUB_LEFT);

        mContactsIndexContainer = (FrameLayout) inflater.inflate(R.layout.contacts_container_no_search, null);
        mContactList = (android.widget.ListView) mContactsIndexContainer.findViewById(R.id.list_contacts);
        rightEmptyView = mContactsIndexContainer.findViewById(R.id.no_contacts);
        letterSearchBar = (LetterSearchBar) mContactsIndexContainer.findViewById(R.id.letter_search_bar);
        letterSearchDialog = (TextView) mContactsIndexContainer.findViewById(R.id.letter_search_dialog);
        scrollViews.addView(mContactsIndexContainer, PAGE_SUB_RIGHT);
        scrollViews.setPageListener(this);
    }

    /**
     * Unknown codes are ignored. The first group takes the lighter refreshTaskData path, the
     * second forces a full initTaskData reload, and the last reloads and then also re-checks the
     * right page's empty view.
     */
    void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
            case 17:
            case 26:
            case 4100:
            case 4372:
            case 4377:
            case 36887:
            case 36889:
                refreshFriendList(false);
                break;
            case 769:
            case 12306:
                refreshFriendList(true);
                break;
            case 10496:
                if (null != friendAdapter) {
                    friendAdapter.initTaskData();
                }
                // Re-evaluated here because the right empty view also depends on the follow list,
                // not only on the left adapter.
                hideEmptyView();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both builders read mContactsContainer and mContactList, which initView sets, and the
        // event bus registration is undone first thing in onDestroy.
        initFriendView();
        initContactsSortView();
        HiApplication.getEventBus().register(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Posted on the page container with a 300 ms delay and run again on every onStart. The
        // button state is set before switching to page 1 so the NaviBar and the shown page agree.
        scrollViews.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 上次停留在第二页时，切换到第二页
                if (PreferenceUtil.getLastPageIndex() == 1) {
                    naviBar.setCenterMenuChecked(false);
                    scrollViews.setToScreen(1);
                }
            }
        }, 300);
    }

    /**
     * 刷新好友列表，condition :是否需要使用queryTask, 友联动画图标显示的需求要求刷新时就是queryTask,同时刷新网络的选择
     * 在好友的情况下是每当取到联系人的信息才刷新一次列表，会出现多次刷新的情况，此点需要修改成网络获取任务结束后再刷新列表
     */
    private void refreshFriendList(boolean condition) {
        // The null checks cover messages handled before initFriendView has created the adapter;
        // true means a full reload, false a refresh of the existing task data.
        if (condition) {
            LogUtil.i(TAG, "friend list is visible and need refresh");
            if (null != friendAdapter) {
                friendAdapter.initTaskData();
            }
        } else {
            LogUtil.i(TAG, "friend list is not visible or do not need to refresh");
            if (null != friendAdapter) {
                friendAdapter.refreshTaskData();
            }
        }
    }

    @Override
    public void onDestroy() {
        HiApplication.getEventBus().unregister(this);
        // Saves the current screen so the next onStart can restore page 1; the adapter work is
        // cancelled before super.onDestroy tears the activity down.
        PreferenceUtil.setLastPageIndex(scrollViews.getCurrentScreen());

        if (null != friendAdapter) {
            friendAdapter.cancelTasks();
        }
        if (mContactsSelectAdapter != null) {
            mContactsSelectAdapter.cancelLoading();
        }
        super.onDestroy();
    }

    @Override
    protected void checkFling(int direction) {
        // A right fling closes the screen just like the back button; other directions are ignored.
        if (direction == FLING_RIGHT) {
            finish();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch event goes through the base class's dispatchTouchProcess instead of the
        // default dispatch path.
        return dispatchTouchProcess(event);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_friend;
    }

    @Override
    protected void initParam(Context context) {
        // The parser and comparator are later used by getContactsSelectSortListById;
        // letterSearchBar must already have been found in initView before it is wired to its popup
        // TextView.
        characterParser = CharacterParser.getInstance();
        pinyinComparator = new PinyinComparator();
        letterSearchBar.setTextView(letterSearchDialog);
    }

    @Override
    protected Handler initHandler() {
        return friendHandler;
    }

    @Override
    protected void initListener(Context context) {
        // Adds the back button, the forward menu, the two page buttons and the letter-bar touch
        // handling.
        naviBar.setCenterMenuVisibility(View.VISIBLE);
        naviBar.setCenterLeftBtnText(HiApplication.context.getString((R.string.topic_create_navibar_centerleft)));
        naviBar.setCenterRightBtnText(HiApplication.context.getString((R.string.topic_create_navibar_centerright)));
        naviBar.setBackVisibility(View.VISIBLE);
        naviBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        naviBar.setForwardListener(new AddMenuClickListener(this, 1, R.id.navibar_layout));

        naviBar.setCenterBtnsCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The left page is removed and re-added at the same index before snapping, and the
                // left button is marked checked again.
                if (R.id.center_left_btn == checkedId) {
                    if (null != mContactsContainer) {
                        scrollViews.removeViewAt(PAGE_SUB_LEFT);
                        scrollViews.addView(mContactsContainer, PAGE_SUB_LEFT);
                    }
                    scrollViews.snapToScreen(PAGE_SUB_LEFT);
                    naviBar.setCenterMenuChecked(true);
                } else {
                    // Normally the adapter already exists from initContactsSortView, so each
                    // switch to the right page just reloads its data and re-evaluates the letter
                    // bar.
                    if (mContactsSelectAdapter == null) {
                        mContactsSelectAdapter = new ContactsSelectSortAdapter(FriendActivity.this, mContactList, true, 98, 2);
                        mContactsSelectAdapter.initListData();
                        initLetterSearchBar(mContactsSelectAdapter);
                        mContactList.setAdapter(mContactsSelectAdapter);
                    } else {
                        mContactsSelectAdapter.initListData();
                        initLetterSearchBar(mContactsSelectAdapter);
                    }
                    if (null != mContactsIndexContainer) {
                        scrollViews.removeViewAt(PAGE_SUB_RIGHT);
                        scrollViews.addView(mContactsIndexContainer, PAGE_SUB_RIGHT);
                    }
                    scrollViews.snapToScreen(PAGE_SUB_RIGHT);

                    // Runs after every switch to the right page, so a non-empty follow list still
                    // hides the empty view.
                    hideEmptyView();
                }
            }
        });
        letterSearchBar.setOnTouchingLetterChangedListener(new LetterSearchBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String letter, int index) {
                // Index 0 always jumps to the top of the list, whatever letter is passed.
                if (index == 0) {
                    mContactList.setSelection(0);
                } else {
                    // getPositionForSection returns -1 when no row starts with that letter, and
                    // then the list does not move. Otherwise the result is shifted past the
                    // fragment header: for example, a section starting at row 5 with one header
                    // selects position 6.
                    int position = mContactsSelectAdapter.getPositionForSection(letter.charAt(0));
                    if (position != -1) {
                        mContactList.setSelection(position + mContactList.getHeaderViewsCount());
                    }
                }
            }
        });
    }

    /**
     * 通过groupId组装选中排序list
     */
    public ArrayList<ContactsSelectSort> getContactsSelectSortListById(long groupId, int type) {
        // Type 2 reads one source and any other type reads the corporate one. Section letters are
        // then filled in, and the list is sorted in place by pinyin unless groupId is 99. The same
        // list object is returned.
        long account = AccountManager.getInstance().getCurrentImid();
        ArrayList<ContactsSelectSort> list;
        if (type == 2) {
            list = ContactsSelectGroupLogic.getInstance().getSortsSelectedFrom(groupId, account);
        } else {
            list = ContactsSelectGroupLogic.getInstance().getCorpSortsSelected(groupId, account);
        }
        filledDataByContacts(list);
        if (groupId != 99) {
            Collections.sort(list, pinyinComparator);
        }
        return list;
    }

    /**
     * 为ListView填充数据
     */
    private void filledDataByContacts(ArrayList<ContactsSelectSort> date) {
        // Stores each row's section letter in its remark name. A Chinese display name is converted
        // to pinyin and its upper-cased first letter is kept if it is A to Z, so a name whose
        // pinyin is "zhang" gets "Z". Non-Chinese names, empty pinyin and non-letter initials all
        // get "#".
        String pinyin;
        int size = date.size();
        for (int i = 0; i < size; i++) {
            pinyin = date.get(i).getDisplayName();
            if (StringUtils2.isChinese(pinyin)) {
                pinyin = characterParser.toPinyin(pinyin);

                // Checked before substring(0, 1), which would throw on an empty string.
                if (TextUtils.isEmpty(pinyin)) {
                    date.get(i).setRemarkName("#");
                    continue;
                }

                String sortString = pinyin.substring(0, 1).toUpperCase(Locale.getDefault());
                // 正则表达式，判断首字母是否是英文字母
                if (sortString.matches("[A-Z]")) {
                    date.get(i).setRemarkName(sortString);
                    continue;
                }
            }
            date.get(i).setRemarkName("#");
        }
    }

    /**
     * Compares the adapter's current count with NEED_SHOW_LETTERBAR_NUM, so it must be called
     * again after every data reload.
     */
    void initLetterSearchBar(ContactsSelectSortAdapter adapter) {
        if (adapter.getCount() > NEED_SHOW_LETTERBAR_NUM) {
            letterSearchBar.setVisibility(View.VISIBLE);
            adapter.setShowSectionHeader(true);
        } else {
            letterSearchBar.setVisibility(View.GONE);
            adapter.setShowSectionHeader(true);
        }
    }

    private void initFriendView() {
        // Builds the left page only once; later calls do nothing because teamAndFriendList is
        // already set.
        if (null == teamAndFriendList) {
            teamAndFriendList = ((PinnedExpandableListView) mContactsContainer.findViewById(R.id.contact_list));
            // Inflated against the list without attaching, so the header's layout parameters
            // resolve against the list.
            View groupHeaderView = getLayoutInflater().inflate(R.layout.team_item, teamAndFriendList, false);
            teamAndFriendList.setPinnerHeaderView(groupHeaderView);

            //设置适配器
            friendAdapter = new TeamAndFriendListAdapter(this);
            teamAndFriendList.setAdapter(friendAdapter);
            friendAdapter.initTaskData();
            friendAdapter.setActivity(FriendActivity.this);
            // The spinner stays up until notifyAdapterDataSetChanged reports type 1 or 3.
            showOrHideLoading(true);
            teamAndFriendList.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // While the user drags or flings, friend fetching is paused and the adapter is
                    // marked busy; both are undone once scrolling is idle.
                    switch (scrollState) {
                        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:// 空闲状态
                            ContactLogic.getInstance().resumeFriendsFetch();
                            if (null != friendAdapter) {
                                friendAdapter.setBusy(false);
                            }
                            break;
                        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:// 手指触屏滚动
                            ContactLogic.getInstance().pauseFriendsFetch();
                            if (null != friendAdapter) {
                                friendAdapter.setBusy(true);
                            }
                            break;
                        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:// 放开手指，由于惯性滑动
                            ContactLogic.getInstance().pauseFriendsFetch();
                            if (null != friendAdapter) {
                                friendAdapter.setBusy(true);
                            }
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Converts the flat first visible position into a packed group and child
                    // position so the pinned header shows the right group; the child is -1 when
                    // the first row is a group row.
                    long pos = teamAndFriendList.getExpandableListPosition(firstVisibleItem);
                    int groupPosition = ExpandableListView.getPackedPositionGroup(pos);
                    int childPosition = ExpandableListView.getPackedPositionChild(pos);
                    teamAndFriendList.updatePinnedHeader(groupPosition, childPosition);
                }
            });
            teamAndFriendList.setOnPinnedHeaderClickLisenter(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the group that owns the first visible row, which is the group shown
                    // in the pinned header.
                    int firstVisiblePostion = teamAndFriendList.getFirstVisiblePosition();
                    long pos = teamAndFriendList.getExpandableListPosition(firstVisiblePostion);
                    int groupPosition = ExpandableListView.getPackedPositionGroup(pos);
                    if (teamAndFriendList.isGroupExpanded(groupPosition)) {
                        friendAdapter.notifyDataSetChanged();
                        teamAndFriendList.collapseGroup(groupPosition);
                    } else {
                        friendAdapter.notifyDataSetChanged();
                        teamAndFriendList.expandGroup(groupPosition);
                    }
                }
            });
            teamAndFriendList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    View imageView = v.findViewById(R.id.friend_head);
                    // Relies on the adapter having stored a Long under tag_imageview_id on the
                    // friend_head view of each child row; that value is the chat target.
                    long uid = (Long) imageView.getTag(R.id.tag_imageview_id);
                    IntentUtil.startActivity(FriendActivity.this, Chat.class, "chatUserImid", uid);
                    return false;
                }
            });
        }
    }

    @Override
    public void notifyAdapterDataSetChanged(int type, int count) {
        // Type 1 reports the left list and type 3 the right one; other types are ignored. A count
        // of zero or less shows the empty view and registers it with the list.
        if (1 == type) {
            if (count <= 0) {
                leftEmptyView.setVisibility(View.VISIBLE);
                teamAndFriendList.setEmptyView(leftEmptyView);
            } else {
                leftEmptyView.setVisibility(View.GONE);
                // With exactly one group there is nothing to choose between, so that group is
                // expanded right away.
                if (friendAdapter.getGroupCount() == 1) {
                    teamAndFriendList.expandGroup(0);
                }
            }
            showOrHideLoading(false);
        }
        if (3 == type) {
            if (count <= 0) {
                rightEmptyView.setVisibility(View.VISIBLE);
                mContactList.setEmptyView(rightEmptyView);
            } else {
                rightEmptyView.setVisibility(View.GONE);
            }
            // The right count has changed, so the letter bar's visibility is re-evaluated; either
            // type hides the spinner, which sits on the left page.
            initLetterSearchBar(mContactsSelectAdapter);
            showOrHideLoading(false);
        }
    }

    private void showOrHideLoading(boolean isLoading) {
        // The null check lets this run safely before initView has found the spinner.
        if (null != mContentLoading) {
            if (isLoading) {
                mContentLoading.setVisibility(View.VISIBLE);
            } else {
                mContentLoading.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void page(int index, boolean bSnap) {
        // The page-change callback only logs the new index and whether it snapped.
        LogUtil.d(TAG, "PageListener ---> page: " + index + " | " + bSnap);
    }

    /**
     * 初始化最近联系人栏
     */
    private void initContactsSortView() {
        if (mContactsSelectAdapter == null) {
            // The first call builds the adapter with the second constructor argument set to false,
            // while the NaviBar path uses true; checkboxes and its own search bar are hidden and
            // deletions come back through deleteItem.
            mContactsSelectAdapter = new ContactsSelectSortAdapter(this, mContactList, false, 98, 2);
            mContactsSelectAdapter.initListData();
            mContactsSelectAdapter.setItemDeleteListener(this);
            mContactsSelectAdapter.setHideCheckBox(true);
            mContactsSelectAdapter.hideSearchBar();
            initLetterSearchBar(mContactsSelectAdapter);

            // The header is added before setAdapter and is not selectable. It hosts the
            // follow-list fragment, which is placed by the header's fixed id.
            FrameLayout headerView = new FrameLayout(this);
            headerView.setId(R.id.layout_add_group);
            mContactList.addHeaderView(headerView, null, false);
            mContactList.setAdapter(mContactsSelectAdapter);
            getSupportFragmentManager().beginTransaction().replace(headerView.getId(), FragmentFactory.newInstance(R.layout.fragment_follow_user_list2,
                    R.layout.contact_recent_item2)).commit();
        } else {
            mContactsSelectAdapter.initListData();
            initLetterSearchBar(mContactsSelectAdapter);
        }
        // Shows the left page's spinner; it is hidden again when either adapter reports data.
        showOrHideLoading(true);
        mContactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                // Removes the header offset so the position indexes the adapter: with one header,
                // a tap on list position 3 reads adapter item 2. Rows with no item or a blank
                // display name are ignored.
                position = position - mContactList.getHeaderViewsCount();
                ContactsSelectSort cs = (ContactsSelectSort) mContactsSelectAdapter.getItem(position);
                if (cs == null || StringUtils2.isNull(cs.getDisplayName())) {
                    return;
                }
                long uid = cs.getFriendId();
                IntentUtil.startActivity(FriendActivity.this, Chat.class, "chatUserImid", uid, "chat_intent_type",
                        1);
            }
        });
        hideEmptyView();
    }

    /**
     * 通讯录没有联系人并且没有关注用户时，显示没有联系人；其他情况则隐藏没有联系人
     */
    void hideEmptyView() {
        // Does nothing until both right-page views exist. Because && binds tighter than ||, the
        // follow check runs even when the adapter is null: for example, 0 contacts and 2 follows
        // hide the empty view.
        if (null != rightEmptyView && null != mContactList) {
            if (mContactsSelectAdapter != null && mContactsSelectAdapter.getCount() > 0 || !FollowManager.getInstance().getFollows().isEmpty()) {
                rightEmptyView.setVisibility(View.GONE);
            } else {
                rightEmptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Static inner Handler class prevents memory leaks
    private static class FriendHandler extends Handler {
        /**
         * A weak reference lets the activity be collected while messages are still queued.
         */
        private final WeakReference<FriendActivity> activityRef;

        FriendHandler(FriendActivity context) {
            activityRef = new WeakReference<FriendActivity>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the activity has been collected, messages are silently dropped.
            FriendActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }

    /** A friend's row asked to be deleted: the deletion is confirmed on DeleteFriend. */
    @Override
    public void deleteItem(int position) {
        // The position is used directly as the adapter index; a null item starts nothing, and
        // otherwise the friend id is passed as "imId".
        ContactsSelectSort sort = (ContactsSelectSort) mContactsSelectAdapter.getItem(position);
        if (sort != null) {
            startActivity(new Intent(this, DeleteFriend.class).putExtra("imId", sort.getFriendId()));
        }
    }
}
