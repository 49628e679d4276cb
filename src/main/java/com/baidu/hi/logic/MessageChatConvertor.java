/*
 * Turns one raw chat record, whose body may hold several parts, into a list of display-ready
 * ChatMessage objects. convertMessages hands the body to MessageParser, gets one map per part, and
 * for each part buildChatMessage copies the shared fields and settles sent status, unread state
 * and notification. The first recognised key in the map then picks one convert method, which sets
 * the message code, display text, media path and extra flags, and for some outbound media starts a
 * download. Labels come from getString, which caches localized strings and clears the cache when
 * the app locale changes. A part with an unknown key or a blank risk key is dropped, but an
 * unknown app-message type throws and ends the whole conversion.
 */
package com.baidu.hi.logic;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.audio.AudioObject;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.email.models.EmailMsgNotify;
import com.baidu.hi.emoji.EmojiData;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.entity.ChatMessage2;
import com.baidu.hi.entity.ExtraItem;
import com.baidu.hi.entity.ShareContent;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.entity.UserInfo2;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.luckymoney.LuckyMoneyNotify;
import com.baidu.hi.message.richmedia.ContainerMessageBody;
import com.baidu.hi.message.richmedia.ContentItem;
import com.baidu.hi.message.richmedia.FuncInfoItem;
import com.baidu.hi.message.richmedia.MessageBodyBuilder;
import com.baidu.hi.message.richmedia.MsgEngine;
import com.baidu.hi.message.richmedia.RichMediaMsgEngine3;
import com.baidu.hi.share.ContentType;
import com.baidu.hi.task.models.OATask;
import com.baidu.hi.task.models.OperationType;
import com.baidu.hi.utils.DateUtil;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.MessageParser;
import com.baidu.hi.widget.MessageBox;
import com.baidu.hi.xpmsg.XpMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import org.json.JSONObject;

/**
 * Holds no per-message state; its only fields are the label cache and the locale that cache was
 * filled for, both used by getString.
 */
class MessageChatConvertor {

    /**
     * Returns a localized label, loading it from resources on first use and serving the cached
     * copy after that. It is synchronized because every cached label field and the locale are read
     * and written here, so two callers cannot see a half-reset cache. Resource ids without a case
     * below are loaded on every call.
     */
    private synchronized String getString(final int resId) {
        String ret = "";
        if (HiApplication.isLocaleChanged(locale)) {
            // When HiApplication reports that the locale differs from the stored one, every cached
            // label is nulled at once, so each label is reloaded in the new language the next time
            // it is asked for.
            todoLabel = likeLuckyMoneyLabel = luckyMoneyLabel = vcardLabel = vcardShareLabel = skypeLabel =
                    cloudFileLabel = fileShareLabel = imageLabel = audioLabel = forwardAudioLabel = faceLabel =
                            groupAppInLabel = groupAppOutLabel = mergedChatHistoryLabel = locationLabel = notesLabel
                                            = null;
            // Storing the new locale makes the next call see no change, so the cache is cleared
            // once per switch and not on every lookup.
            locale = HiApplication.getAppLocale();
        }
        // Each case fills its own field lazily: the first call for a given id loads it, later
        // calls return the stored string until the next locale change.
        switch (resId) {
            case R.string.cloudfile_label:
                if (cloudFileLabel == null) {
                    cloudFileLabel = loadString(HiApplication.context, resId);
                }
                ret = cloudFileLabel;
                break;
            case R.string.conv_fshare:
                if (fileShareLabel == null) {
                    fileShareLabel = loadString(HiApplication.context, resId);
                }
                ret = fileShareLabel;
                break;
            case R.string.picture_label:
                if (imageLabel == null) {
                    imageLabel = loadString(HiApplication.context, resId);
                }
                ret = imageLabel;
                break;
            case R.string.audio_label:
                if (audioLabel == null) {
                    audioLabel = loadString(HiApplication.context, resId);
                }
                ret = audioLabel;
                break;
            case R.string.forward_audio_label:
                if (forwardAudioLabel == null) {
                    forwardAudioLabel = loadString(HiApplication.context, resId);
                }
                ret = forwardAudioLabel;
                break;
            case R.string.face_label:
                if (faceLabel == null) {
                    faceLabel = loadString(HiApplication.context, resId);
                }
                ret = faceLabel;
                break;
            case R.string.conv_todo:
                if (todoLabel == null) {
                    todoLabel = loadString(HiApplication.context, resId);
                }
                ret = todoLabel;
                break;
            case R.string.lucky_money_conv:
                if (luckyMoneyLabel == null) {
                    luckyMoneyLabel = loadString(HiApplication.context, resId);
                }
                ret = luckyMoneyLabel;
                break;
            case R.string.like_lucky_money_conv:
                if (likeLuckyMoneyLabel == null) {
                    likeLuckyMoneyLabel = loadString(HiApplication.context, resId);
                }
                ret = likeLuckyMoneyLabel;
                break;
            case R.string.group_app_in_conversation_in:
                if (groupAppInLabel == null) {
                    groupAppInLabel = loadString(HiApplication.context, resId);
                }
                ret = groupAppInLabel;
                break;
            case R.string.group_app_in_conversation_out:
                if (groupAppOutLabel == null) {
                    groupAppOutLabel = loadString(HiApplication.context, resId);
                }
                ret = groupAppOutLabel;
                break;
            case R.string.vcard_op:
                if (vcardLabel == null) {
                    vcardLabel = loadString(HiApplication.context, resId);
                }
                ret = vcardLabel;
                break;
            case R.string.vcard_share_out:
                if (vcardShareLabel == null) {
                    vcardShareLabel = loadString(HiApplication.context, resId);
                }
                ret = vcardShareLabel;
                break;
            case R.string.chat_link_skype_text:
                if (skypeLabel == null) {
                    skypeLabel = loadString(HiApplication.context, resId);
                }
                ret = skypeLabel;
                break;
            case R.string.location_display_msg:
                if (locationLabel == null) {
                    locationLabel = loadString(HiApplication.context, resId);
                }
                ret = locationLabel;
                break;
            case R.string.merged_msg_chat_history:
                if (mergedChatHistoryLabel == null) {
                    mergedChatHistoryLabel = loadString(HiApplication.context, resId);
                }
                ret = mergedChatHistoryLabel;
                break;
            case R.string.notes:
                if (notesLabel == null) {
                    notesLabel = loadString(HiApplication.context, resId);
                }
                ret = notesLabel;
                break;
            default:
                // A label without a cache of its own is loaded each time.
                ret = loadString(HiApplication.context, resId);
                break;
        }

        return ret;

    }

