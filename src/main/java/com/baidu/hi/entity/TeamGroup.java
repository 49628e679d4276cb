package com.baidu.hi.entity;

import java.util.List;

// CORE-DATA skeleton
public class TeamGroup {

    public List<Contact2> members;
}
