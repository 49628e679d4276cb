/*
 * Binds a list of group members to list rows, showing each member's name, role icon, signature,
 * avatar and presence icon, and inserting section headers. The constructor copies the given
 * members through setMembers and prepares the role drawables, and getView then reads that list by
 * position. The headers assume the list was already ordered by sortMembers. Role headers mark the
 * first row of each run of equal sortFlag, and letter headers mark the first ordinary member
 * (sortFlag 0) with a given letter. Tapping an avatar opens a profile screen, using the id stored
 * on the avatar's view tag.
 */
package com.baidu.hi.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.FriendData;
import com.baidu.hi.activities.SelfData;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.GroupMember;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ToastUtil;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * 讨论组成员列表
 */
public class GroupMemberListAdapter extends BaseAdapter {
    /**
     * Used to inflate rows, read resources and start the profile activities.
     */
    final Context context;
    /**
     * Set only when the context is an Activity; otherwise it stays null.
     */
    Activity activity;
    /**
     * When true, getView hides role headers, but letter headers for ordinary members still appear.
     */
    private final boolean isSelectMemberAction;
    /**
     * Drawn to the right of the name for sortFlag 2 (ownerIcon) and sortFlag 1 (managerIcon).
     */
    private final Drawable ownerIcon;
    private final Drawable managerIcon;
    /**
     * Shared across instances; sortMembers uses it when sorting alphabetically.
     */
    static final GroupMember.MemberComparator nameComparator = new GroupMember.MemberComparator();

    /**
     * A list owned by the adapter: setMembers refills it, so later changes to the caller's list
     * object do not change it, but the GroupMember elements are shared.
     */
    private final List<GroupMember> members = new ArrayList();

    public GroupMemberListAdapter(Context context, List<GroupMember> list, boolean isSelectMemberAction) {
        setMembers(list);
        this.context = context;
        this.isSelectMemberAction = isSelectMemberAction;
        if (this.context instanceof Activity) {
            activity = (Activity) this.context;
        }
        // Bounds are set here because setCompoundDrawables draws nothing for a drawable without
        // bounds.
        ownerIcon = context.getResources().getDrawable(R.drawable.group_member_owner_icon);
        if (ownerIcon != null) {
            ownerIcon.setBounds(0, 0, ownerIcon.getIntrinsicWidth(), ownerIcon.getIntrinsicHeight());
        }
        managerIcon = context.getResources().getDrawable(R.drawable.group_member_manager_icon);
        if (managerIcon != null) {
            managerIcon.setBounds(0, 0, managerIcon.getIntrinsicWidth(), managerIcon.getIntrinsicHeight());
        }
    }