    /**
     * Reads the string from the given context; getString always passes HiApplication.context.
     */
    private String loadString(final Context context, final int resId) {
        return context.getString(resId);
    }

    /**
     * 将一条消息体解析成多条MessageChat
     *
     * @param messageChat2 未处理的数据
     * @return 消息
     */
    List<ChatMessage> convertMessages(ChatMessage2 messageChat2) throws Exception {
        // Parts keep the order the parser gives them, and each surviving part becomes one
        // ChatMessage.
        List<ChatMessage> messageChatList;
        // A null record or an empty body yields an empty list, so callers can iterate the result
        // without a null check.
        if (messageChat2 == null || TextUtils.isEmpty(messageChat2.msgBody)) {
            return Collections.emptyList();
        }

        // The parser returns one map per part of the body; each map's key says what kind of part
        // it is, for example MSG_TEXT or MSG_IMG.
        List<Map<String, Object>> rawList = MessageParser.parse(HiApplication.context, messageChat2.msgBody);
        if (rawList == null || rawList.isEmpty()) {
            return Collections.emptyList();//Parser解析失败
        }
        messageChatList = new ArrayList<>();
        // The counter counts every parsed part, skipped ones included, and feeds
        // buildChatMessage's cut count.
        int index = 0;
        for (Map<String, Object> map : rawList) {
            // 解析消息体的基本字段
            ChatMessage messageChat = buildChatMessage(index, messageChat2);
            // The counter moves on before the part is checked, so a dropped part still uses up its
            // number. With three parts where the second is unknown and cutCount is 0, the two kept
            // messages get cut counts 0 and 2.
            index++;
            // Keys are tested in this fixed order and only the first match is used, so a map
            // holding two known keys is converted as the earlier one.
            if (map.containsKey("MSG_TEXT")) {
                convertTextMessage(messageChat, map);

            } else if (map.containsKey("MSG_IMG")) {
                convertImageMessage(messageChat, map);

            } else if (map.containsKey("MSG_CLOUD_FILE")) {
                convertCloudFileMessage(messageChat, map);

            } else if (map.containsKey("MSG_AUDIO")) {
                convertAudioMessage(messageChat, map);

            } else if (map.containsKey("MSG_EXPRESSION")) {
                convertExpressionMessage(messageChat, map);

            } else if (map.containsKey("MSG_REMOTE_EXPRESSION")) {
                convertRemoteExpressionMessage(messageChat, map);

            } else if (map.containsKey("MSG_APPMSG")) {
                // convertAppMessage throws on an unknown app-message type. That exception leaves
                // this method, so none of the parts are returned, not even ones already converted.
                convertAppMessage(messageChat, map);

            } else if (map.containsKey("MSG_SHARE")) {
                convertShareMessage(messageChat, map);

            } else if (map.containsKey("INFO_SHARE")) {
                convertInfoShareMessage(messageChat, map);

            } else if (map.containsKey("MSG_TODO")) {
                convertTodoMessage(messageChat, map);

            } else if (map.containsKey("MSG_VOICE_CONF_CF")) {
                convertVoiceConfMessage(messageChat, map);

            } else if (map.containsKey("MSG_FSHARE")) {
                convertFShareMessage(messageChat, map);

            } else if (map.containsKey("MSG_BOS")) {
                convertBosMessage(messageChat, map);

            } else if (map.containsKey("MSG_VIDEO")) {
                convertVideoMessage(messageChat);

            } else if (map.containsKey("MSG_LUCKY_MONEY")) {
                convertLuckyMoneyMessage(messageChat, map);

            } else if (map.containsKey("MSG_VCARD")) {
                convertVcardMessage(messageChat, map);

            } else if (map.containsKey("NEW_ENGINE_MSG")) {
                convertNewEngineMessage(messageChat, map);

            } else if (map.containsKey("MSG_RISK")) {
                // A risk part whose content key is blank for this direction is skipped, and so is
                // not added to the list.
                if (!convertRiskMessage(messageChat, map)) {
                    continue;
                }

            } else {
                // A part with no known key is logged and left out; the rest of the parts are still
                // converted.
                LogUtil.e("MessageChatConvertor", "单条 -消息解析失败！！！ ");
                continue;
            }
            // Only parts that reach this point get extraInt1 set to 0 and are added to the list.
            messageChat.setExtraInt1(0);
            messageChatList.add(messageChat);

        }

        return messageChatList;

    }

