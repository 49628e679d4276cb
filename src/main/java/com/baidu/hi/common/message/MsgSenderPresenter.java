/*
 * Turns chat input and failed chat records into typed outgoing message objects and hands them to
 * the shared MessageSender. Each object is stamped with the logged-in user's id as sender and with
 * the bound chat's id and type. The presenter is also the sender's listener. It drops callbacks
 * whose receiver or chat type differ from the current chat and forwards the rest to
 * ChatUiCallback; inserts and status changes are posted to the UI thread. Call setChat before
 * attach, because attach binds the sender to whatever chatId and chatType hold at that moment;
 * detach undoes both registrations.
 */
package com.baidu.hi.common.message;

import android.app.Activity;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.audio.AudioObject;
import com.baidu.hi.bean.response.VerifyResponse;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.message2.AudioMessage;
import com.baidu.hi.common.message2.BaseMessage;
import com.baidu.hi.common.message2.FileMessage;
import com.baidu.hi.common.message2.ImageMessage;
import com.baidu.hi.common.message2.ImageMessage2;
import com.baidu.hi.common.message2.LocationMessage;
import com.baidu.hi.common.message2.NoteMessage;
import com.baidu.hi.common.message2.PictureMessage;
import com.baidu.hi.common.message2.ReplyMessage;
import com.baidu.hi.common.message2.ShareMessageItem;
import com.baidu.hi.common.message2.SkypeCardMessage;
import com.baidu.hi.common.message2.TaskMessage;
import com.baidu.hi.common.message2.TextMessage;
import com.baidu.hi.common.message2.TextMessage2;
import com.baidu.hi.common.message2.TodoMessage;
import com.baidu.hi.common.message2.UnknownMessage;
import com.baidu.hi.common.message2.VideoMessage;
import com.baidu.hi.entity.ChatImageEntity;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.entity.LocationEntity;
import com.baidu.hi.entity.Photo;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.entity.ShareNoteEntity;
import com.baidu.hi.entity.ShareTodoEntity;
import com.baidu.hi.entity.SkypeCardEntity;
import com.baidu.hi.entity.VideoEntity;
import com.baidu.hi.location.LocationSearchResult;
import com.baidu.hi.location.LocationSearcher;
import com.baidu.hi.location.map.MapImageManager;
import com.baidu.hi.share.ContentType;
import com.baidu.hi.task.models.OATask;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天对话-发消息
 */
public class MsgSenderPresenter implements MsgSenderContract, MsgSenderListener {
    /**
     * UI side of the chat screen: receives inserted items, status updates, thumbnails and
     * progress, and supplies the Activity used both to post work to the UI thread and to build
     * reply messages.
     */
    final ChatUiCallback view;

    /**
     * Process-wide sender from MessageSenderManager; attach binds it to this chat and makes this
     * presenter its listener, detach unbinds it.
     */
    final MessageSender messageSender;

    // 当前登录用户IMID
    final long senderImid;

    // 接收者ID
    long chatId;
    // 聊天类型
    int chatType;

    /**
     * Stays 0 until setChat runs, so callbacks that arrive earlier are matched against chat 0.
     */
    @Override
    public long getChatId() {
        return this.chatId;
    }

    @Override
    public int getChatType() {
        return this.chatType;
    }

    /**
     * The sender id is read once here, so a logged-in user is required at construction and later
     * account changes are not picked up by this instance.
     */
    public MsgSenderPresenter(final ChatUiCallback view) {
        this.view = view;
        senderImid = AccountManager.getInstance().getCurrentUser().imid;
        messageSender = MessageSenderManager.getInstance();
    }

    /**
     * 初始化.
     */
    public void attach() {
        // Must come after setChat: bindChat takes the current chatId and chatType, and if setChat
        // has not run it binds chat 0 of type 0.
        HiApplication.getEventBus().register(this);
        messageSender.bindChat(chatId, chatType);
        messageSender.setListener(this);
    }

    /**
     * Reverses attach; callbacks for this chat stop reaching the view after unbind.
     */
    public void detach() {
        HiApplication.getEventBus().unregister(this);
        messageSender.unbind();
    }

    /**
     * Changes both the ids stamped on new messages and the filter used by the listener callbacks,
     * but does not rebind the sender; call attach again after changing chats.
     */
    public void setChat(long chatId, int chatType) {
        this.chatId = chatId;
        this.chatType = chatType;
    }