    /**
     * 查找首字母为指定字母的第一个普通成员
     * @param section 字母
     * @return section起始成员位置
     */
    public int getPositionForSection(int section) {
        // Linear scan for the first row whose upper-cased first letter equals section and whose
        // sortFlag is 0, so owner and admin rows are skipped. For example, with rows [owner "A",
        // member "A", member "B"] and section 'A', it returns 1. It returns -1 if no row matches.
        for (int i = 0; i < getCount(); i++) {
            String sortStr = members.get(i).sortLetter;
            if (sortStr != null && sortStr.length() > 0 && sortStr.toUpperCase(Locale.getDefault()).charAt(0) == section && members.get(i).sortFlag == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the code of the first character exactly as stored (for "B" that is 66), or -1 when
     * sortLetter is null.
     */
    private int getSectionForPosition(int position) {
        String sortStr = members.get(position).sortLetter;
        if (sortStr != null) {
            return sortStr.charAt(0);
        }
        return -1;
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids change whenever the order changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        GroupMemberViewHolder viewHolder;
        // A row view is inflated once and its child lookups are cached in the tag; recycled views
        // reuse that holder.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.group_member_list_item, null);
            viewHolder = new GroupMemberViewHolder();
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.friend_check_box);
            viewHolder.headView = (SimpleDraweeView) convertView.findViewById(R.id.friend_head);
            viewHolder.friendName = (TextView) convertView.findViewById(R.id.friend_display_name);
            viewHolder.statusView = (SimpleDraweeView) convertView.findViewById(R.id.friend_status);
            viewHolder.signatureView = (TextView) convertView.findViewById(R.id.friend_signature);
            viewHolder.memberTypeView = (TextView) convertView.findViewById(R.id.member_type);
            viewHolder.memberTypeContainer = convertView.findViewById(R.id.member_type_container);
            viewHolder.deleteBox = (ImageView) convertView.findViewById(R.id.group_member_delete_box);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (GroupMemberViewHolder) convertView.getTag();
        }

        final GroupMember member = members.get(position);
        // Rows whose member is null, or whose groupId or orderTag is not positive, are returned
        // without rebinding any child view.
        if (member != null && member.groupId > 0L && member.orderTag > 0L) {
            // orderTag serves as the member's IM id here: it is compared with the current user's
            // id and stored on the avatar tag.
            final long id = member.orderTag;
            final Contact2 friends = member.friends;

            if (viewHolder.checkBox != null) {
                viewHolder.checkBox.setVisibility(View.GONE);
            }
            viewHolder.friendName.setText(member.getShowName());
            setMemberStatusDrawable(member.sortFlag, viewHolder.friendName);
            String signature = friends == null ? "" : friends.signature;
            viewHolder.signatureView.setText(signature);
            // Status defaults to 5 when there is no contact record; bindHead uses the same
            // default.
            int status = friends == null ? 5 : friends.status;
            viewHolder.headView.setTag(R.id.tag_second, status);
            // The avatar click handler reads this id back from the tag.
            viewHolder.headView.setTag(R.id.tag_imageview_id, id);
            //加载头像
            bindHead(viewHolder.headView, member);

            // 加载在线状态
            boolean isOnline = ContactLogic.isOnlineFriendId(id);
            // The value -1 (no contact) matches neither the phone branch nor the PC branch below.
            int trueImHtml = friends != null ? friends.terminalType : -1;
            int statusIcon;
            viewHolder.statusView.setVisibility(View.VISIBLE);
            // The checks run in priority order: the online-id check, then the current user (own
            // imStatus, falling back to offline for -1 or 0), then terminal type with status 1,
            // and finally the plain status mapping.
            if (isOnline) {
                statusIcon = R.drawable.iv_status_block;
            } else if (AccountManager.getInstance().getCurrentImid() == id) {// 自己
                statusIcon = ContactManager3.getStatusIconRes(AccountManager.getInstance().getCurrentUser().imStatus);
                if (statusIcon == -1 || statusIcon == 0) {
                    statusIcon = R.drawable.iv_status_offline;
                }
                // The current user's row shows their own signature, overwriting the contact's.
                viewHolder.signatureView.setText(AccountManager.getInstance().getCurrentUser().signature);
            } else if (trueImHtml == 4 && status == 1) {
                //手机在线
                statusIcon = R.drawable.iv_status_phone;
            } else if (trueImHtml == 2 && status == 1) {
                //电脑在线
                statusIcon = R.drawable.iv_status_online;
            } else {
                statusIcon = ContactManager3.getStatusIconRes(status);
            }
            // While the app is offline, every row except those passing isOnlineFriendId gets the
            // offline icon, including the current user's row.
            if (HiApplication.getAppStatus() == HiApplication.AppStatus.OFFLINE && !isOnline) {
                statusIcon = R.drawable.iv_status_offline;
            }
            ImageLoader.getInstance().loadStatusIcon(statusIcon, viewHolder.statusView);

            // A role header goes on the first row of each sortFlag run. For flags [2,1,1,0,0] the
            // headers appear at positions 0, 1 and 3.
            if (!isSelectMemberAction && member.sortFlag != -1) { // 群主和管理员明显标记
                int sortFlag = member.sortFlag;
                boolean showHeader = position == 0 || (sortFlag != members.get(position - 1).sortFlag);
                if (showHeader) {
                    viewHolder.memberTypeContainer.setVisibility(View.VISIBLE);
                    setMemberTypeText(sortFlag, viewHolder.memberTypeView);
                } else {
                    viewHolder.memberTypeContainer.setVisibility(View.GONE);
                }
            } else {
                viewHolder.memberTypeContainer.setVisibility(View.GONE);
            }

            // For an ordinary member who is first for their letter, the letter replaces any role
            // text set above. In the example above, position 3 then shows its letter instead of
            // "member". Otherwise the visibility chosen by the role branch stays.
            if (member.sortFlag == 0) { // 按照字母排序
                int section = getSectionForPosition(position);
                if (position == getPositionForSection(section)) {
                    viewHolder.memberTypeContainer.setVisibility(View.VISIBLE);
                    viewHolder.memberTypeView.setText(member.sortLetter);
                }
            }

            viewHolder.deleteBox.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Flag 1 shows admin, 2 shows owner, and any other non-negative flag shows member. A negative
     * flag returns early and leaves the old text.
     */
    private void setMemberTypeText(final int sortFlag, TextView typeView) {
        if (typeView == null || sortFlag < 0) {
            return;
        }
        switch (sortFlag) {
            case 1:
                typeView.setText(context.getResources().getString(R.string.group_admin));
                break;
            case 2:
                typeView.setText(context.getResources().getString(R.string.group_owner));
                break;
            default:
                typeView.setText(context.getResources().getString(R.string.group_member));
                break;
        }
    }

    /**
     * Any other flag clears the drawables, so a recycled row does not keep an icon from its last
     * member.
     */
    private void setMemberStatusDrawable(final int sortFlag, final TextView friendName) {
        switch (sortFlag) {
            case 1: // 管理员
                friendName.setCompoundDrawables(null, null, managerIcon, null);
                break;
            case 2: // 群主
                friendName.setCompoundDrawables(null, null, ownerIcon, null);
                break;
            default:
                friendName.setCompoundDrawables(null, null, null, null);
                break;
        }
    }

    private void bindHead(SimpleDraweeView headView, GroupMember member) {
        if (headView == null || member == null) {
            return;
        }
        long id = member.orderTag;
        String headMd5 = member.friends != null ? member.friends.getHeadMd5() : null;
        // For the current user, the avatar hash comes from the account instead of the contact
        // record.
        if (AccountManager.getInstance().getCurrentImid() == id) {
            headMd5 = AccountManager.getInstance().getCurrentUser().headMd5;
        }
        int status = member.friends == null ? 5 : member.friends.status;
        // Statuses 4, 5 and 6, or an offline app, set alpha 65; every other case sets 255.
        if (status == 5 || status == 6 || status == 4
                || HiApplication.getAppStatus() == HiApplication.AppStatus.OFFLINE) {
            headView.setAlpha(65);
        } else {
            headView.setAlpha(255);
        }
        ImageLoader.getInstance().loadFriendAvatar(headMd5, id, headView);
        // The listener reads the id from the view tag instead of capturing it, so it follows
        // whatever member the recycled view shows now.
        headView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //查看好友属性
                long id = (Long) v.getTag(R.id.tag_imageview_id);
                // The current user opens SelfData with info_type 0; anyone else opens FriendData
                // with info_type 1. Both pass im_id.
                if (id == AccountManager.getInstance().getCurrentImid()) {
                    Intent intent = new Intent(HiApplication.context, SelfData.class);
                    intent.putExtra("info_type", 0);
                    intent.putExtra("im_id", id);
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(HiApplication.context, FriendData.class);
                    intent.putExtra("info_type", 1);
                    intent.putExtra("im_id", id);
                    context.startActivity(intent);
                }
            }
        });
    }