    /**
     * Copies the fields that every part of one record shares into a fresh ChatMessage and derives
     * sent status, unread state and the notification flag from them. The convert methods then fill
     * in the type-specific fields.
     */
    private ChatMessage buildChatMessage(final int index, final ChatMessage2 messageChat) {
        ChatMessage messageChatTemp = new ChatMessage();
        // If the record has no cut count (0), each part uses its position as one. Otherwise every
        // part of the record shares the record's cut count.
        messageChatTemp.setCutCount(messageChat.cutCount == 0 ? index : messageChat.cutCount);
        messageChatTemp.setMsgKeyOne(messageChat.msgKeyOne);
        messageChatTemp.setExtraInfo(messageChat.extraInfo);
        messageChatTemp.setSMsgId2(messageChat.sMsgId2);
        messageChatTemp.setSubId(messageChat.subId);
        messageChatTemp.setBaseMessageId(messageChat.baseMessageId);
        messageChatTemp.setMessageId(messageChat.messageId);
        // msgType is copied before isGroupOrTopic is first called on this object, a few lines
        // below, where that call picks the opposite uid and group id.
        messageChatTemp.setMsgType(messageChat.msgType);
        messageChatTemp.setTimeString(messageChat.time);
        // The time string is parsed as a long. A non-numeric time throws NumberFormatException out
        // of convertMessages and aborts the whole record.
        messageChatTemp.setFormattedTime(DateUtil.formatTime(Long.parseLong(messageChat.time), "HH:mm:ss"));
        messageChatTemp.setMsgBody(messageChat.msgBody);
        messageChatTemp.setDisplayName(messageChat.fromName);
        messageChatTemp.setInbound(messageChat.inbound);
        // Only an inbound one-to-one message takes the chat id as its opposite uid. Outbound
        // messages and all group or topic messages use the sender's id.
        messageChatTemp.setOppositeUid(messageChat.inbound && !messageChatTemp.isGroupOrTopic() ?
                messageChat.chatId : messageChat.fromId);
        // The group id stays 0 for messages that are not group or topic messages.
        messageChatTemp.setGroupId(messageChatTemp.isGroupOrTopic() ? messageChat.chatId : 0);
        // Starts at 1 for inbound and -1 for outbound. The checks below force it to 1 when the
        // record needs sync, is hidden or is locked, whatever its direction.
        messageChatTemp.setSentStatus(messageChat.inbound ? 1 : -1);
        messageChatTemp.setGroupAt(messageChat.groupAt);
        messageChatTemp.setGroupAt2(messageChat.groupAt2);
        messageChatTemp.sortIndex = messageChat.sortIndex;
        messageChatTemp.receiptFlag = messageChat.receiptFlag;
        messageChatTemp.receiptId = messageChat.receiptId;
        messageChatTemp.taskId = messageChat.taskId;
        messageChatTemp.fromType = messageChat.fromType;
        messageChatTemp.selected = messageChat.selected;
        messageChatTemp.setFollowUid(messageChat.followUid);
        messageChatTemp.setDeleted(messageChat.deleted);
        messageChatTemp.setNeedsSync(messageChat.needsSync);
        messageChatTemp.setHidden(messageChat.hidden);
        messageChatTemp.setLocked(messageChat.locked);
        if (messageChat.needsSync) {
            messageChatTemp.setSentStatus(1);
        }
        if (messageChat.hidden || messageChat.locked) {
            messageChatTemp.setSentStatus(1);
        }
        messageChatTemp.setReadOrNot(messageChat.isRead);
        // Inbound messages always report an unread count of 0 with the flag set. Outbound ones
        // keep the record's own flag and count.
        if (messageChatTemp.isInbound()) {
            messageChatTemp.setHasUnreadCount(true);
            messageChatTemp.setUnreadCount(0);
        } else {
            messageChatTemp.setHasUnreadCount(messageChat.hasUnreadCountFlag);
            messageChatTemp.setUnreadCount(messageChat.unreadCount);
        }
        // When the user has this conversation open, the unread state is forced to flag set and
        // count 0, whatever the direction.
        if (MessageBox.getInstance().isChatOpen(messageChatTemp.getOppositeUid(), messageChatTemp.getMsgType())) {
            messageChatTemp.setHasUnreadCount(true);
            messageChatTemp.setUnreadCount(0);

        }
        // Notification can stay on only for an outbound message that asks for a read check and
        // either has no unread flag or has a non-zero count. Because the open-chat override above
        // sets flag true and count 0, a message for an open conversation fails this test and has
        // its notification turned off.
        if (!messageChatTemp.isInbound() && messageChat.needReadCheck
                && (!messageChatTemp.hasUnreadCountFlag() || messageChatTemp.getUnreadCount() != 0)) {
            //如果msg是isread的，在接口返回data后，msgkeyone小于db中该session的lastreadmsgkeyone，则这通消息不弹通知
            //或者这条消息在该session未读数为0则不应有通知
            long lastReadMsgId = MessageReadManager.getInstance().getReadMessageId(messageChat.imid, messageChat.msgType);
            // A message older than the last read one is not notified. With msgKeyOne 100 and last
            // read id 120 the flag is turned off; with 130 it is left as it was.
            if (messageChatTemp.getMsgKeyOne() < lastReadMsgId) {
                messageChatTemp.setNeedNotification(false);
            }
        } else {
            messageChatTemp.setNeedNotification(false);
        }
        return messageChatTemp;
    }

    /**
     * Fills in a plain text part. It keeps the raw text as the quote text, strips marked sections
     * from it for display, and picks the message code from the selected flag, direction, receipt
     * flag and chat kind.
     */
    private void convertTextMessage(final ChatMessage messageChat, final Map<String, Object> map) {
        String text = (String) map.get("MSG_TEXT");
        // The quote text is taken before stripping, so it keeps the sections that the display text
        // loses.
        messageChat.setQuoteText(text);
        // Both matchers run over the original text, so the second pattern's matches do not depend
        // on what the first pattern removed.
        Matcher matcherContent = MessageParser.STRIP_PATTERN.matcher(text);
        Matcher matcherContent0 = MessageParser.STRIP_EXTRA_PATTERN.matcher(text);
        while (matcherContent.find()) {
            String temp = matcherContent.group(2);
            // replace drops every occurrence of the matched group-2 text, not just the one at the
            // match position.
            text = text.replace(temp, "");
            messageChat.setDisplayMsg(text);
        }
        while (matcherContent0.find()) {
            String temp = matcherContent0.group(2);
            text = text.replace(temp, "");
            messageChat.setDisplayMsg(text);
        }
        messageChat.setDisplayMsg(text);
        // For group-at messages the display text is rebuilt from the whole message by
        // ChatMessage.buildDisplayText, replacing the stripped text.
        if (messageChat.isGroupAt2()) {
            messageChat.setDisplayMsg(ChatMessage.buildDisplayText(messageChat));
        }
        // For a selected message the stored copy is looked up. Message types 1 and 7 are keyed by
        // the opposite uid, and every other type by the group id.
        if (messageChat.selected) {
            ChatMessage msg = MessageLogic.getInstance().getMessageChatFromDb(messageChat.getMsgKeyOne(),
                    messageChat.getMsgType(),
                    (messageChat.getMsgType() != 1 && messageChat.getMsgType() != 7 ?
                            messageChat.getGroupId() : messageChat.getOppositeUid()));
            if (msg != null) {
                // When a stored copy exists its body replaces the parsed one. Its code becomes 71
                // if the stored message's code is recallable and 43 if not; with no stored copy
                // the code is 43.
                messageChat.setMsgBody(msg.getMsgBody());
                boolean needCombineMsgCode = MessageLogic.getInstance().isRecallableType(msg.getMsgCode());
                if (needCombineMsgCode) {
                    messageChat.setMsgCode(71);
                } else {
                    messageChat.setMsgCode(43);

                }
            } else {
                messageChat.setMsgCode(43);
            }
        } else if (messageChat.isInbound()) {
            // Inbound text gets 55 with receipt flag 2 and 2 otherwise. Outbound text gets 54 with
            // receipt flag 2, 4 in a group or topic, and 0 in one-to-one chat.
            if (messageChat.receiptFlag == 2) {
                messageChat.setMsgCode(55);
            } else {
                messageChat.setMsgCode(2);
            }
        } else if (messageChat.receiptFlag == 2) {
            messageChat.setMsgCode(54);
        } else if (messageChat.isGroupOrTopic()) {
            messageChat.setMsgCode(4);
        } else {
            messageChat.setMsgCode(0);
        }

        // The content tag is taken from MSG_CFN_XML and is null when the parser gave no such
        // entry.
        messageChat.setContentTag((String) map.get("MSG_CFN_XML"));
    }

