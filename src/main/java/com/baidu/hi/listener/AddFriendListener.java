package com.baidu.hi.listener;

/**
 * Told when a friend request has been sent and the friend added.
 */
public interface AddFriendListener {

    void onAddFriend();
}
