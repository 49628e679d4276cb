package com.baidu.hi.eapp.entity;

/** A message of an app or public account, as its packet's XML. */
public class EappMessage {

    private final String xml;

    public EappMessage(String xml) {
        this.xml = xml;
    }

    public String getXml() {
        return xml;
    }
}
