/*
 * Backs an expandable colleague list whose group rows are departments and whose child rows are
 * member contacts, and it also fills the pinned header kept on top by PinnedExpandableListView.
 * Two lists share group positions: departments supplies the group rows and the group count, and
 * groups supplies each group's members at the same index. Group rows show the department name and
 * online/total counts from AppNotifyLogic. Child rows show name, signature, avatar and a status
 * icon, and they ask ContactManager3 for missing contact data while binding. While the app is
 * offline, counts and icons show everyone as offline.
 */
package com.baidu.hi.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.FriendData;
import com.baidu.hi.eapp.entity.DepartmentEntity;
import com.baidu.hi.eapp.logic.AppNotifyLogic;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.DepartmentStatistics;
import com.baidu.hi.entity.TeamGroup;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.widget.PinnedExpandableListView;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * 同事列表
 *
 */
public class TeamFriendListAdapter extends BaseExpandableListAdapter
        implements PinnedExpandableListView.PinnedHeaderAdapter {
    Context mContext;
    /**
     * Indexed by the same group position as departments, so it needs an entry for every department
     * position, in the same order.
     */
    List<TeamGroup> groups;
    List<DepartmentEntity> departments;
    private LayoutInflater mInflater;
    private Drawable collapsedIcon;
    private Drawable expandedIcon;

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getFriend(groupPosition, childPosition);
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getDepartment(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return departments.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A negative position, a null group or a null member list all count as zero children.
        if (groupPosition >= 0) {
            TeamGroup group = groups.get(groupPosition);
            if (group != null && group.members != null) {
                return group.members.size();
            }
        }
        return 0;
    }


    public DepartmentEntity getDepartment(int groupPosition) {
        // A negative position gives null, for which getGroupView skips binding.
        return groupPosition >= 0 ? departments.get(groupPosition) : null;
    }

    public Contact2 getFriend(int groupPosition, int childPosition) {
        if (groupPosition >= 0) {
            TeamGroup group = groups.get(groupPosition);
            if (group != null && group.members != null) {
                return group.members.get(childPosition);
            }
        }
        return null;
    }

    @Override
    public long getGroupId(int i) {
        // Positions double as ids, and hasStableIds reports false, so the list view does not rely
        // on them across data changes.
        return i;
    }

    @Override
    public long getChildId(int i, int i1) {
        return i1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.team_item, parent, false);
            holder = new GroupViewHolder();
            holder.indicatorView = (ImageView) convertView.findViewById(R.id.indicator);
            holder.teamNameView = (TextView) convertView.findViewById(R.id.team_name);
            holder.teamCountView = (TextView) convertView.findViewById(R.id.team_online_and_total_number);
            convertView.setTag(holder);
        } else {
            // A reused view, such as the pinned header passed in by configurePinnedHeader, may carry
            // another tag. In that case a holder is built from that view.
            Object obj = convertView.getTag();
            if (obj instanceof GroupViewHolder) {
                holder = (GroupViewHolder) obj;
            }
        }
        if (holder == null) {
            holder = new GroupViewHolder();
            holder.indicatorView = (ImageView) convertView.findViewById(R.id.indicator);
            holder.teamNameView = (TextView) convertView.findViewById(R.id.team_name);
            holder.teamCountView = (TextView) convertView.findViewById(R.id.team_online_and_total_number);
            convertView.setTag(holder);
        }
        DepartmentEntity team = getDepartment(groupPosition);
        if (team != null) {
            Drawable indicator = isExpanded ? expandedIcon : collapsedIcon;
            holder.indicatorView.setImageDrawable(indicator);
            String name = team.getDepartmentName();
            // An empty or null department name falls back to a fixed label.
            if (name == null || name.length() == 0) {
                name = "我的同事";
            }
            holder.teamNameView.setText(name);
            // A department without statistics shows zero online and uses the department's
            // all-count as its total.
            DepartmentStatistics statistics =
                    AppNotifyLogic.getInstance().departmentStatistics.get(team.getDepartmentId());
            if (statistics == null) {
                statistics = new DepartmentStatistics();
                statistics.setOnlineCount(0);
                statistics.setTotalCount(team.getAllCount());
            }
            String countStr;
            // Offline forces the online figure to 0. For example, with 3 of 10 online, the row
            // formats the string with 3 and 10 while connected and with 0 and 10 while offline.
            if (HiApplication.getAppStatus() == HiApplication.AppStatus.OFFLINE) {
                countStr = String.format(mContext.getString(R.string.friend_online_and_total),
                        0, statistics.getTotalCount());
            } else {
                countStr = String.format(mContext.getString(R.string.friend_online_and_total),
                        statistics.getOnlineCount(), statistics.getTotalCount());
            }

            holder.teamCountView.setText(countStr);
        }
        return convertView;
    }

    /**
     * @param groupPosition  The group position that contains the child
     * @param childPosition  The child position within the group for which the view will be returned
     * @param isLastChild    Whether the child is the last child within the group
     * @param convertView    the old view to reuse, if possible. You should check that this view is non-null and of an appropriate type before
     *                       using. If it is not possible to create a new view of the proper type, "convertView" will be null.
     * @param parent         The parent that this view will eventually be attached to
     * @return the view for the child
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        ChildViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.friend_list_item, parent, false);
            holder = new ChildViewHolder();
            holder.avatarView = (SimpleDraweeView) convertView.findViewById(R.id.friend_head);
            holder.friendName = (TextView) convertView.findViewById(R.id.friend_display_name);
            holder.statusIcon = (SimpleDraweeView) convertView.findViewById(R.id.friend_status);
            holder.signatureView = (TextView) convertView.findViewById(R.id.friend_signature);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }
        Contact2 friend = getFriend(groupPosition, childPosition);
        if (friend != null && holder != null) {
            // A missing display name is taken from ContactManager3's cache. If the contact is not
            // cached, a fetch is requested and the name text is set to null for this bind.
            String displayname = friend.getDisplayName();
            long id = friend.imId;
            if (displayname == null) {
                Contact2 contact = ContactManager3.getInstance().getContact(id);
                if (contact != null) {
                    displayname = contact.getDisplayName();
                } else {
                    ContactManager3.getInstance().requestContact(id);
                }
            }
            holder.friendName.setText(displayname);
            holder.signatureView.setText(friend.signature);
            bindAvatar(holder.avatarView, friend.imId, friend.headMd5, friend.status);
            //用于显示端信息
            int deviceType = friend.deviceType;
            final int status = friend.status;
            // A zero info timestamp also triggers a fetch, even when a name was found.
            if (friend.getInfoTimestamp() == 0) {
                ContactManager3.getInstance().requestContact(id);
            }
            final boolean isBlocked = ContactLogic.isBlocked(id);
            holder.statusIcon.setVisibility(View.VISIBLE);
            int icStatus;
            // Blocked takes precedence over every status. For online friends (status 1), device
            // types 0, 1 and 2 give the online icon and type 4 gives the phone icon. Any other
            // case maps the status through getStatusIconRes and uses the offline icon when that
            // returns 0.
            if (isBlocked) {
                icStatus = R.drawable.iv_status_block;
            } else {
                if ((deviceType == 1 || deviceType == 0) && status == 1) {
                    icStatus = R.drawable.iv_status_online;
                } else if (deviceType == 4 && status == 1) {
                    icStatus = R.drawable.iv_status_phone;
                } else if (deviceType == 2 && status == 1) {
                    icStatus = R.drawable.iv_status_online;
                } else {
                    int sta = ContactManager3.getStatusIconRes(friend.getStatus());
                    icStatus = sta != 0 ? sta : R.drawable.iv_status_offline;
                }
            }
            // While the app is offline, every non-blocked friend shows the offline icon. For
            // example, a friend on device type 4 with status 1 shows the phone icon while
            // connected and the offline icon while offline.
            icStatus = HiApplication.getAppStatus() == HiApplication.AppStatus.OFFLINE
                    && !isBlocked ? R.drawable.iv_status_offline : icStatus;
            ImageLoader.getInstance().loadStatusIcon(icStatus, holder.statusIcon);
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        return true;
    }

    @Override
    public int getPinnedHeaderState(boolean isExpanded, int groupPosition, int childPosition) {
        // Example for a group with 3 children: childPosition 3 returns 2, -1 on a collapsed group
        // returns 0, and -1 on an expanded group or any child from 0 to 2 returns 1.
        int count = getChildrenCount(groupPosition);
        if (childPosition == count) {
            return 2;
        } else if (childPosition == -1 && !isExpanded) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * 更新展开按钮要显示的状态
     *
     * @param headerView           The header view to update content on.
     * @param groupPosition        The group position that is currently expanded or collapsed
     * @param childPosition        The child position that is expanded or collapsed or -1 if no
     *                             child is collapsed.
     * @param isExpanded           Whether the top-level item is expanded or not.
     * @param position             The position of the header
     */
    @Override
    public void configurePinnedHeader(boolean isExpanded, View headerView,
                                   int groupPosition, int childPosition, int position) {
        // Fills the header by running the normal group binding on the header view itself, with no
        // parent, which is why getGroupView accepts views whose tag is not a GroupViewHolder.
        getGroupView(groupPosition, isExpanded, headerView, null);
    }

    /**
     * Friends with status 4, 5 or 6, and all friends while the app is offline, are drawn at image
     * alpha 65 of 255. Others are drawn at full 255, which also resets a recycled view.
     */
    private void bindAvatar(SimpleDraweeView imageView, final long imId, final String md5, int status) {
        if (status == 5 || status == 6 || status == 4
                || HiApplication.getAppStatus() == HiApplication.AppStatus.OFFLINE) {
            imageView.setAlpha(65);
        } else {
            imageView.setAlpha(255);
        }
        ImageLoader.getInstance().loadFriendAvatar(md5, imId, imageView);
        //设置好友头像的点击事件
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is created on each bind so it captures this friend's id; a tap
                // opens FriendData with info_type 1 and that im_id.
                Intent intent = new Intent();
                intent.setClass(mContext, FriendData.class);
                intent.putExtra("info_type", 1);
                intent.putExtra("im_id", imId);
                mContext.startActivity(intent);
            }
        });
    }

    static final class GroupViewHolder {
        ImageView indicatorView;
        TextView teamNameView;
        TextView teamCountView; // 团队在线人数 & 总人数
    }

    // 好友列表
    static final class ChildViewHolder {
        SimpleDraweeView avatarView;
        SimpleDraweeView statusIcon;
        TextView friendName;
        TextView signatureView;
    }

}
