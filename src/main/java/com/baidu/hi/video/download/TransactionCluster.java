/*
 * Runs an ordered list of VideoElements for one chat message, one after another, tracking the
 * position in currentIndex along with an integer state. Subclasses supply the elements in
 * buildElements and react through the abstract hooks: onStepAdvanced after each step, and
 * onSuccess, onError or onCancelled at the end. run starts the work on whatever thread executes
 * the cluster, and resume carries on synchronously until an element stops it, fails, or the list
 * is exhausted.
 */
package com.baidu.hi.video.download;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.transaction.TransactionListener;
import com.baidu.hi.video.element.DownloadUploadVideoElement;
import com.baidu.hi.video.element.TransactionOwner;
import com.baidu.hi.video.element.VideoElement;

import java.util.ArrayList;
import java.util.List;

public abstract class TransactionCluster implements TransactionOwner, Runnable {
    private final List<VideoElement> elements = new ArrayList<>();

    /**
     * Set to 0 when starting, 1 by cancel, 2 on error and 3 once every element has run; run does
     * nothing unless it is 0.
     */
    private int mState;
    private int currentIndex;
    private int cacheIndex;
    int priority;
    private boolean mCancel;
    private boolean mPause;
    private boolean cached;
    private TransactionListener listener;
    final ChatInformation message;

    TransactionCluster(ChatInformation message) {
        this(message, false);
    }

    TransactionCluster(ChatInformation message, boolean hasDownloaded) {
        this.message = message;
        mPause = false;
        mCancel = false;
        mState = 0;
        currentIndex = 0;

        // Called before any subclass constructor body runs, so implementations may use message and
        // their parameter but not their own fields.
        buildElements(hasDownloaded);
    }

    protected abstract void onSuccess();

    protected abstract void onCancelled();

    protected abstract void onError();

    protected abstract void onStepAdvanced();

    protected abstract void buildElements(boolean hasDownloaded);

    public abstract String getVideoKey();

    public abstract int getType();

    public abstract void restoreVideoEntity(String videoJson);

    public void cancel() {
        mState = 1;
        mCancel = true;
        // Cancels only the element at the current position; the loop in resume then sees mCancel
        // before it reaches the next element.
        elements.get(currentIndex).cancel();
        onCancelled();
    }

    private void resume() {
        for (; currentIndex < elements.size(); ) {
            if (mPause) {
                break;
            }
            if (mCancel) {
                break;
            }
            VideoElement element = elements.get(currentIndex);
            if (element == null) {
                mState = 2;
                onError();
                break;
            }
            // Results: 3 restarts from index 1 for a DownloadUploadVideoElement and otherwise
            // stops, -1 fails the cluster, 4 stops without error, and 2 advances, calls finish and
            // stops; any other value advances to the next element.
            int r = element.execute(listener);
            if (r == 3) {
                if (element instanceof DownloadUploadVideoElement) {
                    // Example: in an upload cluster, element 3 returning 3 reruns elements 1, 2
                    // and 3; the return skips the success check because the nested resume has
                    // already made it.
                    resumeFrom(1);
                    return;
                }
                break;
            } else if (r == -1) {
                mState = 2;
                onError();
                break;
            } else if (r == 4) {
                break;
            }
            currentIndex++;
            onStepAdvanced();
            // currentIndex has already been incremented, so if this was the last element the check
            // below still reports success after finish.
            if (r == 2) {
                element.finish(listener);
                break;
            }
        }
        // Also reached after a break, so success fires only when the index has moved past the last
        // element.
        if (currentIndex >= elements.size()) {
            mState = 3;
            onSuccess();
        }
    }

    private void start() {
        mState = 0;
        resume();
    }

    @Override
    public void run() {
        if (mState == 0) {
            start();
        }
    }

    void resumeFrom(int elementIndex) {
        // Runs synchronously on the caller's thread; when called from an element callback, the new
        // resume runs nested inside the current execute call.
        currentIndex = elementIndex;
        mState = 0;
        resume();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isCached() {
        return cached;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    public int getState() {
        return mState;
    }

    public void setState(int mState) {
        this.mState = mState;
    }

    public long getMsgId() {
        return message == null ? 0 : message.getMsgId();
    }

    public int getMsgType() {
        return message == null ? -1 : message.getMsgType();
    }

    public void setCacheIndex(int cacheIndex) {
        this.cacheIndex = cacheIndex;
    }

    void addElement(VideoElement element) {
        elements.add(element);
    }

    public void setListener(TransactionListener listener) {
        this.listener = listener;
    }
}
