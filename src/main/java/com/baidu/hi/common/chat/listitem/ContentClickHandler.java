/*
 * Opens the detail screen for a shared card tapped in a chat. handleContentClick picks a route
 * from the content type: it parses the param as an id for public account, friend, group and topic
 * cards, and uses the title as the phone number for phone contacts. Other types are ignored. Each
 * route chooses an activity from cached contact or group state and starts it from the context
 * given at construction.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.baidu.hi.activities.FriendData;
import com.baidu.hi.activities.GroupInfo;
import com.baidu.hi.activities.GroupUnjoinedInfo;
import com.baidu.hi.activities.PhoneContactDetail;
import com.baidu.hi.activities.PublicAccountDetail;
import com.baidu.hi.activities.SelfData;
import com.baidu.hi.activities.SpecialFriendData;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.entity.ShareContent;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.PublicAccountLogic;
import com.baidu.hi.share.ContentType;
import com.baidu.hi.utils.IntentUtil;

public class ContentClickHandler {
    /**
     * The context every route starts its activity from.
     */
    private final Context context;

    public ContentClickHandler(Context context) {
        this.context = context;
    }

    public void handleContentClick(ShareContent shareContent) {
        String param = shareContent.param;
        ContentType type = shareContent.getContentType();
        String title = shareContent.getTitle();

        switch (type) {
            case VCARDPUBLIC:
                // For id-based types, param must be a decimal long; otherwise Long.parseLong
                // throws NumberFormatException out of this method.
                gotoPublicAccountDetail(Long.parseLong(param));
                break;
            case VCARDFRIEND:
                gotoFriendDetail(Long.parseLong(param));
                break;
            case VCARDGROUP:
            case VCARDTOPIC:
                // Groups and topics share one route; the type is passed along so that an uncached
                // topic gets the topic group type.
                gotoGroupDetail(Long.parseLong(param), title, type);
                break;
            case PHONE_CONTACT:
                gotoPhoneContactDetail(title);
                break;
            default:
                break;
        }
    }

    private void gotoPublicAccountDetail(long id) {
        // A cache miss still opens the detail screen, using a placeholder account that carries
        // only the id.
        PublicAccount account = PublicAccountLogic.getInstance().getCachedAccount(id);
        if (account != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("account", account);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            intent.setClass(context, PublicAccountDetail.class);
            context.startActivity(intent);
        } else {
            PublicAccount tempAccount = new PublicAccount();
            tempAccount.setAccountId(id);
            Bundle bundle = new Bundle();
            bundle.putSerializable("account", tempAccount);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            intent.setClass(context, PublicAccountDetail.class);
            context.startActivity(intent);
        }
    }

    private void gotoFriendDetail(long friendId) {
        Intent intent;
        // Special contacts are checked before self, so an id that is both opens SpecialFriendData.
        if (ContactManager3.getInstance().isSpecialContact(friendId)) {
            intent = new Intent(context, SpecialFriendData.class);
            intent.putExtra("im_id", friendId);
        } else if (ContactManager3.getInstance().isMyself(friendId)) {
            // The own profile gets no im_id extra; info_type is 0 here and 1 for other friends.
            intent = new Intent(context, SelfData.class);
            intent.putExtra("info_type", 0);
        } else {
            intent = new Intent(context, FriendData.class);
            intent.putExtra("info_type", 1);
            intent.putExtra("im_id", friendId);
        }
        context.startActivity(intent);
    }

    private void gotoGroupDetail(long groupId, String title, ContentType type) {
        Group group = GroupLogic.getInstance().getGroupCache(groupId);
        // A missing group, or one whose flagM is 0, opens the unjoined screen; a cached group with
        // flagM 0 is passed on as it is.
        if (group == null || group.flagM == 0) {
            if (group == null) {
                group = new Group();
                group.id = groupId;
                group.name = title;
                // For example, an uncached topic card with id 100 becomes a Group of type 6 named
                // after the card title; any other type gives 2.
                group.type = type == ContentType.VCARDTOPIC ? 6 : 2;
            }
            IntentUtil.startActivity(context, GroupUnjoinedInfo.class, "chat_intent_group_entity", group);
        } else {
            Intent intent = new Intent();
            intent.setClass(context, GroupInfo.class);
            intent.putExtra("chat_intent_chatId", groupId);
            intent.putExtra("name", title);
            context.startActivity(intent);
        }
    }

    private void gotoPhoneContactDetail(String phone) {
        Intent intent = new Intent(context, PhoneContactDetail.class);
        // The phone number comes from the card title, not from param.
        intent.putExtra("phone_contact_detail_phone_key", phone);
        intent.putExtra("phone_contact_detail_type_key", 2);
        context.startActivity(intent);
    }
}
