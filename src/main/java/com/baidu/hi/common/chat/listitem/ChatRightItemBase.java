/*
 * Base for chat rows that show the current account's avatar. It holds the send-status views and
 * switches between a sending spinner and a send-error indicator according to
 * ChatInformation.sentStatus. animationStates maps each message id to whether its spinner was
 * started, so startSendingAnimation can avoid replacing a running spinner on rebind and
 * setSendDisplay2 can mark it stopped. initListener attaches the click, long-click, placeholder
 * and error-click binders to whichever views the subclass returns, and loadAvatar fetches app
 * thumbnails asynchronously.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.chat.click.ChatItemBinder;
import com.baidu.hi.common.chat.itemclick.ChatItemClickBinder;
import com.baidu.hi.common.chat.longclick.ChatItemActions;
import com.baidu.hi.common.chat.placeholder.PlaceholderViewBinder;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.logic.EappConfig;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.group.bean.GroupApp;
import com.baidu.hi.group.card2.GroupAppManager;
import com.baidu.hi.message.richmedia.ContentItem;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.ChatListView;
import com.facebook.drawee.view.SimpleDraweeView;

public abstract class ChatRightItemBase extends BaseChatListItem {
    GroupApp groupApp;
    EappEntity eAppEntity;

    /**
     * Subclasses assign these in createView. setSendDisplay2 and startSendingAnimation dereference
     * them without null checks.
     */
    View sendErrorView;
    ImageView sendingView;

    /**
     * Maps a message id to a spinner-started flag. Only true or false is stored, so unboxing in
     * startSendingAnimation after the indexOfKey check cannot meet a null.
     */
    final LongSparseArray<Boolean> animationStates = new LongSparseArray<>();

    ChatRightItemBase(Context context, int layoutId, ChatListView listView) {
        super(context, layoutId, listView);
    }

    /**
     * Always loads the logged-in user's head URL keyed by the current imid, whatever message is
     * bound.
     */
    void refreshAvatar() {
        ImageLoader.getInstance().loadFriendAvatarWithSize(AccountManager.getInstance().getCurrentUser().headUrl,
                AccountManager.getInstance().getCurrentImid(), thumbSize, avatarView);
    }

    /**
     * Update the sending and send-error indicators for the chat's send status
     */
    void setSendDisplay2(ChatInformation ci) {
        LogUtil.d("ChatListRight", "============>setSendDisplay(),msg is [" + ci.displayMsg + "]; sentstatus is [" + ci.sentStatus + "]");
        // Statuses 0, 2 and 6 stop the spinner and show a clickable error view. Status 1 and
        // unknown values hide both indicators, and 4 and 5 show the spinner. Status 3 touches
        // neither view and keeps whatever the previous binding left.
        switch (ci.sentStatus) {
            case 0:
            case 6:
                // Flags are set to false only for ids already present, so messages that never
                // animated add no entries.
                if (animationStates.indexOfKey(ci.getMsgId()) >= 0) {
                    animationStates.put(ci.getMsgId(), false);
                }
                sendingView.clearAnimation();
                sendingView.setVisibility(View.GONE);
                sendErrorView.setVisibility(View.VISIBLE);
                sendErrorView.setClickable(true);
                break;
            case 1:
                sendErrorView.setVisibility(View.GONE);
                if (animationStates.indexOfKey(ci.getMsgId()) >= 0) {
                    animationStates.put(ci.getMsgId(), false);
                }
                sendingView.clearAnimation();
                sendingView.setVisibility(View.GONE);
                break;
            case 2:
                if (animationStates.indexOfKey(ci.getMsgId()) >= 0) {
                    animationStates.put(ci.getMsgId(), false);
                }
                sendingView.clearAnimation();
                sendingView.setVisibility(View.GONE);
                sendErrorView.setVisibility(View.VISIBLE);
                sendErrorView.setClickable(true);
                break;
            case 3:
                break;
            case 4:
            case 5:
                sendErrorView.setVisibility(View.GONE);
                sendingView.setVisibility(View.VISIBLE);
                startSendingAnimation(ci);
                break;
            default:
                sendErrorView.setVisibility(View.GONE);
                if (animationStates.indexOfKey(ci.getMsgId()) >= 0) {
                    animationStates.put(ci.getMsgId(), false);
                }
                sendingView.clearAnimation();
                sendingView.setVisibility(View.GONE);
                break;
        }
    }

    void startSendingAnimation(ChatInformation ci) {
        // A message already marked true gets a new rotate-only set only when sendingView has no
        // animation, so rebinding a row that is still spinning does not restart it.
        if (animationStates.indexOfKey(ci.getMsgId()) >= 0 && animationStates.get(ci.getMsgId())) {
            if (sendingView.getAnimation() == null) {
                AnimationSet animationSet2 = new AnimationSet(true);
                RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotateAnimation.setDuration(1000);
                rotateAnimation.setRepeatMode(RotateAnimation.RESTART);
                rotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
                rotateAnimation.setInterpolator(new LinearInterpolator());
                animationSet2.addAnimation(rotateAnimation);
                animationStates.put(ci.getMsgId(), true);
                sendingView.setAnimation(animationSet2);
            }
        } else {
            // On the first start for this id, the spinner rotates one turn per 1000 ms around the
            // view's center, repeating without end at constant speed. The 0-to-0 alpha with
            // fillBefore keeps it invisible for 500 ms. Because fillAfter is not set, the spinner
            // appears after that half second.
            AnimationSet animationSet = new AnimationSet(true);
            RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                    0.5f);
            rotateAnimation.setDuration(1000);
            rotateAnimation.setRepeatMode(RotateAnimation.RESTART);
            rotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            animationSet.addAnimation(rotateAnimation);
            AlphaAnimation alphaAnimation = new AlphaAnimation(0, 0);
            alphaAnimation.setDuration(500);
            alphaAnimation.setFillEnabled(true);
            alphaAnimation.setFillBefore(true);
            animationSet.addAnimation(alphaAnimation);
            animationStates.put(ci.getMsgId(), true);
            sendingView.setAnimation(animationSet);
        }
    }

    @Override
    public void initListener() {
        View contentView = getContentView();
        View bubbleView = getBubbleView();
        View placeholderView = getPlaceholderView();
        // Unlike ChatAppItemBase, this also binds a click on the error view through
        // ChatItemClickBinder.
        View errorView = getErrorView();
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

        if (errorView != null) {
            ChatItemClickBinder clickBinder = new ChatItemClickBinder(context, this, errorView);
            clickBinder.bindClickListener();
        }
    }

    /**
     * Fills only the thumbnail and the eAppEntity or groupApp field. It neither rebinds the avatar
     * nor starts a second group-app lookup as ChatAppItemBase.loadAvatar does. Message types other
     * than 1, 2 and 6 load nothing.
     */
    void loadAvatar(final ChatInformation ci, final ContentItem contentItem, final SimpleDraweeView imageView) {
        switch (ci.getMsgType()) {
            case 1:
                EappConfig.getInstance().loadEapp(contentItem.getAppId(),
                        new EappConfig.EappCallback2() {
                            @Override
                            public void onSuccess(EappEntity entity) {
                                ChatRightItemBase.this.eAppEntity = entity;
                                ImageLoader.getInstance().loadEappThumb(ChatRightItemBase.this.eAppEntity.getLogo(), imageView);
                            }

                            @Override
                            public void onFail() {
                                ImageLoader.getInstance().loadEappThumb(null, imageView);
                            }
                        });
                break;
            case 2:
            case 6:
                GroupAppManager.getInstance().loadGroupApp(contentItem.getAppId(), ci.getChatId(),
                        new GroupAppManager.GroupAppCallback() {
                            @Override
                            public void onSuccess(GroupApp groupApp) {
                                // The parameter shadows the field, hence the qualified name.
                                // ci.groupApp receives the same object.
                                ChatRightItemBase.this.groupApp = groupApp;
                                ci.groupApp = ChatRightItemBase.this.groupApp;
                                ImageLoader.getInstance().loadEappThumb(groupApp.getLogo(), imageView);
                            }

                            @Override
                            public void onFail() {
                                ImageLoader.getInstance().loadEappThumb(null, imageView);
                            }
                        });
                break;
            default:
                break;
        }
    }
}