    /**
     * Rebuilds a message object of the right class for a failed record and passes it to
     * resendMessage along with the original ChatInformation. A null record or an unsupported
     * display type is logged and dropped. A subtype mismatch for location-like cards, or a missing
     * audio object, returns with no log and no resend.
     */
    public void sendFailMessage(ChatInformation chatInformation) {
        if (chatInformation == null) {
            LogUtil.e("MsgSenderPresenterImpl", "sendFailMessage arguments is null.");
            return;
        }
        LogUtil.d("MsgSenderPresenterImpl", "sendFailMessage: " + chatInformation.toString());
        // The display type chooses the message class; several types also decide whether the resend
        // must wait for a file transfer before going out.
        int messageType = chatInformation.getDisplayMsgType();
        final BaseMessage baseMessage;
        switch (messageType) {
            case 34:
                baseMessage = new TodoMessage();
                baseMessage.setNeedWaitingFileTransfer(true);
                break;
            case 36:
                baseMessage = new ReplyMessage();
                break;
            case 3:
                // For image records, four ChatInformation fields carry image data: the local path
                // becomes the extra-large md5, the receive time its size, the preview url the
                // message body, and the at-contents the source path.
                String imagePath = chatInformation.getLocalPath();
                long imageSize = chatInformation.getReceiveTime();
                String baseimageMd5 = chatInformation.getPreviewUrl();
                String description = chatInformation.getAtContents();

                final ImageMessage2 imageMessage2 = new ImageMessage2();
                baseMessage = imageMessage2;
                // Compression is redone only when a source path is present and differs, ignoring
                // case, from the body. For example, a source of "/sdcard/a.jpg" with body "f00"
                // recompresses from the file. An empty source, or one equal to the body, reuses
                // the uploaded body uncompressed.
                if (!TextUtils.isEmpty(description) && !description.equalsIgnoreCase(baseimageMd5)) {
                    imageMessage2.setNeedCompress(true);
                    imageMessage2.setSourcePath(description);
                    imageMessage2.setMsgBody(baseimageMd5);
                } else {
                    imageMessage2.setNeedCompress(false);
                }
                // The full-size flag is set only when both an extra-large md5 and a positive size
                // are present; a size of 0 leaves the message as a normal image.
                if (!TextUtils.isEmpty(imagePath) && imageSize > 0) {
                    imageMessage2.setFullImage(true);
                    imageMessage2.setXlargeMd5(imagePath);
                    imageMessage2.setXlargeSize(imageSize);
                }
                imageMessage2.setNeedWaitingFileTransfer(true);
                break;
            case 28:
                // Share records need a non-null share message. Only image content types are
                // resent, as uncompressed images that wait for transfer; every other content type
                // becomes an UnknownMessage.
                final ContentType contentType = chatInformation.getShareMessage().getContentType();
                if (contentType == ContentType.IMAGE || contentType == ContentType.SYS_IMAGE) {

                    ImageMessage2 imageMessage3 = new ImageMessage2();
                    baseMessage = imageMessage3;
                    imageMessage3.setNeedCompress(false);
                    imageMessage3.setNeedWaitingFileTransfer(true);
                } else {
                    baseMessage = new UnknownMessage();
                }

                break;
            case 30:
                // 非特殊自定义表情 一般表情
                if (chatInformation.getDisplayImageType() != 6) {
                    baseMessage = new ImageMessage();
                    baseMessage.setNeedWaitingFileTransfer(true);
                } else {
                    // Display image type 6 is resent as a PictureMessage, which does not wait for
                    // a file transfer.
                    baseMessage = new PictureMessage();
                }
                break;
            case 14:
                baseMessage = new ShareMessageItem();
                break;
            case 2:
                baseMessage = new TextMessage2();
                break;
            case 38:
                baseMessage = new FileMessage();
                baseMessage.setNeedWaitingFileTransfer(true);
                break;
            case 72:
                // The location is parsed back out of the stored rich message instead of being kept
                // on the record.
                LocationEntity locationEntity = LocationEntity.fromMessageRecord(chatInformation.getRichMessage());
                final LocationMessage locationMessage2 = new LocationMessage();
                baseMessage = locationMessage2;
                locationMessage2.setLocation(locationEntity);
                break;
            case 76:
                // Only subtype 4 is resent here; any other subtype of this display type is ignored
                // without logging.
                if(chatInformation.getSubType() == 4L) {
                    SkypeCardEntity skypeCardEntity = SkypeCardEntity.fromMessageRecord(chatInformation.getRichMessage());
                    final SkypeCardMessage skypeCardMessage = new SkypeCardMessage();
                    baseMessage = skypeCardMessage;
                    skypeCardMessage.setSkypeCard(skypeCardEntity);
                } else {
                    return;
                }
                break;
            case 61:
                // Only subtype 3 is resent as a task card; other subtypes return silently.
                if (chatInformation.getSubType() == 3L) {
                    ShareTodoEntity shareTodoEntity = ShareTodoEntity.fromMessageRecord(chatInformation.getRichMessage());
                    final TaskMessage taskMessage = new TaskMessage();
                    baseMessage = taskMessage;
                    taskMessage.setShareTodo(shareTodoEntity);
                } else {
                    return;
                }
                break;
            case 70:
                // Only subtype 1 is resent as a note card; other subtypes return silently.
                if (chatInformation.getSubType() == 1L) {
                    ShareNoteEntity shareNote = ShareNoteEntity.fromMessageRecord(chatInformation.getRichMessage());
                    final NoteMessage noteMessage = new NoteMessage();
                    baseMessage = noteMessage;
                    noteMessage.setShareNote(shareNote);
                } else {
                    return;
                }
                break;

            case 46:
                baseMessage = new VideoMessage();
                baseMessage.setNeedWaitingFileTransfer(true);

                break;

            case 7:
            case 8:
            case 9:
                // Codes 7, 8 and 9 share one path; without an attached audio object there is
                // nothing to resend, so the record is dropped.
                AudioObject audioObject = chatInformation.getAudioObject();

                if (audioObject == null) {
                    return;
                }

                AudioMessage audioMessage = new AudioMessage();
                baseMessage = audioMessage;
                audioMessage.setStage(3);
                audioMessage.setAudioObject(audioObject);
                break;

            case 18:
                baseMessage = new TextMessage();
                break;

            case 55:
                baseMessage = new TextMessage2();
                // Codes 55 and 56 are the receipt variants of the text (2) and reply (36) cases;
                // they differ only in the receipt flag.
                baseMessage.setReceipt(true);
                break;

            case 56:
                baseMessage = new ReplyMessage();
                baseMessage.setReceipt(true);
                break;

            default:
                LogUtil.e("MsgSenderPresenterImpl", "sendFailMessage not support!" + messageType);
                return;
        }

        // The original record is attached so the resend reuses it. The receiver and chat type come
        // from this presenter's current chat, not from the record, so a record from another chat
        // is resent here.
        baseMessage.setChatInformation(chatInformation);
        baseMessage.setSenderId(senderImid);
        baseMessage.setReceiverId(chatId);
        baseMessage.setChatType(chatType);

        // resendMessage is used instead of sendMessage so the existing record is retried rather
        // than added as a new one.
        messageSender.resendMessage(baseMessage);
    }


