/*
 * Builds an outgoing image message and, after a later compression pass, moves the thumbnails on
 * disk to their new md5 name and rewrites the stored row. When needCompress is set,
 * buildMessageChat digests the source file, compresses a thumbnail named after that digest, and
 * sends the thumbnail's md5 and size; otherwise the caller's msgBody is sent as is.
 * applyCompressResult works on the ChatMessage and ChatInformation held by the base class, so
 * those must be set first. It renames files from thumbMd5 to the new md5, updates the database
 * table for the chat type, and copies the values into the in-memory objects only on success.
 * thumbMd5, xlargeMd5 and xlargeSize carry state from one call to the other.
 */
package com.baidu.hi.common.message2;

import android.content.ContentValues;
import android.text.TextUtils;

import com.baidu.hi.common.Constant;
import com.baidu.hi.db.GroupMessageDBUtil;
import com.baidu.hi.db.MessageDBUtil;
import com.baidu.hi.db.TopicMessageDBUtil;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.logic.ChatManager;
import com.baidu.hi.utils.BitmapUtils;
import com.baidu.hi.utils.FileDigest;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.ImageCompressResult;
import com.baidu.hi.utils.LogUtil;

import java.io.File;

public class ImageMessage2 extends BaseMessage {

    /**
     * Local image path. It is digested and compressed when needCompress is set, and stored as the
     * message's quote text until applyCompressResult replaces it.
     */
    private String sourcePath;

    /**
     * Body sent when needCompress is false; applyCompressResult overwrites it with the compressed
     * md5 before it renames any file.
     */
    private String msgBody;

    /**
     * Current name of the thumbnail file in the thumb and tiny image directories. It is the rename
     * source in applyCompressResult and takes the new md5 only once the database update succeeds.
     */
    private String thumbMd5;

    /**
     * Pixel width sent with the message; replaced by the compressed thumbnail's width when
     * needCompress is set.
     */
    private int width;

    private int height;

    /**
     * When true, the original image's md5 and size come from the source digest or the compress
     * result. When false, xlargeMd5 and xlargeSize keep their setter values and are still written
     * to the message and the row.
     */
    private boolean isFullImage;

    /**
     * Chooses whether buildMessageChat compresses sourcePath or sends msgBody unchanged.
     */
    private boolean needCompress;

    //原图md5和原图的size
    private String xlargeMd5;

    private long xlargeSize;

    public boolean isNeedCompress() {
        return needCompress;
    }

    public void setNeedCompress(final boolean needCompress) {
        this.needCompress = needCompress;
    }

    public boolean isFullImage() {
        return isFullImage;
    }

    public void setFullImage(final boolean isFullImage) {
        this.isFullImage = isFullImage;
    }

    public void setXlargeMd5(final String xlargeMd5) {
        this.xlargeMd5 = xlargeMd5;
    }

    public long getXlargeSize() {
        return xlargeSize;
    }

    public void setXlargeSize(final long xlargeSize) {
        this.xlargeSize = xlargeSize;
    }

    public void setHeight(final int height) {
        this.height = height;
    }

