package com.baidu.hi.file.fileshare;

/**
 * Whether the server already holds the file (fast upload).
 */
public enum FShareFuCode {
    FALSE,
    TRUE
}