    /**
     * Fills in an image part: code 3 inbound, 5 outbound in a group or topic and 1 otherwise, plus
     * the picture label, the image path and optional size data. It may also start fetching the
     * image for outbound messages.
     */
    private void convertImageMessage(final ChatMessage messageChat, final Map<String, Object> map) {
        if (messageChat.isInbound()) {
            messageChat.setMsgCode(3);
        } else if (messageChat.isGroupOrTopic()) {
            messageChat.setMsgCode(5);
        } else {
            messageChat.setMsgCode(1);
        }
        // The same extra flag 2 is given to shared images in convertInfoShareMessage.
        messageChat.setExtraFlag(2);
        messageChat.setHasPic(true);
        messageChat.setDisplayMsg(getString(R.string.picture_label));
        messageChat.setMediaPath((String) map.get("MSG_IMG"));
        // Size is read only when both width and height are present. A value that is not a number
        // sets both to 0, so the message never keeps one real value and one bad value.
        if (map.containsKey("IMAGE_WIDTH") && map.containsKey("IMAGE_HEIGHT")) {
            try {
                int width = Integer.parseInt((String) map.get("IMAGE_WIDTH"));
                int height = Integer.parseInt((String) map.get("IMAGE_HEIGHT"));
                messageChat.setWidth(width);
                messageChat.setHeight(height);
            } catch (NumberFormatException e) {
                messageChat.setWidth(0);
                messageChat.setHeight(0);
            }
        }
        if (map.containsKey("MSG_OSIZE") && map.containsKey("MSG_OIMG")) {
            try {
                // The long is parsed before the source id is set, so on bad input neither field is
                // written; the catch then resets both, sequence to 0 and source to null.
                messageChat.setMessageSeq(Long.parseLong((String) map.get("MSG_OSIZE")));
                messageChat.setSourceId((String) map.get("MSG_OIMG"));
            } catch (NumberFormatException e) {
                messageChat.setMessageSeq(0);
                messageChat.setSourceId(null);
            }
        }

        // A deleted message is marked read, but the type 7 check runs after it, so a deleted type
        // 7 message still ends up unread.
        if (messageChat.isDeleted()) {
            messageChat.setReadOrNot(true);
        }
        if (messageChat.getMsgType() == 7) {
            messageChat.setReadOrNot(false);
        }

        // A fetch happens only when the parser gave no thumbnail and the message is outbound, not
        // waiting for sync, not locked, hidden or deleted. It is keyed by the group id for group
        // or topic chats and by the opposite uid otherwise.
        if (!map.containsKey("IMAGE_THUMB")) {
            if (!messageChat.isInbound() && !messageChat.isNeedsSync()
                    && !messageChat.isLocked() && !messageChat.isHidden() && !messageChat.isDeleted()) {
                ImageLoader.getInstance().loadGroupResource(5, messageChat.getMediaPath(), messageChat.isGroupOrTopic() ? messageChat.getGroupId() : messageChat.getOppositeUid());
            }
        }
        // Runs after width and height are set above, so it works from the final values, which are
        // 0 or unset when no size was parsed.
        messageChat.packMediaSize();
        LogUtil.i("ImageOpt:Receive2", "MessageChat:combineUrlAndWH:" + messageChat.getMediaPath() + " " + messageChat.getWidth() + " " + messageChat.getHeight());
    }

    /**
     * Fills in a cloud file part: code 22 inbound and 16 outbound. The body is replaced by the
     * cloud file data from the map.
     */
    private void convertCloudFileMessage(final ChatMessage messageChat, final Map<String, Object> map) {
        if (messageChat.isInbound()) {
            messageChat.setMsgCode(22);
        } else {
            messageChat.setMsgCode(16);
        }
        messageChat.setMsgBody((String) map.get("MSG_CLOUD_FILE"));
        messageChat.setDisplayMsg(getString(R.string.cloudfile_label));
    }

    /**
     * Fills in a voice part. It works out whether the clip counts as heard, stores the clip's XML
     * as the body, picks code 8, 9 or 7, and for outbound messages starts the audio download.
     */
    private void convertAudioMessage(final ChatMessage messageChat, final Map<String, Object> map) {
        AudioObject audioObject = (AudioObject) map.get("MSG_AUDIO");
        // Counts as read when the message is inbound, when its key is at or below the session's
        // last read id, or when the clip has been played. For example key 50 with last read 60 is
        // read even if never played.
        audioObject.isRead = messageChat.isInbound()
                || messageChat.getMsgKeyOne() <= MessageReadManager.getInstance().getReadMessageId(messageChat.isGroupOrTopic() ?
                messageChat.getGroupId() : messageChat.getOppositeUid(), messageChat.getMsgType()) || audioObject.isPlayed();
        // isRead is set before toXml is called, so the body is produced from the updated object.
        messageChat.setMsgBody(audioObject.toXml());
        if (messageChat.isInbound()) {
            messageChat.setMsgCode(8);
        } else if (messageChat.isGroupOrTopic()) {
            messageChat.setMsgCode(9);
        } else {
            messageChat.setMsgCode(7);
        }
        // Forwarded clips get a different label from ones recorded in this chat.
        if (audioObject.forwarded) {
            messageChat.setDisplayMsg(getString(R.string.forward_audio_label));
        } else {
            messageChat.setDisplayMsg(getString(R.string.audio_label));
        }
        messageChat.setAudioObject(audioObject);

        // Same read rules as images: deleted means read, but type 7 is forced back to unread
        // afterwards.
        if (messageChat.isDeleted()) {
            messageChat.setReadOrNot(true);
        }
        if (messageChat.getMsgType() == 7) {
            messageChat.setReadOrNot(false);
        }

        if (!messageChat.isInbound() && !messageChat.isNeedsSync()
                && !messageChat.isLocked() && !messageChat.isHidden() && !messageChat.isDeleted()) {
            // The current account's imid is passed as both id arguments of the download.
            long uid = AccountManager.getInstance().getCurrentImid();
            AudioLogic.getInstance().downloadAudio(audioObject, uid, uid, messageChat.getMsgType());
        }
    }

