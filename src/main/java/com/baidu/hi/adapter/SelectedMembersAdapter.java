/*
 * Feeds a list that shows the chosen chat members as rows of avatar tiles, followed by one
 * settings footer. Each array in the data list becomes one tile row, and a single footer row is
 * added after them. getItemViewType tells the two kinds apart, so a recycled view is only handed
 * back for its own kind. The chat type, friend id and pin state are set through the setters and
 * read each time a row is bound, so they must be set before the list asks for views, and a later
 * change shows only after the list rebinds. One click listener serves every tile and every footer
 * entry.
 */
package com.baidu.hi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.entity.ChatTopStatus;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.logic.FollowManager;
import com.baidu.hi.logic.MessageTopLogic;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.widget.ContactsSelectedHeaderContainer;
import com.baidu.hi.widget.Switch;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;

import java.util.ArrayList;

public class SelectedMembersAdapter extends BaseAdapter {

    private final Context mContext;

    /**
     * Each element holds the members for one tile row. The adapter keeps a reference to the
     * caller's list, so changes to it show after notifyDataSetChanged.
     */
    private final ArrayList<ContactsSelectSort[]> sortGroups;

    /**
     * Left margin in pixels given to each tile. It is read only when a tile row is built, so rows
     * already built keep the old value.
     */
    private int mHeaderImageSpaceing = 0;

    /**
     * Shared by the tiles and the footer entries, so the handler tells them apart by the view it
     * gets; for tiles, that includes the position and index set on each one.
     */
    private View.OnClickListener itemClickListener;

    /**
     * 当前打开会话信息 friendID
     */
    long imid = 0;

    /**
     * 当前会话类型
     */
    int type = 0;

    /**
     * 1 shows the pin switch as on and any other value as off. The switch listener sends this
     * value with each pin request.
     */
    int topState = 0;

    public SelectedMembersAdapter(Context context,
            ArrayList<ContactsSelectSort[]> data) {
        mContext = context;
        sortGroups = data;
    }

