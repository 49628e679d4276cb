/*
 * Shows a like-with-lucky-money message from the current user. bindData reads the message's media
 * payload and shows its text. It resolves the sender's name from the current account or through
 * ContactLogic, and loads the header image at the hw_5 dimension size.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.entity.ExtraItem;
import com.baidu.hi.entity.UserInfo2;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.widget.ChatListView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;

/**
 * 点赞送红包 右侧item（自己点赞对方）
 */
public class RightLikeLuckyMoneyItem extends BaseLinearItem {

    private SimpleDraweeView headerView;
    private TextView nameView;
    private TextView msgView;

    public RightLikeLuckyMoneyItem(Context context, int position, ChatListView listView) {
        super(context, position, listView);
        layoutResId = R.layout.chat_listitem_right_like_lucky_money;
        type = 65;
    }

    @Override
    public void bindData() {
        super.refreshAvatar();
        ExtraItem mediaMessage = chatInformation.getMediaMessage();
        if (mediaMessage != null) {
            // Tabs become spaces before display.
            String mediaMsgStr = mediaMessage.message.replace('\t', ' ');

            msgView.setText(mediaMsgStr);

            // For the user's own message, prefers the live profile name and falls back to the name
            // in the payload.
            if (mediaMessage.senderId == AccountManager.getInstance().getCurrentImid()) {
                UserInfo2 userInfo = AccountManager.getInstance().getCurrentUser();
                if (null != userInfo) {
                    nameView.setText(userInfo.getDisplayName());
                } else {
                    nameView.setText(mediaMessage.senderName);
                }
            } else {
                long gid = chatInformation.getOppositeOwner();
                // A group or topic message with a positive group id uses the group display name;
                // otherwise the plain contact name is used.
                if (chatInformation.isGroupOrTopicMsg() && gid > 0L) {
                    ContactLogic.getInstance().showGroupDisplayName(mediaMessage.senderId, gid,
                            mediaMessage.senderName, nameView);
                } else {
                    ContactLogic.getInstance().showDisplayName(mediaMessage.senderId, mediaMessage.senderName, nameView);
                }
            }

            String tmp = mediaMessage.imageUrl;
            // A URL with no dot gets ".jpg" appended, so "abc" becomes "abc.jpg" while "abc.png"
            // is unchanged. The stored URL is changed in place, and a later bind leaves "abc.jpg"
            // alone because it now contains a dot.
            if (!TextUtils.isEmpty(tmp)) {
                String compType = TextUtils.isEmpty(tmp) ? "" : tmp.split("\\.").length == 1 ? ".jpg" : "";
                mediaMessage.imageUrl = tmp + compType;
            }

            // Square decode size equal to the hw_5 dimension in pixels.
            int mLen = headerView.getResources().getDimensionPixelSize(R.dimen.hw_5);
            ResizeOptions resizeOptions = new ResizeOptions(mLen, mLen);

            ImageLoader.getInstance().loadFriendAvatarWithSize(mediaMessage.imageUrl, AccountManager.getInstance().getCurrentImid(), resizeOptions, headerView);
        }
    }

    @Override
    public View createView(View convertView) {
        View view = LayoutInflater.from(context).inflate(layoutResId, null);
        view.setTag(this);
        // Fills the inherited contentLayout with this row's content area.
        contentLayout = (LinearLayout) view.findViewById(R.id.chat_item_right_lucky_money_content);

        nameView = (TextView) view.findViewById(R.id.like_lm_name);
        msgView = (TextView) view.findViewById(R.id.like_lm_msg);
        headerView = (SimpleDraweeView) view.findViewById(R.id.like_lm_header);
        return view;
    }

}
