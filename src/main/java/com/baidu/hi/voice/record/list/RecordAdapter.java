/*
 * Feeds the call-record list. It keeps its own copy of the RecordItem rows and inflates one
 * swipeable row layout for each. From each item's entry it binds the name, direction icon, time
 * text, member count and avatar. Row taps, the more button and the delete panel are forwarded to a
 * RecordActionListener supplied by the owner. The adapter also tracks which row is swiped open, so
 * opening a second row closes the first and the owner can close whichever row is open.
 */
package com.baidu.hi.voice.record.list;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.voice.utils.NameAbbreviator;
import com.baidu.hi.widget.list.SwipeRevealLayout;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class RecordAdapter extends RecyclerView.Adapter {

    private final List<RecordItem> items = new ArrayList<>();
    private final RecordActionListener listener;

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder,
        int position) {
        // Every row uses the same holder type, so the cast holds for any view type.
        bindRecord((RecordViewHolder) holder, position);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
        int viewType) {
        return inflateHolder(parent, viewType);
    }

    RecordAdapter(RecordActionListener actionListener) {
        super();
        this.listener = actionListener;
    }

    @NonNull
    public RecordViewHolder inflateHolder(@NonNull ViewGroup parent,
        int viewType) {
        return new RecordViewHolder(
            LayoutInflater.from(parent.getContext()).inflate(R.layout.item_voip_record, parent, false));
    }

    public void bindRecord(@NonNull RecordViewHolder holder, int position) {
        holder.bind(getItem(position), listener, position);
    }

    private RecordItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Copies the input into the adapter's own list. Later changes to the caller's list are not
     * seen until setItems is called again.
     */
    public void setItems(List<RecordItem> items) {
        this.items.clear();
        this.items.addAll(new ArrayList<>(items));
        notifyDataSetChanged();
    }

    /**
     * A full refresh, rather than a single-item removal notice, makes every visible row rebind.
     * That rebind updates the position captured by each delete listener. An index outside the list
     * throws IndexOutOfBoundsException.
     */
    public void remove(int position) {
        items.remove(position);
        notifyDataSetChanged();
    }

    /**
     * The one row currently swiped open, shared by all holders; null when none is open.
     */
    SwipeRevealLayout openedItem;

    /**
     * Animates the open row closed and forgets it. Does nothing when no row is open.
     */
    void closeOpenItem() {
        if (openedItem != null) {
            openedItem.setOpen(false, true);
            openedItem = null;
        }
    }


    class RecordViewHolder extends RecyclerView.ViewHolder {

        private final TextView mName;
        private final TextView numberView;
        private final SimpleDraweeView mAvatar;
        final SwipeRevealLayout swipeLayout;
        private final View deleteLayout;
        private final View contentLayout;
        private final View moreView;
        private final ImageView directionIcon;
        private final TextView timeView;

        RecordViewHolder(View itemView) {
            super(itemView);
            mName = itemView.findViewById(R.id.text_name);
            numberView = itemView.findViewById(R.id.text_number);
            mAvatar = itemView.findViewById(R.id.image_avatar);
            // The root of the row layout must be a SwipeRevealLayout, or this cast throws.
            swipeLayout = (SwipeRevealLayout) itemView;
            deleteLayout = itemView.findViewById(R.id.layout_delete);
            contentLayout = itemView.findViewById(R.id.layout_item);
            moreView = itemView.findViewById(R.id.image_more);
            directionIcon = itemView.findViewById(R.id.phone_dist);
            timeView = itemView.findViewById(R.id.text_time);
        }

        /**
         * Listeners are set again on every bind because holders are recycled. Each listener
         * captures this bind's item and position.
         */
        void bind(final RecordItem item,
            final RecordActionListener listener,
            final int position) {

            moreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onMoreClick(item, RecordViewHolder.this);
                }
            });

            swipeLayout.setOnAction(new SwipeRevealLayout.OnActionListener() {

                @Override
                public void onOpenChanged(boolean isOpen) {

                    // The swipe state is applied before it is tracked. On open, any other open row
                    // is closed first, so at most one stays open. A close only updates the view
                    // and leaves openedItem pointing at this row until another row opens or
                    // closeOpenItem runs.
                    swipeLayout.setOpen(isOpen, true);
                    if (isOpen) {
                        if (openedItem != null && swipeLayout != openedItem) {
                            openedItem.setOpen(false, true);
                        }
                        openedItem = swipeLayout;
                    }
                }
            });

            deleteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onDeleteClick(item, position);
                }
            });

            contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item, RecordViewHolder.this);
                }
            });

            bindContent(item, listener, position);
        }

        void bindContent(final RecordItem item,
            final RecordActionListener listener,
            final int position) {
            mName.setText(item.getEntry().getName());
            mName.setTextColor(0xff3c3d3e);

            // Outgoing calls use the normal colors. An incoming call switches the name, the time
            // and the icon to the highlight variant only when the entry reports it missed.
            if (item.getEntry().isOutgoing()) {
                timeView.setTextColor(0xff9c9d9e);
                directionIcon.setImageResource(R.drawable.voip_record_out);
            } else {
                if (!item.getEntry().isMissed()) {
                    timeView.setTextColor(0xff9c9d9e);
                    directionIcon.setImageResource(R.drawable.voip_record_in);
                } else {
                    mName.setTextColor(0xfff96870);
                    timeView.setTextColor(0xfff96870);
                    directionIcon.setImageResource(R.drawable.voip_record_in_red);
                }
            }
            timeView.setText(item.getInfo());

            // The member-count line shows only for multi-call entries.
            if (item.getEntry().isMultiCall()) {
                numberView.setVisibility(View.VISIBLE);
                numberView.setText(HiApplication.context.getString(
                    R.string.void_record_detail_member_number,
                    item.getEntry().getMembers().size()));
            } else {
                numberView.setVisibility(View.GONE);
            }
            loadAvatar(item);
        }

        private void loadAvatar(RecordItem item) {

            // Multi-call rows combine all member avatars, and single rows pick an avatar by member
            // type. Type 0, any unhandled type and a null member all fall through to the contact's
            // avatar below.
            if (item.getEntry().isMultiCall()) {
                ImageLoader.getInstance().loadMultiAvatar(mAvatar, item.getEntry().getAvatars());
            } else {
                final Member member = item.getEntry().getSingleMember();
                if (member != null) {
                    String phone = member.getOtherInfo();
                    String name = null;
                    //判断是否为PSTN
                    if (member.getType() == 1) {
                        // Type 1 members show the last four characters of the number as
                        // placeholder text; for example, 13812345678 becomes 5678. A number of
                        // four characters or fewer stays whole, and a null number becomes an empty
                        // string.
                        if (phone != null) {
                            if (phone.length() > 4) {
                                phone = phone.substring(phone.length() - 4);
                            }
                        } else {
                            phone = "";
                        }

                        ImageLoader.getInstance().loadContactAvatar(mAvatar, phone, R.drawable.ic_default_headicon1);
                        return;
                    }

                    if (member.isExternal()) {
                        // Types 2 and 3 get different default icons. The label is the abbreviated
                        // name, or the abbreviated number when the name is empty.
                        int res = member.getType() == 2
                            ? R.drawable.ic_default_headicon2
                            : R.drawable.ic_default_headicon9;
                        if (StringUtils2.isNotEmpty(member.getName()))
                            name = member.getName();
                        else
                            name = phone;

                        name = NameAbbreviator.abbreviateName(name);
                        ImageLoader.getInstance().loadContactAvatar(mAvatar, name, res);
                        return;
                    }

                    if (member.getType() == 4) {
                        ImageLoader.getInstance().loadResourceImageDefault(R.drawable.meeting_head, mAvatar);
                        return;
                    }
                }

                // Without a contact, null and 0 are passed as URL and uid, and an empty avatar URL
                // is also passed as null. The fallback image is then left to ImageLoader.
                final Contact2 user = item.getEntry().getContact();
                String avatarUrl = null;

                if (user != null && !TextUtils.isEmpty(user.avatarUrl)) {
                    avatarUrl = user.avatarUrl;
                }
                long uid = user != null ? user.getImid() : 0L;
                ImageLoader.getInstance().loadFriendAvatar(avatarUrl, uid, mAvatar);
            }
        }

    }

    /**
     * Callbacks for the three tap targets of a row. Delete receives the position captured at bind
     * time, so the owner can remove that row.
     */
    public interface RecordActionListener {

        void onItemClick(final RecordItem item, RecyclerView.ViewHolder holder);

        void onMoreClick(final RecordItem item, RecyclerView.ViewHolder holder);

        void onDeleteClick(final RecordItem item, int position);
    }
}
