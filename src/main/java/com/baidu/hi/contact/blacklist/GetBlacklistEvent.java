package com.baidu.hi.contact.blacklist;

import com.baidu.hi.entity.Contact2;

import java.util.List;

/**
 * Posted with the blocked contacts once their details have been fetched.
 */
public class GetBlacklistEvent {

    private final List<Contact2> friendsList;

    public GetBlacklistEvent(List<Contact2> friendsList) {
        this.friendsList = friendsList;
    }

    public List<Contact2> getFriendsList() {
        return friendsList;
    }
}
