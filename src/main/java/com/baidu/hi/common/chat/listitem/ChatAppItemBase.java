/*
 * Shared base for chat rows whose sender can be an app. It fills the name label, the avatar and
 * the avatar's click handlers from a ChatInformation, and loads app data asynchronously into the
 * groupApp, groupAppFromChat and eAppEntity fields. bindAvatar and bindDisplayName read those
 * fields, so loadAvatar's callbacks call them again once a load ends, repainting what was drawn
 * while the fields were still null. Names missing from the contact cache fall back to the
 * message's own display name and call ContactManager3.requestContact. initListener attaches click,
 * long-click and placeholder binders to whichever views the subclass returns.
 */
package com.baidu.hi.common.chat.listitem;


import com.baidu.hi.utils.ToastUtil;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.chat.click.ChatItemBinder;
import com.baidu.hi.common.chat.listener.AvatarClickListener;
import com.baidu.hi.common.chat.listener.ChatInfoLongClickListener;
import com.baidu.hi.common.chat.longclick.ChatItemActions;
import com.baidu.hi.common.chat.placeholder.PlaceholderViewBinder;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.logic.EappConfig;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.group.bean.GroupApp;
import com.baidu.hi.group.card2.GroupAppManager;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.logic.FollowManager;
import com.baidu.hi.logic.PublicAccountLogic;
import com.baidu.hi.message.richmedia.ContentItem;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.widget.ChatListView;
import com.facebook.drawee.view.SimpleDraweeView;

public abstract class ChatAppItemBase extends BaseChatListItem {
    /**
     * Sender name label. It must be assigned before any bind method runs, because every bind
     * method here dereferences it.
     */
    TextView displayName;

    /**
     * groupApp is set by loadAvatar's lookup by the content item's app id and chat id.
     * groupAppFromChat is set by its lookup by the opposite uid and owner, and bindAvatar prefers
     * it for message type 2.
     */
    GroupApp groupApp;
    GroupApp groupAppFromChat;
    /**
     * Set by the message-type-1 load in loadAvatar; supplies the avatar logo for public-account
     * senders of type 1.
     */
    EappEntity eAppEntity;

    ChatAppItemBase(Context context, int id, ChatListView parent) {
        super(context, id, parent);
    }

    /**
     * Bind group app name
     */
    void bindDisplayName(ChatInformation ci) {
        // The name shows only for group or topic messages with a positive opposite owner; every
        // other message hides the label.
        if (ci.isGroupOrTopicMsg() && ci.getOppositeOwner() > 0) {

            // Public-account senders show the group app name, or a default while groupApp is null.
            // Visibility and badge are set here as well, because the return skips the VISIBLE
            // call and setNameDrawable below.
            if (ci.isPublicAccountUid()) {
                if (null != groupApp) {
                    displayName.setText(groupApp.getName());
                } else {
                    displayName.setText(HiApplication.context.getString(R.string.chat_item_app_default_name));
                }
                displayName.setVisibility(View.VISIBLE);
                setNameDrawable(displayName);
                return;
            } else {
                // Lookup order is the cached group contact's group display name, then the
                // message's own display name, then empty text. Both fallbacks call requestContact
                // for the uid.
                Contact2 contact = ContactManager3.getInstance().getGroupContact(ci.getOppositeUid(),
                        ci.getOppositeOwner());
                if (null != contact) {
                    displayName.setText(contact.getGroupDisplayName());
                } else if (!TextUtils.isEmpty(ci.getDisplayName())) {
                    displayName.setText(ci.getDisplayName());
                    ContactManager3.getInstance().requestContact(ci.getOppositeUid());
                } else {
                    displayName.setText("");
                    ContactManager3.getInstance().requestContact(ci.getOppositeUid());
                }
            }
            displayName.setVisibility(View.VISIBLE);
        } else {
            displayName.setVisibility(View.GONE);
        }
        //设置右侧标签显示
        setNameDrawable(displayName);

    }

    /**
     * 设置姓名右侧的标示
     * @param displayName 用户姓名的控件
     */
    void setNameDrawable(@NonNull TextView displayName) {
        // A non-empty extraTitle adds the followed icon on the right with 9 dp padding. Otherwise
        // the right drawable is removed, so a label rebound for another message does not keep the
        // icon. setCompoundDrawables uses the drawable's existing bounds, so the icon must already
        // have bounds set.
        if (chatInformation != null && !TextUtils.isEmpty(chatInformation.extraTitle)) {
            displayName.setCompoundDrawablePadding(ToastUtil.dip2px(9.0F));
            displayName.setCompoundDrawables(null, null, FollowManager.getInstance().getFollowedIcon(context), null);
        } else {
            displayName.setCompoundDrawables(null, null, null, null);
        }
    }

