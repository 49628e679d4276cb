/*
 * Backs a chat screen's ListView with one ordered list of ChatInformation rows, in which message
 * rows are mixed with date-divider rows of display type 6. The insertion methods keep the list
 * ordered by msgKeyOne. They shift that key right by 20 to get a millisecond time and add a
 * divider when the gap to the previous row is over five minutes. getView maps each row's display
 * type to a holder through createItemHolder and reuses a recycled view only when the holder kind,
 * and for some types the share content or key, still match. Callbacks for file shares, task cards,
 * progress and errors patch rows in place and post refreshes to the list view's thread. Chooser,
 * batch-select and highlight state is read while binding, and the methods that enter a mode
 * require the context to be a Chat activity.
 */
package com.baidu.hi.adapter;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.Chat;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.common.chat.listitem.BaseChatListItem;
import com.baidu.hi.common.chat.listitem.ChatActionListener;
import com.baidu.hi.common.chat.listitem.ChatDateItem;
import com.baidu.hi.common.chat.listitem.ChatLeftAudioItem;
import com.baidu.hi.common.chat.listitem.ChatLeftCallLogItem;
import com.baidu.hi.common.chat.listitem.ChatLeftCloudFileItem;
import com.baidu.hi.common.chat.listitem.ChatLeftGifItem;
import com.baidu.hi.common.chat.listitem.ChatLeftImageItem;
import com.baidu.hi.common.chat.listitem.ChatLeftLikeLuckyMoneyItem;
import com.baidu.hi.common.chat.listitem.ChatLeftLuckyMoneyItem;
import com.baidu.hi.common.chat.listitem.ChatLeftReceiptItem;
import com.baidu.hi.common.chat.listitem.ChatLeftShareAppItem;
import com.baidu.hi.common.chat.listitem.ChatLeftTextItem;
import com.baidu.hi.common.chat.listitem.ChatLeftTodoItem;
import com.baidu.hi.common.chat.listitem.ChatLeftVcardItem;
import com.baidu.hi.common.chat.listitem.ChatListItemBase;
import com.baidu.hi.common.chat.listitem.ChatRightCallLogItem;
import com.baidu.hi.common.chat.listitem.ChatRightFileItem;
import com.baidu.hi.common.chat.listitem.BoothCardListItem;
import com.baidu.hi.common.chat.listitem.FShareListItem;
import com.baidu.hi.common.chat.listitem.LeftAppMsgRm2Item;
import com.baidu.hi.common.chat.listitem.LeftShareItem;
import com.baidu.hi.common.chat.listitem.RightAppMsgItem;
import com.baidu.hi.common.chat.listitem.RightCloudFileItem;
import com.baidu.hi.common.chat.listitem.RightGifItem;
import com.baidu.hi.common.chat.listitem.RightImageItem;
import com.baidu.hi.common.chat.listitem.RightImageShareListItem;
import com.baidu.hi.common.chat.listitem.RightLikeLuckyMoneyItem;
import com.baidu.hi.common.chat.listitem.RightLuckyMoneyItem;
import com.baidu.hi.common.chat.listitem.RightShareListItem;
import com.baidu.hi.common.chat.listitem.RightSkypeMeetingListItem;
import com.baidu.hi.common.chat.listitem.RightTextListItem;
import com.baidu.hi.common.chat.listitem.RightTextReceiptListItem;
import com.baidu.hi.common.chat.listitem.RightTodoListItem;
import com.baidu.hi.common.chat.listitem.RightVcardListItem;
import com.baidu.hi.common.chat.listitem.RightVideoListItem;
import com.baidu.hi.common.chat.listitem.SkypeMeetingCardItem;
import com.baidu.hi.common.chat.listitem.SystemMsgListItem;
import com.baidu.hi.common.chat.listitem.UnreadLineListItem;
import com.baidu.hi.common.chat.listitem.ChatLeftVoiceItem;
import com.baidu.hi.common.chat.listitem.ChatLeftNoticeItem;
import com.baidu.hi.common.chat.listitem.ChatLeftLocationItem;
import com.baidu.hi.common.chat.listitem.ChatNoticeItem;
import com.baidu.hi.common.chat.listitem.ChatLeftBookItem;
import com.baidu.hi.common.chat.listitem.ChatLeftQuoteItem;
import com.baidu.hi.common.chat.listitem.ChatLeftStickerItem;
import com.baidu.hi.common.chat.listitem.ChatLeftEappItem;
import com.baidu.hi.common.chat.listitem.ChatLeftTaskItem;
import com.baidu.hi.common.chat.listitem.RightRedPacketItem;
import com.baidu.hi.common.chat.listitem.RightStickerItem;
import com.baidu.hi.common.chat.listitem.RightSoundItem;
import com.baidu.hi.common.chat.listitem.RightBookItem;
import com.baidu.hi.common.chat.listitem.RightOaItem;
import com.baidu.hi.common.chat.listitem.ChatLeftMeetingItem;
import com.baidu.hi.common.chat.listitem.ChatLeftChartItem;
import com.baidu.hi.common.chat.listitem.RightChartItem;
import com.baidu.hi.common.chat.listitem.RightTaskItem;
import com.baidu.hi.common.chat.listitem.RightFileListItem;
import com.baidu.hi.common.chat.listitem.ChatLeftFileShareItem;
import com.baidu.hi.common.chat.listitem.RightCardListItem;
import com.baidu.hi.common.chat.listitem.ChatLeftBookmarkItem;
import com.baidu.hi.file.bos.FileStatus;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.fileshare.callback.FileRetrieveCallback;
import com.baidu.hi.file.transfer.FShareLogic;
import com.baidu.hi.eapp.logic.AppMessageCache;
import com.baidu.hi.eapp.status.EappTaskListener;
import com.baidu.hi.entity.BoothCard;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.entity.VideoEntity;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.logic.TranslateLogic;
import com.baidu.hi.share.ContentType;
import com.baidu.hi.utils.ActivityLauncher;
import com.baidu.hi.utils.DateUtil;
import com.baidu.hi.utils.FilePathUtil;
import com.baidu.hi.utils.FontSizeManager;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ScreenMetrics;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.widget.ChatListView;
import com.baidu.hi.widget.CircleProgressBar;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 聊天内容适配器
 *
 */
