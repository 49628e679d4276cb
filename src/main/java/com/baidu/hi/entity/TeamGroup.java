/*
 * Holds one team's member contacts; the list starts null until assigned.
 */
package com.baidu.hi.entity;

import java.util.List;

public class TeamGroup {

    public List<Contact2> members;
}
