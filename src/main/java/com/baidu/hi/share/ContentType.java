package com.baidu.hi.share;

/**
 * What a share carries: text, an image or a web page from another app (TEXT, IMAGE, WEB), what
 * the system share sheet hands over (SYS_TEXT, SYS_IMAGE, SYS_FILE), a name card of a friend,
 * group, topic, public account or phone contact, or a name card that could not be read.
 */
public enum ContentType {
    TEXT,
    IMAGE,
    WEB,
    SYS_TEXT,
    SYS_IMAGE,
    SYS_FILE,
    VCARDFRIEND,
    VCARDGROUP,
    VCARDTOPIC,
    VCARDPUBLIC,
    PHONE_CONTACT,
    NAMECARDERROR
}
