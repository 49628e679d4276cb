package com.baidu.hi.logic;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.util.SparseArray;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.SelectActivity;
import com.baidu.hi.bean.command.ChatInformationCommand;
import com.baidu.hi.bean.command.MsgRequestCommand;
import com.baidu.hi.bean.command.TmsgRequestCommand;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.message.MessageSenderManager;
import com.baidu.hi.common.message2.BaseMessage;
import com.baidu.hi.common.message2.FileMessage;
import com.baidu.hi.common.message2.ImageMessage2;
import com.baidu.hi.common.message2.ShareMessageItem;
import com.baidu.hi.common.message2.TextMessage2;
import com.baidu.hi.common.message2.VideoMessage;
import com.baidu.hi.db.BaseDBUtil;
import com.baidu.hi.db.GroupMessageDBUtil;
import com.baidu.hi.db.MessageDBUtil;
import com.baidu.hi.db.TopicMessageDBUtil;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.Photo;
import com.baidu.hi.entity.SelectParameters;
import com.baidu.hi.entity.ShareContent;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.entity.VideoEntity;
import com.baidu.hi.menu.MessageMenuBuilder;
import com.baidu.hi.net.NetworkManager;
import com.baidu.hi.net.RetryControl;
import com.baidu.hi.share.SelectCallback;
import com.baidu.hi.utils.ClipboardUtil;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.IntentUtil;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.utils.UIEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The chat being shown, and the passage of stored messages (ChatMessage) to the rows the chat
 * screens show (ChatInformation). Chat types: 1 single, 2 group, 6 topic, 7 public account.
 */
public class ChatManager {

    /**
     * The longest text message, in characters.
     */
    public static final int MAX_TEXT_LENGTH = 2000;

    private static final ChatManager instance = new ChatManager();

    private volatile long currentChatId;
    private volatile int currentChatType;
    private volatile long locateTargetKey;
    /** Messages held back while the server asks for a verify code; sent again once it is entered. */
    private final LinkedBlockingQueue<ChatInformation> downloadVoiceQueue = new LinkedBlockingQueue<>();

    public static ChatManager getInstance() {
        return instance;
    }

    /**
     * Called by the chat screen when it shows a chat, and with (0, 0) when it closes.
     */
    public void setCurrentChat(long chatId, int chatType) {
        currentChatId = chatId;
        currentChatType = chatType;
    }

    /**
     * The chat screen located a message (msgKeyOne; 0: none), e.g. the first unread one it was
     * opened at.
     */
    public void setLocateTarget(long msgKeyOne) {
        locateTargetKey = msgKeyOne;
    }

    /** Whether the message is the one the chat screen located. */
    public boolean isLocateTarget(ChatInformation info) {
        return info != null && locateTargetKey != 0 && info.getMsgKeyOne() == locateTargetKey;
    }

    public long getCurrentChatId() {
        return currentChatId;
    }

    public int getCurrentChatType() {
        return currentChatType;
    }

    /**
     * Whether the chat is the one on screen, which then shows the change itself.
     */
    public boolean isNotified(long chatId, int chatType) {
        return chatId == currentChatId && chatType == currentChatType;
    }

    public boolean isTextTooLong(String text) {
        return text != null && text.length() > MAX_TEXT_LENGTH;
    }

    /**
     * Stores a new message in its chat's table (group, topic or single by its type) and returns
     * its local id, -1 on failure.
     */
    @SuppressWarnings("unchecked")
    public long insertMessage(ChatMessage message) {
        switch (message.getMsgType()) {
            case 2:
                return GroupMessageDBUtil.getInstance().insertReturningId(message);
            case 6:
                return TopicMessageDBUtil.getInstance().insertReturningId(message);
            default:
                return MessageDBUtil.forCurrentUser().insertReturningId(message);
        }
    }

    /**
     * Stores a group message; refreshConversation: the conversation list shows it at once.
     */
    public long insertGroupMessage(ChatMessage message, boolean refreshConversation) {
        long id = GroupMessageDBUtil.getInstance().insertReturningId(message);
        if (id > 0 && refreshConversation) {
            ConversationLogic.getInstance().refreshConversation(null);
        }
        return id;
    }

