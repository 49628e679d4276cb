/*
 * Shows the contact list as an expandable list, with one group per team plus, when there are
 * follows, a follow group placed first. A FriendListLoader drives the listener from
 * getDataListener. loadListData builds the groups, onListDataLoaded swaps in the parallel teams
 * and mFriendsList lists and rebuilds the ContactItem index, and onListDataUpdated notifies the
 * list and the activity. Group and child views read those lists by index. Selection state lives in
 * ContactItem objects, which also remember the row view they are bound to, so updateSelection can
 * refresh visible check boxes. Team counts come from maps in ContactLogic, and both view kinds
 * fall back to offline display while the app is offline.
 */
package com.baidu.hi.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.BaseActivity2;
import com.baidu.hi.activities.FriendData;
import com.baidu.hi.entity.ContactItem;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.FriendGroup;
import com.baidu.hi.entity.SelectParameters;
import com.baidu.hi.entity.Team;
import com.baidu.hi.listener.UpdateListDataListener;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.logic.FollowManager;
import com.baidu.hi.ui.AdapterChangeListener;
import com.baidu.hi.utils.DataListLoader;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.PinnedExpandableListView;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 通讯录Adapter
 *
 */
public class TeamAndFriendListAdapter extends BaseExpandableListAdapter implements
        PinnedExpandableListView.PinnedHeaderAdapter {

    final Context mContext;

    /** Told of each change of the friend list (type 1, the number of teams). */
    AdapterChangeListener activity;

    /**
     * Group arrows for the expanded and collapsed states, loaded once in the constructor.
     */
    private Drawable expandedIcon;

    private Drawable collapsedIcon;

    // 本地联系人信息
    List<Team> teams = new ArrayList<Team>();

    /**
     * Kept in step with teams: index i in both lists is the same group, and getChildrenCount and
     * getFriend rely on that.
     */
    List<FriendGroup> mFriendsList = new ArrayList<>();

    private final FriendListLoader taskLoader;

    private final LayoutInflater mInflater;

    private UpdateListDataListener<FriendGroup> dataListener;

    /** Told by finish() when the friend list has been loaded. */
    BaseActivity2 notifier;

    /**
     * When true, rows show a check box and avatar clicks do not open the friend page.
     */
    boolean selectMode = false;

    /**
     * Null when the one-argument constructor is used. When its filter is enabled, followed
     * contacts are filtered here, and it is also passed to ContactLogic for the other groups.
     */
    final SelectParameters selectParameters;

    /**
     * Keyed by group index, each list holding one ContactItem per contact in that group's contact
     * order. It stays null until the first load completes.
     */
    SparseArray<List<ContactItem>> groupedItems;

    /**
     * Maps (imid, teamId) keys to items. FriendKey declares no equals or hashCode, so lookups are
     * done by scanning the keys, as getItemsByImid does.
     */
    private Map<FriendKey, ContactItem> keyToItem;

    /**
     * When false, bindAvatar sets no click listener on avatars.
     */
    private boolean clickEnabled = true;

    /**
     * 设置头像是否可点击
     */
    public void setClickEnabled(boolean clickEnabled){
        this.clickEnabled = clickEnabled;
    }

    public void setSelectMode(boolean selectMode){
        this.selectMode = selectMode;
    }

    public void setActivity(AdapterChangeListener activity) {
        this.activity = activity;
    }

    private static class FriendListLoader extends DataListLoader<FriendGroup> {
        FriendListLoader(UpdateListDataListener<FriendGroup> dataListener) {
            super(dataListener);
        }
    }

    /**
     * Identifies one contact within one group, so a friend who is in two groups has two keys and
     * two items.
     */
    class FriendKey {
        private long teamId;

        long imid;

        FriendKey(long imid, long teamId) {
            this.imid = imid;
            this.teamId = teamId;
        }
    }

    /**
     * Matches on imid alone across all groups, so it returns one item for each group the friend is
     * in, or an empty list. keyToItem must already have been built by a completed load.
     */
    public List<ContactItem> getItemsByImid(long imId) {
        List<ContactItem> result = new ArrayList<>();
        Set<FriendKey> keys = keyToItem.keySet();
        for (FriendKey k : keys) {
            if (k.imid == imId) {
                ContactItem item = keyToItem.get(k);
                result.add(item);
            }
        }
        return result;
    }

    public TeamAndFriendListAdapter(Context context, SelectParameters selectParameters) {
        super();
        mContext = context;
        mInflater = LayoutInflater.from(context);
        this.selectParameters = selectParameters;
        // The loader gets the single data listener from getDataListener, so loader callbacks reach
        // this adapter's fields.
        taskLoader = new FriendListLoader(getDataListener());
        initDrawables(context);
    }

    public TeamAndFriendListAdapter(Context context) {
        this(context, null);
    }

    private void initDrawables(Context context) {
        Resources res = context.getResources();
        expandedIcon = res.getDrawable(R.drawable.list_indicator_expanded);
        collapsedIcon = res.getDrawable(R.drawable.list_indicator_normal);
    }

    public void setNotifier(BaseActivity2 notifier) {
        this.notifier = notifier;
    }

    /**
     * Builds the listener once and then returns the same instance.
     */
    private UpdateListDataListener<FriendGroup> getDataListener() {
        if (dataListener == null) {
            dataListener = new UpdateListDataListener<FriendGroup>() {

                @Override
                public boolean isListEmpty() {
                    // Counts as empty unless both the team list and the group list have entries.
                    boolean isEmpty = true;
                    if (null != teams && teams.size() != 0 && null != mFriendsList && mFriendsList.size() != 0) {
                        isEmpty = false;
                        LogUtil.i("TeamAndFriendListAdapter", "ContactOpt::isListEmpty false");
                    } else {
                        LogUtil.i("TeamAndFriendListAdapter", "ContactOpt::isListEmpty true");
                    }
                    return isEmpty;
                }

                @Override
                public List<FriendGroup> loadListData(int count) {
                    LogUtil.i("TeamAndFriendListAdapter", "ContactOpt::loadListData");
                    List<FriendGroup> friendGroups = new ArrayList<>();
                    // 操作用户关注列表的部分
                    if (!FollowManager.getInstance().getFollows().isEmpty()) {
                        // 添加我关注的选项
                        FriendGroup groupFollow = new FriendGroup();
                        // The follow group is built only when there are follows. With the filter
                        // enabled, only contacts that pass matchesFilter are kept.
                        List<Contact2> followContacts = FollowManager.getInstance().getFollowContacts();
                        if (selectParameters != null && selectParameters.isFilterEnabled()) {
                            List<Contact2> tmpContacts = new ArrayList<Contact2>();
                            for (int i = 0; i < followContacts.size(); i++) {
                                Contact2 contact = followContacts.get(i);
                                if (contact.matchesFilter()) {
                                    tmpContacts.add(contact);
                                }
                            }
                            groupFollow.contacts = tmpContacts;
                        } else {
                            groupFollow.contacts = followContacts;
                        }

                        //把关注列表中好友个数初始化
                        int onLineCount = 0;
                        // Counts the online contacts among those kept, skipping null entries. For
                        // example, five kept contacts with two online give onlineCount 2 and
                        // totalCount 5.
                        for (Contact2 con : groupFollow.contacts) {
                            if (con!=null) {
                                if (con.isOnline()) {
                                    onLineCount += 1;
                                }
                            }
                        }
                        Team followTeam = new Team();
                        // 关注列表所在群组的TeamId设为-1010
                        followTeam.teamId = -1010;
                        followTeam.teamName = mContext.getString(R.string.follow_title);
                        followTeam.displayName = followTeam.teamName;
                        followTeam.onlineCount = onLineCount;
                        followTeam.totalCount = groupFollow.contacts.size();
                        // 并且把关注分组的人数添加到Map内
                        ContactLogic.getInstance().onlineCountByGroup.put(followTeam.teamId, followTeam.onlineCount);
                        ContactLogic.getInstance().totalCountByGroup.put(followTeam.teamId, followTeam.totalCount);
                        groupFollow.team = followTeam;

                        // Added before the other groups, so the follow group is at index 0 when
                        // present.
                        friendGroups.add(groupFollow);
                    }
                    friendGroups.addAll(ContactLogic.getInstance().getFriendGroups(selectParameters));
                    return friendGroups;
                }

                @Override
                public synchronized void onListDataLoaded(List<FriendGroup> dataList) {
                    // Teams are taken in group order, so teams.get(i) and mFriendsList.get(i)
                    // describe the same group.
                    List<Team> newTeams = new ArrayList<Team>();
                    for (FriendGroup group : dataList) {
                        newTeams.add(group.team);
                    }

                    // Both lists and groupedItems are replaced together. New ContactItem objects
                    // are built, so items fetched earlier no longer belong to the adapter.
                    teams = newTeams;
                    mFriendsList = dataList;
                    groupedItems = groupFriendsByTeam(dataList);
                    if (notifier != null) {
                        notifier.finish();
                    }
                    LogUtil.i("TeamAndFriendListAdapter", "ContactOpt::onListDataLoaded");
                }

                @Override
                public void onListDataUpdated() {
                    // The list hears of the new data before the screen shows or hides its empty view,
                    // which lays the list out at once.
                    notifyDataSetChanged();
                    if (activity != null) {
                        // The count passed includes the follow group when it is present.
                        activity.notifyAdapterDataSetChanged(1, teams.size());
                    }
                    LogUtil.i("TeamAndFriendListAdapter", "ContactOpt::notifyAdapterDataSetChanged");
                }
            };
        }
        return dataListener;
    }

    public ContactItem getContactItem(int groupPosition, int childPosition) {
        // Looks up by group index, then child index, and needs a completed load.
        return groupedItems.get(groupPosition).get(childPosition);
    }

    public void updateSelection(ContactItem item) {
        // Walks every group and copies the selection to each item whose key equals the given
        // item's key, so a friend listed in both the follow group and a team is checked in both.
        // Only items currently bound to a row view have their check box updated; the others show
        // the new state when next bound, through isItemSelected.
        for (int i = 0; i < groupedItems.size(); i++) {
            for (ContactItem c : groupedItems.get(i)) {
                if (java.util.Objects.equals(item.getKey(), c.getKey())) {
                    c.setSelected(item.isSelected());

                    View childView = c.getView();
                    if (childView != null) {
                        FriendViewHolder holder = (FriendViewHolder)childView.getTag();
                        // update selection icon
                        if (item.isSelected()) {
                            holder.checkBox.setChecked(true);
                        } else {
                            holder.checkBox.setChecked(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * These task methods only delegate to the loader, which reports results through the data
     * listener given in the constructor.
     */
    public void initTaskData() {
        LogUtil.d("TeamAndFriendListAdapter", "ContactOpt::initTaskListData");
        if (taskLoader != null) {
            taskLoader.startLoading();
        }
    }

    public void refreshTaskData() {
        LogUtil.d("TeamAndFriendListAdapter", "ContactOpt::updateTaskListData");
        if (taskLoader != null) {
            taskLoader.updateTaskListData();
        }
    }

    public void setBusy(boolean isBusy) {
        LogUtil.d("TeamAndFriendListAdapter", "ContactOpt::setIsBusy: " + isBusy);
        if (taskLoader != null) {
            taskLoader.setBusy(isBusy);
        }
    }

    @Override
    public int getGroupCount() {
        return teams.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int result = 0;
        // A negative group position yields no children rather than an index error.
        if (groupPosition >= 0) {
            FriendGroup friendGroup = mFriendsList.get(groupPosition);
            if (null != friendGroup && null != friendGroup.contacts) {
                result = friendGroup.contacts.size();
            }
        }

        return result;
    }

    public Team getTeamInfo(int groupPosition) {
        // A negative position gives null.
        return groupPosition >= 0 ? teams.get(groupPosition) : null;
    }

    public Contact2 getFriend(int groupPosition, int childPosition) {
        Contact2 result = null;
        if (groupPosition >= 0) {
            FriendGroup friendGroup = mFriendsList.get(groupPosition);
            if (null != friendGroup && null != friendGroup.contacts) {
                result = friendGroup.contacts.get(childPosition);
            }
        }

        return result;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, which refer to different data once the lists are replaced by a
        // load.
        return false;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getFriend(groupPosition, childPosition);
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getTeamInfo(groupPosition);
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        TeamViewHolder holder = null;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.team_item, parent, false);
            holder = new TeamViewHolder();
            holder.indicator = (ImageView) convertView.findViewById(R.id.indicator);
            holder.teamName = (TextView) convertView.findViewById(R.id.team_name);
            holder.onlineCount = (TextView) convertView.findViewById(R.id.team_online_and_total_number);
            convertView.setTag(holder);
        } else {
            // A view passed in may not carry a TeamViewHolder, for example a header handed in
            // through configurePinnedHeader, so the tag is checked before the cast.
            Object tag = convertView.getTag();
            if (tag instanceof TeamViewHolder) {
                holder = (TeamViewHolder) tag;
            }
        }

        // In that case, a holder is built from the given view and stored as its tag, so the next
        // bind reuses it.
        if(holder == null){
            holder = new TeamViewHolder();
            holder.indicator = (ImageView) convertView.findViewById(R.id.indicator);
            holder.teamName = (TextView) convertView.findViewById(R.id.team_name);
            holder.onlineCount = (TextView) convertView.findViewById(R.id.team_online_and_total_number);
            convertView.setTag(holder);
        }

        Team team = getTeamInfo(groupPosition);
        if (team != null) {

            Drawable indicatorDrawable = isExpanded ? expandedIcon : collapsedIcon;
            holder.indicator.setImageDrawable(indicatorDrawable);

            long teamId = team.teamId;
            String teamName;
            // Team id 0 shows the default team name instead of the stored name.
            if (teamId == 0) {
                teamName = mContext.getResources().getString(R.string.default_team_name);
                holder.teamName.setText(teamName);
            } else{
                teamName = team.teamName;
                holder.teamName.setText(teamName);
            }
            // -1010 is the follow group built in loadListData.
            if (teamId == -1010) {
                // 把“特别关注”图标插在群组名的右边
                holder.teamName.setCompoundDrawables(null, null, FollowManager.getInstance().getFollowedIcon(convertView.getContext()), null);
            } else {
                // Cleared for other groups because a recycled row may still carry the follow icon.
                holder.teamName.setCompoundDrawables(null, null, null, null);
            }

            int onlineCount = 0;
            // Counts missing from the ContactLogic maps show as 0.
            if (ContactLogic.getInstance().onlineCountByGroup.get(teamId) != null) {
                onlineCount = ContactLogic.getInstance().onlineCountByGroup.get(teamId);
            }

            int totalCount = 0;
            if(ContactLogic.getInstance().totalCountByGroup.get(teamId) != null){
                totalCount = ContactLogic.getInstance().totalCountByGroup.get(teamId);
            }

            // 应用处于离线状态时，在线人数显示为0
            if (HiApplication.getAppStatus() == HiApplication.AppStatus.OFFLINE) {
                onlineCount=0;
            }

            // For example, a team with 3 of 10 online shows 0 and 10 while the app is offline.
            String teamNumberInfo = String.format(mContext.getString(R.string.friend_online_and_total), onlineCount, totalCount);
            holder.onlineCount.setText(teamNumberInfo);
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        FriendViewHolder holder = null;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.friend_list_item, parent, false);
            holder = new FriendViewHolder();
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.friend_check_box);
            // The check box is also shown or hidden on every bind below, because a recycled row
            // may have been built under the other mode.
            if (selectMode) {
                holder.checkBox.setVisibility(View.VISIBLE);
            }
            holder.avatar = (SimpleDraweeView) convertView.findViewById(R.id.friend_head);
            holder.friendName = (TextView) convertView.findViewById(R.id.friend_display_name);
            holder.statusIcon = (SimpleDraweeView) convertView.findViewById(R.id.friend_status);
            holder.signature = (TextView) convertView.findViewById(R.id.friend_signature);
            convertView.setTag(holder);
        } else {
            holder = (FriendViewHolder) convertView.getTag();
        }

        Contact2 contact = getFriend(groupPosition, childPosition);
        if (contact != null) {
            if (holder != null) {
                // 更新checkbox状态
                if (selectMode) {
                    holder.checkBox.setVisibility(View.VISIBLE);

                    if (isItemSelected(groupPosition, childPosition)) {
                        holder.checkBox.setChecked(true);
                    } else {
                        holder.checkBox.setChecked(false);
                    }
                } else {
                    holder.checkBox.setVisibility(View.GONE);
                }

                // 更新friendName signature
                holder.friendName.setText(contact.getDisplayName());
                holder.signature.setText(contact.signature);

                // 更新头像
                bindAvatar(holder.avatar, contact.imId, contact.headMd5, contact.status);

                // 更新状态标志
                int statusResId;
                // The icon is picked in this order: blocked first; then online with client type 0,
                // 1 or 2 gives the online icon, and online with type 4 gives the phone icon;
                // otherwise ContactManager3's icon for the status, falling back to the offline
                // icon when that returns 0. For example, status 1 with client type 4 shows the
                // phone icon.
                boolean isBlock = ContactLogic.isBlocked(contact.imId);
                boolean isOnline = contact.status == 1;
                holder.statusIcon.setVisibility(View.VISIBLE);
                if (isBlock) {
                    statusResId = R.drawable.iv_status_block;
                } else if ((contact.getClientType() == 1 || contact.getClientType() == 0) && isOnline) {
                    statusResId = R.drawable.iv_status_online;
                } else if (contact.getClientType() == 4 && isOnline) {
                    statusResId = R.drawable.iv_status_phone;
                } else if (contact.getClientType() == 2 && isOnline) {
                    statusResId = R.drawable.iv_status_online;
                } else {
                    statusResId = ContactManager3.getStatusIconRes(contact.status);
                    if (statusResId == 0) {
                        statusResId = R.drawable.iv_status_offline;
                    }
                }
                // 应用处于离线状态时，未屏蔽的好友都显示为离线
                if (HiApplication.getAppStatus() == HiApplication.AppStatus.OFFLINE && !isBlock) {
                    // This overrides the choice above, so the phone user in that example shows as
                    // offline while the app is offline, but a blocked contact keeps the block
                    // icon.
                    statusResId = R.drawable.iv_status_offline;
                }
                ImageLoader.getInstance().loadResourceImageDefault(statusResId, holder.statusIcon);
            }
        }
        // Runs even when the contact is null, and links this row's view to its ContactItem so that
        // updateSelection can reach it.
        setItemView(groupPosition, childPosition, convertView);

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * The stick positioning of the team title line, don't cover the next group
     */
    @Override
    public int getPinnedHeaderState(boolean isGroupExpanded, int groupPosition, int childPosition) {
        // Returns 2 when the child position is one past the last child, 0 for a collapsed group's
        // own row (child -1), and 1 otherwise. For example, a group with 4 children gives 2 at
        // child 4.
        if (childPosition == getChildrenCount(groupPosition)) {
            return 2;
        } else if (childPosition == -1 && !isGroupExpanded) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public void configurePinnedHeader(boolean isGroupExpanded, View header,
                                      int groupPosition, int childPosition, int alpha) {
        // Rebinds the header with the same code as a group row, so it shows the same name, arrow,
        // icon and counts.
        getGroupView(groupPosition, isGroupExpanded, header, null);
    }

    private void bindAvatar(SimpleDraweeView view, final long imid, String userHeadBinId, int status) {
        //缓存用户的信息
        view.setTag(R.id.tag_second, status);
        view.setTag(R.id.tag_imageview_id, imid);

        // 依据在线/离线状态，设置头像透明度
        if (status == 5 || status == 6 || status == 4 || HiApplication.getAppStatus() == HiApplication.AppStatus.OFFLINE) {
            // Statuses 4, 5 and 6, or the app being offline, dim the avatar to 65 out of 255,
            // about a quarter opacity.
            view.setAlpha(65);
        } else {
            view.setAlpha(255);
        }
        ImageLoader.getInstance().loadFriendAvatar(userHeadBinId, imid, view);
        if (clickEnabled) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The mode is checked at click time, so turning on select mode also stops
                    // these clicks without a rebind.
                    if (!selectMode) {
                        Intent intent = new Intent();
                        intent.setClass(mContext, FriendData.class);
                        intent.putExtra("info_type", 1);
                        intent.putExtra("im_id", imid);
                        mContext.startActivity(intent);
                    }
                }
            });
        }
    }

    SparseArray<List<ContactItem>> groupFriendsByTeam(List<FriendGroup> dataList) {
        SparseArray<List<ContactItem>> result = new SparseArray<>();
        // Replaced on each call, so it only describes the latest load. Items are built per contact
        // in group order, so groupedItems.get(i).get(j) belongs to
        // mFriendsList.get(i).contacts.get(j).
        keyToItem = new HashMap<>();
        for (int i = 0; i < dataList.size(); i++) {
            List<ContactItem> teamMembers = new ArrayList<ContactItem>();
            FriendGroup group = dataList.get(i);
            for (Contact2 c : group.contacts) {
                long imid = c.getImid();
                String headMd5 = c.headMd5;
                ContactItem member = new ContactItem(imid, 1, headMd5);
                teamMembers.add(member);
                // Keyed with the group's team id, so a followed friend appears in the map once
                // under -1010 and once under their own team.
                keyToItem.put(new FriendKey(imid, group.team.teamId), member);
            }
            result.put(i, teamMembers);
        }
        return result;
    }

    private void setItemView(int groupPosition, int childPosition,
                             View view) {

        // Unlinks the item that last used this recycled view, but only if that item still points
        // at it, then links the new item. For example, a view that showed item A and is reused for
        // item B clears A's view and sets B's, so updateSelection no longer reaches the row
        // through A.
        List<ContactItem> teamMembers = groupedItems.get(groupPosition);
        ContactItem member = teamMembers.get(childPosition);
        FriendViewHolder holder = (FriendViewHolder) view.getTag();
        if (holder != null) {
            ContactItem previous = holder.boundItem;
            if (previous != null && previous != member && previous.getView() == view) {
                previous.setView(null);
            }
            holder.boundItem = member;
        }
        member.setView(view);
    }

    /**
     * Selection is read from the ContactItem rather than the view, so a recycled row shows its own
     * contact's state.
     */
    private boolean isItemSelected(int groupPosition, int childPosition) {
        boolean selected = false;
        List<ContactItem> teamMembers = groupedItems.get(groupPosition);
        ContactItem member = teamMembers.get(childPosition);
        selected = member.isSelected();
        return selected;
    }

    static final class FriendViewHolder {
        CheckBox checkBox;

        SimpleDraweeView avatar;

        TextView friendName;

        SimpleDraweeView statusIcon;

        TextView signature;

        /**
         * The item this row view was last bound to, which setItemView uses to unlink it on reuse.
         */
        ContactItem boundItem;
    }

    static final class TeamViewHolder {
        TextView teamName;

        TextView onlineCount;

        ImageView indicator;
    }

    public void cancelTasks() {
        if (taskLoader != null) {
            taskLoader.cancelLoading();
        }
    }
}