    public void setWidth(final int width) {
        this.width = width;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(final String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public String getThumbMd5() {
        return thumbMd5;
    }

    public void setThumbMd5(final String thumbMd5) {
        this.thumbMd5 = thumbMd5;
    }

    public void setMsgBody(final String msgBody) {
        this.msgBody = msgBody;
    }

    /**
     * Returns null if the digest or the compression fails, so callers must handle a missing
     * message. The thumbnail is named by the source file's md5 plus its extension: a file with
     * digest abc and extension png gives abc.png, and one with no extension gives just abc.
     */
    @Override
    public ChatMessage buildMessageChat() {
        String img = msgBody;
        if (needCompress) {
            FileDigest fileInfo = FileUtil.getFileDigest(sourcePath);
            // The thumbnail name is built from the digest, so a missing or empty digest stops the
            // build.
            if (fileInfo == null || fileInfo.md5 == null || fileInfo.md5.length() == 0) {
                LogUtil.e("ImageMessage", "MsgSender::make src file md5 fail. " + sourcePath);
                return null;
            }
            String ext = FileUtil.getExtension(sourcePath);
            String fileName = fileInfo.md5;
            if (!TextUtils.isEmpty(ext)) {
                fileName += "." + ext;
            }
            long fileSize = fileInfo.size;

            LogUtil.i("ImageMessage", "MsgSender::src file path: " + sourcePath);
            LogUtil.i("ImageMessage", "MsgSender::src file name: " + fileName);
            LogUtil.i("ImageMessage", "MsgSender::src file size: " + fileSize);

            ImageCompressResult result = BitmapUtils.compressThumb(sourcePath, fileName);
            if (result == null) {
                LogUtil.e("ImageMessage", "MsgSender::compress thumb result is null. " + sourcePath);
                return null;
            } else {
                // Only result code 1 counts as success; any other code returns null.
                if (result.result != 1) {
                    LogUtil.e("ImageMessage", "MsgSender::compress thumb fail: " + result.result + "|" + sourcePath);
                    return null;
                }
            }

            LogUtil.d("ImageMessage", "MsgSender::compress thumb file name: " + result.md5);
            // The compressed image's size replaces any width and height given through the setters.
            height = result.image_height;
            width = result.image_width;
            // For a full image, the original fields get the source file's digest and byte size.
            // applyCompressResult may overwrite them later.
            if (isFullImage) {
                xlargeMd5 = fileInfo.md5;
                xlargeSize = fileSize;
            }
            thumbMd5 = result.md5;
            // The thumbnail md5 becomes the sent body in place of msgBody.
            img = thumbMd5;
        }

        ChatMessage chatMessage;
        int chatType = getChatType();
        long senderId = getSenderId();
        long receiverId = getReceiverId();
        // Types 2 and 6 use the group and topic send factories, 7 keeps its type with
        // makeImageMessage, and every other type is sent as type 1.
        switch (chatType) {
            case 2:
                chatMessage = ChatMessage.makeSendGroupMessage(senderId, receiverId, img, 5, chatType, 0, 3, 2);
                break;
            case 6:
                chatMessage = ChatMessage.makeSendTopicMessage(senderId, receiverId, img, 5, chatType, 0, 3, 2);
                break;
            case 7:
                chatMessage = ChatMessage.makeImageMessage(senderId, receiverId, 5, chatType, 0, img, 2);
                break;
            default:
                chatMessage = ChatMessage.makeImageMessage(senderId, receiverId, 5, 1, 0, img, 2);
        }

        chatMessage.setHeight(height);
        chatMessage.setWidth(width);
        chatMessage.setHasPic(true);
        chatMessage.packMediaSize();
        // Source id and message sequence carry the original image's md5 and byte size, and the
        // quote text holds the local path; applyCompressResult later sets the quote text to the
        // new md5.
        chatMessage.setSourceId(xlargeMd5);
        chatMessage.setMessageSeq(xlargeSize);
        chatMessage.setQuoteText(sourcePath);

        LogUtil.i("ImageMessage", "MsgSender::OBJ1:" + chatMessage.toString());

        return chatMessage;
    }

    /**
     * Types 2 and 6 get group and topic information; every other type, 7 included, gets
     * single-chat information.
     */
    @Override
    public ChatInformation createChatInformation(final ChatMessage chatMessage, final long id) {
        long userId = getSenderId();
        ChatInformation chatInformation;
        switch (getChatType()) {
            case 2:
                chatInformation = ChatManager.createGroupChatInformation(userId, id, chatMessage);
                break;
            case 6:
                chatInformation = ChatManager.createTopicChatInformation(userId, id, chatMessage);
                break;
            default:
                chatInformation = ChatManager.createSingleChatInformation(userId, id, chatMessage);
                break;
        }

        LogUtil.i("ImageMessage", "MsgSender::OBJ2:" + chatInformation.toString());
        return chatInformation;
    }

    /**
     * Returns true only when the database row was updated. A missing thumbnail or a failed rename
     * returns false before any write, yet by then msgBody and, for full images, xlargeMd5 and
     * xlargeSize are already overwritten from the result.
     */
    public boolean applyCompressResult(final ImageCompressResult result) {
        boolean updateResult = false;
        msgBody = result.md5;
        if (isFullImage) {
            xlargeMd5 = result.xlargeMd5;
            xlargeSize = result.xlargeSize;
        }
        // Old and new names share the thumb directory: thumbMd5 abc.jpg and a result md5 def.jpg
        // give THUMB_IMAGE_DIR + abc.jpg and THUMB_IMAGE_DIR + def.jpg.
        String srcImagePath = Constant.THUMB_IMAGE_DIR + thumbMd5;
        String dstImagePath = Constant.THUMB_IMAGE_DIR + msgBody;
        File srcFile = new File(srcImagePath);
        if (!srcFile.exists()) { //缩略图不存在
            // With the old file gone, an existing file under the new name counts as already
            // renamed and the update continues.
            File dstFile = new File(dstImagePath);
            if (!dstFile.exists()) { //压缩后的图片也不存在
                LogUtil.e("ImageMessage", "MsgSender::thumb img missing. " + srcImagePath);
                return updateResult;
            }
        } else { //缩略图存在
            // Names equal apart from case are treated as the same file and are not renamed.
            if (!srcImagePath.equalsIgnoreCase(dstImagePath)) {
                //虽然源图片和压缩以后的md5不一样，但文件名仍然是原来的md5，所以必须要改名
                boolean isRenameOk = com.baidu.hi.file.selection.FileOperator.renameFile(srcImagePath, dstImagePath, true);
                if (!isRenameOk) {
                    LogUtil.e("ImageMessage", "MsgSender::thumb img rename fail. " + srcImagePath + "|" + dstImagePath);
                    return updateResult;
                }

                //小图也要重命名
                String tinySrcImagePath = Constant.TINY_IMAGE_DIR + thumbMd5;
                String tinyDstImagePath = Constant.TINY_IMAGE_DIR + msgBody;
                File tinyImg = new File(tinySrcImagePath);
                // A missing or unrenamed tiny image is only logged; the update still goes ahead.
                if (!tinyImg.exists()
                        || !com.baidu.hi.file.selection.FileOperator.renameFile(tinySrcImagePath, tinyDstImagePath, true)) {
                    LogUtil.e("ImageMessage", "MsgSender::tiny img is not existed or is renamed fail. ");
                }
            }
        }

        //压缩图片成功以后，更新消息内容和图片md5
        ChatMessage chatMessage = getMessageChat();
        // The media path is set before the values are built, so thumbnail_url holds the new md5,
        // the same as msg_body.
        chatMessage.setMediaPath(msgBody);
        chatMessage.packMediaSize();

        int chatType = getChatType();
        long messageId = chatMessage.getMsgId();
        ContentValues values = new ContentValues();
        values.put("msg_body", msgBody);
        values.put("raw_msg", msgBody);
        values.put("thumbnail_url", chatMessage.getMediaPath());
        values.put("xlarge_url", xlargeMd5);
        values.put("xlarge_size", xlargeSize);
        boolean updateDbResult;
        // The table is chosen the same way as the information builder: 2 group, 6 topic, and every
        // other type the current user's message table, keyed by the message's msgId.
        switch (chatType) {
            case 2:
                updateDbResult = GroupMessageDBUtil.getInstance().updateById(messageId, values);
                break;
            case 6:
                updateDbResult = TopicMessageDBUtil.getInstance().updateById(messageId, values);
                break;
            default:
                updateDbResult = MessageDBUtil.forCurrentUser().updateById(messageId, values);

        }
        // The in-memory message and information change only after the row is written, which keeps
        // them in step with the database.
        if (updateDbResult) {
            chatMessage.setMsgBody(msgBody);
            chatMessage.setQuoteText(msgBody);
            if (isFullImage) {
                chatMessage.setSourceId(xlargeMd5);
                chatMessage.setMessageSeq(xlargeSize);
            }

            setMessageChat(chatMessage);

            ChatInformation chatInformation = getChatInformation();
            chatInformation.setMsgBody(msgBody);
            chatInformation.setAtContents(msgBody);
            chatInformation.setThumbnailUrl(msgBody);
            // For full images the information stores the original md5 in localPath and its size in
            // receiveTime.
            if (isFullImage) {
                chatInformation.setLocalPath(xlargeMd5);
                chatInformation.setReceiveTime(xlargeSize);
            }

            setChatInformation(chatInformation);

            // thumbMd5 moves last. After a rename followed by a failed update, the next call finds
            // the old file gone and the new one present, and goes straight back to the database
            // write.
            thumbMd5 = msgBody;

            updateResult = true;

            LogUtil.i("ImageMessage", "MsgSender::OBJ3:" + chatInformation.toString());
        } else {
            LogUtil.e("ImageMessage", "MsgSender::after compress lager img, update DB fail.");
        }

        return updateResult;
    }

}