    /**
     * Fills in a built-in emoji part: code 18 inbound, 20 for outbound group or topic, 19
     * otherwise. The display text is the emoji's text code, and a local asset path is set when the
     * code is known.
     */
    private void convertExpressionMessage(final ChatMessage messageChat, final Map<String, Object> map) {
        if (messageChat.isInbound()) {
            messageChat.setMsgCode(18);
        } else if (messageChat.isGroupOrTopic()) {
            messageChat.setMsgCode(20);
        } else {
            messageChat.setMsgCode(19);
        }

        messageChat.setDisplayMsg(getString(R.string.face_label));
        String strMsg = (String) map.get("MSG_EXPRESSION");
        // The old table is searched first and the new table only when the old one has no match or
        // no file at that index. A text found in neither leaves the media path unset.
        List<String> oldEmojiStr = Arrays.asList(EmojiData.OLD_EMOJI_TEXTS);
        int index = oldEmojiStr.indexOf(strMsg);
        messageChat.setDisplayMsg(strMsg);
        // The file is taken from the position the text held in the matching text table, and the
        // length check stops a lookup past the end of the file table.
        if (index != -1 && EmojiData.OLD_EMOJI_FILES.length > index) {
            String tstr[] = EmojiData.OLD_EMOJI_FILES;
            List<String> ss = Arrays.asList(tstr);
            String temp = ss.get(index);
            // Asset paths are "bemoji/" followed by the file name from the table.
            messageChat.setMediaPath("bemoji/" + temp);
        } else {
            List<String> newEmojiStr = Arrays.asList(EmojiData.NEW_EMOJI_TEXTS);
            index = newEmojiStr.indexOf(strMsg);
            if (index != -1 && EmojiData.NEW_EMOJI_FILES.length > index) {
                String[] tstr = EmojiData.NEW_EMOJI_FILES;
                List<String> ss = Arrays.asList(tstr);
                String temp = ss.get(index);
                messageChat.setMediaPath("bemoji/" + temp);
            }
        }
    }

    /**
     * Fills in a downloadable expression part: code 30 inbound, 32 for outbound group or topic, 31
     * otherwise. It takes the media path and kind from a semicolon-separated value and reads the
     * optional size.
     */
    private void convertRemoteExpressionMessage(final ChatMessage messageChat, final Map<String, Object> map) {
        if (messageChat.isInbound()) {
            messageChat.setMsgCode(30);
        } else if (messageChat.isGroupOrTopic()) {
            messageChat.setMsgCode(32);
        } else {
            messageChat.setMsgCode(31);
        }

        messageChat.setDisplayMsg(getString(R.string.face_label));
        String remoteExpression = (String) map.get("MSG_REMOTE_EXPRESSION");
        // A null value becomes one empty part, which fails the three-part check below and leaves
        // path and flag unset.
        String[] param = remoteExpression != null ? remoteExpression.split(";") : new String[]{""};
        // Only exactly three parts are used. "abc;gif;x" gives path "abc.gif" and flag 6; a third
        // part equal to non_official_remote_expression, in any case, gives flag 9.
        if (param.length == 3) {
            messageChat.setMediaPath(param[0] + "." + param[1]);
            if (param[2].equalsIgnoreCase("non_official_remote_expression")) {
                messageChat.setExtraFlag(9);
            } else {
                messageChat.setExtraFlag(6);
            }
        }
        // Same all-or-nothing size parsing as images: a bad number sets both to 0.
        if (map.containsKey("IMAGE_WIDTH") && map.containsKey("IMAGE_HEIGHT")) {
            try {
                int width = Integer.parseInt((String) map.get("IMAGE_WIDTH"));
                int height = Integer.parseInt((String) map.get("IMAGE_HEIGHT"));
                messageChat.setWidth(width);
                messageChat.setHeight(height);
            } catch (NumberFormatException e) {
                messageChat.setWidth(0);
                messageChat.setHeight(0);
            }
        }
        if (messageChat.isDeleted()) {
            messageChat.setReadOrNot(true);
        }
        if (messageChat.getMsgType() == 7) {
            messageChat.setReadOrNot(false);
        }
        // Outbound messages that are not pending sync, locked, hidden or deleted are fetched.
        // Resource type 6 is used for flag 6 and type 9 for every other flag, including an unset
        // one.
        if (!messageChat.isInbound() && !messageChat.isNeedsSync()
                && !messageChat.isLocked() && !messageChat.isHidden() && !messageChat.isDeleted()) {
            ImageLoader.getInstance().loadGroupResource(messageChat.getExtraFlag() == 6 ? 6 : 9,
                    messageChat.getMediaPath(), (messageChat.isGroupOrTopic() ? messageChat.getGroupId()
                            : messageChat.getOppositeUid()));
        }

        // 设置远程表情的宽高
        messageChat.packMediaSize();
    }