    /**
     * Share messages go out at once with no file-transfer wait; null input is logged and ignored.
     */
    public void sendShareMessage(ShareMessage shareMessage) {
        if (shareMessage == null) {
            LogUtil.e("MsgSenderPresenterImpl", "shareMessage is null.");
            return;
        }
        LogUtil.d("MsgSenderPresenterImpl", shareMessage.toString());

        ShareMessageItem shareMessageItem = new ShareMessageItem();
        shareMessageItem.setShareMessage(shareMessage);
        shareMessageItem.setSenderId(senderImid);
        shareMessageItem.setReceiverId(chatId);
        shareMessageItem.setChatType(chatType);

        messageSender.sendMessage(shareMessageItem);

    }

    /**
     * Has no null check, so the entity must be non-null. The map image path is attached first,
     * then an asynchronous address lookup runs. The message is sent from whichever callback fires,
     * success or failure. chatId and chatType are read when the callback runs, not when this
     * method is called.
     */
    public void sendLocationMessage(LocationEntity locationEntity) {

        String locationImgPath = MapImageManager.getInstance().getMapImagePath(locationEntity.getLatitude(), locationEntity.getLongitude());
        locationEntity.setMapImagePath(locationImgPath);

        LogUtil.d("MsgSenderPresenterImpl", "sendLocationMessage " + chatId + "|" + chatType +"|"+ locationEntity.toString());

        LocationSearcher locationSearcher = new LocationSearcher(HiApplication.context);
        locationSearcher.searchAddress(new LatLng(locationEntity.getLatitude(), locationEntity.getLongitude()),  locationEntity.getName(),  locationEntity.getAddress(),new LocationSearchResult.AddressCallback() {
            @Override
            public void onSearchFailed() {
                // A failed lookup still sends the location, with an empty search result instead of
                // an address.
                locationEntity.setSearchResult("");
                LocationMessage locationMessage = new LocationMessage();
                locationMessage.setLocation(locationEntity);
                locationMessage.setSenderId(senderImid);
                locationMessage.setReceiverId(chatId);
                locationMessage.setChatType(chatType);
                messageSender.sendMessage(locationMessage);
            }

            @Override
            public void onAddressFound(String cellVal) {
                // The address found by the search is stored on the shared entity before it is
                // wrapped in the message.
                locationEntity.setSearchResult(cellVal);
                LocationMessage locationMessage = new LocationMessage();
                locationMessage.setLocation(locationEntity);
                locationMessage.setSenderId(senderImid);
                locationMessage.setReceiverId(chatId);
                locationMessage.setChatType(chatType);
                messageSender.sendMessage(locationMessage);
            }
        });

    }

