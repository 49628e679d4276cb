/*
 * Lists the user's groups page by page in a RecyclerView. initParam registers for UIEvent messages
 * and starts DataLoader, which calls loadData to fetch all groups and count pages into num, then
 * loadFinish to show page 1. An idle scroll at the bottom raises page and appends the next slice
 * through loadNextPage. Each shown slice is passed to fetchGroupsByList and batchGetMsgSchemes,
 * and their returned tag ids are recorded against the page. Group change events call reloadGroups,
 * which re-queries every loaded page in the background and submits the result on the UI thread.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.GroupSelectAdapter;
import com.baidu.hi.entity.Group;
import com.baidu.hi.group.otto.GroupListFragmentInitFinishEvent;
import com.baidu.hi.loader.DataLoader;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.msgsearch.ItemClickListener;
import com.baidu.hi.utils.AssistantSettingListener;
import com.baidu.hi.utils.IntentUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.utils.UIEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 群列表查看Fragment
 */
public class GroupListFragment extends Fragment implements AssistantSettingListener {

    //群数据集合
    private List<Group> groupList = new ArrayList<>();
    //展示群列表
    RecyclerView groupRecyclerView;
    //数据为空展示
    private View noGroupView;
    //适配器
    GroupSelectAdapter groupAdapter;
    /**
     * One-based count of pages shown so far; the list covers groups 0 to page*PAGE_SIZE.
     */
    int page = 1;
    /**
     * Total page count, rounded up in loadData.
     */
    int num = 0;
    /**
     * GroupLogic.groupPageSize capped at 50: a max of 30 gives 30, and a max of 80 gives 50.
     */
    static final int PAGE_SIZE = GroupLogic.groupPageSize <= 50 ? GroupLogic.groupPageSize : 50;
    //fetchGroupsByList 返回的 id 对应的页码
    private final SparseIntArray startIdToPage = new SparseIntArray();

    //下拉滚动监听
    private RecyclerView.OnScrollListener scrollListener;
    //batchGetMsgSchemes 返回的 id 对应的页码
    private final SparseIntArray endIdToPage = new SparseIntArray();

    /**
     * Registered with UIEvent in initParam and unregistered in onDestroy.
     */
    private final Handler messageHandler = new GroupListFragmentHandler(this);

    /**
     * Default row handler; setItemEvent can replace it.
     */
    private ItemClickListener<Group> itemEvent = new ItemClickListener<Group>() {

        @Override
        public void onItemClick(int position, Group group) {
            openChat(position, group);
        }

        @Override
        public void onItemLongClick(int position, Group group) {
            toggleGroupBlock(position, group);
        }

        public void openChat(int position, Group group) {
            long id = group.id;
            IntentUtil.startActivity(getActivity(), Chat.class, "chatUserImid", id, "chat_intent_type",
                    group.type);
        }

        // scheme 1 asks to block and sends flag false; any other scheme asks to accept and sends
        // flag true. The message text is read only while an activity is attached.
        public void toggleGroupBlock(int position, Group group) {
            final long groupId = group.id;
            final int chatType = group.type;
            String groupName = group.getDisplayName();
            int scheme = group.scheme;
            FragmentActivity activity = getActivity();
            if (scheme == 1) {
                String message = activity != null ? activity.getString(R.string.block_group_msg) : "";
                DialogManager.getInstance().showConfirmDialog(getActivity(), groupName, message,
                        new DialogManager.ConfirmCallback() {
                            @Override
                            public void onConfirm() {
                                GroupLogic.getInstance().requestSetGroupSchemeWithFlag(groupId,
                                        chatType, false);
                            }
                        });
            } else {
                String message = activity != null ? activity.getString(R.string.accept_group_msg) : "";
                DialogManager.getInstance().showConfirmDialog(getActivity(), groupName, message,
                        new DialogManager.ConfirmCallback() {
                            @Override
                            public void onConfirm() {
                                GroupLogic.getInstance().requestSetGroupSchemeWithFlag(groupId,
                                        chatType, true);
                            }
                        });
            }
        }

    };

    @Override
    public void loadData(int fromType) {
        // Keeps the full list in memory; pages are slices of it.
        groupList = GroupLogic.getInstance().getAllGroups();
        int groupCount = GroupLogic.getInstance().getGroupCount();
        // Ceiling division: 61 groups with PAGE_SIZE 30 gives 2, and the remainder 1 makes num 3.
        num = groupCount / PAGE_SIZE;
        if (groupCount % PAGE_SIZE != 0) {
            num = num + 1;
        }
    }

    @Override
    public void loadFinish(int fromType) {
        refreshListState();
    }

    /**
     * 4105, 4113 and 16409 all rebuild the list; 66047 only shows a toast.
     */
    void handleMessage(Message msg) {
        switch (msg.what) {
            //群聊更新广播事件处理
            case 4105:
            case 4113:
            case 16409:
                reloadGroups();
                break;
            //设置成功广播事件处理
            case 66047:
                ToastUtil.showToast(R.string.group_scheme_setting_success);
                break;
            default:
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.group_list_fragment, container, false);
        groupRecyclerView = (RecyclerView) view.findViewById(R.id.group_list);
        noGroupView = view.findViewById(R.id.no_group);
        // The scroll listener needs groupRecyclerView, so it is attached here, after the view is
        // inflated.
        initListener();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the view fields are already set.
        initParam();
    }