    @Override
    public int getCount() {
        // One row per member group plus the footer. For example, three groups give four rows:
        // positions 0 to 2 are tile rows and position 3 is the footer.
        return sortGroups.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // The footer has no data item, so it yields null.
        return (position < sortGroups.size()) ? sortGroups.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // 0 marks a tile row and 1 marks the footer, which is always the last position.
        return position < sortGroups.size() ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // This local view type shadows the chat-type field, which is why the field is read as
        // this.type below.
        int type = getItemViewType(position);
        if (type == 0) { // header
            ContactsSelectSort[] groups = sortGroups.get(position);
            int len = groups.length;
            HeaderViewHolder holder;

            // A recycled tile row is reused only when it holds as many tiles as this group. A row
            // with a different count is rebuilt from scratch rather than having tiles added or
            // removed.
            if (convertView == null || ((HeaderViewHolder) convertView.getTag()).headerViews.length != len) {
                holder = new HeaderViewHolder();

                LinearLayout layout = new LinearLayout(mContext);
                // The outer layout is the list child itself, so it needs AbsListView layout
                // parameters rather than LinearLayout ones.
                layout.setLayoutParams(new AbsListView.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                layout.setOrientation(LinearLayout.HORIZONTAL);

                LinearLayout headContainer = new LinearLayout(mContext);
                LinearLayout.LayoutParams hParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                int space = mContext.getResources().getDimensionPixelSize(R.dimen.px_27);
                headContainer.setPadding(0, space, 0, space);
                headContainer.setLayoutParams(hParams);
                headContainer.setOrientation(LinearLayout.HORIZONTAL);
                headContainer.setGravity(Gravity.CENTER_VERTICAL);

                headContainer.setBackgroundColor(mContext.getResources().getColor(R.color.s_10));

                layout.addView(headContainer);

                // One parameter object is shared by all tiles of the row, giving each the fixed
                // tile width and the current spacing as its left margin.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        mContext.getResources().getDimensionPixelSize(R.dimen.px_90),
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                params.leftMargin = mHeaderImageSpaceing;

                holder.headerViews = new View[len];

                for (int i = 0; i < len; i++) {
                    // Inflated without a parent, which is why the lint warning is suppressed. The
                    // tile gets its layout parameters when it is added on the next line.
                    View v = LayoutInflater.from(mContext).inflate(R.layout.contacts_selected_header_container, null);
                    headContainer.addView(v, params);
                    holder.headerViews[i] = v;
                }

                layout.setTag(holder);
                convertView = layout;
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }
            for (int i = 0; i < len; i++) {
                int imageSize = mContext.getResources().getDimensionPixelSize(R.dimen.hw_2);
                ResizeOptions resizeOptions = new ResizeOptions(imageSize, imageSize);
                // In chat type 0, the first tile of the first row is the add-member button, and
                // groups[0] is not shown. For example, a first row of four members in type 0 shows
                // the add icon followed by members 1 to 3.
                if (position == 0 && i == 0 && this.type == 0) {
                    ImageLoader.getInstance().loadResourceImageWithSize(R.drawable.contact_add_icon, (SimpleDraweeView) holder.headerViews[i].findViewById(R.id.img_id), resizeOptions);
                    ((TextView) holder.headerViews[i].findViewById(R.id.txt_id)).setText(R.string.topic_add_member);
                    ((ContactsSelectedHeaderContainer) holder.headerViews[i]).setPosition(position);
                    ((ContactsSelectedHeaderContainer) holder.headerViews[i]).setIndex(i);
                } else {
                    ImageLoader.getInstance().loadFriendAvatarWithSize(groups[i].getHeadMd5(), groups[i].getFriendId(), resizeOptions, (SimpleDraweeView) holder.headerViews[i].findViewById(R.id.img_id));
                    ((TextView) holder.headerViews[i].findViewById(R.id.txt_id)).setText(groups[i].getDisplayName());
                    ((ContactsSelectedHeaderContainer) holder.headerViews[i]).setPosition(position);
                    ((ContactsSelectedHeaderContainer) holder.headerViews[i]).setIndex(i);
                }

                // Set on every bind, so a recycled tile carries the current listener, or null if
                // none has been set.
                holder.headerViews[i].setOnClickListener(itemClickListener);
            }
        } else { // footer
            BottomViewHolder holder;

            if (convertView == null) {
                holder = new BottomViewHolder();
                LayoutInflater layoutInflater = LayoutInflater
                        .from(mContext);
                convertView = layoutInflater
                        .inflate(R.layout.friend_data_not_stranger_bottom,
                        null);
                holder.friendDataLayout = (RelativeLayout) convertView
                        .findViewById(R.id.friend_data);
                holder.mTopConversationSetting = (Switch) convertView.findViewById(R.id.top_conversation_switch);
                holder.fileLayout = (RelativeLayout) convertView
                        .findViewById(R.id.friend_data_file);
                holder.mSearchChatInfoLayout = (RelativeLayout) convertView
                        .findViewById(R.id.search_chat_info_layout);
                holder.deleteLayout = (RelativeLayout) convertView
                        .findViewById(R.id.friend_data_conv_delete);
                holder.followLayout = (RelativeLayout) convertView.findViewById(R.id.follow_setting_layout);
                convertView.setTag(holder);
            } else {
                holder = (BottomViewHolder) convertView.getTag();
            }
            // This runs before the new switch listener is attached, so on a recycled footer the
            // old listener sees the change. When topState is 0 or 1, the new checked state equals
            // topState, so that listener returns early and sends no pin request.
            if (topState == 1) {
                holder.mTopConversationSetting.setChecked(true);
            } else {
                holder.mTopConversationSetting.setChecked(false);
            }
            if (this.type == 1) {
                holder.fileLayout.setVisibility(View.GONE);
            }

            // The follow settings entry appears only when the current friend id is in the follow
            // list.
            if (FollowManager.getInstance().isFollowed(imid)) {
                holder.followLayout.setVisibility(View.VISIBLE);
            } else {
                holder.followLayout.setVisibility(View.GONE);
            }
            if (this.itemClickListener != null) {
                holder.friendDataLayout.setOnClickListener(this.itemClickListener);
                holder.fileLayout.setOnClickListener(this.itemClickListener);
                holder.deleteLayout.setOnClickListener(this.itemClickListener);
                holder.mSearchChatInfoLayout.setOnClickListener(this.itemClickListener);
                holder.followLayout.setOnClickListener(this.itemClickListener);
            }
            holder.mTopConversationSetting
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                boolean isChecked) {
                            // Returns without a request when the switch already matches topState.
                            // Binding the switch to the stored state therefore starts no task;
                            // only a change away from that state does.
                            if (isChecked && topState == 1) {
                                return;
                            } else if (!isChecked && topState == 0) {
                                return;
                            }
                            ((Switch) buttonView).pauseListener();
                            // The second argument is 1 for chat type 0 and 4 for any other type.
                            // The request carries the pre-toggle topState, and topState itself is
                            // not changed here, so it changes only through setTopState. The whole
                            // request sits between pauseListener and resumeListener on the switch.
                            ChatTopStatus chatTopStatus = new ChatTopStatus(
                                    imid,
                                    SelectedMembersAdapter.this.type == 0 ?
                                            1 :
                                            4);
                            chatTopStatus.setTopState(topState);
                            MessageTopLogic.getInstance().startTopTask(chatTopStatus);
                            ((Switch) buttonView).resumeListener();
                        }
                    });
        }
        return convertView;
    }

    /**
     * 添加点击事件接口
     * @param listener
     */
    public void setItemClickListener(View.OnClickListener listener) {
        // Read at bind time. Rows bound before the call keep the old listener until they are bound
        // again.
        this.itemClickListener = listener;
    }

    /**
     * 设置头部图标间距
     * @param spaceingPx
     */
    public void setHeaderSpacing(int spaceingPx) {
        // Affects only tile rows built after the call.
        this.mHeaderImageSpaceing = spaceingPx;
    }

    /**
     * 设置当前聊天类型
     * @param type
     */
    public void setType(int type) {
        // Type 0 shows the add-member tile and pins with kind 1. Type 1 hides the file entry. Any
        // type other than 0 pins with kind 4.
        this.type = type;
    }

    /**
     * 设置当前聊天对象friendID
     * @param friendID
     */
    public void setImid(long friendID) {
        // Checked against the follow list when the footer binds, and sent with pin requests.
        this.imid = friendID;
    }

    /**
     * 更新topState
     * @param topState
     */
    public void setTopState(int topState) {
        // Only stored; the switch shows the new state the next time the footer is bound.
        this.topState = topState;
    }

    /**
     * Holds the tile views of one row in order, so tile i shows groups[i], except the add-member
     * tile.
     */
    static final class HeaderViewHolder {
        View[] headerViews;
    }

    /**
     * viewHodler
     */
    static final class BottomViewHolder {
        RelativeLayout fileLayout;

        /**
         * 查找聊天信息
         */
        RelativeLayout mSearchChatInfoLayout;

        RelativeLayout followLayout;

        /**
         * 好友资料界面
         */
        RelativeLayout friendDataLayout;

        /**
         * 删除聊天记录
         */
        RelativeLayout deleteLayout;

        /**
         * 会话置顶
         */
        Switch mTopConversationSetting;
    }
}
