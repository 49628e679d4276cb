package com.baidu.hi.search.entity.json;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

/**
 * One page of groups found; each item has gid, alias, name, pic_url, tag, member_num, type,
 * location (the matched member) and match_level.
 */
public class GroupSearchJsonEntity {

    private int page;
    private int total;
    private List<JSONObject> items;

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<JSONObject> getItemsEntities() {
        return items;
    }

    public void setItems(List<JSONObject> items) {
        this.items = items;
    }

    @Override
    public String toString() {
        return "GroupSearchJsonEntity{page=" + page + ", total=" + total + ", items=" + items + "}";
    }
}
