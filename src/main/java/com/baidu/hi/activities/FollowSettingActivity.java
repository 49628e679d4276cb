/*
 * Lets the user review the groups from two list queries for a given user id and switch following
 * on or off for each. The activity hosts one GroupListFragment, which sends QueryBothListCommand
 * for list type 1 once attached. The reply (message 10499) stores those ids and triggers the type
 * 2 query, whose ids are then merged in. Each id set is resolved to named groups on a background
 * executor, sorted with followed groups first, and posted back to the main thread for a sectioned
 * list. Tapping a group opens a one-item dialog that flips its follow state through FollowManager
 * and records the id in settingCaches. Later messages 10497 or 10498 reload the list and show a
 * success toast only for changes made here.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.adapter.SectionListAdapter;
import com.baidu.hi.bean.command.QueryBothListCommand;
import com.baidu.hi.cloud.command.Command;
import com.baidu.hi.entity.Group;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.logic.FollowManager;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.net.NetworkManager;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.widget.NaviBar;
import com.baidu.hi.widget.SimpleListFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 关注设置页
 */
public class FollowSettingActivity extends BaseActivity {

    /**
     * Intent extra key carrying the user id whose lists are queried.
     */
    public static final String KEY_USER_ID = "KEY_USER_ID";

    /**
     * Static so the static fragment classes can read it when sending queries. It is set in
     * initParam and defaults to 0 when the extra is missing.
     */
    static long currentUserId;
    /**
     * Ids toggled from the dialog whose confirmation toast is still pending. An id is removed when
     * a matching update message arrives, so each toggle gives at most one toast.
     */
    static final Set<Long> settingCaches = new HashSet<>();
    /**
     * Main-thread handler that hands sorted results from the background executor back to the list
     * adapter.
     */
    static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Handler handler = new WeakSettingHandler(this);

    private Fragment currentFragment;

    NaviBar naviBar;
    GroupListFragment groupFragment;

    @Override
    protected int getLayoutId() {
        return R.layout.setting_group;
    }

    @Override
    protected void initView(Context context) {
        naviBar = (NaviBar) findViewById(R.id.navibar_layout);
    }

    @Override
    protected void initParam(Context context) {
        currentUserId = getIntent().getLongExtra(KEY_USER_ID, 0);
        naviBar.setBackVisibility(View.VISIBLE);
        groupFragment = new GroupListFragment();
        setFragment(groupFragment);
    }


    void handleMessage(Message msg){
        switch (msg.what) {
            // Follow list changed: rebuild the list so the sections reflect the new states. The
            // toast shows only if the id was one toggled from this screen.
            case 10497:
            case 10498:
                groupFragment.reload();
                if (msg.obj instanceof Long) {
                    if (settingCaches.remove((Long) msg.obj)) {
                        ToastUtil.showToast(R.string.follow_setting_toast_success);
                    }
                }
                break;
            // arg1 is the list type of the reply and obj holds its ids. Type 1 replaces the source
            // ids and then asks for type 2; type 2 is merged by adding the stored ids onto the
            // incoming list in place. For example, type-1 ids [1, 2] followed by type-2 ids [3]
            // leave the fragment with [3, 1, 2].
            case 10499:
                int type = msg.arg1;
                @SuppressWarnings("unchecked")
                List<Long> data = (List<Long>) msg.obj;
                if (type == 1) {
                    groupFragment.setSourceIds(data);
                    NetworkManager.getInstance().send(new QueryBothListCommand(currentUserId, 2));
                } else if (type == 2) {
                    if (data != null) {
                        if (groupFragment.getSourceIds() != null) {
                            data.addAll(groupFragment.getSourceIds());
                        }
                        groupFragment.setSourceIds(data);
                    }
                }
                break;
        }
    }

    @Override
    protected Handler initHandler() {
        return handler;
    }

    @Override
    protected void initListener(Context context) {
        naviBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * The first fragment is simply added. Switching to another fragment hides the current one and
     * then either adds the new one or shows it if it is already added. Passing the current
     * fragment again commits nothing.
     */
    void setFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (currentFragment == null) {
            transaction.add(R.id.container, fragment).commit();
        } else if (!fragment.equals(currentFragment)) {
            if (!fragment.isAdded()) {
                transaction.hide(currentFragment).add(R.id.container, fragment).commit();
            } else {
                transaction.hide(currentFragment).show(fragment).commit();
            }
        }
        currentFragment = fragment;
    }