    /**
     * Stores a topic message; refreshConversation: the conversation list shows it at once.
     */
    public long insertTopicMessage(ChatMessage message, boolean refreshConversation) {
        long id = TopicMessageDBUtil.getInstance().insertReturningId(message);
        if (id > 0 && refreshConversation) {
            ConversationLogic.getInstance().refreshConversation(null);
        }
        return id;
    }

    public LinkedBlockingQueue<ChatInformation> getDownloadVoiceQueue() {
        return downloadVoiceQueue;
    }

    /**
     * Stores a video message's changed video (serialize() form) in its body, as &lt;video/&gt;.
     */
    public static void updateVideoMessage(int msgType, long msgId, String videoJson) {
        VideoEntity video = VideoEntity.deserialize(videoJson);
        if (video == null) {
            return;
        }
        switch (msgType) {
            case 2:
                GroupMessageDBUtil.getInstance().updateColumn(msgId, "msg_body", video.toXml());
                break;
            case 6:
                TopicMessageDBUtil.getInstance().updateColumn(msgId, "msg_body", video.toXml());
                break;
            default:
                MessageDBUtil.forCurrentUser().updateColumn(msgId, "msg_body", video.toXml());
                break;
        }
    }

    public static ChatInformation createSingleChatInformation(long senderId, long msgId, ChatMessage message) {
        ChatInformation info = fill(senderId, msgId, message);
        info.setMsgType(message.getMsgType() == 7 ? 7 : 1);
        info.setOppositeUid(message.getOppositeUid());
        info.toId = message.getOppositeUid();
        return info;
    }

    public static ChatInformation createGroupChatInformation(long senderId, long msgId, ChatMessage message) {
        ChatInformation info = fill(senderId, msgId, message);
        info.setMsgType(2);
        info.setOppositeUid(senderId);
        info.setOppositeOwner(message.getGroupId());
        info.toId = message.getGroupId();
        return info;
    }

    public static ChatInformation createTopicChatInformation(long senderId, long msgId, ChatMessage message) {
        ChatInformation info = fill(senderId, msgId, message);
        info.setMsgType(6);
        info.setOppositeUid(senderId);
        info.setOppositeOwner(message.getGroupId());
        info.toId = message.getGroupId();
        return info;
    }

    /**
     * The fields every chat type shares. The create methods add the chat (toId: the peer or the
     * group), as the recall, delete and ack commands name it.
     */
    private static ChatInformation fill(long senderId, long msgId, ChatMessage message) {
        ChatInformation info = new ChatInformation();
        info.from = senderId;
        info.setMsgId(msgId);
        info.setMsgBody(message.getMsgBody());
        info.setMsgInOut(message.isInbound());
        info.setSentStatus(message.getSentStatus());
        info.setMsgKeyOne(message.getMsgKeyOne());
        info.setBaseMsgId(message.getBaseMessageId());
        info.setServerMsgId(message.getMessageId());
        info.setSubId(message.getSubId());
        info.setSubType(message.getSubType());
        info.setCutCount(message.getCutCount());
        info.setAccount(message.getAccount());
        info.setDisplayName(message.getDisplayName());
        info.setDisplayMsg(message.getDisplayMsg());
        info.setDisplayMsgType(message.getMsgCode());
        info.setDisplayImageType(message.getExtraFlag());
        info.setMsgCtime(message.getTimeString());
        info.setDisplayTime(message.getFormattedTime());
        if (message.getWidth() == 0 && message.getHeight() == 0) {
            // A stored message keeps its picture's size in its path ("md5;w;h", packMediaSize): read back, the path kept.
            String stored = message.getMediaPath();
            message.unpackMediaSize();
            message.setMediaPath(stored);
        }
        info.setThumbnailUrl(message.getMediaPath());
        info.setLocalPath(message.getSourceId());
        info.setReceiveTime(message.getMessageSeq());
        info.setChatSubType(message.getHeight());
        info.setChatScene(message.getWidth());
        info.setHidden(message.isHidden());
        info.setMediaMessage(message.getExtraItem());
        info.setShareMessage(message.getShareMessage());
        info.setOaTask(message.getTask());
        info.setFileShare(message.getFileShare());
        return info;
    }

