package com.baidu.hi.cloud.model;

/**
 * An entry of a server-kept list: its id in the list, the client's id for it, its data and
 * where it goes.
 */
public class ListItem {
    private final long cid;
    private final String uniqueId;
    private final String data;
    private final int position;

    public ListItem(long cid, String uniqueId, String data, int position) {
        this.cid = cid;
        this.uniqueId = uniqueId;
        this.data = data;
        this.position = position;
    }

    public long getCid() {
        return cid;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getData() {
        return data;
    }

    public int getPosition() {
        return position;
    }
}