    /**
     * Null cards are logged and dropped; otherwise the card is sent as-is to the current chat.
     */
    public void sendSkypeCardMessage(SkypeCardEntity skypeCardEntity) {
        if(skypeCardEntity == null) {
            LogUtil.e("MsgSenderPresenterImpl", "skypeCardEntity is null.");
            return;
        }
        LogUtil.d("MsgSenderPresenterImpl", "sendSkypeCardMessage:" + chatId + "|" + chatType +"|"+ skypeCardEntity.toString());
        SkypeCardMessage skypeCardMessage = new SkypeCardMessage();
        skypeCardMessage.setSkypeCard(skypeCardEntity);
        skypeCardMessage.setSenderId(senderImid);
        skypeCardMessage.setReceiverId(chatId);
        skypeCardMessage.setChatType(chatType);
        messageSender.sendMessage(skypeCardMessage);
    }


    /**
     * Empty text is dropped with a log. The receipt and auto-send flags are copied onto the
     * message unchanged for the sender to act on.
     */
    public void sendNormalMessage(String message, boolean isReceiptMsg, boolean isAutoSend) {
        if (StringUtils2.isEmpty(message)) {
            LogUtil.e("MsgSenderPresenterImpl", "sendNormalMessage message is null.");
            return;
        }
        LogUtil.d("MsgSenderPresenterImpl", "sendNormalMessage " + chatId + "|" + chatType + "|" + message + "|" + isReceiptMsg + "|" + isAutoSend);
        TextMessage2 textMessage = new TextMessage2();
        textMessage.setMessage(message);
        textMessage.setAutoSend(isAutoSend);
        textMessage.setReceipt(isReceiptMsg);
        textMessage.setSenderId(senderImid);
        textMessage.setReceiverId(chatId);
        textMessage.setChatType(chatType);
        messageSender.sendMessage(textMessage);

    }

    /**
     * Both the record and the verify response are required. The message reuses the existing record
     * and goes through the sender's verify-code path instead of sendMessage.
     */
    public void sendMessageWithVerifyCode(ChatInformation chatInformation, VerifyResponse verifyResponse) {
        if (chatInformation == null || verifyResponse == null) {
            LogUtil.e("MsgSenderPresenterImpl", "sendMessageWithVerifyCode arguments is null.");
            return;
        }
        LogUtil.d("MsgSenderPresenterImpl", "sendMessageWithVerifyCode " + chatInformation.toString());
        TextMessage2 textMessage = new TextMessage2();
        textMessage.setChatInformation(chatInformation);
        textMessage.setVerifyResponse(verifyResponse);
        textMessage.setSenderId(senderImid);
        textMessage.setReceiverId(chatId);
        textMessage.setChatType(chatType);
        messageSender.sendMessageWithVerifyCode(textMessage);
    }