    /**
     * The row of a stored message, made by the factory of its chat type.
     *
     * @param withNames fill in the sender's name from the contacts when the message has none
     */
    public ChatInformation toChatInformation(ChatMessage message, boolean withNames) {
        // inbound (in_out) marks the user's own message; others come from the opposite uid.
        long sender = message.isInbound() ? com.baidu.hi.common.AccountManager.getInstance().getCurrentImid()
                : message.getOppositeUid();
        ChatInformation info;
        switch (message.getMsgType()) {
            case 2:
                info = createGroupChatInformation(sender, message.getMsgId(), message);
                break;
            case 6:
                info = createTopicChatInformation(sender, message.getMsgId(), message);
                break;
            default:
                info = createSingleChatInformation(sender, message.getMsgId(), message);
                break;
        }
        if (withNames && (info.getDisplayName() == null || info.getDisplayName().isEmpty())) {
            Contact2 contact = ContactManager3.getInstance().getContact(sender);
            if (contact != null) {
                info.setDisplayName(contact.getDisplayName());
            }
        }
        return info;
    }

    /**
     * @param descending the messages come newest first; the rows are returned oldest first
     */
    public List<ChatInformation> toChatInformationList(List<ChatMessage> messages, boolean descending,
                                                       boolean withNames) {
        List<ChatInformation> rows = new ArrayList<>();
        for (int i = 0; i < messages.size(); i++) {
            ChatMessage message = messages.get(descending ? messages.size() - 1 - i : i);
            rows.add(toChatInformation(message, withNames));
        }
        return rows;
    }

    private static <T extends BaseMessage> T address(T message, long chatId, int chatType) {
        message.setSenderId(AccountManager.getInstance().getCurrentImid());
        message.setReceiverId(chatId);
        message.setChatType(chatType);
        return message;
    }

    public BaseMessage createTextMessage(long chatId, int chatType, String text) {
        TextMessage2 message = address(new TextMessage2(), chatId, chatType);
        message.setMessage(text);
        return message;
    }

    /**
     * An image message per shared image; an image's note follows it as a text message.
     */
    public List<BaseMessage> createImageMessages(List<ShareMessage> images, long chatId, int chatType) {
        List<BaseMessage> messages = new ArrayList<>();
        for (ShareMessage image : images) {
            ImageMessage2 message = address(new ImageMessage2(), chatId, chatType);
            message.setNeedWaitingFileTransfer(true);
            message.setNeedCompress(true);
            message.setSourcePath(image.imagePath);
            messages.add(message);
            addNote(messages, image.note, chatId, chatType);
        }
        return messages;
    }

    /**
     * A file message per path, then note as a text message when there is one.
     */
    public List<BaseMessage> createFileMessages(List<String> paths, long chatId, int chatType, String note) {
        List<BaseMessage> messages = new ArrayList<>();
        for (String path : paths) {
            FileMessage message = address(new FileMessage(), chatId, chatType);
            message.setNeedWaitingFileTransfer(true);
            message.setFilePath(path);
            messages.add(message);
        }
        addNote(messages, note, chatId, chatType);
        return messages;
    }

    public List<BaseMessage> createShareMessages(ShareMessage share, int chatType, long chatId) {
        List<BaseMessage> messages = new ArrayList<>();
        ShareMessageItem message = address(new ShareMessageItem(), chatId, chatType);
        message.setShareMessage(share);
        messages.add(message);
        addNote(messages, share.note, chatId, chatType);
        return messages;
    }

    public BaseMessage createVCardMessage(ShareContent card, int chatType, long chatId) {
        ShareMessageItem message = address(new ShareMessageItem(), chatId, chatType);
        message.setShareMessage(card);
        return message;
    }

