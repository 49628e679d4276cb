package com.baidu.hi.entity;

import java.util.List;

// CORE-DATA skeleton
public class FriendGroup {

    public List<Contact2> contacts;
    public Team team;
    public List<Contact2> members;
}