    private void initParam() {
        // Register before loading so group events during the load are not missed.
        UIEvent.getInstance().registerHandler(messageHandler);
        // 加载群数据，完成后回调 loadData / loadFinish
        DataLoader.getInstance().load(getActivity(), 0, this);

        // Built once; on a later view recreation the old adapter and the argument flags it took
        // are reused. Without arguments the adapter keeps its own defaults.
        if (groupAdapter == null) {
            groupAdapter = new GroupSelectAdapter(getActivity(), itemEvent);
            Bundle bundles = getArguments();
            if (bundles != null) {
                groupAdapter.setSelectionMode(bundles.getBoolean("is_select", false));
                groupAdapter.setAvatarClickable(bundles.getBoolean("is_head_click", true));
            }
        }
        // Predictive item animations are disabled for this list.
        NoPredictiveLinearLayoutManager layoutManager = new NoPredictiveLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        groupRecyclerView.setLayoutManager(layoutManager);
        groupRecyclerView.setAdapter(groupAdapter);
    }

    private void initListener() {
        groupRecyclerView.addOnScrollListener(getScrollToBottomListener());
    }

    public void reloadGroups() {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Loads every page shown so far, not just the last one: with page 2 and PAGE_SIZE
                // 30 it asks for 60 groups. The result is posted to the view so submitList runs on
                // the UI thread.
                final List<Group> groups = GroupLogic.getInstance().getGroups(page * PAGE_SIZE);
                groupRecyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        groupAdapter.submitList(groups);
                        HiApplication.getEventBus().post(new GroupListFragmentInitFinishEvent());
                    }
                });
            }
        });
    }

    private void refreshListState() {
        //如果列表数据为空，则展示空白页面，反之展示数据
        if (groupList.isEmpty()) {
            // An empty list shows the placeholder and skips paging and fetches.
            groupRecyclerView.setVisibility(View.GONE);
            noGroupView.setVisibility(View.VISIBLE);
        } else {
            groupRecyclerView.setVisibility(View.VISIBLE);
            noGroupView.setVisibility(View.GONE);
            int end;
            // Clamps the slice end to the list size: with 45 groups and PAGE_SIZE 30, page 1 ends
            // at 30 and page 2 at 45.
            if (page * PAGE_SIZE < groupList.size()) {
                end = page * PAGE_SIZE;
            } else {
                end = groupList.size();
            }
            // Copied because subList is a view of groupList; the adapter gets its own list.
            List<Group> subLists = new ArrayList<>(groupList.subList((page - 1) * PAGE_SIZE, end));
            groupAdapter.submitList(subLists);
            HiApplication.getEventBus().post(new GroupListFragmentInitFinishEvent());
            // Each request's tag id is stored with the page it was made for.
            int tagId = GroupLogic.getInstance().fetchGroupsByList(subLists);
            startIdToPage.put(tagId, page);
            int tagId1 = GroupLogic.getInstance().batchGetMsgSchemes(subLists);
            endIdToPage.put(tagId1, page);
        }
    }

    /**
     * Expects page to be already incremented by the scroll listener; it slices that page from
     * groupList and appends it.
     */
    void loadNextPage() {
        LogUtil.d("GroupListFragment", "getNextPageGroups:" + page);
        int end;
        if (page * PAGE_SIZE < groupList.size()) {
            end = page * PAGE_SIZE;
        } else {
            end = groupList.size();
        }
        LogUtil.d("GroupListFragment", "start:" + (page - 1) * PAGE_SIZE + " end:" + end);
        LogUtil.d("GroupListFragment", "groupData size:" + groupList.size());
        List<Group> subLists = new ArrayList<>(groupList.subList((page - 1) * PAGE_SIZE, end));
        int tagId = GroupLogic.getInstance().fetchGroupsByList(subLists);
        startIdToPage.put(tagId, page);
        int tagId1 = GroupLogic.getInstance().batchGetMsgSchemes(subLists);
        endIdToPage.put(tagId1, page);
        // Builds a new list from the current rows plus the slice, so the adapter receives a fresh
        // list.
        List<Group> newLists = new ArrayList<>(groupAdapter.getCurrentGroups());
        newLists.addAll(subLists);
        groupAdapter.submitList(newLists);
        HiApplication.getEventBus().post(new GroupListFragmentInitFinishEvent());

    }

    private RecyclerView.OnScrollListener getScrollToBottomListener() {
        if (scrollListener == null) {
            scrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // canScrollVertically(1) is false only at the bottom; acting only when idle
                    // avoids loading during a fling.
                    boolean isBottom = !recyclerView.canScrollVertically(1);
                    if (isBottom && newState == RecyclerView.SCROLL_STATE_IDLE) {
                        LogUtil.d("GroupListFragment", "is in end");
                        // With num 3, pages 2 and 3 load on the next two bottom hits, and after
                        // that only the toast appears.
                        if (page < num) {
                            page++;
                            loadNextPage();
                        } else {
                            ToastUtil.showToast(R.string.pull_latest);
                        }
                    }
                }
            };
        }
        return scrollListener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops UIEvent from delivering to a destroyed fragment.
        UIEvent.getInstance().unregisterHandler(messageHandler);
    }

    class NoPredictiveLinearLayoutManager extends LinearLayoutManager {

        NoPredictiveLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        @Override
        public boolean supportsPredictiveItemAnimations() {
            return false;
        }
    }

    /**
     * Static with a weak reference, so pending messages do not hold the fragment.
     */
    private static class GroupListFragmentHandler extends Handler {

        private final WeakReference<GroupListFragment> fragmentRef;

        GroupListFragmentHandler(GroupListFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            GroupListFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.handleMessage(msg);
            }
        }
    }


    public GroupSelectAdapter getGroupAdapter() {
        return groupAdapter;
    }

    /**
     * If the adapter does not exist yet, initParam builds it with this listener, since it reads
     * the field at construction.
     */
    public void setItemEvent(ItemClickListener<Group> itemEvent) {
        this.itemEvent = itemEvent;
        if (groupAdapter != null) {
            groupAdapter.setItemEvent(itemEvent);
        }
    }
}
