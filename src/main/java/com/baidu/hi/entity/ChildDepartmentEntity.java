/*
 * Wraps a Contact2 as a row in a department tree, with selected, selectable and fixed flags read
 * by its getters.
 */
package com.baidu.hi.entity;

public class ChildDepartmentEntity {
    public boolean selected;
    public Contact2 friends;
    public boolean selectable;
    public boolean fixed;

    /** An employee row of the tree, selectable until told otherwise. */
    public ChildDepartmentEntity(Contact2 friends) {
        this.friends = friends;
        // Needed because a boolean field defaults to false; without it every new row would start
        // unselectable.
        this.selectable = true;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public Contact2 getFriends() {
        return friends;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public boolean isFixed() {
        return fixed;
    }
}