@SuppressLint("PrivateResource")
public class ChatListAdapter extends BaseAdapter implements AbsListView.OnScrollListener, EappTaskListener,
        FileRetrieveCallback, FontSizeManager.FontSizeListener {

    private static final String TAG = "ChatListViewAdapter";

    /**
     * Age limit for the image loader's recent flag. The preference is a day count with a default
     * of 90, so 90 × 24 × 3600 × 1000 gives 7,776,000,000 ms, computed in long arithmetic because
     * the preference value is already a long. It is read once, when the class is initialised, so
     * later preference changes have no effect.
     */
    public static final long picDueMillis = PreferenceUtil.getLong("pic_due_days", 90) * 24 * 3600 * 1000L;

    /**
     * The list is shared by reference: the testing constructor keeps the caller's list and
     * getMessages hands it out, so changes made outside alter what the adapter shows. Dividers and
     * messages live together here, and most insert and remove methods leave the refresh to the
     * caller.
     */
    private final List<ChatInformation> messages;

    /**
     * Stays null when the adapter is built through the two-argument constructor, until
     * setItemListener is called.
     */
    private ChatActionListener itemListener;

    Context context;

    final ChatListView chatListView;

    /**
     * Set at construction and replaced by onFontChange; it stays 0 under the testing constructor,
     * which never reads it.
     */
    private float mCurrentFontScale;

    /**
     * A value above zero turns on automatic translation in getView. Each constructor reads it from
     * preferences, and setAutoTranslateFlag can override it.
     */
    private int autoTranslateFlag;//自动翻译开关

    /**
     * One-shot gate: updateMessageState rewrites head URLs only while this is set, then clears it.
     */
    private boolean pendingUpdate = false;

    public void setPendingUpdate(boolean pendingUpdate) {
        this.pendingUpdate = pendingUpdate;
    }

    /**
     * Copies the contact's head URL onto every row whose opposite UID equals the contact's imid,
     * then rebinds. Nothing happens unless pendingUpdate is set. The flag is cleared before the
     * loop, so one contact update uses it up even when no row matches.
     */
    public void updateMessageState(Contact2 contact) {
        if (pendingUpdate && contact != null && messages != null && messages.size() > 0) {
            setPendingUpdate(false);
            for (ChatInformation chatInformation : messages) {
                if (chatInformation != null && chatInformation.getOppositeUid() == contact.getImid()) {
                    chatInformation.setHeadUrl(contact.getHeadUrl());
                }
            }
            notifyDataSetChanged();
        }
    }

    public float getFontScale() {
        return mCurrentFontScale;
    }

    @Override
    public Object getItem(int position) {
        return getMessageAt(position);
    }

    /**
     * Main constructor: starts with an empty list owned by the adapter and registers with
     * FontSizeManager so that onFontChange is called.
     */
    private ChatListAdapter(Context context, ChatListView chatListView, ChatActionListener listener) {
        this.context = context;
        itemListener = listener;
        messages = new ArrayList<>();
        this.chatListView = chatListView;
        mCurrentFontScale = FontSizeManager.getFontScale(this.context);
        FontSizeManager.getInstance().registerListener(this);
        autoTranslateFlag = PreferenceUtil.getAutoTranslateFlag();
    }

    /**
     * Adopts the supplied list as it is. It neither registers for font changes nor sets the font
     * scale or the item listener.
     */
    @VisibleForTesting
    public ChatListAdapter(final Context context, final ChatListView chatListView, final List<ChatInformation> list) {
        this.context = context;
        this.chatListView = chatListView;
        autoTranslateFlag = PreferenceUtil.getAutoTranslateFlag();
        messages = list;
    }

    /** Appends a message at the end of the list. */
    public void addMessage(ChatInformation chatInformation) {
        // No divider is added and no refresh happens; insertByKey is the path that adds dividers.
        messages.add(chatInformation);
    }

    public ChatListAdapter(Context context, ChatListView chatListView) {
        // Delegates with a null item listener, which stays null until setItemListener is called.
        this(context, chatListView, (ChatActionListener) null);
        autoTranslateFlag = PreferenceUtil.getAutoTranslateFlag();
    }

    @Override
    public int getCount() {
        // A null list, possible only through the testing constructor, counts as empty.
        return messages == null ? 0 : messages.size();
    }

    public ChatInformation getMessageAt(int position) {
        // Returns null for a null list; an out-of-range position throws from List.get.
        return messages == null ? null : messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // IDs are positions, so they shift whenever rows are inserted or removed above.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The display type is used directly as the view type, so every display type must lie
        // between 0 and getViewTypeCount() - 1 for view recycling to work.
        return messages != null ? messages.get(position).getDisplayMsgType() : 0;
    }

    @Override
    public int getViewTypeCount() {
        // Fixed at 77 so that display types 0 through 76, the highest handled in createItemHolder,
        // each get their own recycle bin.
        return 77;
    }

    /**
     * 更新群名字以及NAME为null的情况
     * @param msgOwner
     * @param chatType
     */
    public synchronized void updateDisplayName(long msgOwner, int chatType) {
        // Only chat types 2 and 6 are handled; other types return untouched. Each row owned by
        // msgOwner that has a blank name gets the contact's display name from ContactManager3 when
        // the contact is found. notifyDataSetChanged runs once per matching row, even when the
        // name was already present.
        if (chatType == 2
                || chatType == 6) {
            for (ChatInformation chatInformation : messages) {
                if (chatInformation.getOppositeUid() == msgOwner) {
                    if (chatInformation.getDisplayName() == null
                            || chatInformation.getDisplayName().trim().length() == 0) {
                        Contact2 contact = ContactManager3.getInstance().getContact(msgOwner);
                        if (contact != null) {
                            chatInformation.setDisplayName(contact.getDisplayName());
                        }
                    }
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Binds one row. A recycled view is reused only when its holder reports the same type. For
     * card or image-share rows, the share content type at the view's last bound position must also
     * match, and for source-type-two rows the message there must share msgKeyOne; otherwise a
     * fresh holder builds a new view. The holder is then positioned and bound, the position is
     * recorded on the view, highlighting is applied and automatic translation is started when
     * needed.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        BaseChatListItem itemHolder;
        ChatInformation chatInformation = messages.get(position);

        // Reuse relies on the view's plain tag holding its BaseChatListItem and on compatible_tag
        // holding the position last bound to it, which is set at the end of this method.
        if (convertView != null && ((BaseChatListItem) convertView.getTag()).isType(getItemViewType(position))) {
            int convertPosition = (Integer) convertView.getTag(R.string.compatible_tag);
            if (chatInformation.isCardType() || chatInformation.isImageShareType()) {
                // The recorded position can be past the end once the list has shrunk, so it is
                // bounds-checked. A missing share message on either side also forces a new holder.
                ShareMessage messageBefore =
                        convertPosition < messages.size() ? messages.get(convertPosition).getShareMessage() : null;
                ShareMessage currentMessage = chatInformation.getShareMessage();
                if (messageBefore == null || currentMessage == null
                        || messageBefore.getContentType() != currentMessage.getContentType()) {
                    itemHolder = createItemHolder(position);
                    convertView = itemHolder.wrapWithCheckBox(itemHolder.createView(convertView));
                } else {
                    itemHolder = (BaseChatListItem) convertView.getTag();
                }
            } else if (chatInformation.isSourceTypeTwo()) {
                // Same check by msgKeyOne: a stale or out-of-range position, or a different key,
                // rebuilds the view.
                if (convertPosition >= messages.size()
                        || messages.get(convertPosition).getMsgKeyOne() != chatInformation.getMsgKeyOne()) {
                    itemHolder = createItemHolder(position);
                    convertView = itemHolder.wrapWithCheckBox(itemHolder.createView(convertView));
                } else {
                    itemHolder = (BaseChatListItem) convertView.getTag();
                }
            } else {
                itemHolder = (BaseChatListItem) convertView.getTag();
            }
        } else {
            itemHolder = createItemHolder(position);
            convertView = itemHolder.wrapWithCheckBox(itemHolder.createView(convertView));
        }

        // These five calls run in this order on every bind, whether the holder is new or reused.
        itemHolder.setPosition(position);
        itemHolder.refreshBatchState();
        itemHolder.setupClickListener();
        itemHolder.bindData();
        itemHolder.initListener();
        // Records the bound position so the next reuse of this view can compare against the
        // message it last showed.
        convertView.setTag(R.string.compatible_tag, position);

        // Holders that are ChatListItemBase instances do not go through highlightView here.
        if (!(itemHolder instanceof ChatListItemBase)) {
            highlightView(chatInformation, convertView);
        }

        // 开启自动翻译时，翻译未切换回原文的消息
        if (autoTranslateFlag > 0 && TranslateLogic.getInstance().canTranslate(chatInformation)
                && TranslateLogic.getInstance().getState(chatInformation.getMsgKey())
                != TranslateLogic.State.ACTIVE_SHOW_ORIGINAL) {
            // translate is called on every bind for a translatable row, unless its state is
            // ACTIVE_SHOW_ORIGINAL; the false argument is passed through to TranslateLogic.
            TranslateLogic.getInstance().translate(itemHolder, chatInformation, false);
        }

        return convertView;
    }

    /**
     * Picks the holder class for a row's display type. Several types share one class: 0 and 4, 1
     * and 5, 2 and 36, 44 and 45, 55 and 56. Types 13 to 15 and 27 to 29 look inside the share
     * message's content type to choose between share, card, image-share and text holders. A type
     * with no case, such as 10, 21 or 74, or a card row whose share message is null, gets a text
     * holder on the side given by msgInOut.
     */
    private BaseChatListItem createItemHolder(int position) {
        BaseChatListItem ret = null;

        switch (getItemViewType(position)) {
            case 0:
            case 4:
                ret = new ChatLeftTextItem(context, position, chatListView);
                break;
            case 1:
            case 5:
                ret = new ChatLeftImageItem(context, position, chatListView);
                break;
            case 2:
            case 36:
                ret = new RightTextListItem(context, position, chatListView);
                break;
            case 3:
                ret = new RightImageItem(context, position, chatListView);
                break;
            case 6:
                ret = new ChatDateItem(context, position, chatListView);
                break;
            case 7:
                ret = new ChatLeftAudioItem(context, position, chatListView);
                break;
            case 8:
                ret = new ChatLeftNoticeItem(context, position, chatListView);
                break;
            case 9:
                ret = new ChatLeftLocationItem(context, position, chatListView);
                break;
            case 13:
            case 15: {
                ChatInformation data = messages.get(position);
                ShareMessage msg = data.getShareMessage();
                // Only WEB content gets the share layout; a null share message or content type
                // falls back to a left text holder.
                if (msg != null && msg.getContentType() != null && msg.getContentType() == ContentType.WEB) {
                    ret = new LeftShareItem(context, position, chatListView);
                } else {
                    ret = new ChatLeftTextItem(context, position, chatListView);
                }
            }
            break;
            case 14: {
                ChatInformation data = messages.get(position);
                ShareMessage msg = data.getShareMessage();
                if (msg != null && msg.getContentType() != null && msg.getContentType() == ContentType.WEB) {
                    // Right-side version of the WEB check above.
                    ret = new RightShareListItem(context, position, chatListView);
                } else {
                    ret = new RightTextListItem(context, position, chatListView);
                }
            }
            break;
            case 16:
                ret = new ChatLeftCloudFileItem(context, position, chatListView);
                break;
            case 17:
                ret = new ChatLeftVoiceItem(context, position, chatListView);
                break;
            case 18:
                ret = new RightGifItem(context, position, chatListView);
                break;
            case 19:
                ret = new ChatLeftGifItem(context, position, chatListView);
                break;
            case 20:
                ret = new ChatLeftGifItem(context, position, chatListView);
                break;
            case 22:
                ret = new RightCloudFileItem(context, position, chatListView);
                break;
            case 23:
                ret = new SystemMsgListItem(context, position, chatListView);
                break;
            case 26:
                ret = new ChatNoticeItem(context, position, chatListView);
                break;
            case 27:
            case 29:
                ChatInformation chatInformation = messages.get(position);
                ShareMessage shareMessage = chatInformation.getShareMessage();
                // With a null share message, ret stays null here and the fallback after the switch
                // supplies a text holder.
                if (shareMessage != null) {
                    switch (shareMessage.getContentType()) {
                        case VCARDPUBLIC:
                        case VCARDFRIEND:
                        case VCARDGROUP:
                        case VCARDTOPIC:
                        case PHONE_CONTACT:
                        case NAMECARDERROR:
                            ret = new ChatLeftVcardItem(context, position, chatListView);
                            break;
                        case IMAGE:
                            ret = new ChatLeftShareAppItem(context, position, chatListView);
                            break;
                        default:
                            ret = new ChatLeftTextItem(context, position, chatListView);
                            break;
                    }
                }
                break;
            case 28:
                ChatInformation chatInformationRight = messages.get(position);
                ShareMessage shareMsgRight = chatInformationRight.getShareMessage();
                // Right-side version of the card switch; a null share message again leaves ret
                // null for the fallback.
                if (shareMsgRight != null) {
                    switch (shareMsgRight.getContentType()) {
                        case VCARDPUBLIC:
                        case VCARDFRIEND:
                        case VCARDGROUP:
                        case VCARDTOPIC:
                        case PHONE_CONTACT:
                        case NAMECARDERROR:
                            ret = new RightVcardListItem(context, position, chatListView);
                            break;
                        case IMAGE:
                            ret = new RightImageShareListItem(context, position, chatListView);
                            break;
                        default:
                            ret = new RightTextListItem(context, position, chatListView);
                            break;
                    }
                }
                break;
            case 30:
                ret = new ChatLeftBookItem(context, position, chatListView);
                break;
            case 31:
                ret = new ChatLeftQuoteItem(context, position, chatListView);
                break;
            case 32:
                ret = new ChatLeftQuoteItem(context, position, chatListView);
                break;
            case 33:
                ret = new ChatLeftTodoItem(context, position, chatListView);
                break;
            case 34:
                ret = new RightTodoListItem(context, position, chatListView);
                break;
            case 35:
                ret = new ChatLeftStickerItem(context, position, chatListView);
                break;
            case 37:
                ret = new FShareListItem(context, position, chatListView);
                break;
            case 38:
                ret = new ChatRightFileItem(context, position, chatListView);
                break;
            case 39:
                ret = new ChatLeftEappItem(context, position, chatListView);
                break;
            case 40:
                ret = new ChatLeftCallLogItem(context, position, chatListView);
                break;
            case 41:
                ret = new ChatRightCallLogItem(context, position, chatListView);
                break;
            case 42:
                ret = new UnreadLineListItem(context, position, chatListView);
                break;
            case 43:
                ret = new ChatLeftTaskItem(context, position, chatListView);
                break;
            case 44:
            case 45:
                ret = new RightRedPacketItem(context, position, chatListView);
                break;
            case 46:
                ret = new RightVideoListItem(context, position, chatListView);
                break;
            case 47:
                ret = new RightStickerItem(context, position, chatListView);
                break;
            case 48:
                ret = new RightSoundItem(context, position, chatListView);
                break;
            case 49:
                ret = new ChatLeftLuckyMoneyItem(context, position, chatListView);
                break;
            case 50:
                ret = new RightLuckyMoneyItem(context, position, chatListView);
                break;
            case 52:
                ret = new BoothCardListItem(context, position, chatListView);
                break;
            case 53:
                ret = new RightBookItem(context, position, chatListView);
                break;
            case 54:
                ret = new ChatLeftReceiptItem(context, position, chatListView);
                break;
            case 55:
            case 56:
                ret = new RightTextReceiptListItem(context, position, chatListView);
                break;
            case 57:
                ret = new RightOaItem(context, position, chatListView);
                break;
            case 58:
                ret = new ChatLeftBookmarkItem(context, position, chatListView);
                break;
            case 59:
                ret = new RightAppMsgItem(context, position, chatListView);
                break;
            case 60:
                ret = new ChatLeftFileShareItem(context, position, chatListView);
                break;
            case 61:
                ret = new RightCardListItem(context, position, chatListView);
                break;
            case 64:
                ret = new ChatLeftLikeLuckyMoneyItem(context, position, chatListView);
                break;
            case 65:
                ret = new RightLikeLuckyMoneyItem(context, position, chatListView);
                break;
            case 66:
                ret = new RightTaskItem(context, position, chatListView);
                break;
            case 69:
                ret = new LeftAppMsgRm2Item(context, position, chatListView);
                break;
            case 70:
                ret = new RightFileListItem(context, position, chatListView);
                break;
            case 71:
                ret = new ChatLeftChartItem(context, position, chatListView);
                break;
            case 72:
                ret = new RightChartItem(context, position, chatListView);
                break;
            case 73:
                ret = new ChatLeftMeetingItem(context, position, chatListView);
                break;
            case 75:
                ret = new SkypeMeetingCardItem(context, position, chatListView);
                break;
            case 76:
                ret = new RightSkypeMeetingListItem(context, position, chatListView);
                break;
            default:
                break;
        }

        // Fallback: rows without a holder are drawn as plain text, right-side when msgInOut is
        // true and left-side otherwise. Their msgBody and displayMsg are blanked on the row object
        // itself, so the raw content is neither shown nor kept in this in-memory row.
        if (ret == null) {
            ChatInformation data = messages.get(position);
            if (data != null) {
                if (data.msgInOut) {
                    ret = new RightTextListItem(context, position, chatListView);
                    data.msgBody = "";
                    data.displayMsg = "";
                } else {
                    ret = new ChatLeftTextItem(context, position, chatListView);
                    data.msgBody = "";
                    data.displayMsg = "";
                }
            }
        }
        // Null is returned only when the row itself is null.
        return ret;
    }

    @Override
    public void onTaskEntityChanged(final ChatInformation chatInformation, final BoothCard boothCard) {
        // Task-card callback. It finds the first row with the same msgKey whose body differs from
        // the card's XML, copies the body, card and sent status onto it, and posts a refresh to
        // the list view's thread. It walks a snapshot of the list rather than the list itself.
        // Rows that already hold the same body are skipped, so repeated identical notifications
        // cause no refresh.
        if (chatInformation != null && boothCard != null) {
            LogUtil.i(TAG,
                    "Adapter: Receive result notify:" + boothCard.toString() + "  hasCode:" + chatInformation
                            .hashCode());
            String msgBody = boothCard.toXml();
            List<ChatInformation> messagesCopy = new ArrayList<ChatInformation>(messages);
            for (ChatInformation message : messagesCopy) {
                if (message.getMsgKey().equals(chatInformation.getMsgKey()) && !msgBody.equals(message.getMsgBody())) {
                    message.setMsgBody(msgBody);
                    message.setCustomMessage(boothCard);
                    message.setSentStatus(chatInformation.sentStatus);
                    LogUtil.i("FShareLogic",
                            "Adapter: Set result notify: " + boothCard.toString());
                    // Without a list view the row is still updated, but nothing redraws until the
                    // next notifyDataSetChanged.
                    if (chatListView != null) {
                        chatListView.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged();
                            }
                        });
                    }
                    // Only the first matching row is changed.
                    return;
                }
            }
        }
    }

    public ChatMessage cloneToXMessage(ChatInformation chatInformation) {
        // Copies a row's display fields into a new ChatMessage, renaming several: head URL goes to
        // extraDisplay, media URL to extraInfo, preview URL to mediaPath, display type to msgCode,
        // display image type to extraFlag and opposite owner to groupId. msgCtime is parsed with
        // Long.parseLong for the formatted time, so a null or non-numeric value throws
        // NumberFormatException.
        ChatMessage ret = new ChatMessage();
        ret.setExtraDisplay(chatInformation.getHeadUrl());
        ret.setSentStatus(chatInformation.getSentStatus());
        ret.setMsgType(chatInformation.getMsgType());
        ret.setMsgBody(chatInformation.getMsgBody());
        ret.setTimeString(chatInformation.getMsgCtime());
        ret.setSubId(chatInformation.getSubId());
        ret.setBaseMessageId(chatInformation.getBaseMsgId());
        ret.setMessageId(chatInformation.getServerMsgId());
        ret.setMsgKeyOne(chatInformation.getMsgKeyOne());
        ret.setExtraInfo(chatInformation.getMediaUrl());
        ret.setFormattedTime(DateUtil.formatTime(Long.parseLong(chatInformation.getMsgCtime()), "HH:mm:ss"));
        ret.setInbound(chatInformation.isMsgInOut());
        ret.setMsgId(chatInformation.getMsgId());
        ret.setDisplayMsg(chatInformation.getDisplayMsg());
        ret.setDisplayName(chatInformation.getDisplayName());
        ret.setMsgCode(chatInformation.getDisplayMsgType());
        ret.setMediaPath(chatInformation.getPreviewUrl());
        ret.setOppositeUid(chatInformation.getOppositeUid());
        ret.setExtraFlag(chatInformation.getDisplayImageType());
        ret.setAudioObject(chatInformation.getAudioObject());
        ret.setShareMessage(chatInformation.getShareMessage());
        ret.setGroupId(chatInformation.getOppositeOwner());
        ret.fromType = chatInformation.fromType;
        return ret;
    }

    public void loadImage(ChatInformation chatInformation, String mediaPath,
            SimpleDraweeView imageView) {
        // Sizes the image view from the row's cached display size, computing and caching that size
        // first if it is still zero, then starts a thumbnail load. chatScene and chatSubType hold
        // the source width and height, as loadImageSized fills them. replyCount caches the display
        // width and forwardFlag the display height. The longer side is scaled to the screen's
        // large size and the other side in proportion.
        final ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        int maxImageWidth = ScreenMetrics.getInstance().getLargeSize();
        final int minImageWidth = ScreenMetrics.getInstance().getSmallSize();
        // Computed once per row: a non-zero forwardFlag or replyCount keeps the earlier result.
        if (chatInformation.getForwardFlag() == 0 && chatInformation.getReplyCount() == 0) {
            // Unknown source dimensions leave both caches at zero, so no resize is requested
            // below.
            if (chatInformation.getChatSubType() > 0 && chatInformation.getChatScene() > 0) {
                // Portrait, so the height becomes the large size. With width 600, height 1200 and
                // a large size of 800, replyCount is 600 × 800 / 1200 = 400 and forwardFlag is
                // 800. Images smaller than the large size are scaled up the same way.
                if (chatInformation.getChatSubType() > chatInformation.getChatScene()) {
                    if (chatInformation.getChatSubType() != maxImageWidth) {
                        int ttt = chatInformation.getChatScene() * maxImageWidth / chatInformation.getChatSubType();
                        chatInformation.setReplyCount(ttt);
                        chatInformation.setForwardFlag(maxImageWidth);
                    } else {
                        // When the height already equals the large size, the source dimensions are
                        // cached unchanged.
                        chatInformation.setReplyCount(chatInformation.getChatScene());
                        chatInformation.setForwardFlag(chatInformation.getChatSubType());
                    }
                } else {
                    // Landscape or square, so the width becomes the large size. With width 1600,
                    // height 800 and a large size of 800, forwardFlag is 800 × 800 / 1600 = 400
                    // and replyCount is 800.
                    if (chatInformation.getChatScene() != maxImageWidth) {

                        int ttt = chatInformation.getChatSubType() * maxImageWidth / chatInformation.getChatScene();

                        chatInformation.setForwardFlag(ttt);
                        chatInformation.setReplyCount(maxImageWidth);
                    } else {
                        chatInformation.setReplyCount(chatInformation.getChatScene());
                        chatInformation.setForwardFlag(chatInformation.getChatSubType());
                    }
                }
            }
        }

        ResizeOptions imageSize = null;
        // Each side is raised to the small size if it falls below it. With a small size of 200, a
        // cached width of 800 and height of 100 become 800 by 200. The same size is passed to the
        // loader as the resize hint.
        if (chatInformation.getForwardFlag() > 0 || chatInformation.getReplyCount() > 0) {
            lp.height =
                    chatInformation.getForwardFlag() > minImageWidth ? chatInformation.getForwardFlag() : minImageWidth;
            lp.width =
                    chatInformation.getReplyCount() > minImageWidth ? chatInformation.getReplyCount() : minImageWidth;
            imageSize = new ResizeOptions(lp.width, lp.height);
        }
        LogUtil.i("ImageOpt:Display3", "LayoutParams:" + lp.width + " " + lp.height);
        imageView.setLayoutParams(lp);
        // Only mediaPath's extension is checked, ignoring case; the image itself is loaded from
        // previewUrl. Group and topic messages pass the opposite owner as the loader's ID, and
        // other messages pass the opposite UID.
        if (!TextUtils.isEmpty(mediaPath)) {
            String lowercaseFilePath = mediaPath.toLowerCase(Locale.getDefault());
            long oppositeUid = chatInformation.isGroupOrTopicMsg() ? chatInformation
                    .getOppositeOwner() : chatInformation.getOppositeUid();
            // Recent means the message time lies within picDueMillis of server time; msgCtime must
            // parse as a long.
            boolean isRecent = ServerTimeLogic.getInstance().getServerTime() - Long
                    .parseLong(chatInformation.getMsgCtime()) <= picDueMillis;
            if (lowercaseFilePath.endsWith(".gif")) {
                ImageLoader.getInstance().loadLocalThumb(chatInformation.getPreviewUrl(),
                        oppositeUid, imageSize, imageView, isRecent);
            } else {
                ImageLoader.getInstance().loadThumbnailImage(chatInformation.getPreviewUrl(),
                        oppositeUid, imageSize, imageView, isRecent);
            }
        } else {
            // With no media path, only rows with sent status 2 get the error drawable; other rows
            // keep whatever the view already shows.
            if (chatInformation.sentStatus == 2) {
                ImageLoader.getInstance().loadResourceImage(R.drawable.image_download_error, imageSize, imageView);
            }
        }
    }

    public void loadImageSized(ChatInformation chatInformation, SimpleDraweeView imageView, Boolean isSticker) {
        // Sizes a sticker or image view and loads it through loadStickerImage. When the source
        // size is unknown, it reads it from the local preview file, storing the width in chatScene
        // and the height in chatSubType. A cached display size in replyCount and forwardFlag wins.
        // Otherwise the pixel size is clamped between a minimum and a maximum that depend on the
        // aspect ratio.
        if (chatInformation.getChatScene() == 0 && chatInformation.getChatSubType() == 0) {
            // decodeFile decodes the full bitmap to read its size. If the file is missing or
            // cannot be decoded, the dimensions stay zero and no resize is applied.
            Bitmap pendingBitmap = android.graphics.BitmapFactory.decodeFile(FilePathUtil.getLocalPath(chatInformation.getPreviewUrl()));
            if (pendingBitmap != null) {
                chatInformation.setChatScene(pendingBitmap.getWidth());
                chatInformation.setChatSubType(pendingBitmap.getHeight());
            }
        }

        int reqWidth = 0;
        int reqHeight = 0;
        // Both cached values must be positive here, whereas loadImage accepts either one.
        if (chatInformation.getForwardFlag() > 0 && chatInformation.getReplyCount() > 0) {
            reqWidth = chatInformation.getReplyCount();
            reqHeight = chatInformation.getForwardFlag();
        } else if (chatInformation.getChatSubType() > 0 && chatInformation.getChatScene() > 0) {
            // dip2px converts the stored sizes to pixels before clamping. A zero on either side
            // ends the method before the view is touched or loaded.
            int width = ToastUtil.dip2px(chatInformation.getChatScene());
            int height = ToastUtil.dip2px(chatInformation.getChatSubType());
            if (width == 0 || height == 0) {
                return;
            }
            // The division is integer division done before the float conversion, so 1000 by 210
            // gives 4 and 1000 by 200 gives 5. A ratio of 5 or more switches to the medium maximum
            // and tiny minimum; otherwise the large maximum and small minimum apply.
            float ratio = Math.max(height, width) / Math.min(height, width);
            int maxWidth = ratio >= 5 ? ScreenMetrics.getInstance().getMediumSize() : ScreenMetrics.getInstance().getLargeSize();
            int minWidth = ratio >= 5 ? ScreenMetrics.getInstance().getTinySize() : ScreenMetrics.getInstance().getSmallSize();
            // Portrait or square. A width below the minimum is raised to it and the height scaled
            // to match, capped at the maximum: with a minimum of 100 and a maximum of 400, 50 ×
            // 200 becomes 100 × 400. A height at or over the maximum is brought down to it, with
            // the width scaled and raised back to the minimum if needed: with a maximum of 600,
            // 300 × 900 becomes 200 × 600. Sizes within bounds are kept.
            if (width <= height) {
                if (minWidth > 0 && width < minWidth) {
                    int ttt = (int) ((float) height * minWidth / width);
                    if (ttt < minWidth) {
                        reqWidth = (int) ((float) minWidth * minWidth / ttt);
                        reqHeight = minWidth;
                        if (maxWidth > 0 && reqWidth > maxWidth) {
                            reqWidth = maxWidth;
                        }
                    } else {
                        reqHeight = ttt;
                        reqWidth = minWidth;
                        if (maxWidth > 0 && reqHeight >= maxWidth) {
                            reqWidth = minWidth;
                            reqHeight = maxWidth;
                        }
                    }
                } else if (minWidth > 0 && height < minWidth) {
                    int ttt = (int) ((float) minWidth * minWidth / height);
                    reqHeight = minWidth;
                    reqWidth = ttt;
                    if (maxWidth > 0 && reqWidth > maxWidth) {
                        reqWidth = maxWidth;
                    }
                } else if (maxWidth > 0 && height >= maxWidth) {
                    int ttt = (int) ((float) width * maxWidth / height);
                    reqWidth = ttt;
                    reqHeight = maxWidth;
                    if (minWidth > 0 && reqWidth < minWidth) {
                        reqWidth = minWidth;
                    }
                } else {
                    reqHeight = height;
                    reqWidth = width;
                }
            } else {
                // Landscape, mirroring the branch above. A height below the minimum is raised to
                // it and the width scaled, capped at the maximum: 200 × 40 with a minimum of 100
                // and a maximum of 400 scales to a width of 500, which is capped to give 400 ×
                // 100. A width at or over the maximum is brought down to it, with the height
                // scaled and floored at the minimum.
                if (minWidth > 0 && height < minWidth) {
                    int ttt = (int) ((float) width * minWidth / height);
                    if (ttt < minWidth) {
                        reqWidth = minWidth;
                        reqHeight = minWidth * minWidth / ttt;
                        if (maxWidth > 0 && reqHeight > maxWidth) {
                            reqHeight = maxWidth;
                        }
                    } else {
                        reqWidth = ttt;
                        reqHeight = minWidth;
                        if (maxWidth > 0 && reqWidth >= maxWidth) {
                            reqWidth = maxWidth;
                            reqHeight = minWidth;
                        }
                    }
                } else if (minWidth > 0 && width < minWidth) {
                    int ttt = minWidth * minWidth / width;
                    reqWidth = minWidth;
                    reqHeight = ttt;
                    if (maxWidth > 0 && reqHeight > maxWidth) {
                        reqHeight = maxWidth;
                    }
                } else if (maxWidth > 0 && width >= maxWidth) {
                    int ttt = (int) ((float) height * maxWidth / width);
                    reqWidth = maxWidth;
                    reqHeight = ttt;
                    if (minWidth > 0 && reqHeight < minWidth) {
                        reqHeight = minWidth;
                    }
                } else {
                    reqHeight = height;
                    reqWidth = width;
                }
            }
        }

        final ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        ResizeOptions imageSize = null;

        // When no size was derived, the existing layout size is kept and the loader gets no resize
        // hint.
        if (reqWidth > 0 && reqHeight > 0) {
            lp.height = reqHeight;
            lp.width = reqWidth;
            imageSize = new ResizeOptions(lp.width, lp.height);
        }
        LogUtil.i("ImageOpt:Display", "LayoutParams:" + lp.width + " " + lp.height);
        imageView.setLayoutParams(lp);
        // Display image type 6 sets the loader's boolean flag. The last argument is always true
        // here, whereas loadImage passes its computed recent flag in that position.
        ImageLoader.getInstance().loadStickerImage(chatInformation.getPreviewUrl(),
                (chatInformation.displayImageType == 6),
                chatInformation.isGroupOrTopicMsg() ? chatInformation.getOppositeOwner() : chatInformation
                        .getOppositeUid(),
                imageSize, imageView, true);
    }

    /**
     * 插入顺序插入，增加消息时间分割
     *
     * @param chatInformation
     */
    public void insertByKey(ChatInformation chatInformation) {
        // Appends at the tail; the message is not sorted in. The display time is set from
        // msgCtime, then a divider is added first if insertDateItem2 decides one is due, then the
        // message is added. msgCtime must parse as a long.
        chatInformation
                .setDisplayTime(DateUtil.formatTime(Long.parseLong(chatInformation.getMsgCtime()), "HH:mm:ss"));

        insertDateItem2(chatInformation.getMsgKeyOne(), messages);

        // 待传输的共享文件登记文件路径
        if (chatInformation.isFileShareType()) {
            FShareFile fShareFile = chatInformation.getFileShare();
            // Only shares still in PENDING status register their file ID and local path with
            // FShareLogic.
            if (fShareFile != null && fShareFile.status == FileStatus.PENDING) {
                FShareLogic.getInstance().updateFilePath(fShareFile.fileId, fShareFile.filePath);
            }
        }
        // Rows of display type 52 are added only once. If an equal row is already present, it is
        // removed from AppMessageCache instead of being added again. The divider step above has
        // already run in either case.
        if (chatInformation.displayMsgType == 52) {
            if (messages.contains(chatInformation)) {
                AppMessageCache.getInstance().removeFromCache(chatInformation);
            } else {
                messages.add(chatInformation);
            }
        } else {
            messages.add(chatInformation);
        }
    }

    private boolean isWithinTimeWindow(ChatInformation lastInformation, ChatInformation chatInformation) {
        // Returns true when the second message's time is earlier than the first's or less than
        // five minutes (300,000 ms) later. Times are msgKeyOne shifted right by 20, and a zero key
        // counts as time zero. For example, times 1,000,000 and 1,200,000 differ by 200,000, so
        // the pair counts as within the window.
        long date1 = lastInformation.getMsgKeyOne() != 0 ? lastInformation.getMsgKeyOne() >> 20 : 0;
        long date2 = chatInformation.getMsgKeyOne() != 0 ? chatInformation.getMsgKeyOne() >> 20 : 0;
        if ((date2 - date1 < 0) || (date2 - date1) < (60 * 5 * 1000)) {
            return true;
        }
        return false;
    }


    /**
     * 插入消息，不添加日期分界
     *
     * @param position
     * @param chatInformation
     */
    private void insertMessage(int position, ChatInformation chatInformation) {
        // A plain positional insert: no divider, no display time and no refresh.
        messages.add(position, chatInformation);
    }

    /**
     * 用于插入消息列表中间的消息，添加上面的分界线
     *
     * @param position
     * @param chatInformation
     */
    private void insertWithDate(int position, ChatInformation chatInformation) {
        // The display time here comes from msgKeyOne shifted right by 20, not from msgCtime as in
        // insertByKey, so the two paths can give different times for the same message.
        long msgOneKey = chatInformation.getMsgKeyOne();
        long date1 = msgOneKey >> 20;

        chatInformation.setDisplayTime(DateUtil.formatTime(date1, "HH:mm:ss"));

        if (position > 0) {
            boolean isDate = false;
            int size = messages.size();
            // If any divider anywhere in the list has a key at or after this message's key, the
            // message is inserted at position with no divider, and the time-window check is
            // skipped.
            for (int i = 0; i < size; i++) {
                ChatInformation ci = messages.get(i);
                if (ci.isType6()) {
                    if (ci.getMsgKeyOne() >= chatInformation.getMsgKeyOne()) {
                        messages.add(position, chatInformation);
                        isDate = true;
                        break;
                    }
                }
            }
            if (!isDate) {
                // Within five minutes of the row above, or earlier than it, the message joins that
                // row's group without a divider.
                if (isWithinTimeWindow(messages.get(position - 1), chatInformation)) {
                    messages.add(position, chatInformation);
                    return;
                }
                ChatInformation dateCI = createDateItem(date1, msgOneKey);
                messages.add(position, dateCI);
                messages.add(position + 1, chatInformation);
                // A new divider directly followed by an existing divider with the same display
                // text would show twice, so the later one is dropped.
                if ((position + 2) < messages.size()) {
                    ChatInformation nextCI = messages.get(position + 2);
                    if (nextCI.isType6() && dateCI.getDisplayTime().equals(nextCI.getDisplayTime())) {
                        messages.remove(position + 2);
                    }
                }
            }
        } else if (position == 0) {
            // Inserting at the head always adds a divider. Negative positions match neither branch
            // and insert nothing.
            ChatInformation dateCI = createDateItem(date1, msgOneKey);
            messages.add(position, dateCI);
            messages.add(position + 1, chatInformation);
        }
    }

    /**
     * 从尾部向前查找插入位置，已存在相同key的消息时不插入
     *
     * @param chatInformation
     */
    public void insertByKeyDesc(ChatInformation chatInformation) {
        // Scans from the tail, skipping dividers, and inserts after the last row with a smaller
        // key. A row with an equal key drops the message as already present. With keys 10, 20 and
        // 30 and a target of 25, the scan passes 30 and inserts after 20. If every row has a
        // larger key, the message goes to the head.
        final long targetKeyOne = chatInformation.msgKeyOne;
        int insertPos = messages.size();
        if (insertPos > 0) {
            for (int i = insertPos - 1; i >= 0; i--) {
                ChatInformation existed = messages.get(i);
                if (existed.isType6()) {
                    continue;
                }
                if (existed.msgKeyOne < targetKeyOne) {
                    insertWithDate(i + 1, chatInformation);
                    return;
                } else if (existed.msgKeyOne == targetKeyOne) {
                    return;
                }

            }
        }
        insertWithDate(0, chatInformation);
    }

    public void insertSorted(ChatInformation chatInformation) {
        // Public entry for sorted insertion; it always uses divider handling.
        insertSorted(chatInformation, false);
    }

    private void insertSorted(ChatInformation chatInformation, boolean isTail) {
        // The same tail-first scan as insertByKeyDesc, but ties on msgKeyOne are broken by subId:
        // the message goes after an equal-key row with a smaller subId. An equal-key row that
        // matches on base, server and sub IDs, opposite UID and msgCtime is treated as the same
        // message. An equal cutCount then drops the new one, and a larger cutCount places it
        // after. Other rows make the scan continue upward. isTail selects a plain insert; within
        // this class it is only ever false.
        final long targetKeyOne = chatInformation.msgKeyOne;
        int insertPos = messages.size();
        if (insertPos > 0) {
            for (int i = insertPos - 1; i >= 0; i--) {
                ChatInformation existed = messages.get(i);
                if (existed.isType6()) {
                    continue;
                }
                if (existed.msgKeyOne < targetKeyOne) {
                    if (isTail) {
                        insertMessage(i + 1, chatInformation);
                    } else {
                        insertWithDate(i + 1, chatInformation);
                    }
                    return;
                } else if (existed.msgKeyOne == targetKeyOne) {
                    if (existed.subId < chatInformation.subId) {
                        if (isTail) {
                            insertMessage(i + 1, chatInformation);
                        } else {
                            insertWithDate(i + 1, chatInformation);
                        }
                        return;
                    } else if (chatInformation.getBaseMsgId() == existed.getBaseMsgId()
                            && chatInformation.getServerMsgId() == existed.getServerMsgId()
                            && chatInformation.getSubId() == existed.getSubId()
                            && chatInformation.getOppositeUid() == existed.getOppositeUid()
                            && chatInformation.getMsgCtime() != null
                            && chatInformation.getMsgCtime().equals(existed.getMsgCtime())) {
                        if (chatInformation.getCutCount() == existed.getCutCount()) {
                            return;
                        } else if (chatInformation.getCutCount() > existed.getCutCount()) {
                            if (isTail) {
                                insertMessage(i + 1, chatInformation);
                            } else {
                                insertWithDate(i + 1, chatInformation);
                            }
                            return;
                        }
                    }
                }
            }
        }

        if (isTail) {
            insertMessage(0, chatInformation);
        } else {
            insertWithDate(0, chatInformation);
        }
    }


    /**
     * 更新消息id所查询到的消息状态与KEY值，并刷新显示
     *
     * @param chatInformation
     */
    public void updateMessage(ChatInformation chatInformation) {
        // Patches the row in place, then refreshes the whole list.
        updateMessageInPlace(chatInformation);
        notifyDataSetChanged();
    }

    private void updateMessageInPlace(ChatInformation chatInformation) {
        // Matches on msgId and updates only the first match. Sent status and flags are always
        // copied. msgKeyOne is copied only when it is non-zero, so a zero key cannot overwrite a
        // known one. The row is not moved, so its place may no longer follow its new key.
        List<ChatInformation> listOfMessages = messages;
        if (listOfMessages == null) {
            return;
        }

        final long msgId = chatInformation.getMsgId();
        for (int index = 0, size = listOfMessages.size(); index < size; index++) {
            ChatInformation message = listOfMessages.get(index);
            if (message == null) {
                continue;
            }

            if (msgId == message.getMsgId()) {
                message.setSentStatus(chatInformation.getSentStatus());
                message.flags = chatInformation.flags;
                if (chatInformation.getMsgKeyOne() != 0) {
                    message.setMsgKeyOne(chatInformation.getMsgKeyOne());
                }
                break;
            }
        }
    }

    public ChatInformation removeMessage(ChatInformation chatInformation) {
        // Removes the first row with the same msgId and, if the row directly above is a divider,
        // that divider too, even when other messages still follow it. With [divider, A, B],
        // removing A leaves [B]. Returns the removed row, or null when nothing matches; no refresh
        // is made.
        final long msgId = chatInformation.getMsgId();
        ChatInformation result = null;
        for (int i = 0, size = messages.size(); i < size; i++) {
            if (msgId == messages.get(i).getMsgId()) {
                result = messages.remove(i);

                //删除日期显示。
                if ((i - 1) >= 0 && messages.get(i - 1).getDisplayMsgType() == 6) {
                    messages.remove(i - 1);
                }
                break;
            }
        }
        return result;
    }


    public void removeMessagesByKeys(List<Long> dbKeys) {

        // For each key, removes every row with that msgKeyOne together with any divider directly
        // above such a row, then moves to the next key. Candidates are collected first and removed
        // with removeAll, so indices do not shift during the scan; removeAll also drops any other
        // element equal to a collected one. The lock only excludes code that locks the same list
        // object. No refresh is made.
        for (int i = 0; i < dbKeys.size(); i++) {
            final long msgKeyOne = dbKeys.get(i);//取出 msgKeyOne

            synchronized (messages) { //线程安全
                //筛选出符合 msgKeyOne 的元素
                List<ChatInformation> toBeRemove = new ArrayList<>();
                for (int iM = 0; iM < messages.size(); iM++) {
                    if (messages.get(iM) != null && msgKeyOne == messages.get(iM).msgKeyOne) {
                        //删除 ChatInformation 元素
                        toBeRemove.add(messages.get(iM));

                        //删除对应的 日期提示ChatInformation 元素
                        final int j = iM - 1;
                        if (j >= 0 && messages.get(j) != null
                                && messages.get(j).getDisplayMsgType() == 6) {
                            toBeRemove.add(messages.get(j));
                        }
                    }

                }

                // 删除元素
                messages.removeAll(toBeRemove);
            }
        }

    }

    public void updateMsgBody(ChatInformation chatInformation) {
        // Replaces the body of the row with the same msgId and parses its file share again from
        // that body. The refresh happens even when no row matches.
        ChatInformation chatInformation1 = findMessage(chatInformation);
        if (chatInformation1 != null) {
            chatInformation1.setMsgBody(chatInformation.getMsgBody());
            chatInformation1.setFileShare(FShareFile.parse(chatInformation.getMsgBody()));
        }
        notifyDataSetChanged();
    }

    private ChatInformation findMessage(ChatInformation chatInformation) {
        // Returns the first row with the same msgId, or null.
        final long msgId = chatInformation.getMsgId();
        for (ChatInformation chatInformation1 : messages) {
            if (chatInformation1.getMsgId() == msgId) {
                return chatInformation1;
            }
        }
        return null;
    }

    /**
     * create a chatInformation for date divider
     *
     * @param date
     * @param msgKeyOne
     * @return
     */
    private ChatInformation createDateItem(long date, long msgKeyOne) {
        // Builds the divider text. The time is formatted as "yyyy-MM-dd HH:mm". When it starts
        // with the today, yesterday or day-before-yesterday string, that prefix is replaced by the
        // localized word and the " HH:mm" tail from index 10 is kept. Other dates drop their first
        // two characters, giving "yy-MM-dd HH:mm". The three reference strings are computed once,
        // when the adapter is constructed.
        ChatInformation data = new ChatInformation();
        data.setMsgCtime(Long.toString(date));
        data.setMsgKeyOne(msgKeyOne);
        String dateTime = DateUtil.formatTime(date, "yyyy-MM-dd HH:mm");

        if (dateTime.startsWith(today)) {
            data.setDisplayTime(context.getString(R.string.chat_item_date_today)
                    + dateTime.substring(10));
        } else if (dateTime.startsWith(yesterday)) {
            data.setDisplayTime(context.getString(R.string.chat_item_date_yesterday)
                    + dateTime.substring(10));
        } else if (dateTime.startsWith(dayBeforeYesterday)) {
            data.setDisplayTime(context.getString(R.string.day_before_yestoday)
                    + dateTime.substring(10));
        } else {
            data.setDisplayTime(dateTime.substring(2));
        }

        // Display type 6 selects ChatDateItem in createItemHolder and is the type that
        // removeMessage looks for above a removed row.
        data.setDisplayMsgType(6);
        data.setSystemMsgType(Integer.parseInt("1"));
        return data;
    }

    /**
     * 清空聊天列表
     */
    public void clearMessages() {
        // Empties the shared list without refreshing.
        messages.clear();
    }


    /**
     * 插入时间戳，如果消息太久之前增加当前消息的分界线
     *
     * @param msgKeyOne 消息key
     */
    private void insertDateItem2(long msgKeyOne, List<ChatInformation> messageInformations) {
        // Appends a divider before a tail insert when one is due. An empty list, or a last row
        // whose key is zero or negative, always gets one. Otherwise a divider is added only if the
        // last row is not itself a divider, the new time is positive and it is more than five
        // minutes after the last row. For example, times 1,000,000 and 1,400,000 differ by 400,000
        // ms, which is over the 300,000 limit.
        LogUtil.d(TAG, "=============> insertDateItem() msgKeyOne: " + msgKeyOne
                + " size: " + messageInformations.size());

        long date = 0;
        // A zero or negative key gives time zero.
        if (msgKeyOne > 0) {
            date = msgKeyOne >> 20;
        }

        if (messageInformations.size() == 0) {
            messageInformations.add(createDateItem(date, msgKeyOne));
        } else {
            //list 存在消息
            //取出最后一条消息,根据这条消息创建日期信息
            final ChatInformation lastItem = messageInformations.get(messageInformations.size() - 1);
            LogUtil.d(TAG, "before current ci is " + lastItem);
            if (lastItem.getMsgKeyOne() > 0) {
                final long lasteDate = lastItem.getMsgKeyOne() >> 20;
                if (lastItem.isNotType6() && (date > 0 && (date - lasteDate) > 5 * 60 * 1000)) {
                    messageInformations.add(createDateItem(date, msgKeyOne));
                }
            } else {
                messageInformations.add(createDateItem(date, msgKeyOne));
            }
        }
    }

    /**
     * 声音消息的key
     *
     * @param bundle 消息
     * @return 音频key
     */
    public static String getAudioKey(ChatInformation bundle) {
        // Key for a message's audio, made of "audio@" plus the message ID, so msgId 42 gives
        // "audio@42". Both overloads build it the same way, so the ChatInformation and ChatMessage
        // forms of one message share the key.
        return "audio@" + bundle.getMsgId();
    }

    public static String getAudioKey(ChatMessage bundle) {
        return "audio@" + bundle.getMsgId();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * Every row reports itself as disabled, so the ListView's own item-click handling fires for no
     * row.
     */
    @Override
    public boolean isEnabled(int position) {
        // Called via many Android platform APIs to check whether the item at this position is clickable
        return false;
    }

    @Override
    public void onFontChange(float scale) {
        LogUtil.d(TAG, "FontSize::chat--->onFontChange : " + scale);
        mCurrentFontScale = scale;
        notifyDataSetChanged();
    }

    public void setItemListener(ChatActionListener itemListener) {
        this.itemListener = itemListener;
    }

    public ChatActionListener getItemListener() {
        return itemListener;
    }

    @Override
    public void onResult(final ChatInformation chatInformation, final FShareFile fShareFile) {
        // File-share version of onTaskEntityChanged. The first row with the same msgKey whose body
        // differs from the file share's body gets the new body, file share and sent status, and a
        // refresh is posted to the list view's thread. Identical repeated notifications change
        // nothing.
        if (chatInformation != null && fShareFile != null) {
            LogUtil.i("FShareLogic",
                    "Adapter: Receive result notify:" + fShareFile.status + " fid:" + fShareFile.fileId + " hasCode:"
                            + chatInformation.hashCode());
            String msgBody = fShareFile.getMsgBody();
            List<ChatInformation> messagesCopy = new ArrayList<>(messages);
            for (ChatInformation message : messagesCopy) {
                if (message.getMsgKey().equals(chatInformation.getMsgKey()) && !msgBody.equals(message.getMsgBody())) {
                    message.setMsgBody(msgBody);
                    message.setFileShare(fShareFile);
                    message.setSentStatus(chatInformation.sentStatus);
                    LogUtil.i("FShareLogic",
                            "Adapter: Set result notify: " + fShareFile.status + " fid:" + fShareFile.fileId);
                    if (chatListView != null) {
                        chatListView.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged();
                            }
                        });
                    }
                    return;
                }
            }
        }
    }

    /**
     * 以动画方式更新文件进度
     *
     * @param val 进度视图的tag
     * @param fromPercent 起始进度
     * @param toPercent 目标进度
     * @param millis 动画时长
     */
    @Override
    public void onTaskStatus(String val, final int fromPercent, final int toPercent, final int millis) {
        // Progress views are found by tag, so the row's view must carry val as its tag; a row not
        // currently shown is silently skipped. The animator runs on the list view's thread and
        // only moves the bar forward: a frame is applied only when its value exceeds the bar's
        // current progress, so a lower fromPercent or an earlier overlapping animation never pulls
        // it back.
        if (chatListView != null && val != null) {
            View view = chatListView.findViewWithTag(val);
            LogUtil.d(TAG, "---onProgressAnimator---view:" + view);
            if (view != null) {
                final CircleProgressBar pbFileprogress = view.findViewById(
                        R.id.chat_item_left_fileprogress);
                final TextView tvFilestatus = view.findViewById(R.id.chat_item_left_filestatus);
                chatListView.post(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.d(TAG, "---onProgressAnimator---" + fromPercent + "   toPercent:" + toPercent + "   during:"
                                + millis);
                        ValueAnimator animator = ValueAnimator.ofInt(fromPercent, toPercent);
                        animator.setDuration(millis).start();
                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @SuppressLint("SetTextI18n")
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                int curValue = (int) animation.getAnimatedValue();
                                if (pbFileprogress != null && pbFileprogress.getProgress() < curValue) {
                                    pbFileprogress.setVisibility(View.VISIBLE);
                                    pbFileprogress
                                            .setCricleProgressColor(context.getResources().getColor(R.color.c_1));
                                    pbFileprogress.setProgress(curValue);
                                    if (tvFilestatus != null) {
                                        tvFilestatus
                                                .setTextColor(context.getResources().getColor(R.color.c_1));
                                        tvFilestatus.setText(curValue + "%");
                                    }
                                }
                            }
                        });
                    }
                });

            }
        }
    }


    @Override
    public void onProgress(final String val, final int percent) {
        // Sets the progress straight to percent on the list view's thread, so unlike onTaskStatus
        // it can move the bar backwards. The bar and the label are each updated when present; the
        // log line is written only when both are present.
        chatListView.post(new Runnable() {
             @SuppressLint("SetTextI18n")
             @Override
             public void run() {
                 if (chatListView != null && val != null) {
                     View view = chatListView.findViewWithTag(val);
                     if (view != null) {
                         CircleProgressBar pbFileprogress = view.findViewById(
                                 R.id.chat_item_left_fileprogress);
                         TextView tvFilestatus = view.findViewById(R.id.chat_item_left_filestatus);
                         if (pbFileprogress != null && tvFilestatus != null) {
                             LogUtil.i("FShareLogic",
                                     "MsgSender::Adapter:Set progress notify: " + percent);
                         }
                         int color = context.getResources().getColor(R.color.c_1);
                         if (pbFileprogress != null) {
                             pbFileprogress.setVisibility(View.VISIBLE);
                             pbFileprogress.setCricleProgressColor(color);
                             pbFileprogress.setProgress(percent);
                         }
                         if (tvFilestatus != null) {
                             tvFilestatus.setTextColor(color);
                             tvFilestatus.setText(percent + "%");
                         }
                     }
                 }
             }
         }
        );
    }

    /**
     * 显示共享文件任务的错误提示
     */
    @Override
    public void onMessage(int kind, final int errorCode) {
        // errorCode is passed to Toast.makeText as a string resource ID, so it must name a string
        // resource; -1 means there is no message to show.
        if (errorCode != -1) {
            chatListView.post(new Runnable() {
                 @Override
                 public void run() {
                     Toast.makeText(context, errorCode, Toast.LENGTH_SHORT).show();
                 }
             }
            );
        }
    }


    public boolean loadVideo(ChatInformation information,
            String previewUrl, SimpleDraweeView imageView, boolean groupMsg) {
        // Loads a video thumbnail. The resize hint is the view's current layout size when both
        // sides are positive, otherwise a square of the minimum video height dimension. Without a
        // videoKey the default video drawable is shown. With one, only display image type 11 loads
        // the thumbnail named videoKey plus ".jpg", keyed by opposite owner for group or topic
        // messages and by opposite UID otherwise. The return value is always false.
        VideoEntity videoEntity = information.getVideoEntity();
        int defaultSize = imageView.getResources()
                .getDimensionPixelSize(R.dimen.chat_list_item_video_min_height);

        final ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        ResizeOptions imageSize;
        if (lp != null && lp.height > 0 && lp.width > 0) {
            imageSize = new ResizeOptions(lp.width, lp.height);
        } else {
            imageSize = new ResizeOptions(defaultSize, defaultSize);
        }

        if (StringUtils2.isNull(videoEntity.videoKey)) {
            imageView.setImageResource(R.drawable.chat_item_video_default);
            ImageLoader.getInstance().loadResourceImage(R.drawable.chat_item_video_default,
                    imageSize, imageView);
        } else {
            switch (information.getDisplayImageType()) {
                case 11:
                    ImageLoader.getInstance().loadVideoThumbnail(
                            videoEntity.videoKey + ".jpg",
                            information.isGroupOrTopicMsg() ? information.getOppositeOwner()
                                    : information.getOppositeUid(),
                            imageSize, imageView, true);
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * 长按弹出chooser的状态
     */
    private boolean chooserMode = false;

    /**
     * 进入到多消息选择状态
     */
    public void enterChooserMode() {
        // Rebinds before telling the Chat activity; the context must be a Chat, or the cast throws
        // ClassCastException.
        chooserMode = true;
        notifyDataSetChanged();
        // 通知聊天界面切换消息选择模式
        ((Chat) context).changeMessageChooserMode(true);
    }

    /**
     * 退出多消息选择模式
     */
    public void exitChooserMode() {
        // Leaving chooser mode only rebinds; the activity is not told here.
        chooserMode = false;
        notifyDataSetChanged();
    }

    /**
     * 获取是否处于多消息选择模式
     *
     * @return
     */
    public boolean isChooserMode() {
        return chooserMode;
    }

    /**
     * 需要高亮显示的消息
     */
    long highlightMsgKey;
    /**
     * Compared with a row's msgKeyOne in highlightView; when both highlight fields are zero,
     * nothing is highlighted.
     */
    long highlightTime;

    public void setHighlight(long clientMsgId, long subId) {
        // Stores the highlight target without refreshing. The value passed as subId goes into
        // highlightTime and is compared with the row's msgKeyOne. A clientMsgId of 0 matches any
        // client ID, leaving the key alone to decide.
        highlightMsgKey = clientMsgId;
        highlightTime = subId;
    }

    private void highlightView(final ChatInformation chatInformation, final View convertView) {
        // 高亮显示
        boolean doHighlight = false;
        // Highlights a row whose client message ID and msgKeyOne match the stored target, then
        // fades it after a one-second delay over one second. The animator is created once per view
        // and kept in the tag_show_select_bg_id tag, and later highlights restart it if it is
        // idle. A non-cancelled end clears the target, so the row is not highlighted again when it
        // is rebound. Non-matching rows that carry an animator have it cancelled and their
        // background set transparent, so a recycled view does not show another row's highlight.
        if (chatInformation != null && (highlightMsgKey != 0 || highlightTime != 0)) {
            if (highlightMsgKey == 0 || chatInformation.getClientMsgId() == highlightMsgKey) {
                if (chatInformation.getMsgKeyOne() == highlightTime) {
                    doHighlight = true;
                }
            }
        }

        if (doHighlight) {
            int colorFrom = Color.parseColor("#E6F2FF");
            convertView.setBackgroundColor(colorFrom);
            if (convertView.getTag(R.id.tag_show_select_bg_id) != null) {
                ValueAnimator valueAnimator =
                        (ValueAnimator) convertView.getTag(R.id.tag_show_select_bg_id);
                // An animator that is started or running is left alone, so rebinding in the middle
                // of a fade does not restart it.
                if (!(valueAnimator.isStarted() || valueAnimator.isRunning())) {
                    valueAnimator.start();
                }
            } else {
                ObjectAnimator objectAnimator = ObjectAnimator.ofInt(convertView, "backgroundColor",
                        colorFrom, Color.parseColor("#00FFFFFF"));
                objectAnimator.setStartDelay(1000);
                objectAnimator.setDuration(1000);
                objectAnimator.setEvaluator(new ArgbEvaluator());
                objectAnimator.addListener(new Animator.AnimatorListener() {
                    boolean cancelled = false;

                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Reset on each start so that only a cancellation of the current run keeps
                        // the target.
                        cancelled = false;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (!cancelled) {
                            highlightMsgKey = 0;
                            highlightTime = 0;
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        // A cancelled fade leaves the target set, so the row is highlighted again
                        // on its next bind.
                        cancelled = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                objectAnimator.start();
                convertView.setTag(R.id.tag_show_select_bg_id, objectAnimator);
            }
        } else {
            if (convertView.getTag(R.id.tag_show_select_bg_id) != null) {
                ValueAnimator valueAnimator =
                        (ValueAnimator) convertView.getTag(R.id.tag_show_select_bg_id);
                valueAnimator.cancel();
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    // 批量选择标记
    private boolean batchSelectMode = false;

    /**
     * 进入到批量选择状态
     */
    public void enterBatchSelectMode() {
        // Rebinds, then sets up the Chat activity's batch-select buttons and hides views for batch
        // selection; the context must be a Chat.
        batchSelectMode = true;
        notifyDataSetChanged();
        ((Chat) context).setBatchSelectBtnNormal();
        ((Chat) context).initBatchSelectBtn();
        ((Chat) context).hideViewForBatchSelect();
    }

    /**
     * 退出批量选择模式
     */
    public void exitBatchSelectMode() {
        // Clears the flag and rebinds; no activity calls are made.
        batchSelectMode = false;
        notifyDataSetChanged();
    }

    public boolean isBatchSelectMode() {
        return batchSelectMode;
    }

    public List<ChatInformation> getMessages() {
        // Returns the live list itself, so callers that change it change the adapter's data.
        return messages;
    }

    public void updateReceiptStatus(final Bundle userData) {
        // Sets sent_status on every row whose msgId equals "_id" or whose msgKeyOne equals
        // "base_msg_id". Bundle.getLong returns 0 for a missing key, which then matches rows whose
        // ID or key is 0. No refresh is made.
        LogUtil.i(TAG, "RECEIPT::updateReceiptMsgInChatInformationInList");
        if (userData != null) {
            final long dbId = userData.getLong("_id");
            final long baseMsgId = userData.getLong("base_msg_id");
            final int sendStatus = userData.getInt("sent_status");
            for (ChatInformation chatInfo : messages) {
                if (chatInfo.msgId == dbId || chatInfo.msgKeyOne == baseMsgId) {
                    chatInfo.sentStatus = sendStatus;
                    LogUtil.i(TAG,
                            "RECEIPT:: updateReceiptMsgInChatInformationInList:: sendStatus->" + chatInfo.sentStatus);
                }
            }
        }
    }

    public void updateReceiptUnreadCount(final Bundle userData) {
        // Stores receipt_unread_count in the flags of every row whose msgId equals "_id"; no
        // refresh is made.
        LogUtil.i(TAG, "RECEIPT::updateReceiptUnreadCountInChatInformationInList:: ");
        if (userData != null) {
            final long dbId = userData.getLong("_id");
            final int unreadcount = userData.getInt("receipt_unread_count");
            LogUtil.i(TAG, "RECEIPT::updateReceiptUnreadCountInChatInformationInList:: DBId->" + dbId
                    + " unreadCount->" + unreadcount);
            for (ChatInformation chatInfo : messages) {
                if (chatInfo.msgId == dbId) {
                    LogUtil.i(TAG, "RECEIPT:: updateReceiptMsgInChatInformationInList:: unreadcount->"
                            + chatInfo.flags);
                    chatInfo.flags = unreadcount;
                }
            }
        }
    }

    public void updateMessageFromBundle(Bundle bundle) {
        // For every non-divider row whose msgKeyOne equals base_msg_id, except rows of display
        // type 23, replaces the display type and text with msg_type and msg_body. Changing the
        // display type makes the next getView pick a different holder. No refresh is made here.
        if (bundle != null) {
            final String bodyText = bundle.getString("msg_body");
            final int msgCode = bundle.getInt("msg_type");
            final long msgKey = bundle.getLong("base_msg_id");
            for (ChatInformation chatInformation : messages) {
                if (chatInformation.msgKeyOne == msgKey
                        && chatInformation.isNotType6()
                        && chatInformation.getDisplayMsgType() != 23) {
                    chatInformation.setDisplayMsgType(msgCode);
                    chatInformation.setDisplayMsg(bodyText);
                }
            }
        }
    }

    /**
     * Static, so the selected keys are shared by every adapter instance and outlive each one until
     * clearSelectedKeys is called. Duplicates are kept, and isSelectedKey does a linear scan.
     */
    static private final List<String> selectedKeys = new ArrayList<String>();

    public void addSelectedKey(String key) {
        selectedKeys.add(key);
    }

    public boolean isSelectedKey(String key) {
        return selectedKeys.contains(key);
    }

    public void clearSelectedKeys() {
        selectedKeys.clear();
    }

    /**
     * Prefix strings for createDateItem's labels, computed when the adapter is constructed.
     */
    private final String today = DateUtil.getToday();
    private final String yesterday = DateUtil.getYesterday();
    private final String dayBeforeYesterday = DateUtil.getDayBeforeYesterday();
    public void setAutoTranslateFlag(int autoTranslateFlag) {
        // Takes effect on the next bind; rows already on screen are unaffected until getView runs
        // for them again.
        this.autoTranslateFlag = autoTranslateFlag;
    }
    public static String tempText = "";

}
