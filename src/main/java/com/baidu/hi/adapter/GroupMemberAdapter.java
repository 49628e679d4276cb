/*
 * Shows group members in a RecyclerView, each row inflated from one layout with a nickname and a
 * round avatar. The member list is held by reference and swapped through setMembers, which
 * triggers a full refresh. getItemCount treats a null list as empty. The static sortMembers
 * reorders a list in place by sortFlag, then friend status, then the pinyin of the shown name, and
 * notifies no adapter. A list that is already bound therefore needs setMembers or a notify after
 * sorting.
 */
package com.baidu.hi.adapter;


import com.baidu.hi.utils.ImageLoader;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.entity.GroupMember;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.kx.util.UtilPinyin;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GroupMemberAdapter extends RecyclerView.Adapter {
    /**
     * Shared by reference with the caller and may be null; this adapter only replaces it whole and
     * never edits it.
     */
    private List<GroupMember> members;

    public GroupMemberAdapter(List<GroupMember> members) {
        this.members = members;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createMemberViewHolder is the only holder factory used by
        // onCreateViewHolder.
        bindMember((GroupMemberViewHolder) holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createMemberViewHolder(parent, viewType);
    }

    @NonNull
    public GroupMemberViewHolder createMemberViewHolder(@NonNull ViewGroup parent, int viewType) {
        // With a null root the layout's own root layout parameters are not applied; the
        // RecyclerView supplies default parameters when the row is attached.
        View view = View.inflate(parent.getContext(), R.layout.share_multi_dialog_group_header_item, null);
        return new GroupMemberViewHolder(view);
    }


    public void bindMember(@NonNull GroupMemberViewHolder holder, int position) {
        GroupMember groupMember = members.get(position);
        // A row is left untouched when its member is null or has a non-positive groupId or
        // orderTag, so a recycled holder keeps the text and image it last showed.
        if (groupMember != null && groupMember.groupId > 0 && groupMember.orderTag > 0) {
            holder.nickname.setText(groupMember.getShowName());
            loadHeader(holder.header, groupMember);
        }
    }

    @Override
    public int getItemCount() {
        return members == null ? 0 : members.size();
    }

    /**
     * 刷新数据集
     *
     * @param members 群成员list
     */
    public synchronized void setMembers(List<GroupMember> members) {
        this.members = members;
        notifyDataSetChanged();
    }

    /**
     * 对群成员进行排序
     *
     * @param members 该群的群成员
     */
    public static void sortMembers(List<GroupMember> members) {
        try {
            Collections.sort(members, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareMembers((GroupMember) o1, (GroupMember) o2);
                }

                public int compareMembers(GroupMember member1, GroupMember member2) {
                    // sortFlag 大的排在前面
                    int result = Long.compare(member1.sortFlag, member2.sortFlag);
                    if (result != 0) {
                        // Negating reverses the ascending Long.compare: sortFlag 5 against 2 gives
                        // 1, returned as -1, so the member with 5 comes first.
                        return -result;
                    }
                    // status 小于 4 的排在前面
                    if (member1.friends != null && member2.friends != null) {
                        // Status is compared only when both members have a friends record. If
                        // either lacks one, or both fall on the same side of 4, the order falls
                        // through to the pinyin names.
                        if (member1.friends.status < 4
                                && member2.friends.status >= 4) {
                            return -1;
                        }

                        if (member1.friends.status >= 4
                                && member2.friends.status < 4) {
                            return 1;
                        }
                    }
                    // 其余按名称拼音排序
                    return UtilPinyin.toPinyin(member1.getShowName()).compareTo(UtilPinyin.toPinyin(member2.getShowName()));
                }
            });
        } catch (Exception e) {
            // Any exception thrown while sorting is logged and not rethrown, so callers get no
            // signal of it.
            LogUtil.e("ShareMultiGroupDetailAdapter", "groupMemberSort Exception", e);
        }
    }


    /**
     * 加载用户头像
     *
     * @param header 头像控件
     * @param item   群成员
     */
    private void loadHeader(SimpleDraweeView header, GroupMember item) {
        if (header == null || item == null) {
            return;
        }
        // orderTag serves as the member's IM id for both the current-user check and the avatar
        // load.
        long imId = item.orderTag;
        String head = null;

        if (item.friends != null) {
            head = item.friends.getHeadUrl();
        }

        // The current user's own head URL overrides the friends record, and it is used even when
        // that user has no friends entry.
        if (AccountManager.getInstance().getCurrentImid() == imId) {
            head = AccountManager.getInstance().getCurrentUser().head;
        }

        // One dimension is used for both sides, so the loader is asked for a square image.
        int width = header.getResources().getDimensionPixelSize(R.dimen.hw_0);
        ResizeOptions imageSize = new ResizeOptions(width, width);
        ImageLoader.getInstance().loadFriendAvatarWithSize(head, imId, imageSize, header);
        GenericDraweeHierarchy hierarchy = header.getHierarchy();
        RoundingParams roundingParams = hierarchy.getRoundingParams();
        // The opaque white border is added only when the hierarchy already has rounding
        // parameters. The params are then written back with setRoundingParams so the hierarchy
        // picks up the border.
        if (roundingParams != null) {
            roundingParams.setBorder(0xFFFFFFFF, header.getResources().getDimension(R.dimen.px_3));
            hierarchy.setRoundingParams(roundingParams);
        }
    }

    class GroupMemberViewHolder extends RecyclerView.ViewHolder {
        final TextView nickname;
        final SimpleDraweeView header;

        GroupMemberViewHolder(View itemView) {
            super(itemView);
            nickname = itemView.findViewById(R.id.dialog_data_nickname);
            header = itemView.findViewById(R.id.dialog_data_head_img);
        }
    }
}
