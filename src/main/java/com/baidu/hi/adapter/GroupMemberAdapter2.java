/*
 * Shows up to ten cells for a group: members first, then optional add and delete action cells.
 * Loading runs through a DataListLoader wired to the cached listener. Its loadListData works out
 * whether the current user is a manager and whether the add cell is allowed, asks GroupMemberLogic
 * to load members, and reads at most ten members from the database. onListDataLoaded then trims
 * that list and appends synthetic GroupMember entries whose flagG marks them as action cells.
 * getItemViewType returns that flagG, which picks one of three holder classes. Nothing loads until
 * refresh is called, so before then members is null and the list is empty.
 */
package com.baidu.hi.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.activities.GroupMemberSelectActivity;
import com.baidu.hi.db.GroupMemberDBUtil;
import com.baidu.hi.eapp.logic.EappManager;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.GroupMember;
import com.baidu.hi.listener.UpdateListDataListener;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.logic.GroupMemberLogic;
import com.baidu.hi.msgsearch.ItemClickListener;
import com.baidu.hi.utils.DataListLoader;
import com.baidu.hi.utils.IntentUtil;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class GroupMemberAdapter2 extends RecyclerView.Adapter<GroupMemberAdapter2.BaseMemberViewHolder> {
    /**
     * Both flags are written in loadListData and read in onListDataLoaded, so each load sets them
     * before the list is shaped.
     */
    boolean isManager = false;
    boolean showAddItem = false;

    /**
     * Holds the loaded members plus any appended action entries. Each entry's flagG selects its
     * view type.
     */
    List<GroupMember> members;
    private final ItemClickListener itemEvent;
    final Context context;
    private final MemberListLoader dataLoader;
    Group group;

    public GroupMemberAdapter2(final Context context, final Group group, final ItemClickListener itemEvent) {
        this.context = context;
        this.group = group;
        this.itemEvent = itemEvent;
        this.dataLoader = new MemberListLoader(getDataListener());
    }

    @NonNull
    @Override
    public BaseMemberViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull BaseMemberViewHolder baseMemberViewHolder, int position) {
        bindHolder(baseMemberViewHolder, position);
    }

    @NonNull
    public BaseMemberViewHolder createHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // viewType is the entry's flagG: 1 is the add cell, 2 the delete cell, and any other value
        // a member row. Both action cells share one layout, and each holder's constructor fixes
        // its icon and label.
        if (viewType == 1) {
            return new AddMemberViewHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.group_info_member_add_layout, viewGroup, false));
        } else if (viewType == 2) {
            return new DeleteMemberViewHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.group_info_member_add_layout, viewGroup, false));
        }
        return new MemberViewHolder(LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.group_info_member_item_layout, viewGroup, false));
    }

    public void bindHolder(@NonNull BaseMemberViewHolder holder, final int position) {
        holder.bindItem(members.get(position), position, itemEvent);
    }

    @Override
    public int getItemCount() {
        return this.members == null ? 0 : this.members.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Entries built in onListDataLoaded carry flagG 1 or 2. A member's own flagG decides its
        // type by the same rule.
        return members.get(position).flagG;
    }

    abstract class BaseMemberViewHolder extends RecyclerView.ViewHolder {

        BaseMemberViewHolder(final View view) {
            super(view);
        }

        void bindItem(final GroupMember member, final int position, final ItemClickListener clickListener) {
            bindMember(member, position, clickListener);
        }

        abstract void bindMember(final GroupMember member, final int position, final ItemClickListener clickListener);
    }

    class MemberViewHolder extends BaseMemberViewHolder {
        final SimpleDraweeView avatar;
        final TextView nameView;
        final ImageView identityIcon;

        MemberViewHolder(final View view) {
            super(view);
            this.avatar = view.findViewById(R.id.member_head);
            this.nameView = view.findViewById(R.id.member_name);
            this.identityIcon = view.findViewById(R.id.member_identity_ic);
        }

        @Override
        void bindMember(final GroupMember member, final int position, final ItemClickListener clickListener) {
            this.avatar.setTag(R.id.tag_imageview_id, member.orderTag);

            GroupMemberLogic.getInstance().loadMemberAvatar(context, this.avatar, member);

            // Name text is shown only when friends is non-null; otherwise it is cleared.
            if (member.friends != null) {
                this.nameView.setText(member.getShowName());
                switch (member.sortFlag) {
                    case 1:
                        this.identityIcon.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        this.identityIcon.setVisibility(View.VISIBLE);
                        break;
                    default:
                        this.identityIcon.setVisibility(View.GONE);
                        break;
                }
            } else {
                this.nameView.setText("");
            }

            // This switch runs for every member, with or without friends, and sets both the icon
            // image and its visibility. sortFlag 1 shows the manager icon, 2 the owner icon, and
            // any other value hides the icon, so a recycled row drops an earlier member's icon.
            switch (member.sortFlag) {
                case 1:
                    this.identityIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.group_manager));
                    this.identityIcon.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    this.identityIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.group_owner));
                    this.identityIcon.setVisibility(View.VISIBLE);
                    break;
                default:
                    this.identityIcon.setVisibility(View.GONE);
                    break;
            }

            // The listener captures the position given at bind time, so it reports that index
            // until the row is rebound.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    clickListener.onItemClick(position, member);
                }
            });
        }
    }

    class AddMemberViewHolder extends BaseMemberViewHolder {
        final ImageView addIcon;
        final TextView label;

        AddMemberViewHolder(final View view) {
            super(view);
            this.addIcon = view.findViewById(R.id.member_add);
            this.label = view.findViewById(R.id.member_name);

            this.addIcon.setImageResource(R.drawable.group_info_add_member);
            this.label.setText(R.string.add);
        }

        @Override
        void bindMember(final GroupMember member, final int position, final ItemClickListener clickListener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // When the group belongs to a corp (corpId above zero) and the corp is not
                    // authenticated, adding is blocked behind a confirm dialog. Otherwise a
                    // MemberLoadTask for the group is started.
                    if (!EappManager.getInstance().isCorpAuthed() && group.corpId > 0) {
                        final DialogManager dialogManager = DialogManager.getInstance();

                        dialogManager.showConfirmDialog(
                                "",
                                context.getString(R.string.group_add_member_no_authed),
                                context.getString(R.string.cancel),
                                context.getString(R.string.verify_immediately),
                                new DialogManager.DialogCallback() {
                                    @Override
                                    public boolean leftLogic() {
                                        return true;
                                    }

                                    @Override
                                    public boolean rightLogic() {
                                        // Only the right button starts corp authentication. Both
                                        // callbacks return true.
                                        EappManager.getInstance().startAuthenticate(context);
                                        return true;
                                    }
                                },
                                false);
                    } else {
                        new GroupMemberLogic.MemberLoadTask(context, group.id).execute();
                    }
                }
            });
        }
    }

    class DeleteMemberViewHolder extends BaseMemberViewHolder {
        final ImageView addIcon;
        final TextView label;

        DeleteMemberViewHolder(final View view) {
            super(view);
            this.addIcon = view.findViewById(R.id.member_add);
            this.label = view.findViewById(R.id.member_name);

            this.addIcon.setImageResource(R.drawable.group_info_delete_member);
            this.label.setText(R.string.button_delete);
        }

        @Override
        void bindMember(final GroupMember member, final int position, final ItemClickListener clickListener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Opens the member selection screen with the group id, the group type as the
                    // chat type, and a marker saying it was started for deleting members.
                    IntentUtil.startActivity(context, GroupMemberSelectActivity.class,
                                    "group_id", group.id,
                                    "chat_intent_type", group.type,
                                    "group_member_select_start_from",
                                    "start_from_delete_member");
                }
            });
        }
    }

    private class MemberListLoader extends DataListLoader<GroupMember> {
        /**
         * Adds nothing to DataListLoader. It only fixes the element type and passes in the
         * listener.
         */
        MemberListLoader(UpdateListDataListener<GroupMember> listener) {
            super(listener);
        }
    }

    private UpdateListDataListener<GroupMember> dataListener;

    /**
     * The listener is created on first use and cached. The loader built in the constructor
     * therefore holds the same instance that later calls return.
     */
    private UpdateListDataListener<GroupMember> getDataListener() {
        if (this.dataListener == null) {
            this.dataListener = new UpdateListDataListener<GroupMember>() {
                @Override
                public List<GroupMember> loadListData(int count) {
                    // The count argument is ignored. showAddItem is true for managers and for
                    // groups that are not restricted.
                    GroupMemberAdapter2.this.isManager = GroupMemberLogic.getInstance().isCurrentUserManager(GroupMemberAdapter2.this.group.id);
                    GroupMemberAdapter2.this.showAddItem = GroupMemberAdapter2.this.isManager || !GroupMemberAdapter2.this.group.isRestricted();
                    GroupMemberLogic.getInstance().loadGroupMembers(GroupMemberAdapter2.this.group.id);
                    // The query is capped at 10 rows, the same cap of ten cells that
                    // onListDataLoaded keeps.
                    return GroupMemberDBUtil.getInstance().queryMembers(GroupMemberAdapter2.this.group.id, null, 10);
                }

                @Override
                public boolean isListEmpty() {
                    return GroupMemberAdapter2.this.members == null || GroupMemberAdapter2.this.members.isEmpty();
                }

                @Override
                public void onListDataLoaded(List<GroupMember> data) {
                    // The list is kept and changed in place, so the list returned by queryMembers
                    // must allow add and remove. A null or empty result gets no action cells.
                    GroupMemberAdapter2.this.members = data;
                    // Keep at most 10 entries, including the add/delete action items
                    if (GroupMemberAdapter2.this.members != null && !GroupMemberAdapter2.this.members.isEmpty()) {
                        if (GroupMemberAdapter2.this.showAddItem) {
                            // Trimming before each append keeps the total at ten. Take a manager
                            // in an unrestricted group with ten members: the last member is
                            // dropped (9) and the add cell is appended (10). Because the size is
                            // 10 and showAddItem is set, index 8, the last member still left, is
                            // removed. The delete cell is then appended, giving eight members,
                            // add, delete. With five members the same manager sees five members,
                            // add and delete. A non-manager in an unrestricted group with ten
                            // members sees nine members plus add.
                            if (GroupMemberAdapter2.this.members.size() == 10) {
                                GroupMemberAdapter2.this.members.remove(GroupMemberAdapter2.this.members.size() - 1);
                            }
                            final GroupMember item = new GroupMember();
                            item.flagG = 1;
                            GroupMemberAdapter2.this.members.add(item);
                        }
                        if (GroupMemberAdapter2.this.isManager) {
                            if (GroupMemberAdapter2.this.members.size() == 10) {
                                if (GroupMemberAdapter2.this.showAddItem) {
                                    // When the add cell is present it is last, so index size - 2
                                    // removes the last member rather than the add cell.
                                    GroupMemberAdapter2.this.members.remove(GroupMemberAdapter2.this.members.size() - 2);
                                } else {
                                    GroupMemberAdapter2.this.members.remove(GroupMemberAdapter2.this.members.size() - 1);
                                }
                            }
                            final GroupMember item = new GroupMember();
                            item.flagG = 2;
                            GroupMemberAdapter2.this.members.add(item);
                        }
                    }
                }

                @Override
                public void onListDataUpdated() {
                    // Every cell is rebound, since no per-item change is computed.
                    GroupMemberAdapter2.this.notifyDataSetChanged();
                }
            };
        }
        return this.dataListener;
    }

    /**
     * Only swaps the group used by later loads and click handlers. Nothing reloads until refresh
     * is called.
     */
    public void setGroup(final Group group) {
        this.group = group;
    }

    public void refresh() {
        if (this.dataLoader != null) {
            // Each call starts a new load cycle through the cached listener.
            this.dataLoader.startLoading();
        }
    }
}
