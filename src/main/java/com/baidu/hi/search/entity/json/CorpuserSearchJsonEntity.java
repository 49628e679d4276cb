/*
 * Maps the corpuser section of a search answer: the page number, the total hit count and the
 * ContactEntity items on this page.
 */
package com.baidu.hi.search.entity.json;

import com.baidu.hi.search.entity.ContactEntity;

import java.util.List;

/** One page of colleagues found. */
public class CorpuserSearchJsonEntity {

    private int page;
    private int total;
    private List<ContactEntity> items;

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

    /**
     * The getter name does not match setItems; reading JSON goes through the setter, so the items
     * key fills this list, which is null when the key is absent.
     */
    public List<ContactEntity> getItemsEntities() {
        return items;
    }

    public void setItems(List<ContactEntity> items) {
        this.items = items;
    }
}
