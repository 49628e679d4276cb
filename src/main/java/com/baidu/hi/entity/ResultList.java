/*
 * Wraps a list of Contact2 in the public items field, which stays null until it is assigned.
 */
package com.baidu.hi.entity;

import java.util.List;

public class ResultList {
    public List<Contact2> items;
}
