package com.baidu.hi.entity;

/**
 * One row of the keyvalue table: content stored under a key within a type.
 */
public class KeyValueEntry {

    public String key;
    public String type;
    public String content;
}
