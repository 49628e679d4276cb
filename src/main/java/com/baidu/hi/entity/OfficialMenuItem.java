/*
 * A named item with type and url, of which only checked has a setter; PublicAccountProfile fills
 * these from profile JSON with fastjson.
 */
package com.baidu.hi.entity;

public class OfficialMenuItem {

    public String name;
    public String type;
    public String url;
    public boolean checked;

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}
