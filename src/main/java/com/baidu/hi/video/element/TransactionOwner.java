package com.baidu.hi.video.element;

/**
 * The cluster that runs a video's steps and hears how each one goes.
 */
public interface TransactionOwner {
    void onElementStarted(int elementIndex);

    void onElementCompleted(int elementIndex);

    void onElementError(int elementIndex, int errorCode);
}
