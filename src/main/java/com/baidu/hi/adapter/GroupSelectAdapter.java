/*
 * Lists groups for browsing or picking, with an optional checkbox on each row. The groups live in
 * an AsyncListDiffer that compares them with GroupDiffCallback. A parallel list of ContactItem
 * objects built from the same groups holds the selection state, which rows look up by group id.
 * submitList rebuilds that list at once and then hands the groups to the differ. The differ's
 * current list, which drives getItemCount and binding, may change only when its diff finishes. Row
 * clicks go to the ItemClickListener, and an avatar click opens the group's info screen.
 */
package com.baidu.hi.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.recyclerview.extensions.AsyncListDiffer;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.GroupInfo;
import com.baidu.hi.entity.ContactItem;
import com.baidu.hi.entity.Group;
import com.baidu.hi.msgsearch.ItemClickListener;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.ToastUtil;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class GroupSelectAdapter extends RecyclerView.Adapter<GroupSelectAdapter.GroupViewHolder> {
    private ItemClickListener<Group> itemEvent;
    /**
     * Both flags are read on each bind, so a change shows only when rows are rebound. The setters
     * do not notify the adapter.
     */
    boolean selectionMode = false;
    boolean avatarClickable = true;

    final Context context;
    /**
     * setCompoundDrawables draws a drawable at its own bounds, so without setBounds the flag would
     * have no size.
     */
    final Drawable flagIcon;

    final AsyncListDiffer<Group> differ;
    /**
     * Holds one ContactItem per group, in the order of the list last passed to submitList. Its
     * positions can differ from the differ's current list while a diff is pending.
     */
    List<ContactItem> items;

    public GroupSelectAdapter(final Context context, final ItemClickListener<Group> itemEvent) {
        this.context = context;
        this.itemEvent = itemEvent;
        this.differ = new AsyncListDiffer<>(this, new GroupDiffCallback());
        // The differ's current list is empty here, so items starts empty.
        this.items = buildItems(this.differ.getCurrentList());
        this.flagIcon = context.getResources().getDrawable(R.drawable.e_flag_icon);
        this.flagIcon.setBounds(0, 0, this.flagIcon.getIntrinsicWidth(), this.flagIcon.getIntrinsicHeight());
    }

    @NonNull
    @Override
    public GroupViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        return new GroupViewHolder(LayoutInflater.from(context).inflate(R.layout.group_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull GroupViewHolder groupViewHolder, int position) {
        groupViewHolder.bind(differ.getCurrentList().get(position), position, itemEvent);
    }

    @Override
    public int getItemCount() {
        return differ.getCurrentList().size();
    }

    public void setAvatarClickable(boolean avatarClickable) {
        this.avatarClickable = avatarClickable;
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    public void setItemEvent(ItemClickListener<Group> itemEvent) {
        this.itemEvent = itemEvent;
    }

    /**
     * Replaces this.items as well as returning it. Each call creates new ContactItem objects, so
     * selection set on the old objects is not carried over.
     */
    private List<ContactItem> buildItems(final List<Group> groups) {
        this.items = new ArrayList<>();
        for (Group group : groups) {
            this.items.add(new ContactItem(group.id, group.type, Group.normalizeAvatarPath(group.head)));
        }
        return this.items;
    }

    public ContactItem getItemAt(int position) {
        // position indexes items, not the differ's list.
        return this.items == null ? null : this.items.get(position);
    }

    public ContactItem findItemById(final long groupId) {
        // A linear scan that returns the first item with the given id, or null.
        for (final ContactItem item : this.items) {
            if (item.getId() == groupId) {
                return item;
            }
        }
        return null;
    }

    public void setItemSelected(int position, final ContactItem groupItem) {
        // Copies groupItem's selection flag to the entry at position. If groupItem has a view, its
        // checkbox is set to match. That view's tag must be a GroupViewHolder, or the cast throws.
        this.items.get(position).setSelected(groupItem.isSelected());
        final View view = groupItem.getView();
        if (view != null) {
            final GroupViewHolder holder = (GroupViewHolder) view.getTag();
            if (groupItem.isSelected()) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
        }
    }

    public void syncSelection(final ContactItem groupItem) {
        for (ContactItem group : this.items) {
            // Every entry with a matching id is updated, and the checkbox of groupItem's own view
            // is set once for each match.
            if (java.util.Objects.equals(group.getId(), groupItem.getId())) {
                group.setSelected(groupItem.isSelected());
                final View view = groupItem.getView();
                if (view != null) {
                    final GroupViewHolder holder = (GroupViewHolder) view.getTag();
                    if (groupItem.isSelected()) {
                        holder.checkBox.setChecked(true);
                    } else {
                        holder.checkBox.setChecked(false);
                    }
                }
            }
        }
    }

    public List<Group> getCurrentGroups() {
        return differ.getCurrentList();
    }

    public void submitList(List<Group> groups) {
        this.items = buildItems(groups);
        // items is replaced before the differ sees the new list. The differ diffs against its
        // previous list and reports the changes to this adapter.
        differ.submitList(groups);
    }

    public class GroupViewHolder extends RecyclerView.ViewHolder {
        final CheckBox checkBox;
        final SimpleDraweeView avatar;
        final TextView nameView;
        final SimpleDraweeView schemeIcon;
        final TextView memberCountView;

        GroupViewHolder(@NonNull View itemView) {
            super(itemView);
            this.checkBox = itemView.findViewById(R.id.group_check_box);
            this.avatar = itemView.findViewById(R.id.group_head_image);
            this.nameView = itemView.findViewById(R.id.group_display_name);
            this.schemeIcon = itemView.findViewById(R.id.group_scheme);
            this.memberCountView = itemView.findViewById(R.id.group_member_num);
        }

        void bind(final Group group, final int position, final ItemClickListener<Group> clickListener) {
            final long gid = group.id;
            final int corpId = group.corpId;

            if (GroupSelectAdapter.this.selectionMode) {
                this.checkBox.setVisibility(View.VISIBLE);
                // Selection is read from items by group id, not from the Group.
                final ContactItem selectedItem = findItemById(gid);
                if (selectedItem != null && selectedItem.isSelected()) {
                    this.checkBox.setChecked(true);
                } else {
                    this.checkBox.setChecked(false);
                }
                // Selection mode narrows the name to 200dp, against 240dp otherwise, leaving room
                // for the checkbox.
                this.nameView.setMaxWidth(ToastUtil.dip2px(200.0F));
            } else {
                this.nameView.setMaxWidth(ToastUtil.dip2px(240.0F));
                this.checkBox.setVisibility(View.GONE);
            }

            final String displayName = group.getDisplayName();
            this.nameView.setText(displayName);

            if (corpId > 0) {
                // setCompoundDrawables is called in both branches so a recycled row does not keep
                // the flag of an earlier corp group.
                this.nameView.setCompoundDrawables(null, null, flagIcon, null);
            } else {
                this.nameView.setCompoundDrawables(null, null, null, null);
            }

            // Schemes 2 and 4 share the notify icon and scheme 3 shows the shield. Any other value
            // hides the icon and loads resource 0, so a recycled view drops its old image.
            switch (group.scheme) {
                case 2:
                case 4:
                    this.schemeIcon.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().loadResourceImageDefault(R.drawable.group_notify_msg_icon, this.schemeIcon);
                    break;
                case 3:
                    this.schemeIcon.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().loadResourceImageDefault(R.drawable.shield, this.schemeIcon);
                    break;
                default:
                    this.schemeIcon.setVisibility(View.GONE);
                    ImageLoader.getInstance().loadResourceImageDefault(0, this.schemeIcon);
                    break;
            }

            final String avatarUrl = Group.normalizeAvatarPath(group.head);
            final String letters = Group.getDisplayName(group.remark, group.name);
            // Only groups of type 2 pass letters, built from remark and name, to loadGroupAvatar.
            // Other types pass null.
            if (group.type == 2) {
                ImageLoader.getInstance().loadGroupAvatar(avatarUrl, letters, gid, this.avatar);
            } else {
                ImageLoader.getInstance().loadGroupAvatar(avatarUrl, null, gid, this.avatar);
            }
            // The avatar click handler reads the group id back from this tag instead of capturing
            // gid. A missing or zero id opens nothing.
            this.avatar.setTag(R.id.tag_imageview_id, gid);
            if (avatarClickable) {
                this.avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Long chatId = (Long) v.getTag(R.id.tag_imageview_id);
                        if (chatId != null && chatId != 0) {
                            // The intent is built with the application context but started from
                            // the adapter's context.
                            Intent intent = new Intent(HiApplication.context, GroupInfo.class);
                            intent.putExtra("chat_intent_chatId", chatId.longValue());
                            context.startActivity(intent);
                        }
                    }
                });
            }

            this.memberCountView.setText(context.getString(R.string.topic_member_num, group.memberCount));

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The click reports the holder's current adapter position. The long click
                    // below reports the position given at bind time.
                    clickListener.onItemClick(getAdapterPosition(), group);
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View v) {
                    clickListener.onItemLongClick(position, group);
                    return true;
                }
            });
        }
    }

    /**
     * Items match by id. Contents match on name, remark, scheme, memberCount, head, corpId and
     * type, so a change to any of these rebinds the row.
     */
    class GroupDiffCallback extends DiffUtil.ItemCallback<Group> {
        @Override
        public boolean areItemsTheSame(final Group oldItem, final Group newItem) {
            return isSameItem(oldItem, newItem);
        }

        @Override
        public boolean areContentsTheSame(final Group oldItem, final Group newItem) {
            return isSameContent(oldItem, newItem);
        }

        public boolean isSameItem(final Group oldItem, final Group newItem) {
            // A null on either side makes the two items count as different.
            return oldItem != null && newItem != null && oldItem.id == newItem.id;
        }

        public boolean isSameContent(final Group oldItem, final Group newItem) {
            // Objects.equals treats two null strings as equal. If a group keeps its id but its
            // memberCount goes from 5 to 6, it is the same item with changed content, so only that
            // row is rebound.
            return isSameText(oldItem.name, newItem.name)
                    && isSameText(oldItem.remark, newItem.remark)
                    && oldItem.scheme == newItem.scheme
                    && oldItem.memberCount == newItem.memberCount
                    && isSameText(oldItem.head, newItem.head)
                    && oldItem.corpId == newItem.corpId
                    && oldItem.type == newItem.type;
        }

        private boolean isSameText(final String text1, final String text2) {
            return java.util.Objects.equals(text1, text2);
        }
    }
}