    private void addNote(List<BaseMessage> messages, String note, long chatId, int chatType) {
        if (note != null && !note.isEmpty()) {
            messages.add(createTextMessage(chatId, chatType, note));
        }
    }

    public void sendText(long chatId, int chatType, String text) {
        MessageSenderManager.getInstance().sendMessage(createTextMessage(chatId, chatType, text));
    }

    public void sendImages(List<ShareMessage> images, long chatId, int chatType) {
        MessageSenderManager.getInstance().sendMessages(createImageMessages(images, chatId, chatType));
    }

    public void sendFiles(List<String> paths, long chatId, int chatType, String note) {
        MessageSenderManager.getInstance().sendMessages(createFileMessages(paths, chatId, chatType, note));
    }

    public void sendFiles(List<String> paths, long chatId, int chatType) {
        sendFiles(paths, chatId, chatType, null);
    }

    public void sendShareMessage(ShareMessage share, int chatType, long chatId) {
        MessageSenderManager.getInstance().sendMessages(createShareMessages(share, chatType, chatId));
    }

    public void sendVCard(ShareContent card, int chatType, long chatId) {
        MessageSenderManager.getInstance().sendMessages(createShareMessages(card, chatType, chatId));
    }

    /**
     * Sends a message row to chat to: a temporary-session message (tmsg) to a single chat that is
     * not among the friends when useTmsg is set, a plain message otherwise.
     */
    public void sendMessage(long from, ChatInformation info, long to, int chatType, boolean useTmsg,
                            RetryControl.SendListener listener) {
        info.toId = to;
        ChatInformationCommand command = useTmsg && chatType == 1
                ? new TmsgRequestCommand(String.valueOf(from), info)
                : new MsgRequestCommand(String.valueOf(from), info);
        NetworkManager.getInstance().getSender().send(command, listener);
    }

    /**
     * Sends a message to a public account (chat type 7), kept in the cloud.
     */
    public void sendSimpleMessage(long from, ChatInformation info, long to) {
        info.toId = to;
        MsgRequestCommand command = new MsgRequestCommand(String.valueOf(from), info);
        command.markCloudMsg();
        NetworkManager.getInstance().getSender().send(command, null);
    }

    /**
     * Sets and stores a message's send status: 1 sent (with the server's key), 5 sending, 6 failed.
     */
    public void updateSentStatus(ChatInformation info, int status) {
        info.setSentStatus(status);
        if (status == 1) {
            // Sent: the row takes the server's key (s_basemsgid), by which recalls, deletes and
            // syncs name the message.
            ContentValues values = new ContentValues();
            values.put("sent_status", 1);
            values.put("msg_key_one", info.getMsgKeyOne());
            BaseDBUtil<ChatMessage> table = info.getMsgType() == 2 ? GroupMessageDBUtil.getInstance()
                    : info.getMsgType() == 6 ? TopicMessageDBUtil.getInstance() : MessageDBUtil.forCurrentUser();
            table.updateByColumn(values, "_id", info.getMsgId());
            return;
        }
        switch (info.getMsgType()) {
            case 2:
                GroupMessageDBUtil.getInstance().updateSentStatus(info.getMsgId(), status);
                break;
            case 6:
                TopicMessageDBUtil.getInstance().updateSentStatus(info.getMsgId(), status);
                break;
            default:
                MessageDBUtil.forCurrentUser().updateSentStatus(info.getMsgId(), status);
                break;
        }
    }

    /**
     * Writes a changed message back to its chat's table.
     */
    public boolean updateMessage(ChatMessage message) {
        switch (message.getMsgType()) {
            case 2:
                return GroupMessageDBUtil.getInstance().updateWithId(message, message.getMsgId());
            case 6:
                return TopicMessageDBUtil.getInstance().updateWithId(message, message.getMsgId());
            default:
                return MessageDBUtil.forCurrentUser().updateWithId(message, message.getMsgId());
        }
    }

