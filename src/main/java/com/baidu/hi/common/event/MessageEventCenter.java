/*
 * A process-wide singleton holding registered MsgListListeners; dispatch posts one task to the UI
 * thread that walks them in registration order.
 */
package com.baidu.hi.common.event;

import com.baidu.hi.HiApplication;
import com.baidu.hi.common.message.MessageBuffer;
import com.baidu.hi.common.message.MsgListListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands new message buffers to the registered message lists, on the main thread.
 */
public class MessageEventCenter {

    private static final MessageEventCenter instance = new MessageEventCenter();
    /**
     * Copy-on-write, so registering or unregistering during a dispatch neither throws nor changes
     * the pass already iterating its snapshot.
     */
    private final List<MsgListListener> listeners = new CopyOnWriteArrayList<>();

    public static MessageEventCenter getInstance() {
        return instance;
    }

    public void register(MsgListListener listener) {
        // A listener equal to one already held is not added, so registering twice still means one
        // call per dispatch.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregister(MsgListListener listener) {
        listeners.remove(listener);
    }

    /**
     * Each listener gets the buffer, then its diff list when it has one.
     */
    public void dispatch(final MessageBuffer buffer) {
        HiApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (MsgListListener listener : listeners) {
                    listener.onBufferUpdated(buffer);
                    // A null diff list skips only onDiffListUpdated; onBufferUpdated is called for
                    // every listener either way.
                    if (buffer.getDiffList() != null) {
                        listener.onDiffListUpdated(buffer.getDiffList());
                    }
                }
            }
        });
    }
}