    /**
     * 解析AppMessage消息体
     *
     * @param messageChat 消息体
     * @param map         Map
     */
    private void convertAppMessage(final ChatMessage messageChat, final Map<String, Object> map) throws Exception {
        // Parses the app-message payload and branches on its content type; each known type sets
        // its own message code, display text and usually the body.
        String appMsg = (String) map.get("MSG_APPMSG");
        XpMessage xpMessage = new XpMessage(appMsg);
        // Text app messages get code 54 with receipt flag 2 and 0 otherwise, whatever the
        // direction.
        if ("text".equals(xpMessage.getContentType())) {
            messageChat.setMsgBody(appMsg);
            messageChat.setDisplayMsg((String) xpMessage.getContent());
            if (messageChat.receiptFlag == 2) {
                messageChat.setMsgCode(54);
            } else {
                messageChat.setMsgCode(0);
            }
        } else if ("richmedia".equals(xpMessage.getContentType())) {
            messageChat.setMsgBody(appMsg);
            messageChat.setDisplayMsg(xpMessage.getDisplayMsg());
            messageChat.setMsgCode(26);
        } else if ("todo".equals(xpMessage.getContentType())) {
            // Code 35 is set first so it stays even if the JSON parse below fails; it becomes 74
            // for notification types or for edits made by the current user.
            messageChat.setMsgCode(35);
            try {
                JSONObject jsonTask = new JSONObject((String) xpMessage.getContent());
                OATask task = OATask.fromJson(jsonTask);
                int type = jsonTask.optInt("type");
                if (task != null) {
                    // Finished, deadline and remind events show "[operation]:title" with no
                    // editor. Every other event is prefixed with the editor's display name.
                    if (type == OperationType.AllFINISHED.getValue()
                            || type == OperationType.DEADLINE.getValue()
                            || type == OperationType.REMIND.getValue()) {
                        messageChat.setDisplayMsg("[" + OperationType.getStringValue(type) + "]:" + task.title);
                    } else {
                        String editor_name = OATask.getEditorDisplayName(jsonTask.optString("editor_name"));
                        messageChat.setDisplayMsg(editor_name + "[" + OperationType.getStringValue(type)
                                + "]:" + task.title);
                    }
                    if (OperationType.isNotificationShow(type)) {
                        messageChat.setMsgCode(74);
                    }
                    UserInfo2 user = AccountManager.getInstance().getCurrentUser();
                    // Long.MIN_VALUE is the fallback when the payload has no editor, so a missing
                    // editor field does not count as the current user.
                    long id = jsonTask.optLong("editor", Long.MIN_VALUE);
                    // 如果是自己修改的，不显示
                    if (user != null && id == user.imid) {
                        messageChat.setMsgCode(74);
                        messageChat.setNeedNotification(false);
                    }
                }
                messageChat.setMsgBody((String) xpMessage.getContent());
            } catch (Exception e) {
                LogUtil.e("MessageChatConvertor", "NotifyTask::Task msg notify has unknown exception.", e);
                messageChat.setDisplayMsg("[" + getString(R.string.conv_todo) + "]");
            }
        } else if ("email".equals(xpMessage.getContentType())) {
            LogUtil.i("MessageChatConvertor", "NotifyMail::Get Email Msg Notify.");
            // If building the email summary fails, the display text and body keep their earlier
            // values, but code 47 is still set below.
            try {
                messageChat.setDisplayMsg(EmailMsgNotify.buildDisplayMsg((String) xpMessage.getContent(), false));
                messageChat.setMsgBody((String) xpMessage.getContent());
            } catch (Exception e) {
                LogUtil.e("MessageChatConvertor", "NotifyMail::Email msg notify has "
                        + "unknown exception.", e);
            }
            messageChat.setMsgCode(47);
        } else if ("luckymoney".equals(xpMessage.getContentType())) {
            LogUtil.i("MessageChatConvertor", "NotifyLuckMoney::Get Lucky Money Msg Notify.");
            // A failed lucky-money parse is logged only; code 66 is still set and the display text
            // and body are left as they were.
            try {
                LuckyMoneyNotify note = LuckyMoneyNotify.fromJson(new JSONObject((String) xpMessage.getContent()));
                messageChat.setDisplayMsg(note.getMessage());
                messageChat.setMsgBody((String) xpMessage.getContent());
            } catch (Exception e) {
                LogUtil.e("MessageChatConvertor", "NotifyLuckMoney::LuckMoney msg notify has "
                        + "unknown exception.", e);
            }
            messageChat.setMsgCode(66);
        } else {
            // Unknown content types end the whole record's conversion, as convertMessages does not
            // catch this exception.
            throw new Exception("AppMsg消息解析失败！！！ unknown AppMsg");
        }
    }

    /**
     * Fills in a share part: code 14 inbound and 13 outbound. The display text is the share's own
     * text, or the parser's FIT_TEXT when that text is empty or the share cannot be parsed.
     */
    private void convertShareMessage(final ChatMessage messageChat, final Map<String, Object> map) {
        if (messageChat.isInbound()) {
            messageChat.setMsgCode(14);
        } else {
            messageChat.setMsgCode(13);
        }

        ShareMessage shareMessage = ShareMessage.parse((String) map.get("MSG_SHARE"));
        messageChat.setShareMessage(shareMessage);
        String title = null;
        if (shareMessage != null) {
            title = shareMessage.getDisplayText();
        }
        messageChat.setDisplayMsg(TextUtils.isEmpty(title) ? (String) map.get("FIT_TEXT") : title);
    }

    /**
     * Fills in an information share part: code 28 inbound and 27 outbound, with the same FIT_TEXT
     * fallback as convertShareMessage. Shared images are then given the image extra flag and the
     * image read rules.
     */
    private void convertInfoShareMessage(final ChatMessage messageChat, final Map<String, Object> map) {
        if (messageChat.isInbound()) {
            messageChat.setMsgCode(28);
        } else {
            messageChat.setMsgCode(27);
        }

        ShareContent shareContent = ShareContent.parseInfoShare((String) map.get("INFO_SHARE"));
        String title = null;
        if (shareContent != null) {
            title = shareContent.getDisplayText();
        }
        messageChat.setDisplayMsg(TextUtils.isEmpty(title) ? (String) map.get("FIT_TEXT") : title);
        messageChat.setShareMessage(shareContent);
        // Only shares whose content type is IMAGE get the image handling below; other shares keep
        // just the code, display text and share object.
        if (shareContent != null && shareContent.getContentType() == ContentType.IMAGE) {

            //把类型重新设置为普通图片
            LogUtil.i("ImageOpt:Receive2:Share", "ShareMessage:" + shareContent.imageUrl + " " + shareContent.imageWidth + " " + shareContent.imageHeight);
            messageChat.setExtraFlag(2);

            if (messageChat.isDeleted()) {
                messageChat.setReadOrNot(true);
            }
            if (messageChat.getMsgType() == 7) {
                messageChat.setReadOrNot(false);
            }

            if (!messageChat.isInbound() && !messageChat.isNeedsSync()
                    && !messageChat.isLocked() && !messageChat.isHidden() && !messageChat.isDeleted()) {
                ImageLoader.getInstance().loadGroupResource(5, messageChat.getMediaPath(), messageChat.isGroupOrTopic() ? messageChat.getGroupId() : messageChat.getOppositeUid());
            }
        }
    }

    private void convertTodoMessage(final ChatMessage messageChat, final Map<String, Object> map) {
        if (messageChat.isInbound()) {
            messageChat.setMsgCode(34);
        } else {
            messageChat.setMsgCode(33);
        }

        OATask task = OATask.parse((String) map.get("MSG_TODO"));
        messageChat.setDisplayMsg("[" + getString(R.string.conv_todo) + "]:" + task.title);
    }

    /**
     * Fills in a voice-conference part from a dash-separated value. Inbound uses the first field
     * and outbound the second; a third field, when present, is kept in the body after a dash. For
     * "a-b-c" inbound shows "a" and stores "a-c".
     */
    private void convertVoiceConfMessage(final ChatMessage messageChat, final Map<String, Object> map) {
        final String str = (String) map.get("MSG_VOICE_CONF_CF");
        String[] params = str.split("-");
        // Message types 6 and 2 get sub type 8; every other type gets 7.
        if (messageChat.getMsgType() == 6 || messageChat.getMsgType() == 2) {
            messageChat.setSubType(8);
        } else {
            messageChat.setSubType(7);
        }

        if (messageChat.isInbound()) {
            messageChat.setMsgCode(39);
            messageChat.setDisplayMsg(params[0]);
            messageChat.setMsgBody(params[0] + (params.length > 2 ? "-" + params[2] : ""));
        } else {
            messageChat.setMsgCode(40);
            messageChat.setDisplayMsg(params[1]);
            messageChat.setMsgBody(params[1] + (params.length > 2 ? "-" + params[2] : ""));
        }
        // Conference parts never raise a notification, whatever buildChatMessage decided.
        messageChat.setNeedNotification(false);
    }

