/*
 * Lists blocked contacts in a pull-to-refresh list and lets the user unblock them with a long
 * press. Loading has two stages: fetchBlockList leads to a GetBlacklistIMIDEvent with a page of
 * ids and a hasMore flag, which calls fetchBlacklistContacts, whose GetBlacklistEvent supplies the
 * Contact2 rows. currentPage is shared by these steps: page 0 replaces the lists, pull-up moves to
 * the next page, and a failed id fetch moves back. Handler messages remove contacts that are no
 * longer blocked, append fetched contacts and toast unblock results. The event bus is registered
 * in initParam and unregistered in onDestroy.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.FriendListAdapter;
import com.baidu.hi.contact.blacklist.GetBlacklistEvent;
import com.baidu.hi.contact.blacklist.GetBlacklistIMIDEvent;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.file.widget.PullToRefreshBase;
import com.baidu.hi.file.widget.PullToRefreshBase.Mode;
import com.baidu.hi.file.widget.PullToRefreshListView;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.menu.MessageMenuBuilder;
import com.baidu.hi.net.NetworkManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.ToastUtil;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class BlackListActivity
 * <p/>
 * 黑名单页面
 */
public class BlackListActivity extends BaseActivity implements View.OnClickListener,
        PullToRefreshBase.OnPullRefreshListener {

    private static final String TAG = "BlackListActivity";

    private PullToRefreshListView blackListView;
    private ProgressBar progressBar;

    /**
     * The same list instance is handed to the adapter and to every setData call, so changes to it
     * show in the list.
     */
    List<Contact2> mFriendsList;
    private FriendListAdapter blackListAdapter;

    /**
     * Blocked ids from the id events; cleared on page 0 and appended to on later pages.
     */
    private final List<Long> mFriendImids = new ArrayList<>();

    /**
     * Page index passed to fetchBlockList, where 0 is the first page. A pull-down resets it to 0
     * and a pull-up raises it by one.
     */
    private int currentPage = 0;
    private static final int PAGE_SIZE = 15;

    /**
     * Ids unblocked from this screen. A 12562 message shows a toast only for an id in this set and
     * then removes it, so each request gives one toast.
     */
    final Set<Long> removedImid = new HashSet<>();

    private RelativeLayout emptyView;
    /**
     * Set by the last id event. When contacts arrive it decides whether pull-up loading is turned
     * on.
     */
    private boolean hasMore = false;
    final Handler handler = new WeakActivityHandler(this);

    /**
     * Holds the activity through a weak reference, so pending messages do not keep a destroyed
     * activity alive; messages that arrive after it is collected are dropped.
     */
    private static class WeakActivityHandler extends Handler {
        private final WeakReference<BlackListActivity> activityRef;

        WeakActivityHandler(final BlackListActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            BlackListActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    };

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // The custom navigation bar is applied only on API level 23 and up.
        if (Build.VERSION.SDK_INT >= 23) {
            setCustomizeNaviBar(R.id.navi_layout);
        }

        super.onPostCreate(savedInstanceState);
    }

    /**
     * BlackListActivity重写onCreate接口
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_black_list;
    }

    /**
     * BlackListActivity重写initView接口
     */
    @Override
    protected void initView(Context context) {
        blackListView = (PullToRefreshListView) findViewById(R.id.black_list);
        progressBar = (ProgressBar) findViewById(R.id.loading_pbr);
        emptyView = (RelativeLayout) findViewById(R.id.empty_list_view);
        // Hidden at first and registered as the list's empty view; the event handlers show it when
        // nothing is blocked.
        emptyView.setVisibility(View.GONE);
        blackListView.getRefreshableView().setEmptyView(emptyView);
    }

    /**
     * BlackListActivity重写initParam接口
     */
    @Override
    protected void initParam(Context context) {
        // Registering before the first fetch lets the reply events reach this object.
        HiApplication.getEventBus().register(this);

        mFriendsList = new ArrayList<>();
        blackListAdapter = new FriendListAdapter(this, mFriendsList);
        blackListView.getRefreshableView().setAdapter(blackListAdapter);

        // Only pull-down is enabled at first; onGetBlacklistEvent turns on pull-up when hasMore is
        // true.
        blackListView.setMode(Mode.PULL_FROM_START);
        currentPage = 0;
        // Needs both the device network and the app's connection. If either is down, no request is
        // sent, a toast is shown and the progress bar stays visible.
        if (NetworkUtil.isConnected() && NetworkManager.getInstance().isConnected()) {
            ContactLogic.getInstance().fetchBlockList(0, 0);
        } else {
            ToastUtil.showToast(R.string.loading_fail);
        }
    }

    void handleMessage(Message msg) {

        switch (msg.what) {

            case 26:

                // The adapter is refreshed only when a row was actually removed.
                if (processBlockChangeedNoti(msg.arg1, msg.arg2)) {
                    blackListAdapter.setData(mFriendsList);
                    blackListAdapter.notifyDataSetChanged();
                }

                break;

            case 88:
                // arg1 0 means the fetch worked; a payload that is not an ArrayList is ignored,
                // and any other arg1 ends the refresh with a failure toast.
                if (msg.arg1 == 0) {
                    // 取回所有信息
                    if (msg.obj instanceof ArrayList) {
                        addBlockedFriends((ArrayList<Contact2>) msg.obj);
                    }
                } else {
                    blackListView.onRefreshComplete();
                    ToastUtil.showToast(R.string.loading_fail);
                }

                break;

            case 12562:
                if (removedImid.contains(msg.obj)) {
                    ToastUtil.showToast(msg.arg1 == 1 ? R.string.blacklist_op_success_tip : R.string.blacklist_op_fail_tip);
                    removedImid.remove(msg.obj);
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

    /**
     * BlackListActivity重写initListener接口
     */
    @Override
    protected void initListener(Context context) {
        blackListView.setOnRefreshListener(this);
        blackListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows after the list's header rows map to mFriendsList.
                final int index = position - blackListView.getRefreshableView().getHeaderViewsCount();
                if (index >= 0) {
                    Intent intent = new Intent(BlackListActivity.this, FriendData.class);
                    intent.putExtra("info_type", 1);
                    intent.putExtra("im_id", mFriendsList.get(index).imId);
                    startActivity(intent);
                }
            }
        });

        blackListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View arg1, int position, long id) {
                final int index = position - blackListView.getRefreshableView().getHeaderViewsCount();
                if (index >= 0) {
                    final MessageMenuBuilder menuBuilder = new MessageMenuBuilder(BlackListActivity.this);

                    menuBuilder.addUnblock();

                    // Captured so the position picked in the dialog maps back to the menu type it
                    // stands for.
                    final Integer[] types = menuBuilder.getTypes();

                    DialogManager.getInstance().showListDialog(BlackListActivity.this, null, menuBuilder.getTitles(),
                            new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View arg1, int arg2, long arg3) {
                                // 42: unblock menu item
                                if (types[arg2] == 42) {
                                        if (NetworkUtil.isConnected() && NetworkManager.getInstance().isConnected()) {
                                            // The id is recorded before the request so that the
                                            // 12562 result can be matched to this screen.
                                            removedImid.add(mFriendsList.get(index).imId);
                                            ContactLogic.getInstance().unblockContact(mFriendsList.get(index).imId);
                                        } else {
                                            ToastUtil.showToast(R.string.blacklist_op_fail_tip);
                                        }

                                    }
                            }
                        });
                }
                // Returning true consumes the long press, so the item click does not fire as well.
                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HiApplication.getEventBus().unregister(this);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        LogUtil.e(TAG, "onPullDownToRefresh");
        // Back to page 0 so the next results replace the lists instead of being appended.
        currentPage = 0;
        if (NetworkUtil.isConnected() && NetworkManager.getInstance().isConnected()) {
            ContactLogic.getInstance().fetchBlockList(0, 0);
        } else {
            blackListView.onRefreshComplete();
            ToastUtil.showToast(R.string.loading_fail);
        }
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        LogUtil.d(TAG, "onPullUpToRefresh");
        if (NetworkUtil.isConnected() && NetworkManager.getInstance().isConnected()) {
            // The page is raised before the call, so page 2 requests page 3; if the id event
            // fails, onGetBlacklistIMIDEvent moves it back to 2.
            ContactLogic.getInstance().fetchBlockList(++currentPage, 0);
        } else {
            blackListView.onRefreshComplete();
            ToastUtil.showToast(R.string.loading_fail);
        }
    }

    @Subscribe
    public void onGetBlacklistEvent(GetBlacklistEvent event) {
        LogUtil.d(TAG, "onGetBlacklistEvent");
        // A null list keeps the current rows and shows the empty view only if none are loaded.
        // Otherwise the mode comes from hasMore set by the earlier id event, and page 0 replaces
        // the rows before appending.
        List<Contact2> list = event.getFriendsList();
        blackListView.onRefreshComplete();
        progressBar.setVisibility(View.GONE);
        if (list == null) {
            if (mFriendsList.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                blackListView.setMode(Mode.PULL_FROM_START);
            }
        } else {
            blackListView.setMode(hasMore ? Mode.BOTH : Mode.PULL_FROM_START);
            if (currentPage == 0) {
                mFriendsList.clear();
            }
            mFriendsList.addAll(list);
            blackListAdapter.setData(mFriendsList);
        }
    }

    @Subscribe
    public void onGetBlacklistIMIDEvent(GetBlacklistIMIDEvent event) {
        LogUtil.d(TAG, "onGetBlacklistIMIDEvent");
        blackListView.onRefreshComplete();
        // On success the ids for this page are stored and their contacts requested, which arrive
        // as a GetBlacklistEvent. On failure the page goes back one step, but never below 0.
        if (event.isSuccess()) {
            if (event.getFriendsList().isEmpty()) {
                progressBar.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
            if (currentPage == 0) {
                mFriendImids.clear();
            }
            hasMore = event.isHasMore();
            mFriendImids.addAll(event.getFriendsList());

            ContactLogic.getInstance().fetchBlacklistContacts(event.getFriendsList());
        } else {
            if (currentPage > 0) {
                currentPage--;
            }
            ToastUtil.showToast(R.string.loading_fail);
            return;
        }
    }

    /**
     * Only a positive remove count starts a pass. An add count by itself leaves the list unchanged
     * and returns false.
     */
    boolean processBlockChangeedNoti(int add, int remove) {
        boolean updated = false;

        if ((add > 0) || (remove > 0)) {
            if (remove > 0) {
                updated = removeNotBlocked(mFriendsList);
            }
        }

        return updated;
    }

    private boolean removeNotBlocked(List<Contact2> list) {
        boolean isUpdated = false;

        // Walks from the end so that removing index i does not shift the elements not yet checked;
        // with 3 rows it checks 2, 1, 0.
        int i = list.size() - 1;
        while (i >= 0) {
            if (!ContactLogic.isBlocked(list.get(i).imId)) {
                list.remove(i);
                isUpdated = true;
            }

            i--;
        }

        return isUpdated;
    }

    /**
     * Appends without clearing; the page-0 reset happens in onGetBlacklistEvent.
     */
    private void addBlockedFriends(ArrayList<Contact2> list) {

        mFriendsList.addAll(list);

        blackListAdapter.setData(mFriendsList);
    }
}
