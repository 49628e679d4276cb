package com.baidu.hi.luckymoney.channel.callback;

import com.baidu.hi.entity.Contact2;

/** Receives a contact queried from the server (ContactLogic.queryContactForBinder). */
public interface ContactBinder {

    void bindContact(Contact2 contact);
}
