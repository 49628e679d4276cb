package com.baidu.hi.video.element;

import com.baidu.hi.transaction.TransactionListener;

/**
 * One step of sending or fetching a video. execute answers -1 on failure, 1 when done, 2 when done
 * and finish should run, 3 to repeat from the compressing step, 4 when put off for later.
 */
public abstract class VideoElement {
    private final int index;
    private final TransactionOwner owner;

    protected VideoElement(int index, TransactionOwner owner) {
        this.index = index;
        this.owner = owner;
    }

    public int getIndex() {
        return index;
    }

    public TransactionOwner getOwner() {
        return owner;
    }

    public abstract int execute(TransactionListener listener);

    public abstract int finish(TransactionListener listener);

    public abstract void cancel();
}
