/*
 * Backs a RecyclerView of group members for two modes chosen by startFrom: a member search list
 * sorted by name with letter headers, and a delete picker sorted by role with selection
 * indicators. Data flows through MemberLoader. reload starts it, and the listener's loadListData
 * fetches the members of group id and sorts them. In delete mode it also builds sortedContacts in
 * the same order, with selectable flags. onListDataLoaded stores the list, and onListDataUpdated
 * refreshes both this adapter and notifier. Rows index members and sortedContacts by the same
 * position, and setNotifier must be called before the first update arrives.
 */
package com.baidu.hi.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.FriendData;
import com.baidu.hi.activities.SelfData;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.entity.GroupMember;
import com.baidu.hi.listener.UpdateListDataListener;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.GroupMemberLogic;
import com.baidu.hi.msgsearch.ItemClickListener;
import com.baidu.hi.ui.AdapterChangeListener;
import com.baidu.hi.utils.DataListLoader;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ToastUtil;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * 讨论组成员列表，用于成员搜索和删除成员时的选择
 */
public class GroupMemberSelectAdapter extends RecyclerView.Adapter implements SectionIndexer {
    /**
     * Created in the constructor and never replaced; reload drives it.
     */
    private final MemberLoader dataLoader;
    /**
     * Created once, lazily, by getDataListener.
     */
    private UpdateListDataListener<GroupMember> listener;
    final Context context;
    /**
     * Group id passed to every GroupMemberLogic query during loading.
     */
    final long id;
    /**
     * Selects the mode by the exact strings "start_from_member_search" or
     * "start_from_delete_member". Any other value loads the list unsorted and sets no headers.
     */
    final String startFrom;
    /**
     * Null until the first load; getItemCount treats null as 0.
     */
    List<GroupMember> members;
    /**
     * Filled only by a delete-mode load, in the same order as members.
     */
    List<ContactsSelectSort> sortedContacts;
    private final ItemClickListener itemEvent;
    /**
     * Fixed at construction; each MemberViewHolder reads it to show or hide its indicator.
     */
    final boolean isDeleteMode;
    AdapterChangeListener notifier;
    /**
     * Per-instance comparator used for the search-mode sort.
     */
    final GroupMember.MemberComparator nameComparator;

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Only one view type exists, so viewType is not used to pick a layout.
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Holders come only from inflateViewHolder, which always returns a MemberViewHolder.
        bindViewHolder((BaseMemberViewHolder) holder, position);
    }

    public GroupMemberSelectAdapter(Context context, long id, String startFrom, ItemClickListener itemEvent) {
        this.context = context;
        this.id = id;
        this.startFrom = startFrom;
        this.itemEvent = itemEvent;
        // startFrom must not be null. Delete mode matches case-insensitively here, but the
        // switches in bindItem and loadListData need the exact strings.
        isDeleteMode = startFrom.equalsIgnoreCase("start_from_delete_member");
        // The listener reads id and startFrom only when a load runs, and both are assigned above.
        dataLoader = new MemberLoader(getDataListener());
        nameComparator = new GroupMember.MemberComparator();
    }

    @NonNull
    public BaseMemberViewHolder inflateViewHolder(@NonNull ViewGroup parent, final int type) {
        return new MemberViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.msg_search_member_item, parent, false));
    }

    public void bindViewHolder(@NonNull BaseMemberViewHolder viewHolder, int position) {
        if (startFrom.equalsIgnoreCase("start_from_delete_member")) {
            // In delete mode the row also gets the sortedContacts entry at the same index, which
            // relies on that list lining up with members.
            viewHolder.bind(members.get(position), sortedContacts.get(position), position, itemEvent);
        } else {
            viewHolder.bind(members.get(position), null, position, itemEvent);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The default implementation returns 0 for every row.
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return members == null ? 0 : members.size();
    }

    @Override
    public Object[] getSections() {
        // No section objects are exposed; only the position lookups below carry data.
        return new Object[0];
    }

    @Override
    public int getPositionForSection(int section) {
        // Unlike the list adapter's version, this does not filter by sortFlag. It returns the
        // first row of any role whose upper-cased first letter equals section, or -1.
        for (int i = 0; i < getItemCount(); i++) {
            String sortStr = members.get(i).sortLetter;
            if (sortStr != null && sortStr.length() > 0 && sortStr.toUpperCase(Locale.getDefault()).charAt(0) == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns the code of the first character as stored, or -1 when sortLetter is null.
        String sortStr = members.get(position).sortLetter;
        if (sortStr != null) {
            return sortStr.charAt(0);
        }
        return -1;
    }

    class MemberViewHolder extends BaseMemberViewHolder {
        final TextView selectIndicator;
        private final TextView letterHeader;
        private final SimpleDraweeView memberHeadView;
        private final TextView nameView;

        MemberViewHolder(View itemView) {
            super(itemView);
            selectIndicator = (TextView) itemView.findViewById(R.id.chk_is_select);
            // The indicator is shown only in delete mode, and this is decided once per holder.
            selectIndicator.setVisibility(isDeleteMode ? View.VISIBLE : View.GONE);
            letterHeader = (TextView) itemView.findViewById(R.id.first_letter_catalog);
            memberHeadView = (SimpleDraweeView) itemView.findViewById(R.id.member_head);
            nameView = (TextView) itemView.findViewById(R.id.member_display_name);
        }

        @Override
        void bindItem(GroupMember member, ContactsSelectSort contacts, int position, ItemClickListener itemEvent) {
            int section = getSectionForPosition(position);
            switch (startFrom) {
                case "start_from_member_search":
                    // In search mode, a letter header goes on the first row for each letter. With
                    // letters [A,A,B], the headers appear at positions 0 and 2.
                    if (position == getPositionForSection(section)) {
                        letterHeader.setVisibility(View.VISIBLE);
                        letterHeader.setText(member.sortLetter);
                    } else {
                        letterHeader.setVisibility(View.GONE);
                    }
                    break;
                case "start_from_delete_member":
                    // A role header goes on the first row of each sortFlag run, which relies on
                    // the role-first sort done in loadListData.
                    if (member.sortFlag != -1) {
                        int sortFlag = member.sortFlag;
                        boolean showHeader = position == 0 || (sortFlag != members.get(position - 1).sortFlag);
                        if (showHeader) {
                            letterHeader.setVisibility(View.VISIBLE);
                            setMemberTypeText(sortFlag, letterHeader);
                        } else {
                            letterHeader.setVisibility(View.GONE);
                        }
                    } else {
                        letterHeader.setVisibility(View.GONE);
                    }
                    // Ordinary members compare with the previous row instead of calling
                    // getPositionForSection. A header shows where the members block starts or the
                    // letter changes. For rows [(2,"C"),(0,"A"),(0,"A"),(0,"B")], position 1 shows
                    // "A" (replacing the member role text), position 2 shows nothing, and position
                    // 3 shows "B".
                    if (member.sortFlag == 0) {
                        if (position == 0 || members.get(position - 1).sortFlag != 0
                                || getSectionForPosition(position - 1) != section) {
                            letterHeader.setVisibility(View.VISIBLE);
                            letterHeader.setText(member.sortLetter);
                        } else {
                            letterHeader.setVisibility(View.GONE);
                        }
                    }
                    break;
            }

            nameView.setText(member.getShowName());
            // The avatar click handler in bindHead reads this id back from the tag.
            memberHeadView.setTag(R.id.tag_imageview_id, member.orderTag);
            bindHead(memberHeadView, member);
            // The background picks one of three states: cannot-select, checked or unchecked.
            if (startFrom.equalsIgnoreCase("start_from_delete_member") && contacts != null) {
                LogUtil.d("GroupMemberSelectAdapter","position:" + position + "  selected:" + contacts.isSelected());
                selectIndicator.setSelected(contacts.isSelected());
                if (!contacts.isSelectable()) {
                    selectIndicator.setBackgroundResource(R.drawable.chk_contacts_select_cannot_select);
                } else if (contacts.isSelected()) {
                    selectIndicator.setBackgroundResource(R.drawable.chk_contacts_select_checked);
                } else {
                    selectIndicator.setBackgroundResource(R.drawable.chk_contacts_select_unchecked);
                }
                // Unselectable rows drop the listener set in bind, so a tap does nothing.
                // Selectable rows replace it with one that also toggles the indicator.
                if (!contacts.isSelectable()) {
                    itemView.setClickable(false);
                    itemView.setOnClickListener(null);
                } else {
                    itemView.setClickable(true);
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // notifyItemChanged rebinds the row, and bindItem then sets the
                            // indicator from contacts.isSelected(). The toggle therefore lasts
                            // only if the click handler changed that entry's selection.
                            itemEvent.onItemClick(position, member);
                            selectIndicator.setSelected(!selectIndicator.isSelected());
                            notifyItemChanged(position);
                        }
                    });
                }
            }
        }
    }

    abstract class BaseMemberViewHolder extends RecyclerView.ViewHolder {
        BaseMemberViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Installs a default click handler that forwards to clickListener with the position
         * captured at bind time. bindItem runs afterwards and may replace or remove that handler.
         */
        void bind(final GroupMember member, ContactsSelectSort contacts, final int position, final ItemClickListener clickListener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onItemClick(position, member);
                }
            });
            bindItem(member, contacts, position, clickListener);
        }

        abstract void bindItem(GroupMember member, ContactsSelectSort contacts, int position, ItemClickListener clickListener);
    }

    /**
     * Adds nothing to DataListLoader; it exists to bind the member type to the listener.
     */
    private class MemberLoader extends DataListLoader<GroupMember> {
        MemberLoader(UpdateListDataListener<GroupMember> listener) {
            super(listener);
        }
    }

    /**
     * Creates one listener and returns it on every later call.
     */
    private UpdateListDataListener<GroupMember> getDataListener() {
        if (listener == null) {
            listener = new UpdateListDataListener<GroupMember>() {
                @Override
                public List<GroupMember> loadListData(int dbType) {
                    // These two role checks for the current user feed the selectable rules below.
                    boolean isAboveMember = GroupMemberLogic.getInstance().isCurrentUserAboveMember(id);
                    boolean isManager = GroupMemberLogic.getInstance().isCurrentUserManager(id);
                    List<GroupMember> list = GroupMemberLogic.getInstance().getGroupMembers(id);
                    // Letters are assigned before either sort so both comparators and the headers
                    // can use them.
                    GroupMember.assignSortLetters(list);
                    switch (startFrom) {
                        case "start_from_delete_member":
                            Collections.sort(list, new Comparator<GroupMember>() {
                                @Override
                                public int compare(GroupMember member0, GroupMember member1) {
                                    // Same role-first order as GroupMemberListAdapter.sortMembers:
                                    // higher sortFlag first, ties broken by compareMembers.
                                    int cmp0 = Long.compare(member0.sortFlag, member1.sortFlag);
                                    return cmp0 != 0 ? -cmp0 : GroupMember.compareMembers(member0, member1);
                                }
                            });
                            // Built after sorting, so entry i corresponds to list.get(i) and later
                            // to row i.
                            sortedContacts = GroupLogic.getInstance().toContactSortList(list);
                            for (int i = 0; i < sortedContacts.size(); i++) {
                                ContactsSelectSort sort = sortedContacts.get(i);
                                // The current user can never be selected. For others, when
                                // isCurrentUserAboveMember is false and isCurrentUserManager is
                                // true, rows with sortFlag 1 or higher are locked, and everything
                                // else is selectable.
                                if (sort.getFriendId() == AccountManager.getInstance().getCurrentImid()) {
                                    sort.setSelectable(false);
                                } else {
                                    if (!isAboveMember && isManager && list.get(i).sortFlag >= 1) {
                                        sort.setSelectable(false);
                                    } else {
                                        sort.setSelectable(true);
                                    }
                                }
                            }
                            break;
                        case "start_from_member_search":
                            // Search mode sorts by name only, ignoring role.
                            Collections.sort(list, nameComparator);
                            break;
                    }
                    return list;
                }

                @Override
                public boolean isListEmpty() {
                    // Reads the list stored by the last load, not the one being loaded.
                    return members == null || members.isEmpty();
                }

                @Override
                public void onListDataLoaded(List<GroupMember> newData) {
                    // Replaces the list reference; sortedContacts was already set during
                    // loadListData.
                    members = newData;
                }

                @Override
                public void onListDataUpdated() {
                    // Refreshes this adapter, then reports the full range 0 to getItemCount() to
                    // notifier, which must be set by then.
                    notifyDataSetChanged();
                    notifier.notifyAdapterDataSetChanged(0, getItemCount());
                }
            };
        }
        return listener;
    }

    /**
     * Same mapping as the list adapter: 1 shows admin, 2 shows owner, any other non-negative flag
     * shows member, and a negative flag leaves the text as it was.
     */
    void setMemberTypeText(final int sortFlag, TextView typeView) {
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
     * Unlike the list adapter's version, this one does not change avatar alpha by status.
     */
    void bindHead(SimpleDraweeView headView, GroupMember member) {
        if (headView == null || member == null) {
            return;
        }
        long id = member.orderTag;
        String headMd5 = member.friends == null ? null : member.friends.getHeadMd5();
        // For the current user, the avatar hash comes from the account instead of the contact
        // record.
        if (AccountManager.getInstance().getCurrentImid() == id) {
            headMd5 = AccountManager.getInstance().getCurrentUser().headMd5;
        }
        ImageLoader.getInstance().loadFriendAvatar(headMd5, id, headView);
        headView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //查看好友属性
                long id = (Long) v.getTag(R.id.tag_imageview_id);
                // The current user opens SelfData with info_type 0; others open FriendData with
                // info_type 1.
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

    public void reload() {
        if(dataLoader != null) {
            dataLoader.startLoading();
        }
    }

    /**
     * Clears the selection of one sortedContacts entry and rebinds that row. This requires a
     * completed delete-mode load, since sortedContacts is null before one.
     */
    public void deselectItem(int position) {
        LogUtil.d("GroupMemberSelectAdapter", "position:" + position);
        sortedContacts.get(position).setSelected(false);
        notifyItemChanged(position);
    }

    public void setNotifier(AdapterChangeListener notifier) {
        this.notifier = notifier;
    }

    /**
     * Returns the live list, which is null until a delete-mode load has run.
     */
    public List<ContactsSelectSort> getSortedContacts() {
        return sortedContacts;
    }
}
