/*
 * Describes what a chat screen offers to the rest of the chat code: looking up the friend, group
 * or public account on the other side, changing the message list, toggling input, loading and
 * empty states, and showing image upload progress. ChatParams hands each implementation its
 * start-up Bundle through setBundle, and HeadsAdapter reads the peer through getFriend, getGroup
 * and getPublicAccount, passing false.
 */
package com.baidu.hi.common.chat.chatview;

import android.os.Bundle;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.receipt.MsgLocationInfo;
import com.baidu.hi.widget.ChatListView;

import java.util.List;

/**
 * 聊天View接口
 */
public interface ChatView {

    ChatListView getChatListView();

    Contact2 getFriend(boolean update);

    Group getGroup(boolean update);

    PublicAccount getPublicAccount(boolean update);

    void addMessage(ChatInformation chatInformation);

    void setChatId(long chatId);

    void clearInput();

    int getChaterState(boolean bClear);

    void setVoiceEnabled(boolean enabled);

    void setSendEnabled(boolean enabled);

    void notifyDataSetChanged();

    /**
     * ChatParams calls this once, from its constructors, right after filling the bundle.
     */
    void setBundle(Bundle bundle);

    void scrollToBottom();

    void showEmptyState();

    void hideEmptyState();

    void refreshHeader();

    void addHistoryMessages(List<ChatInformation> messages);

    void setMessages(List<ChatInformation> messages);

    void insertItemIntoEnd(ChatInformation chatInformation);

    void showLoading2();

    void hideLoading();

    void reloadHistory();

    boolean isLoading();

    boolean isStrangeFriend(boolean b);

    void setStrangeFriendVisible(int visibility);

    void showTitle(String sBuddyName);

    boolean isEditing();

    void setMsgLocation(int msgPosition, MsgLocationInfo msgLocationInfo);

    void updateMessageStatus(ChatInformation chatInformation);

    void uploadImageProgress(int percentage, String filePath);

    void uploadImageThumbnail(String thumbnailPath, String oldThumbnailPath);
}
