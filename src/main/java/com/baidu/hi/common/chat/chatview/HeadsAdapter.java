/*
 * Feeds a horizontal row of chat avatars from a list of ChatParams, one item per chat, each
 * showing the peer's avatar and an unread badge. The adapter keeps the caller's list itself, so
 * the count and contents follow whatever the caller changes before notifying. Clicks on an avatar
 * are passed by position to an optional OnHeadClickListener, and as an AutoLocateHorizontalView
 * callback the adapter shows the selected item at full opacity and the others dimmed.
 */
package com.baidu.hi.common.chat.chatview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.AutoLocateHorizontalView;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * 头布局适配
 */
public class HeadsAdapter extends RecyclerView.Adapter
        implements AutoLocateHorizontalView.AutoLocateItemCallback {


    private final List<ChatParams> items;
    private final Context context;
    /**
     * Holds only the most recently inflated item view, which getHeaderView returns.
     */
    private View view;
    OnHeadClickListener headClickListener;

    public HeadsAdapter(Context context, List<ChatParams> items) {
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // With attachToRoot false, the RecyclerView itself adds the view; it is also stored in the
        // view field.
        view = LayoutInflater.from(context).inflate(R.layout.chat_two_head, parent, false);
        return new HeadViewHolder(view);
    }


    @SuppressLint({"SetTextI18n", "RecyclerView"})
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final HeadViewHolder headViewHolder = (HeadViewHolder) holder;
        ChatParams item = items.get(position);
        LogUtil.d("HeadsAdapter", "---onBIndViewHolder--" + items.size());
        SimpleDraweeView headImage = headViewHolder.headImage;
        final long chatId = item.getChatId();
        // The listener field is read at click time, so a listener set after binding still receives
        // clicks; the position reported is the one current when this item was bound.
        headImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (headClickListener != null) {
                    headClickListener.setChatHeadItemListener(position);
                }
            }
        });
        TextView unreadNums = headViewHolder.unreadNumsView;
        String headImgUrl, name;
        // The avatar loader depends on the chat type: 2 loads a group avatar using its name, 7 a
        // public account icon, 6 a topic avatar, and every other type, including 1 and 4, a friend
        // avatar. A peer that is not found gives an empty URL, or null for a topic.
        switch (item.getChatType()) {
            case 2:
                final Group group = item.getView().getGroup(false);
                headImgUrl = group == null ? "" : group.getAvatarUrl();
                name = group == null ? "" : group.name;
                //群组头像
                ImageLoader.getInstance().loadGroupAvatar(headImgUrl, name, chatId, headImage);
                break;
            case 7:
                final PublicAccount publicAccount = item.getView().getPublicAccount(false);
                headImgUrl = publicAccount == null ? "" : publicAccount.getAvatarUrl();
                //公众号头像
                ImageLoader.getInstance().loadPublicHeadIconDefault(headImgUrl, headImage);
                break;
            case 6:
                final Group topic = item.getView().getGroup(false);
                headImgUrl = topic == null ? null : topic.getAvatarUrl();
                //话题头像
                ImageLoader.getInstance().loadTopicAvatar(headImgUrl, chatId, headImage);
                break;
            default:
                final Contact2 contact2 = item.getView().getFriend(false);
                headImgUrl = contact2 == null ? "" : contact2.getAvatarUrl();
                //好友头像
                ImageLoader.getInstance().loadFriendAvatar(headImgUrl, chatId, headImage);
                break;
        }
        // The badge shows only for a positive count and caps its text: 5 shows "5", 150 shows
        // "99+", while 0 or the default -1 hides it.
        int unreads = item.getUnreadCount();
        if (unreads > 0) {
            unreadNums.setVisibility(View.VISIBLE);
            if (unreads > 99) {
                unreadNums.setText("99+");
            } else {
                unreadNums.setText("" + unreads);
            }
        } else {
            unreadNums.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public View getHeaderView() {
        return view;
    }

    @Override
    public void onBindItem(boolean isSelect, int i, RecyclerView.ViewHolder itemHolder, int i2) {
        // The selected item is drawn fully opaque and every other item at a fixed lower alpha.
        if (isSelect) {
            ((HeadViewHolder) itemHolder).headImage.setAlpha(1.0f);
        } else {
            ((HeadViewHolder) itemHolder).headImage.setAlpha(0.25490198f);
        }
    }

    /**
     * Looks up the avatar and unread badge views once per inflated item, so binding does not
     * search the layout again.
     */
    static class HeadViewHolder extends RecyclerView.ViewHolder {
        final SimpleDraweeView headImage;
        final TextView unreadNumsView;

        HeadViewHolder(View itemView) {
            super(itemView);
            headImage = (SimpleDraweeView) itemView.findViewById(R.id.head_img);
            unreadNumsView = (TextView) itemView.findViewById(R.id.unread_nums);
        }
    }

    /**
     * 左边头像 点击事件
     */
    public interface OnHeadClickListener {
        /**
         * Receives the adapter position of the tapped avatar.
         */
        void setChatHeadItemListener(int pos);

    }

    /**
     * 左边头像 点击事件
     */
    public void setOnHeadClickListener(OnHeadClickListener headClickListener) {
        this.headClickListener = headClickListener;
    }
}