    /**
     * The row of a stored message, null when its chat's table does not hold it.
     */
    public ChatInformation getChatInformation(long msgId, int chatType) {
        ChatMessage message;
        switch (chatType) {
            case 2:
                message = GroupMessageDBUtil.getInstance().get(msgId);
                break;
            case 6:
                message = TopicMessageDBUtil.getInstance().get(msgId);
                break;
            default:
                message = MessageDBUtil.forCurrentUser().get(msgId);
                break;
        }
        return message != null ? toChatInformation(message, false) : null;
    }

    /**
     * Stores a tip row (msgCode 23, subType tipType) in the single chat with oppositeUid, e.g. 18:
     * the message was refused because the other side removed the user from the friends.
     */
    public long insertTipMessage(long oppositeUid, int msgType, int tipType, long msgKeyOne) {
        String text = tipType == 18 ? HiApplication.context.getString(R.string.chat_friend_removed) : null;
        ChatMessage tip = ChatMessage.makeMessage(AccountManager.getInstance().getCurrentImid(), 0L, oppositeUid,
                msgKeyOne, null, text, text, msgType, tipType, 23, 0, false);
        return insertMessage(tip);
    }

    /**
     * Opens the chat at a message (the chat's msgId2 and message key), over the screens of that
     * chat already open, and closes the calling screen.
     */
    public void locateMessage(Activity activity, long chatId, int chatType, long msgId2, String msgKey) {
        Intent intent = new Intent().setClassName(activity, "com.baidu.hi.activities.Chat");
        intent.putExtra("chatUserImid", chatId);
        intent.putExtra("chat_intent_type", chatType);
        intent.putExtra("locate_msg_id2", msgId2);
        intent.putExtra("locate_msg_key", msgKey);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    /** Sends picked photos and videos to the chat on screen; photos keep their full-image choice. */
    public void sendPhotos(Photo[] photos) {
        List<BaseMessage> images = new ArrayList<>();
        List<String> videos = new ArrayList<>();
        for (Photo photo : photos) {
            if (photo.isVideo) {
                videos.add(photo.path);
                continue;
            }
            ImageMessage2 message = address(new ImageMessage2(), currentChatId, currentChatType);
            message.setNeedWaitingFileTransfer(true);
            message.setNeedCompress(true);
            message.setSourcePath(photo.path);
            message.setFullImage(photo.isFullImage);
            images.add(message);
        }
        if (!images.isEmpty()) {
            MessageSenderManager.getInstance().sendMessages(images);
        }
        if (!videos.isEmpty()) {
            sendVideos(videos, currentChatId, currentChatType);
        }
    }

    /** Posts the photos' total file size, as a label, to UIEvent 12398 (the full-image option). */
    public void updatePhotoSizes(final Photo[] photos) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                long total = 0;
                for (Photo photo : photos) {
                    total += FileUtil.getFileSize(photo.path);
                }
                UIEvent.getInstance().sendObjectEvent(12398, FileUtil.formatFileSize(total));
            }
        });
    }

    /** Sends a video to the chat on screen. */
    public void sendVideo(String path) {
        sendVideos(Collections.singletonList(path), currentChatId, currentChatType);
    }

    /**
     * Sends a video message per file; the sender stores it and holds it until its upload cluster
     * (prepare, copy for sending, send, upload) has put the video up.
     */
    public void sendVideos(List<String> paths, long chatId, int chatType) {
        long me = AccountManager.getInstance().getCurrentImid();
        for (String path : paths) {
            VideoEntity video = new VideoEntity();
            video.localPath = path;
            video.fileName = FileUtil.getFileName(path);
            video.extension = FileUtil.getExtension(path);
            video.videoSize = new File(path).length();
            VideoMessage message = new VideoMessage();
            message.setNeedWaitingFileTransfer(true);
            message.setVideoEntity(video);
            message.setSenderId(me);
            message.setReceiverId(chatId);
            message.setChatType(chatType);
            MessageSenderManager.getInstance().sendMessage(message);
        }
    }

    /**
     * The quoted text of a reply: the copied part when the user copied one, else the whole
     * message as plain text; on one line unless multiLine.
     */
    public String buildReplyText(Context context, ChatInformation replied, boolean multiLine, String copyText) {
        String text = copyText != null && !copyText.isEmpty() ? copyText : replied.getPlainText();
        if (text == null || text.isEmpty()) {
            text = replied.getDisplayMsg() == null ? "" : replied.getDisplayMsg();
        }
        return multiLine ? text : ClipboardUtil.formatReplyText(text);
    }

    /**
     * Who wrote the replied message, with the message's time when withTime.
     */
    public String buildReplySummary(Context context, ChatInformation replied, boolean withTime) {
        String name = replied.getDisplayName();
        // My own rows carry " " as their name: the reply names me.
        if (replied.isMsgInOut() && (name == null || name.trim().isEmpty())) {
            name = AccountManager.getInstance().getCurrentDisplayName();
        }
        if (name == null || name.isEmpty()) {
            Contact2 contact = ContactManager3.getInstance().getContact(replied.from);
            name = contact != null ? contact.getDisplayName() : String.valueOf(replied.from);
        }
        if (withTime && replied.getDisplayTime() != null) {
            name = name + " " + replied.getDisplayTime();
        }
        return ClipboardUtil.formatSendText(name);
    }

    /**
     * The items every message menu ends with: to-do when withTodo, then recall (the user's own
     * sent messages), delete (public account messages and the user's own) and more, for all but
     * special messages.
     */
    public MessageMenuBuilder appendMenuItems(Context context, ChatInformation info, MessageMenuBuilder builder,
                                              boolean withTodo) {
        if (withTodo) {
            builder.addTodo();
        }
        if (info.isNotSpecialMsg()) {
            if (info.isRecallable()) {
                builder.addRecall();
            }
            if (info.isType7() || info.isSendable()) {
                builder.addDelete();
            }
            builder.addMore();
        }
        return builder;
    }

    /** The menu of a whole text message: translate when withTranslate, to-do and the common items. */
    public MessageMenuBuilder buildMenu(Context context, ChatInformation info, MessageMenuBuilder builder,
                                        boolean withTranslate) {
        if (withTranslate) {
            builder.addTranslate();
        }
        return appendMenuItems(context, info, builder, true);
    }

    /** The menu of a text selection: copy it, forward it, or select the whole text. */
    public MessageMenuBuilder buildSelectionMenu(Context context) {
        return new MessageMenuBuilder(context).addCopy().addForwardAlt().addSelectAll();
    }

    /**
     * Lets the user pick where to forward the messages, then sends them there: as new text
     * messages when forwardText, else each message as it is.
     *
     * @param multiTarget several targets may be picked, else one
     * @param showAll     every kind of target (image and file forwards), else the chats only
     */
    public void forwardMessages(SelectActivity activity, final List<ChatInformation> messages,
                                final boolean forwardText, boolean multiTarget, boolean showAll) {
        SelectParameters params = new SelectParameters();
        params.setMode(0);
        // The picker lists the single and group chats and hands the picked ones back when its OK
        // button is pressed.
        params.includeContacts = true;
        params.includeGroups = true;
        params.choiceType = 1;
        params.setSelectSource(showAll ? 79 : 15);
        if (!multiTarget) {
            params.setChoiceType(1);
        }
        activity.setSelectCallback(new SelectCallback<Long>() {
            @Override
            public void onSelectFinish(Activity[] activities, SparseArray<List<Long>> selected) {
                long me = AccountManager.getInstance().getCurrentImid();
                for (int i = 0; selected != null && i < selected.size(); i++) {
                    int chatType = selected.keyAt(i);
                    for (long chatId : selected.valueAt(i)) {
                        for (ChatInformation message : messages) {
                            if (forwardText) {
                                sendText(chatId, chatType, message.getPlainText());
                            } else {
                                sendMessage(me, message, chatId, chatType, false, null);
                            }
                        }
                    }
                }
                for (int i = activities.length - 1; i >= 0; i--) {
                    activities[i].finish();
                }
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
            }
        });
        IntentUtil.startSelect(activity, params, null);
    }
}
