/*
 * Shows one conversation's messages in a ChatListView and answers the ChatView calls that message
 * logic makes on it. The conversation's type and id live in a Bundle. setBundle replaces that
 * bundle, setChatId writes the id into it, and getChatType and getChatImid read it, so getFriend,
 * getGroup, getPublicAccount and isStrangeFriend all follow whichever bundle is current. Every
 * method that touches the list does nothing until onCreateView has built it, so messages delivered
 * before then are not shown. Several input and state callbacks have empty bodies here or return
 * fixed values.
 */
package com.baidu.hi.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.common.chat.chatview.ChatView;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.PublicAccountLogic;
import com.baidu.hi.receipt.MsgLocationInfo;
import com.baidu.hi.widget.ChatListView;

import java.util.List;

/**
 * 一个会话的消息列表, 放在多会话 (头像切换) 界面里. 会话由 setBundle 给出: "chat_intent_type", "chatUserImid".
 */
public class ChatFragment extends Fragment implements ChatView {
    /**
     * Starts as an empty bundle, so before setBundle the getters return their defaults: type 1 and
     * id 0.
     */
    private Bundle bundle = new Bundle();
    private ChatListView chatListView;
    /**
     * Written only by showLoading2 and hideLoading and read only by isLoading; nothing in this
     * class draws anything from it.
     */
    private boolean loading;

    public int getChatType() {
        // Falls back to 1 when the key is absent, and 1 is the case isStrangeFriend checks for a
        // contact.
        return bundle.getInt("chat_intent_type", 1);
    }

    public long getChatImid() {
        return bundle.getLong("chatUserImid");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built in code with a null attribute set instead of being inflated; this reference is
        // what every list method null-checks.
        chatListView = new ChatListView(inflater.getContext(), null);
        return chatListView;
    }

    @Override
    public ChatListView getChatListView() {
        return chatListView;
    }

    @Override
    public Contact2 getFriend(boolean update) {
        // The update flag is ignored here, as in getGroup and getPublicAccount; each one looks up
        // the current chat id in its own store.
        return ContactManager3.getInstance().getContact(getChatImid());
    }

    @Override
    public Group getGroup(boolean update) {
        return GroupLogic.getInstance().getGroup(getChatImid());
    }

    @Override
    public PublicAccount getPublicAccount(boolean update) {
        return PublicAccountLogic.getInstance().getPublicAccount(getChatImid());
    }

    @Override
    public void addMessage(ChatInformation chatInformation) {
        // Goes through insertItemIntoEnd, so it has the same guard against a list not yet created.
        insertItemIntoEnd(chatInformation);
    }

    @Override
    public void setChatId(long chatId) {
        // Writes into the current bundle, so a later setBundle throws this value away.
        bundle.putLong("chatUserImid", chatId);
    }

    @Override
    public void clearInput() {
    }

    @Override
    public int getChaterState(boolean bClear) {
        return 0;
    }

    @Override
    public void setVoiceEnabled(boolean enabled) {
    }

    @Override
    public void setSendEnabled(boolean enabled) {
    }

    @Override
    public void notifyDataSetChanged() {
        if (chatListView != null) {
            chatListView.getListAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void setBundle(Bundle bundle) {
        // Replaces the whole bundle rather than merging, so an id set earlier by setChatId is lost
        // unless the new bundle carries it.
        this.bundle = bundle;
    }

    @Override
    public void scrollToBottom() {
        if (chatListView != null) {
            chatListView.scrollToLast();
        }
    }

    @Override
    public void showEmptyState() {
    }

    @Override
    public void hideEmptyState() {
    }

    @Override
    public void refreshHeader() {
    }

    @Override
    public void addHistoryMessages(List<ChatInformation> messages) {
        // History is handed over exactly like a full message set.
        setMessages(messages);
    }

    @Override
    public void setMessages(List<ChatInformation> messages) {
        // A null list is ignored, and so is any list that arrives before onCreateView.
        if (chatListView != null && messages != null) {
            chatListView.addMessages(null, messages);
        }
    }

    @Override
    public void insertItemIntoEnd(ChatInformation chatInformation) {
        if (chatListView != null) {
            chatListView.setAddView(chatInformation);
        }
    }

    @Override
    public void showLoading2() {
        loading = true;
    }

    @Override
    public void hideLoading() {
        loading = false;
    }

    @Override
    public void reloadHistory() {
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public boolean isStrangeFriend(boolean b) {
        // A stranger is a one-to-one chat (type 1) whose id has no stored contact; the boolean
        // argument is not used.
        return getChatType() == 1 && getFriend(false) == null;
    }

    @Override
    public void setStrangeFriendVisible(int visibility) {
    }

    @Override
    public void showTitle(String sBuddyName) {
        // getActivity is null while the fragment is detached, so the title is set only while it is
        // attached.
        if (getActivity() != null) {
            getActivity().setTitle(sBuddyName);
        }
    }

    @Override
    public boolean isEditing() {
        return false;
    }

    @Override
    public void setMsgLocation(int msgPosition, MsgLocationInfo msgLocationInfo) {
        // Only the position is used: negative positions are ignored and msgLocationInfo is not
        // read.
        if (chatListView != null && msgPosition >= 0) {
            chatListView.setSelection(msgPosition);
        }
    }

    @Override
    public void updateMessageStatus(ChatInformation chatInformation) {
        if (chatListView != null) {
            chatListView.setUpdateView(chatInformation);
        }
    }

    @Override
    public void uploadImageProgress(int percentage, String filePath) {
        // Both upload callbacks refresh the whole list; the percentage and the paths are not used.
        notifyDataSetChanged();
    }

    @Override
    public void uploadImageThumbnail(String thumbnailPath, String oldThumbnailPath) {
        notifyDataSetChanged();
    }
}
