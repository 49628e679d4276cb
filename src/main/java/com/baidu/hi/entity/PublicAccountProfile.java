package com.baidu.hi.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu a public account offers in its chat: its items, as last saved.
 */
public class PublicAccountProfile {

    private final List<OfficialMenuItem> items = new ArrayList<>();

    public List<OfficialMenuItem> getItems() {
        return items;
    }

    public int size() {
        return items.size();
    }

    /** Replaces the menu with the given items. */
    public void saveItems(List<OfficialMenuItem> newItems) {
        if (newItems != items) {
            items.clear();
            items.addAll(newItems);
        }
    }
}