    /**
     * Fills in a stored-file part: code 38 inbound and 37 outbound. A non-empty FIT_TEXT is shown
     * as is; otherwise the message body is parsed as a shared file.
     */
    private void convertBosMessage(final ChatMessage messageChat, final Map<String, Object> map) {
        if (messageChat.isInbound()) {
            messageChat.setMsgCode(38);
        } else {
            messageChat.setMsgCode(37);
        }
        String fitText = (String) map.get("FIT_TEXT");
        if (TextUtils.isEmpty(fitText)) {
            // The body here is still the whole raw body copied by buildChatMessage, not just this
            // part.
            FShareFile fileShare = FShareFile.parse(messageChat.getMsgBody());
            if (null != fileShare && !TextUtils.isEmpty(fileShare.fileName)) {
                // With a file name the display reads label, name and then size in parentheses;
                // without one, or if parsing fails, only the label is shown and no file object is
                // attached.
                messageChat.setDisplayMsg(getString(R.string.conv_fshare)
                        + fileShare.fileName + "(" + fileShare.getFileSizeText() + ")");

                messageChat.setFileShare(fileShare);
            } else {
                messageChat.setDisplayMsg(getString(R.string.conv_fshare));
            }
        } else {
            messageChat.setDisplayMsg(fitText);
        }
    }

    /**
     * Same handling as convertBosMessage: code 38 or 37, FIT_TEXT first, otherwise a shared file
     * parsed from the copied raw body.
     */
    private void convertFShareMessage(final ChatMessage messageChat, final Map<String, Object> map) {
        if (messageChat.isInbound()) {
            messageChat.setMsgCode(38);
        } else {
            messageChat.setMsgCode(37);
        }
        String fitText = (String) map.get("FIT_TEXT");
        if (TextUtils.isEmpty(fitText)) {
            FShareFile fileShare = FShareFile.parse(messageChat.getMsgBody());
            if (null != fileShare && !TextUtils.isEmpty(fileShare.fileName)) {
                messageChat.setDisplayMsg(getString(R.string.conv_fshare)
                        + fileShare.fileName + "(" + fileShare.getFileSizeText() + ")");
                messageChat.setFileShare(fileShare);
            } else {
                messageChat.setDisplayMsg(getString(R.string.conv_fshare));
            }
        } else {
            messageChat.setDisplayMsg(fitText);
        }
    }

    /**
     * Fills in a video part: code 46 inbound, 45 for outbound group or topic, 44 otherwise, with
     * the shared video label and extra flag 11. It reads nothing from the parsed map.
     */
    private void convertVideoMessage(final ChatMessage messageChat) {
        if (messageChat.isInbound()) {
            messageChat.setMsgCode(46);
        } else if (messageChat.isGroupOrTopic()) {
            messageChat.setMsgCode(45);
        } else {
            messageChat.setMsgCode(44);
        }
        messageChat.setDisplayMsg(ChatMessage.VIDEO_LABEL);
        messageChat.setExtraFlag(11);
    }

    /**
     * Fills in a lucky-money part. "Like" items get 65 inbound and 64 outbound; other items, and
     * unparseable ones, get 50 and 49.
     */
    private void convertLuckyMoneyMessage(final ChatMessage messageChat, final Map<String, Object> map) {
        ExtraItem extraItem = ExtraItem.parse((String) map.get("MSG_LUCKY_MONEY"));
        if (messageChat.isInbound()) {
            if (extraItem != null && extraItem.isLike()) {
                messageChat.setMsgCode(65);
            } else {
                messageChat.setMsgCode(50);
            }
        } else {
            if (extraItem != null && extraItem.isLike()) {
                messageChat.setMsgCode(64);
            } else {
                messageChat.setMsgCode(49);
            }
        }
        // A null item leaves the display text unset but is still stored on the message below.
        if (extraItem != null) {
            if (extraItem.isLike()) {
                messageChat.setDisplayMsg(getString(R.string.like_lucky_money_conv) + extraItem.message);
            } else {
                messageChat.setDisplayMsg(getString(R.string.lucky_money_conv) + extraItem.message);
            }
        }
        messageChat.setExtraItem(extraItem);
    }

    /**
     * Fills in a contact card part: code 28 inbound, 29 for outbound group or topic, 27 otherwise.
     * The display prefers the card title, then the user name.
     */
    private void convertVcardMessage(final ChatMessage messageChat, final Map<String, Object> map) {
        if (messageChat.isInbound()) {
            messageChat.setMsgCode(28);
        } else if (messageChat.isGroupOrTopic()) {
            messageChat.setMsgCode(29);
        } else {
            messageChat.setMsgCode(27);
        }

        ShareContent vCard = ShareContent.parseVcard((String) map.get("MSG_VCARD"));
        String uName = null;
        if (vCard != null) {
            if (!TextUtils.isEmpty(vCard.getTitle())) {
                uName = vCard.getTitle();
            } else {
                uName = vCard.getUserName();
            }
        }
        // With no usable name the plain card label is shown; otherwise the name is put into the
        // formatted share label.
        if (TextUtils.isEmpty(uName)) {
            messageChat.setDisplayMsg(getString(R.string.vcard_op));
        } else {
            messageChat.setDisplayMsg(String.format(getString(R.string.vcard_share_out), uName));
        }
        messageChat.setShareMessage(vCard);
    }

