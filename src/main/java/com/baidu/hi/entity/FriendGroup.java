/*
 * Groups a team with two Contact2 lists, contacts and members, as plain fields.
 */
package com.baidu.hi.entity;

import java.util.List;

public class FriendGroup {

    public List<Contact2> contacts;
    public Team team;
    public List<Contact2> members;
}