    /**
     * Bind chat name
     */
    void bindGroupName(ChatInformation ci) {
        // Uses the same group lookup chain as bindDisplayName but has no public-account branch.
        // Other chats use the show name from getContact instead.
        if (ci.isGroupOrTopicMsg() && ci.getOppositeOwner() > 0) {
            Contact2 contact = ContactManager3.getInstance().getGroupContact(ci.getOppositeUid(), ci.getOppositeOwner());
            if (null != contact) {
                displayName.setText(contact.getGroupDisplayName());
            } else if (!TextUtils.isEmpty(ci.getDisplayName())) {
                displayName.setText(ci.getDisplayName());
                ContactManager3.getInstance().requestContact(ci.getOppositeUid());
            } else {
                displayName.setText("");
                ContactManager3.getInstance().requestContact(ci.getOppositeUid());
            }
        } else {
            Contact2 contact2 = ContactManager3.getInstance().getContact(ci.getOppositeUid());
            if (null != contact2) {
                displayName.setText(contact2.getShowName());
            } else if (!TextUtils.isEmpty(ci.getDisplayName())) {
                displayName.setText(ci.getDisplayName());
                ContactManager3.getInstance().requestContact(ci.getOppositeUid());
            } else {
                displayName.setText("");
                ContactManager3.getInstance().requestContact(ci.getOppositeUid());
            }
        }
        // Visibility depends only on isGroupOrTopicMsg. A group message with owner 0 therefore
        // shows a name taken from getContact rather than from the group contact.
        if (ci.isGroupOrTopicMsg()) {
            displayName.setVisibility(View.VISIBLE);
        } else {
            displayName.setVisibility(View.GONE);
        }

        setNameDrawable(displayName);
    }

    /**
     * Public-account senders get an app icon and no click or long-click handlers. Other senders
     * get a public-account icon for message type 7 or a friend avatar, plus AvatarClickListener
     * and ChatInfoLongClickListener.
     */
    void bindAvatar(ChatInformation ci) {
        if (ci.isGroupOrTopicMsg()) {
            // Group and topic rows scale the name with the text scale. For example, a getTextScale
            // of 2 gives 14 + 2 = 16 dip.
            displayName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 + getTextScale());
        }