    /**
     * Needs a target record and a non-empty comment. copyText is passed through unchecked and may
     * be null. The view's Activity is handed to the ReplyMessage constructor, so the view must
     * have one when this is called.
     */
    public void sendReplyMessage(ChatInformation msg, String comment, boolean isReceiptMsg, boolean isAutoSend, String copyText) {
        if (msg == null || StringUtils2.isEmpty(comment)) {
            LogUtil.e("MsgSenderPresenterImpl", "sendReplyMessage arguments is null.");
            return;
        }
        LogUtil.d("MsgSenderPresenterImpl", "ReplyMsg::sendReplyMessage msgType: " + msg.getMsgType()
                + " displayName: " + msg.getDisplayName() + " displayMsgType: "
                + msg.getDisplayMsgType() + " displayMsg: " + msg.getDisplayMsg() + " copyText:" + copyText);


        Activity activity = view.getActivity();
        ReplyMessage reply = new ReplyMessage(activity);
        reply.setText(comment);
        reply.setReplyInfo(msg);
        reply.setReceipt(isReceiptMsg);
        reply.setSenderId(senderImid);
        reply.setReceiverId(chatId);
        reply.setChatType(chatType);
        reply.setAutoSend(isAutoSend);
        reply.setCopyText(copyText);
        messageSender.sendMessage(reply);
    }

    /**
     * Both the description and the link url are required; either being empty drops the call.
     */
    public void sendExpressionMessage(String descrption, String linkurl) {
        if (TextUtils.isEmpty(descrption) || TextUtils.isEmpty(linkurl)) {
            LogUtil.e("MsgSenderPresenterImpl", "sendExpressionMessage arguments is null.");
            return;
        }
        LogUtil.d("MsgSenderPresenterImpl", "sendExpressionMessage: " + descrption + "|" + linkurl);
        TextMessage textMessage = new TextMessage();
        textMessage.setDescription(descrption);
        textMessage.setLinkUrl(linkurl);
        textMessage.setSenderId(senderImid);
        textMessage.setReceiverId(chatId);
        textMessage.setChatType(chatType);
        messageSender.sendMessage(textMessage);

    }

    /**
     * Both the description and the image path are required; stickers are sent as PictureMessage
     * without a file-transfer wait.
     */
    public void sendStickerMessage(String description, String imagePath) {
        if (TextUtils.isEmpty(description) || TextUtils.isEmpty(imagePath)) {
            LogUtil.e("MsgSenderPresenterImpl", "sendStickerMessage arguments is null.");
            return;
        }
        LogUtil.d("MsgSenderPresenterImpl", "sendStickerMessage: " + description + "|" + imagePath);

        PictureMessage pictureMessage = new PictureMessage();
        pictureMessage.setDescription(description);
        pictureMessage.setImagePath(imagePath);
        pictureMessage.setSenderId(senderImid);
        pictureMessage.setReceiverId(chatId);
        pictureMessage.setChatType(chatType);
        messageSender.sendMessage(pictureMessage);
    }

