package com.baidu.hi.entity;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

/**
 * The profile items of a public account (button, text, checkbox, app), read from the account's
 * profile JSON text; saving writes them back there, for the account to be stored.
 */
public class PublicAccountProfile {

    private final PublicAccount account;
    private final List<OfficialMenuItem> items = new ArrayList<>();

    public PublicAccountProfile(PublicAccount account) {
        this.account = account;
        String profile = account.getProfile();
        if (!TextUtils.isEmpty(profile) && profile.trim().startsWith("[")) {
            items.addAll(JSON.parseArray(profile, OfficialMenuItem.class));
        }
    }

    public List<OfficialMenuItem> getItems() {
        return items;
    }

    public int size() {
        return items.size();
    }

    /** Replaces the items with the given ones and writes them to the account's profile. */
    public void saveItems(List<OfficialMenuItem> newItems) {
        if (newItems != items) {
            items.clear();
            items.addAll(newItems);
        }
        account.setProfile(JSON.toJSONString(items));
    }
}
