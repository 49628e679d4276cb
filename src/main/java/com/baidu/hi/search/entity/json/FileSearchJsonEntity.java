/*
 * Maps the file section of a search answer: the total hit count and this page's items. Reading
 * JSON fills the list through setItems, because the getter is named getItemsEntities.
 */
package com.baidu.hi.search.entity.json;

import java.util.List;

/** One page of the files found in a chat. */
public class FileSearchJsonEntity {

    private int total;
    private List<FileSearchItemsJsonEntity> items;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<FileSearchItemsJsonEntity> getItemsEntities() {
        return items;
    }

    public void setItems(List<FileSearchItemsJsonEntity> items) {
        this.items = items;
    }
}