    /**
     * Builds the image name from the entity's md5 and type, defaulting to gif; for example, md5
     * "ab12" with an empty type gives "ab12.gif". The flag is 6 when pageType is 1 and 9 for any
     * other page type.
     */
    public void sendCustomStickerMessage(ChatImageEntity entity) {
        if (entity == null) {
            LogUtil.e("MsgSenderPresenterImpl", "sendCustomStickerMessage obj is null.");
            return;
        }
        String text = ChatMessage.FACE_LABEL;
        String imgUrl = entity.getMd5()
                + "."
                + (TextUtils.isEmpty(entity.getType()) ? "gif" : entity.getType());
        int transCode = entity.pageType == 1 ? 6 :
                9;

        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(imgUrl)) {
            LogUtil.e("MsgSenderPresenterImpl", "sendCustomStickerMessage arguments is null.");
            return;
        }
        LogUtil.d("MsgSenderPresenterImpl", "sendCustomStickerMessage: " + text
                + "|" + transCode + "|" + imgUrl);
        // Custom stickers wait for a file transfer, unlike stock stickers sent through
        // sendStickerMessage.
        ImageMessage imageMessage = new ImageMessage();
        imageMessage.setNeedWaitingFileTransfer(true);
        imageMessage.setDescription(text);
        imageMessage.setImagePath(imgUrl);
        imageMessage.setImageFlag(transCode);
        imageMessage.setSenderId(senderImid);
        imageMessage.setReceiverId(chatId);
        imageMessage.setChatType(chatType);
        messageSender.sendMessage(imageMessage);
    }

    /**
     * The image is already identified by its md5, so compression is off; the message still waits
     * for the file transfer. Width and height are stored as given.
     */
    public void sendImageMessage(String imageMd5, int width, int height) {
        if (TextUtils.isEmpty(imageMd5)) {
            LogUtil.e("MsgSenderPresenterImpl", "sendImageMessage arguments is null.");
            return;
        }
        LogUtil.d("MsgSenderPresenterImpl", "sendImageMessage Img imageMd5: "
                + imageMd5);

        final ImageMessage2 imageMessage = new ImageMessage2();
        imageMessage.setNeedWaitingFileTransfer(true);
        imageMessage.setNeedCompress(false);
        imageMessage.setMsgBody(imageMd5);
        imageMessage.setHeight(height);
        imageMessage.setWidth(width);
        imageMessage.setSenderId(senderImid);
        imageMessage.setReceiverId(chatId);
        imageMessage.setChatType(chatType);
        messageSender.sendMessage(imageMessage);
    }

    /**
     * The extra info's text is forwarded as the md5, its file status as the width and its send
     * mode as the height.
     */
    @Override
    public void sendSingleImage(MsgExtraInfo msgExtraInfo) {
        if (msgExtraInfo == null || TextUtils.isEmpty(msgExtraInfo.getText())) {
            LogUtil.e("MsgSenderPresenterImpl", "sendSingleImageMessage event is null.");
            return;
        }
        LogUtil.d("MsgSenderPresenterImpl", "sendSingleImageMessage");
        sendImageMessage(msgExtraInfo.getText(), msgExtraInfo.getFileStatus(), msgExtraInfo.getSendMode());
    }

    /**
     * Only checked photos become messages, each compressed from its source path with its own
     * full-image flag. All go to the sender in one sendMessages call. If no photo is checked, an
     * empty list is still passed.
     */
    @Override
    public void sendMultiImage(MsgExtraInfo msgExtraInfo) {
        if (msgExtraInfo == null || msgExtraInfo.getPhotos() == null || msgExtraInfo.getPhotos().length == 0) {
            LogUtil.e("MsgSenderPresenterImpl", "sendMultiImageMessage event is null.");
            return;
        }
        List<BaseMessage> messages = new ArrayList<BaseMessage>();
        for (Photo photo : msgExtraInfo.getPhotos()) {
            if (!photo.isChecked) {
                continue;
            }
            String photoPath = photo.imagePath;
            boolean isFullPhoto = photo.isFullImage;

            ImageMessage2 im = new ImageMessage2();
            im.setNeedWaitingFileTransfer(true);
            im.setNeedCompress(true);
            im.setFullImage(isFullPhoto);
            im.setSourcePath(photoPath);
            im.setSenderId(senderImid);
            im.setReceiverId(chatId);
            im.setChatType(chatType);
            messages.add(im);
        }
        messageSender.sendMessages(messages);
    }

    /**
     * One file message per path, in list order, each waiting for its transfer. They are submitted
     * together as one batch.
     */
    @Override
    public void sendMultiFile(MsgExtraInfo msgExtraInfo) {
        if (msgExtraInfo == null || msgExtraInfo.getAttachmentPaths() == null || msgExtraInfo.getAttachmentPaths().size() <= 0) {
            LogUtil.e("MsgSenderPresenterImpl", "sendMultiFileMessage arguments is null.");
            return;
         }
        LogUtil.d("MsgSenderPresenterImpl", "sendMultiFileMessage size: " + msgExtraInfo.getAttachmentPaths().size());
        List<BaseMessage> messages = new ArrayList<BaseMessage>();
        for (String filePath : msgExtraInfo.getAttachmentPaths()) {
            FileMessage fileMsg = new FileMessage();
            fileMsg.setNeedWaitingFileTransfer(true);
            fileMsg.setFilePath(filePath);
            fileMsg.setSenderId(senderImid);
            fileMsg.setReceiverId(chatId);
            fileMsg.setChatType(chatType);
            messages.add(fileMsg);
        }
        messageSender.sendMessages(messages);
    }

    @Override
    public void sendTodo(MsgExtraInfo msgExtraInfo) {
        if (msgExtraInfo == null || msgExtraInfo.getOaTask() == null) {
            LogUtil.e("MsgSenderPresenterImpl", "sendTodoMessage arguments is null.");
            return;
        }
        OATask task = msgExtraInfo.getOaTask();
        LogUtil.d("MsgSenderPresenterImpl", "sendTodoMessage task: " + task.toString());
        TodoMessage todoMsg = new TodoMessage();
        todoMsg.setNeedWaitingFileTransfer(true);
        todoMsg.setTask(task);
        todoMsg.setSenderId(senderImid);
        todoMsg.setReceiverId(chatId);
        todoMsg.setChatType(chatType);
        messageSender.sendMessage(todoMsg);
    }

    /**
     * Video messages need an entity and likewise wait for the file transfer.
     */
    @Override
    public void sendVideo(MsgExtraInfo msgExtraInfo) {
        if (msgExtraInfo == null || msgExtraInfo.getVideoEntity() == null) {
            LogUtil.e("MsgSenderPresenterImpl", "sendVideoMessage arguments is null.");
            return;
        }
        VideoEntity videoEntity = msgExtraInfo.getVideoEntity();
        LogUtil.d("MsgSenderPresenterImpl", "sendVideoMessage task: " + videoEntity.toString());
        VideoMessage videoMsg = new VideoMessage();
        videoMsg.setNeedWaitingFileTransfer(true);
        videoMsg.setVideoEntity(videoEntity);
        videoMsg.setSenderId(senderImid);
        videoMsg.setReceiverId(chatId);
        videoMsg.setChatType(chatType);
        messageSender.sendMessage(videoMsg);
    }

    @Override
    public void onResult(int statusCode, int eventId, String obj) {

    }

    /**
     * Matches the message's receiver and chat type against this chat; the local chatType hides the
     * field, so the field is read through this.
     */
    @Override
    public void onMessageAddedToEnd(BaseMessage message) {
        long imId = message.getReceiverId();
        int chatType = message.getChatType();
        // 过滤聊天对象
        if (imId != chatId || chatType != this.chatType) {
            LogUtil.d("MsgSenderPresenterImpl", "1. it is not current chat message. cur:" + chatId + "|" + this.chatType +" msg:" + imId +"|" + chatType);
            return;
        }
        // Listener callbacks may arrive off the UI thread, so view work is posted to the Activity;
        // this requires the view to still have an Activity.
        view.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.insertItemIntoEnd(message.getChatInformation());
                // A reply closes the reply preview panel. Only text and reply messages clear the
                // input box; other types leave the typed text in place.
                if (message instanceof ReplyMessage) {
                    view.dismissReplyMsgView();
                }
                if (message instanceof TextMessage2 || message instanceof ReplyMessage) {
                    view.clearEditText();
                }
            }
        });
    }

    @Override
    public void onImageThumbnailNeeded(BaseMessage message, String localPath) {
        long imId = message.getReceiverId();
        int chatType = message.getChatType();
        if (imId != chatId || chatType != this.chatType) {
            LogUtil.d("MsgSenderPresenterImpl", "3. it is not current chat message. cur:" + chatId + "|" + this.chatType +" msg:" + imId +"|" + chatType);
            return;
        }
        ChatInformation chatInformation = message.getChatInformation();
        String uuid = "" + chatInformation.getBaseMsgId()+ chatInformation.getServerMsgId() +  chatInformation.getSubId() + chatInformation.getCutCount();
        view.uploadImageThumbnail(localPath + uuid, chatInformation.getPreviewUrl() + uuid);
    }

    @Override
    public void uploadImageProgress(final int progress, final String uuid) {
        view.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.uploadImageProgress(progress, uuid);
            }
        });
    }

    @Override
    public void onMessageStatusChanged(BaseMessage message) {
        long imId = message.getReceiverId();
        int chatType = message.getChatType();
        if (imId != chatId || chatType != this.chatType) {
            LogUtil.d("MsgSenderPresenterImpl", "2. it is not current chat message. cur:" + chatId + "|" + this.chatType +" msg:" + imId +"|" + chatType);
            return;
        }
        view.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.updateMessageStatus(message.getChatInformation());
            }
        });

    }



}
