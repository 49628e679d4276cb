/*
 * Opens the profile page for the sender of one chat message when its avatar is tapped. A missing
 * message or an opposite uid of 0 does nothing. Message type 7 opens the public account detail
 * page, but only when the account is already cached; every other type opens the friend data page
 * for that uid.
 */
package com.baidu.hi.common.chat.listener;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.baidu.hi.activities.FriendData;
import com.baidu.hi.activities.PublicAccountDetail;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.logic.PublicAccountLogic;

/**
 * 头像点击监听
 */
public class AvatarClickListener implements View.OnClickListener {

    private final ChatInformation chatInformation;

    private final Context context;

    public AvatarClickListener(ChatInformation chatInformation, Context context) {
        this.chatInformation = chatInformation;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        // Without a peer uid there is no page to open, so the tap is ignored.
        if (null == chatInformation || chatInformation.getOppositeUid() == 0) {
            return;
        }
        switch (chatInformation.getMsgType()) {
            case 2: {
                Intent intent = new Intent(context, FriendData.class);
                intent.putExtra("info_type", 1);
                intent.putExtra("im_id", chatInformation.getOppositeUid());
                context.startActivity(intent);
                break;
            }
            case 7: {
                // Only the local cache is consulted, so an account that is not yet cached leaves
                // the tap without effect.
                PublicAccount account = PublicAccountLogic.getInstance().getCachedAccount(chatInformation.getOppositeUid());
                if (account != null) {
                    Bundle b = new Bundle();
                    b.putSerializable("account", account);
                    Intent intent = new Intent();
                    intent.putExtras(b);
                    intent.setClass(context, PublicAccountDetail.class);
                    context.startActivity(intent);
                }
                break;
            }
            // Builds the same friend page request as type 2, with info type 1 and the peer's uid.
            default: {
                Intent intent = new Intent();
                intent.setClass(context, FriendData.class);
                intent.putExtra("info_type", 1);
                intent.putExtra("im_id", chatInformation.getOppositeUid());
                context.startActivity(intent);
            }
        }
    }
}