    /**
     * Fills in a rich-media part. It parses the payload, picks a code from the engine type and
     * direction, then picks display text through a chain of special cases ending in a generic
     * label. A null parse result is still stored but leaves code and display text untouched.
     */
    private void convertNewEngineMessage(final ChatMessage messageChat, final Map<String, Object> map) {
        String strFitText = (String) map.get("NEW_ENGINE_MSG");
        //解析messageBody
        MessageBodyBuilder builder = new MessageBodyBuilder();
        MsgEngine msgEngine = builder.parse(strFitText);
        messageChat.setTextParsed(msgEngine);
        if (msgEngine != null) {
            String strType = msgEngine.getType();
            String strDisplayMsg = null;
            // Engine types not listed in these branches, location among them, get no code here.
            // Location is handled below, and any other type keeps the code it already had.
            if (messageChat.isInbound()) {
                if ("hi-rm".equals(msgEngine.getType())) {
                    messageChat.setMsgCode(61);
                } else if ("hi-rm-2".equals(msgEngine.getType())) {
                    messageChat.setMsgCode(70);
                    ContainerMessageBody body = (ContainerMessageBody) msgEngine;
                    if (body.getItem() != null && body.getItem() instanceof ContentItem) {
                        ContentItem contentItem = (ContentItem) body.getItem();
                        // A container whose content item name contains the topic marker is shown
                        // as "[name]" plus a label. Inbound uses the _out label and outbound the
                        // _in one, the same pairing as the fallback below.
                        if (contentItem.getName().contains("话题")) {
                            strDisplayMsg = "[" + contentItem.getName() + "]"
                                    + getString(R.string.group_app_in_conversation_out);
                        }
                    }

                } else if ("hi-rm-3".equals(msgEngine.getType())) {
                    messageChat.setMsgCode(76);
                } else if ("linear".equals(msgEngine.getType())) {
                    messageChat.setMsgCode(59);
                } else if ("file".equals(msgEngine.getType())) {
                    messageChat.setMsgCode(63);
                } else if ("voice".equals(msgEngine.getType())) {
                    messageChat.setMsgCode(68);
                }


            } else {
                //outbound
                if ("hi-rm".equals(msgEngine.getType())) {
                    messageChat.setMsgCode(60);
                } else if ("hi-rm-2".equals(msgEngine.getType())) {
                    messageChat.setMsgCode(69);
                    ContainerMessageBody body = (ContainerMessageBody) msgEngine;
                    if (body.getItem() != null && body.getItem() instanceof ContentItem) {
                        ContentItem contentItem = (ContentItem) body.getItem();
                        if (contentItem.getName().contains("话题")) {
                            strDisplayMsg = "[" + contentItem.getName() + "]"
                                    + getString(R.string.group_app_in_conversation_in);
                        }
                    }

                } else if ("hi-rm-3".equals(msgEngine.getType())) {
                    messageChat.setMsgCode(75);
                } else if ("linear".equals(msgEngine.getType())) {
                    messageChat.setMsgCode(58);
                } else if ("file".equals(msgEngine.getType())) {
                    messageChat.setMsgCode(62);
                } else if ("voice".equals(msgEngine.getType())) {
                    messageChat.setMsgCode(67);
                }
            }

            //位置分享消息
            if ("location".equals(msgEngine.getType())) {
                messageChat.setMsgCode((messageChat.isInbound() ? 72 : 73));
                strDisplayMsg = getString(R.string.location_display_msg);
            }
            //特定富媒体的处理
            else if ("hi-rm".equals(strType)) {
                if (msgEngine.getActionsBar() != null && msgEngine.getActionsBar().getItem() instanceof FuncInfoItem) {
                    FuncInfoItem info = (FuncInfoItem) msgEngine.getActionsBar().getItem();

                    if (info.getTypeId() == 2) {
                        strDisplayMsg = "[" + getString(R.string.merged_msg_chat_history) + "]";
                    } else if (info.getTypeId() == 3) {
                        strDisplayMsg = getString(R.string.msg_reply_todo);
                    }

                }
            } else if ("hi-rm-2".equals(strType)) {
                // For hi-rm-2 the item is either a content item, handled above, or a function
                // item, so the topic text and the notes label never apply to the same message.
                ContainerMessageBody engine = (ContainerMessageBody) msgEngine;
                if (engine.getItem() != null && engine.getItem() instanceof FuncInfoItem) {
                    FuncInfoItem info = (FuncInfoItem) engine.getItem();
                    if (info.getTypeId() == 1) {
                        strDisplayMsg = "[" + getString(R.string.notes) + "]";
                    }
                }
            } else if ("hi-rm-3".equals(strType)) {
                // hi-rm-3 messages whose title is a function item with type id 4 are shown with
                // the Skype share label.
                RichMediaMsgEngine3 engine = (RichMediaMsgEngine3) msgEngine;
                // 展示文案需要处理typeId=4 skype分享，需要展示"Skype分享"作为消息摘要内容
                if (engine.getTitle() != null && engine.getTitle() instanceof FuncInfoItem) {
                    FuncInfoItem info = (FuncInfoItem) engine.getTitle();
                    if (info.getTypeId() == 4) {
                        strDisplayMsg = getString(R.string.chat_link_skype_text);
                    }
                }
            }


            // When no special case produced text, the generic label for the direction is used, or
            // the engine's extra info when that is not null.
            if (TextUtils.isEmpty(strDisplayMsg)) {
                //正常消息展示文案
                strDisplayMsg = messageChat.isInbound() ? getString(R.string.group_app_in_conversation_out) : getString(R.string.group_app_in_conversation_in);
                if (msgEngine.getExtraInfo() != null) {
                    strDisplayMsg = msgEngine.getExtraInfo();
                }
            }
            messageChat.setDisplayMsg(strDisplayMsg);
        }

    }

    /**
     * Fills in a risk part with code 23 and sub type 70, and takes its content key from a
     * dash-separated value: the second field for inbound, the first for outbound. Returns false
     * when that field is blank, and convertMessages then drops the part.
     */
    private boolean convertRiskMessage(final ChatMessage messageChat, final Map<String, Object> map) {
        messageChat.setMsgCode(23);
        messageChat.setSubType(70);
        String strContentKey = (String) map.get("MSG_RISK");
        // The -1 limit keeps trailing empty fields, so "abc-" splits into "abc" and "". Inbound
        // then finds a blank second field and returns false, while outbound keeps "abc".
        String[] param = strContentKey.split("-", -1);
        if (messageChat.isInbound()) {
            if (!TextUtils.isEmpty(param[1].trim())) {
                messageChat.setContentKey(param[1].trim());
            } else {
                return false;
            }
        } else {
            if (!TextUtils.isEmpty(param[0].trim())) {
                messageChat.setContentKey(param[0].trim());
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * The locale the cached labels were loaded for; getString compares it with the app locale
     * before every lookup.
     */
    private Locale locale;
    /**
     * Each label field below is filled lazily by getString and reset to null on a locale change;
     * null means not loaded yet.
     */
    private String cloudFileLabel;
    private String fileShareLabel;
    private String imageLabel;
    private String audioLabel;
    private String forwardAudioLabel;
    private String faceLabel;
    private String todoLabel;
    private String luckyMoneyLabel;
    private String likeLuckyMoneyLabel;
    private String vcardLabel;
    private String vcardShareLabel;
    private String skypeLabel;
    private String mergedChatHistoryLabel;
    private String locationLabel;
    private String groupAppInLabel;
    private String groupAppOutLabel;
    private String notesLabel;

}