    @Override
    protected void onDestroy() {
        // Drops queued messages first so none reach the activity while it is being torn down.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * The weak reference keeps queued messages from holding a finished activity; messages arriving
     * after collection are ignored.
     */
    private static class WeakSettingHandler extends Handler {
        private final WeakReference<FollowSettingActivity> activityRef;

        WeakSettingHandler(FollowSettingActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            FollowSettingActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }

    /**
     * chatType 2 works on groups and 6 on topics, matching the checks in isFollowing; any other
     * type changes nothing.
     */
    private static class FollowToggleDialog {

        final int chatType;
        final long gid;
        /**
         * Follow state read when the dialog opens. The tap acts on this value, not on the state at
         * tap time.
         */
        boolean followedAtOpen;

        FollowToggleDialog(int chatType, long gid) {
            this.chatType = chatType;
            this.gid = gid;
        }

        void showToggleDialog(final Context context) {
            followedAtOpen = isFollowing();

            // The single item reads as disable when the group is already followed and as enable
            // otherwise.
            String followingText = context.getString(followedAtOpen ?
                    R.string.follow_setting_disable : R.string.follow_setting_enable);

             String title = context.getString(R.string.follow_setting_dialog_title);
             DialogManager.getInstance().showListDialog(context,
                    title, new String[]{followingText},false,
                    new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Offline taps do nothing. If the state changed since the dialog opened, the
                    // wanted change has already happened, so only the success toast is shown and
                    // nothing is sent.
                    if (NetworkUtil.isConnected()) {
                        if (followedAtOpen != isFollowing()) {
                            ToastUtil.showToast(R.string.follow_setting_toast_success);
                            return;
                        }
                        switch (chatType) {
                            case 2:
                                // Following is switched off by adding the id to the unfollow list
                                // and switched back on by removing it from that list.
                                if (followedAtOpen) {
                                    FollowManager.getInstance().addToList(Command.ListType.UN_FOLLOW_GROUP, FollowToggleDialog.this.gid);
                                } else {
                                    FollowManager.getInstance().removeFromList(Command.ListType.UN_FOLLOW_GROUP, FollowToggleDialog.this.gid);
                                }
                                break;
                            case 6:
                                if (followedAtOpen) {
                                    FollowManager.getInstance().addToList(Command.ListType.UN_FOLLOW_TOPIC, FollowToggleDialog.this.gid);
                                } else {
                                    FollowManager.getInstance().removeFromList(Command.ListType.UN_FOLLOW_TOPIC, FollowToggleDialog.this.gid);
                                }
                                break;
                            default:
                                break;
                        }

                        // Recorded so the next update message carrying this id shows the success
                        // toast.
                        settingCaches.add(gid);
                    }
                }
            });
        }

        /**
         * Reads the current state from FollowManager on each call; unknown chat types count as not
         * followed.
         */
        boolean isFollowing() {
            boolean following = false;
            switch (chatType) {
                case 2:
                    following = FollowManager.getInstance().isGroupFollowed(gid);
                    break;
                case 6:
                    following = FollowManager.getInstance().isTopicFollowed(gid);
                    break;
                default:
                    break;
            }
            return following;
        }
    }

    /**
     * Splits the group list into followed and not-followed parts. The section test relies on sort
     * having placed all followed groups first.
     */
    private static class GroupSortAdapter extends SectionListAdapter<Group> {

        GroupSortAdapter(Context context) {
            super(context);
        }

        @Override
        protected boolean isSectionStart(int index, Group entity) {
            if (index == 0) {
                return true;
            }
            Group lastGroup = (Group)this.getItem(index - 1);
            boolean followThis = FollowManager.getInstance().isGroupFollowed(entity.id);
            boolean followLast = FollowManager.getInstance().isGroupFollowed(lastGroup.id);
            return followThis != followLast;
        }

        @Override
        protected String getSectionTitle(int index, Group entity) {
            // The title depends only on this entry's follow state.
            boolean follow = FollowManager.getInstance().isGroupFollowed(entity.id);
            return follow ? getContext().getString(R.string.follow_setting_enable_title) :
                    getContext().getString(R.string.follow_setting_disable_title);
        }

        @Override
        public void sort(List<Group> groups) {
            Collections.sort(groups, new Comparator<Object>() {
                @Override
                public int compare(Object o, Object t1) {
                    return compareFollowState((Group)o, (Group)t1);
                }

                int compareFollowState(Group first, Group second) {
                    boolean firstFollow = FollowManager.getInstance().isGroupFollowed(first.id);
                    boolean secondFollow = FollowManager.getInstance().isGroupFollowed(second.id);
                    return firstFollow && !secondFollow ? -1 :
                            secondFollow && !firstFollow ? 1 : 0;
                }
            });
        }
    }

    /**
     * Holds the source ids and asks for the type 1 list once the host activity exists, using the
     * static currentUserId.
     */
    private static abstract class BaseGroupListFragment extends SimpleListFragment {

        List<Long> sourceIds;

        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            NetworkManager.getInstance().send(new QueryBothListCommand(currentUserId, 1));
        }

        void setSourceIds(List<Long> sourceIds) {
            this.sourceIds = sourceIds;
        }

        /**
         * Re-runs setSourceIds with the stored ids so subclasses rebuild their list, for example
         * after follow states change.
         */
        void reload() {
            setSourceIds(sourceIds);
        }

        List<Long> getSourceIds() {
            return sourceIds;
        }
    }

    public static class GroupListFragment extends BaseGroupListFragment {

        /**
         * Created in onViewCreated; until then setSourceIds only stores the ids.
         */
        SectionListAdapter listAdapter;

        public GroupListFragment() {
            super();
        }

        @Override
        public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            setEmptyText(getContext().getText(R.string.follow_both_group_empty));
            listAdapter = new GroupSortAdapter(getContext());
            setListAdapter(listAdapter);
            NetworkUtil.isConnected();
        }

        @Override
        void setSourceIds(final List<Long> sourceIds) {
            super.setSourceIds(sourceIds);
            // With no adapter yet, or with null ids, the ids are only stored and no list build
            // starts.
            if (listAdapter == null || sourceIds == null) {
                return;
            }
            // Group lookup and sorting run on TaskExecutor; only the final setDataSet is posted
            // back to the main thread through mainHandler.
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    final List<Group> groups = new ArrayList<>();
                    for (long id : sourceIds) {
                        Group group = GroupLogic.getInstance().findGroup(id);
                        // Ids with no local group, or whose group has an empty name, are left out
                        // of the list.
                        if (group != null && StringUtils2.isNotEmpty(group.name)) {
                            groups.add(group);
                        }
                    }
                    listAdapter.sort(groups);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listAdapter.setDataSet(groups);
                        }
                    });
                }
            });
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            // Always opens the dialog with chat type 2, the group case.
            Group group = (Group)listAdapter.getItem(position);
            if (group != null) {
                new FollowToggleDialog(2, group.id).showToggleDialog(getContext());
            }
        }
    }
}
