package com.baidu.hi.webapp.core;

/** An item or button of a dialog a web page asks for: its text and the value sent back. */
public class DialogItemFastJson {

    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