        if (ci.isPublicAccountUid()) {
            // Type 1 uses the eApp logo, and type 2 prefers groupAppFromChat over groupApp. Any
            // other type loads no icon. While the loads in loadAvatar are pending, a null logo is
            // passed on as null.
            switch (ci.getMsgType()) {
                case 1:
                    ImageLoader.getInstance().loadEappIconWithSize(null != eAppEntity ? eAppEntity.getLogo() : null, thumbSize, avatarView);
                    break;
                case 2:
                    if (null != groupAppFromChat) {
                        ImageLoader.getInstance().loadEappIconWithSize(groupAppFromChat.getLogo(), thumbSize, avatarView);
                    } else {
                        ImageLoader.getInstance().loadEappIconWithSize(null != groupApp ? groupApp.getLogo() : null, thumbSize, avatarView);
                    }
                    break;
                default:
                    break;
            }
            // Handlers are cleared explicitly so that a view previously bound to a person's
            // message does not keep that person's listeners.
            avatarView.setOnClickListener(null);
            avatarView.setOnLongClickListener(null);
        } else {
            switch (ci.getMsgType()) {
                case 7:
                    PublicAccount publicAccount = PublicAccountLogic.getInstance().getCachedAccount(ci.getOppositeUid());
                    ImageLoader.getInstance().loadPublicHeadIcon(publicAccount !=
                            null ? publicAccount.getAvatarUrl() : null, thumbSize, avatarView);
                    break;
                default:
                    String url = resolveAvatarKey(ci);
                    ImageLoader.getInstance().loadFriendAvatarWithSize(url, ci.getOppositeUid(), thumbSize, avatarView);
                    break;
            }
            avatarView.setOnClickListener(new AvatarClickListener(ci, context));
            avatarView.setOnLongClickListener(new ChatInfoLongClickListener(ci, getAdapter()));
        }
    }

    /**
     * Picks a head URL in this order: the current user's own URL when the uid equals the logged-in
     * imid, then the cached contact's, then the one carried by the message. The result can be
     * null.
     */
    private String resolveAvatarKey(ChatInformation ci) {
        String url = null;
        long uid = ci.getOppositeUid();
        if (uid == AccountManager.getInstance().getCurrentImid()) {
            url = AccountManager.getInstance().getCurrentUser().headUrl;
        } else {
            Contact2 contact = ContactManager3.getInstance().getCachedContact(uid);
            if (null != contact) {
                url = contact.headUrl;
            } else {
                url = ci.getHeadUrl();
            }
        }
        return url;
    }

    @Override
    public void initListener() {
        // Each binder is attached only when the subclass returns a non-null view for it. No
        // error-view click is bound here.
        View contentView = getContentView();
        View bubbleView = getBubbleView();
        View placeholderView = getPlaceholderView();
        if (contentView != null) {
            ChatItemBinder binder = new ChatItemBinder(context, this);
            binder.bind(contentView);
        }

        if (bubbleView != null) {
            ChatItemActions actions = new ChatItemActions(context, this, bubbleView);
            actions.bindLongClickListener();
        }

        if (placeholderView != null) {
            PlaceholderViewBinder holder = new PlaceholderViewBinder(context, this, placeholderView);
            holder.bind();
        }
    }

    /**
     * App rows have no send-error view.
     */
    @Override
    public View getErrorView() {
        return null;
    }

    /**
     * Starts asynchronous loads chosen by msgType. Type 1 fetches the eApp by the content item's
     * app id, types 2 and 6 start two group-app lookups, and other types do nothing. Each result's
     * logo goes into imageView as a thumbnail, or null on failure.
     */
    void loadAvatar(final ChatInformation ci, final ContentItem contentItem, final SimpleDraweeView imageView) {
        switch (ci.getMsgType()) {
            case 1:
                EappConfig.getInstance().loadEapp(contentItem.getAppId(), new EappConfig.EappCallback2() {
                    @Override
                    public void onSuccess(EappEntity entity) {
                        eAppEntity = entity;
                        ImageLoader.getInstance().loadEappThumb(eAppEntity.getLogo(), imageView);
                        // Rebinding lets bindAvatar and bindDisplayName read the new eAppEntity.
                        // onFail rebinds as well, with eAppEntity left as it was.
                        if (ci.isPublicAccountUid()) {
                            bindAvatar(ci);
                            bindDisplayName(ci);
                        }
                    }

                    @Override
                    public void onFail() {
                        ImageLoader.getInstance().loadEappThumb(null, imageView);
                        if (ci.isPublicAccountUid()) {
                            bindAvatar(ci);
                            bindDisplayName(ci);
                        }
                    }
                });
                break;
            case 2:
            case 6:
                GroupAppManager.getInstance().loadGroupApp(contentItem.getAppId(), ci.getChatId(),
                        new GroupAppManager.GroupAppCallback() {
                            @Override
                            public void onSuccess(GroupApp groupApp) {
                                // The callback parameter shadows the field, hence the qualified
                                // name. ci.groupApp receives the same object.
                                ChatAppItemBase.this.groupApp = groupApp;
                                ci.groupApp = ChatAppItemBase.this.groupApp;
                                ImageLoader.getInstance().loadEappThumb(groupApp.getLogo(), imageView);
                            }

                            @Override
                            public void onFail() {
                                ImageLoader.getInstance().loadEappThumb(null, imageView);
                            }
                        });
                // This second lookup, keyed by the opposite uid and owner, fills groupAppFromChat.
                // For type 6, bindAvatar loads no icon, so the rebind only refreshes the name,
                // which is read from groupApp. The two callbacks can arrive in either order; a
                // rebind before the first lookup completes shows the default app name.
                GroupAppManager.getInstance().loadGroupApp(ci.getOppositeUid(),
                        ci.getOppositeOwner(), new GroupAppManager.GroupAppCallback() {
                            @Override
                            public void onSuccess(GroupApp groupApp) {
                                groupAppFromChat = groupApp;
                                if (ci.isPublicAccountUid()) {
                                    bindAvatar(ci);
                                    bindDisplayName(ci);
                                }
                            }

                            @Override
                            public void onFail() {
                                if (ci.isPublicAccountUid()) {
                                    bindAvatar(ci);
                                    bindDisplayName(ci);
                                }
                            }
                        });
                break;
            default:
                break;
        }
    }
}
