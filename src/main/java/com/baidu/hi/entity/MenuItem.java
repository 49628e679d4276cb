/*
 * Plain holder for a menu entry's type, title, icon and value, each a public field with a getter
 * and setter.
 */
package com.baidu.hi.entity;

public class MenuItem {

    public int type;
    public String title;
    public int icon;
    /**
     * Typed as Object, so readers must cast it back to whatever type was stored.
     */
    public Object value;

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
