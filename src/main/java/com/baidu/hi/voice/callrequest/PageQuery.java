/*
 * Immutable paging parameters for a query: a uid, a time value, a start index, a page size limit
 * and a more flag, all set once and read back through getters.
 */
package com.baidu.hi.voice.callrequest;

public class PageQuery {

    private final long uid;
    private final long time;
    private final int index;
    private final int limit;
    private final boolean more;

    public PageQuery(long uid, long time, int index, int limit, boolean more) {
        this.uid = uid;
        this.time = time;
        this.index = index;
        this.limit = limit;
        this.more = more;
    }

    public long getUid() {
        return uid;
    }

    public long getTime() {
        return time;
    }

    public int getIndex() {
        return index;
    }

    public int getLimit() {
        return limit;
    }

    public boolean isMore() {
        return more;
    }
}