    /**
     * A null list just empties the adapter. No notify call is made, so the caller must refresh the
     * view.
     */
    public void setMembers(List<GroupMember> newMembers) {
        members.clear();
        if (newMembers != null) {
            members.addAll(newMembers);
        }
    }

    /**
     * Returns the adapter's own list, so changes made to it change what getView reads.
     */
    public List<GroupMember> getMembers() {
        return members;
    }

    /**
     * 讨论组内成员排序
     * @param members 需要排序的成员
     * @param mode 为true时按照字母先后排序，否则群主、管理员、普通成员由上至下
     */
    public static void sortMembers(final List<GroupMember> members, final boolean mode) {
        // Sorts in place. Letters are assigned first so both comparators can use them. Any
        // exception is logged and swallowed, so the method never throws.
        try {
            GroupMember.assignSortLetters(members);
            if (mode) {
                //按照字母排序
                Collections.sort(members, nameComparator);
            } else {
                //先按照群内身份排序
                Collections.sort(members, new Comparator<GroupMember>() {
                    @Override
                    public int compare(final GroupMember member0, final GroupMember member1) {
                        // Negating the comparison puts higher sortFlag first. For example, flags
                        // [0,2,1] sort to [2,1,0], and ties fall back to compareMembers.
                        final int cmp0 = Long.compare(member0.sortFlag, member1.sortFlag);
                        return (cmp0 != 0) ? -cmp0 : GroupMember.compareMembers(member0, member1);
                    }
                });
            }
        } catch (Exception e) {
            LogUtil.e("GroupMemberListAdapter", "groupMemberSort Exception", e);
        }
    }

    /**
     * Child views cached per inflated row so getView skips repeated findViewById calls.
     */
    static final class GroupMemberViewHolder {
        CheckBox checkBox;
        SimpleDraweeView headView;
        SimpleDraweeView statusView;
        TextView friendName;
        TextView signatureView;
        TextView memberTypeView;
        ImageView deleteBox;
        View memberTypeContainer;
    }
}
