/*
 * Renders an incoming receipt text message in the chat list. createView must run first: it
 * inflates the layout and assigns the views that bindData later uses. bindData marks the message
 * as a receipt and shows the avatar and sender name. It passes the body to MessageContentRenderer
 * and, based on sentStatus, shows either a spinning icon, an error icon or a success label. While
 * the message is still in progress it may also send a read acknowledgement. Spinner state is kept
 * per message id in animatingMap, which persists across repeated binds of this item.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.common.chat.itemclick.ChatItemClickBinder;
import com.baidu.hi.common.chat.click.MessageContentRenderer;
import com.baidu.hi.emoji.EmojiManager;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.logic.ChatManager;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.widget.ChatListView;
import com.baidu.hi.widget.SelectableTextViewWrapper;
import com.facebook.drawee.view.SimpleDraweeView;

public class ChatLeftReceiptItem extends TranslatableTextItem {
    /**
     * 消息回执item
     * @param mContext context
     * @param msgType 消息类型
     * @param listView 聊天列表
     */
    public ChatLeftReceiptItem(Context mContext, int msgType, ChatListView listView) {
        super(mContext, msgType, listView);
        // createView inflates this layout, so it must be set before createView is called.
        this.layoutResId = R.layout.chat_listitem_left_text_receipt;
        // Uses the fixed type value 54, while ChatLeftTextItem picks 4 or 0 depending on whether
        // the message is from a group or a topic.
        this.type = 54;
        chatSettings = EmojiManager.getInstance();
        // The renderer is bound to this item and is used by every later bindData call.
        chatDisplayHelper = new MessageContentRenderer(context,this);
    }

    /**
     * 为item各控件绑定数据
     */
    @Override
    public void bindData() {
        // Set on every bind, before any of the rendering calls below read the message.
        chatInformation.setReceipt(true);

        super.bindAvatar(chatInformation);
        updateSendStatus(chatInformation);
        chatDisplayHelper.renderMessage(chatInformation, this);
        bindDisplayName(chatInformation);
        // Unit 1 is density-independent pixels: a base of 12 plus the user's text scale, so a
        // scale of 2 gives 14dp for both labels.
        sendSuccessText.setTextSize(1, getTextScale() + 12.0F);
        receiptSignText.setTextSize(1, getTextScale() + 12.0F);

        //小文本翻译
        bindTranslation();
    }

    /**
     * 初始化item各控件
     * @param convertView view
     * @return view
     */
    @Override
    public View createView(View convertView) {
        View v = LayoutInflater.from(context).inflate(layoutResId, null);
        avatarView = (SimpleDraweeView) v.findViewById(R.id.chat_item_left_text_head);
        selectableText = (SelectableTextViewWrapper) v.findViewById(R.id.chat_item_left_text_content);
        displayName = (TextView) v.findViewById(R.id.chat_item_left_text_nickname);
        translationContainer = (LinearLayout) v.findViewById(R.id.chat_content);
        sendingIcon = (ImageView) v.findViewById(R.id.read_ack_sending_display);
        sendErrorIcon = (ImageView) v.findViewById(R.id.read_ack_send_error);
        sendSuccessText = (TextView) v.findViewById(R.id.read_ack_send_succ);
        receiptSignText = (TextView) v.findViewById(R.id.receipt_msg_sign);
        divider = v.findViewById(R.id.divider);
        translatedText = (TextView) v.findViewById(R.id.chat_item_left_text_translate_content);
        translationStatus = (TextView) v.findViewById(R.id.translate_state);
        v.setTag(this);
        return v;
    }

    @Override
    public void initListener() {
        super.initListener();

        // Adds a click handler on the error icon on top of the listeners the base class sets.
        new ChatItemClickBinder(context, this, sendErrorIcon).bindClickListener();
    }

    /**
     * Status -5 shows the success label and -4 shows the error icon. Any other value is treated as
     * still sending and starts the spinner.
     */
    private void updateSendStatus(ChatInformation message) {
        switch (message.sentStatus) {
            case -5:
                // The flag is reset only if the id already has an entry, so finished messages add
                // nothing to the map. Resetting it to false makes a later in-progress bind for the
                // same id build the full animation again.
                if (animatingMap.indexOfKey(message.getMsgId()) >= 0) {
                    animatingMap.put(message.getMsgId(), false);
                }

                sendingIcon.setVisibility(View.GONE);
                // Clearing the animation stops a spinner that may still be attached from an
                // earlier in-progress bind.
                sendingIcon.clearAnimation();

                sendErrorIcon.setVisibility(View.GONE);
                sendSuccessText.setVisibility(View.VISIBLE);
                break;
            case -4:
                if (animatingMap.indexOfKey(message.getMsgId()) >= 0) {
                    animatingMap.put(message.getMsgId(), false);
                }
                sendingIcon.clearAnimation();
                sendingIcon.setVisibility(View.GONE);
                sendErrorIcon.setVisibility(View.VISIBLE);
                sendSuccessText.setVisibility(View.GONE);
                break;
            default:
                startSendingAnimation(message);
                sendingIcon.setVisibility(View.VISIBLE);
                sendErrorIcon.setVisibility(View.GONE);
                sendSuccessText.setVisibility(View.GONE);
                // The acknowledgement is sent only when an adapter exists and is idle, and the
                // message's chat id and type match the currently open chat. A message from another
                // chat skips it.
                if (getAdapter() != null && getAdapter().isIdle()
                        && message.getChatId() == ChatManager.getInstance().getCurrentChatId()
                        && message.msgType == ChatManager.getInstance().getCurrentChatType()) {
                    MessageLogic.getInstance().sendReceiptMsgReadAck(message);
                }
                break;
        }
    }

    /**
     * animatingMap records per message id whether the spinner was started. A first start (or a
     * start after the flag was reset to false) builds the full set. If the flag is already true
     * but the view has no animation, a rotation-only set is attached again.
     */
    private void startSendingAnimation(ChatInformation message) {
        if (animatingMap.indexOfKey(message.getMsgId()) < 0 || !animatingMap.get(message.getMsgId())) {
            AnimationSet animationSet = new AnimationSet(true);
            RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            // One full turn every 1000 ms around the icon's centre, repeated endlessly with a
            // linear rate.
            rotateAnimation.setDuration(1000);
            rotateAnimation.setRepeatMode(Animation.RESTART);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            animationSet.addAnimation(rotateAnimation);
            // An alpha of 0 to 0 over 500 ms with fill-before keeps the icon fully transparent for
            // the first half second of the set.
            AlphaAnimation alphaAnimation = new AlphaAnimation(0, 0);
            alphaAnimation.setDuration(500);
            alphaAnimation.setFillEnabled(true);
            alphaAnimation.setFillBefore(true);
            animationSet.addAnimation(alphaAnimation);
            animatingMap.put(message.getMsgId(), true);
            sendingIcon.setAnimation(animationSet);
        } else if (sendingIcon.getAnimation() == null) {
            AnimationSet animationSet = new AnimationSet(true);
            RotateAnimation rotateAnimation = new RotateAnimation(0, 360,Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(1000);
            rotateAnimation.setRepeatMode(Animation.RESTART);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            animationSet.addAnimation(rotateAnimation);
            animatingMap.put(message.getMsgId(), true);
            sendingIcon.setAnimation(animationSet);
        }
    }

    private final EmojiManager chatSettings;
    /**
     * Keyed by message id; true once the spinner has been started, false after a -5 or -4 bind.
     * This class only adds or overwrites entries and never removes them.
     */
    private final LongSparseArray<Boolean> animatingMap = new LongSparseArray<>();

    private ImageView sendingIcon;
    private ImageView sendErrorIcon;
    private TextView sendSuccessText;

    /**
     * 回执文案
     */
    private TextView receiptSignText;
}
