package com.baidu.hi.entity;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;

import com.baidu.hi.logic.ChatManager;
import com.baidu.hi.msgsearch.LinkSpan;

import java.util.List;

/**
 * One message of a chat's picture wall or link list. message is the chat message it stands for.
 */
public class PictureWallEntity {

    public ChatMessage message;

    public String label;
    public boolean checked;
    public boolean placeholder;
    public boolean expired;
    public String realFileName;
    public boolean image;
    public boolean video;
    public String fileName;
    public long fromUser;
    public boolean fromBos;
    public boolean linksCard;
    public long uploadTime;
    public ShareMessage shareMessage;
    public List<String> urlList;
    public List<Integer> urlIndexList;

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isExpired() {
        return expired;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isFromBos() {
        return fromBos;
    }

    public long getFromUser() {
        return fromUser;
    }

    public boolean isImage() {
        return image;
    }

    public String getLabel() {
        return label;
    }

    public boolean isLinksCard() {
        return linksCard;
    }

    public boolean isPlaceholder() {
        return placeholder;
    }

    public String getRealFileName() {
        return realFileName;
    }

    public ShareMessage getShareMessage() {
        return shareMessage;
    }

    public long getUploadTime() {
        return uploadTime;
    }

    public List<Integer> getUrlIndexList() {
        return urlIndexList;
    }

    public List<String> getUrlList() {
        return urlList;
    }

    public boolean isVideo() {
        return video;
    }

    /** the message's s_basemsgid (its key: the server time above the low 20 bits) */
    public long getsBaseMsgId() {
        return message == null ? 0 : message.getMsgKeyOne();
    }

    /** a picture or video sent as a file: shown by its file name and kind, opened as a file */
    public boolean showByFile() {
        return !TextUtils.isEmpty(realFileName);
    }

    public ChatMessage toMessageChat() {
        return message;
    }

    /** the chat row of the message; null without one */
    public ChatInformation toChatInformation() {
        return message == null ? null : ChatManager.getInstance().toChatInformation(message, true);
    }

    /** the message's text with its links clickable: urlList.get(i) starts at urlIndexList.get(i) */
    public SpannableStringBuilder getTextUrlMsg(Context context) {
        String text = message == null || message.getDisplayMsg() == null ? "" : message.getDisplayMsg();
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        for (int i = 0; urlList != null && urlIndexList != null && i < urlList.size() && i < urlIndexList.size(); i++) {
            int start = urlIndexList.get(i);
            int end = start + urlList.get(i).length();
            if (start >= 0 && end <= text.length()) {
                builder.setSpan(new LinkSpan(context, urlList.get(i)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }
}
