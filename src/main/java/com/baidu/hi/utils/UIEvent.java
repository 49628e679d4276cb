/*
 * Fans events out to every registered Handler in the process. A single lazily created instance
 * holds the handler list, and each send builds a separate Message per handler carrying what, two
 * ints, an object and a Bundle, then posts it. The convenience senders only fill in defaults.
 * Friend ids travel in the Bundle under "friend_id" and longs travel in obj, read back by
 * getFriendId and getMessageLong.
 */
package com.baidu.hi.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

public class UIEvent {
    /**
     * volatile is what makes the double-checked locking in getInstance sound, so no thread sees a
     * partly built instance.
     */
    private volatile static UIEvent instance = null;
    private final List<Handler> handlers;

    private UIEvent() {
        handlers = new ArrayList<>();
    }

    public static UIEvent getInstance() {
        if (instance == null) {
            synchronized (UIEvent.class) {
                if (instance == null) {
                    instance = new UIEvent();
                }
            }
        }
        return instance;
    }

    /**
     * Null and duplicate handlers are ignored, so each handler gets one message per event.
     */
    public synchronized void registerHandler(Handler hdr) {
        if (hdr != null && !handlers.contains(hdr)) {
            handlers.add(hdr);
        }
    }

    /**
     * Shares the lock with sendToHandlers, so a removal cannot happen while the list is being
     * iterated.
     */
    public synchronized void unregisterHandler(Handler hdr) {
        handlers.remove(hdr);
    }

    public synchronized void sendToHandlers(int what, int arg1, int arg2, Object obj, Bundle bundle) {
        if (!handlers.isEmpty()) {
            for (Handler h : handlers) {
                // A fresh Message per handler is required because one Message can be queued only
                // once. obj and bundle are shared by reference across all receivers.
                Message msg = Message.obtain();
                msg.what = what;
                msg.arg1 = arg1;
                msg.arg2 = arg2;
                msg.obj = obj;
                msg.setData(bundle);
                h.sendMessage(msg);
            }
        }
    }

    public void sendEvent(int event) {
        sendToHandlers(event, 0, 0, null, null);
    }

    public void sendEventWithArg(int event, int arg1) {
        sendToHandlers(event, arg1, 0, null, null);
    }

    public void sendEventWithArgs(int event, int arg1, int arg2) {
        sendToHandlers(event, arg1, arg2, null, null);
    }

    public void sendTextEvent(int event, String text) {
        sendToHandlers(event, 0, 0, text, null);
    }

    public void sendObjectEvent(int event, Object obj) {
        sendToHandlers(event, 0, 0, obj, null);
    }

    public void sendObjectEventWithArg(int event, Object obj, int arg1) {
        sendToHandlers(event, arg1, 0, obj, null);
    }

    public void sendTextEventWithArg(int event, String text, int arg1) {
        sendToHandlers(event, arg1, 0, text, null);
    }

    public void sendLongEvent(int event, Long value, int arg1) {
        sendToHandlers(event, arg1, 0, value, null);
    }

    public void sendBundleEvent(int event, Bundle bundle) {
        sendToHandlers(event, 0, 0, null, bundle);
    }

    public void sendFriendIdEvent(int event, long friendId) {
        Bundle b = new Bundle();
        b.putLong("friend_id", friendId);
        getInstance().sendToHandlers(event, 0, 0, null, b);
    }

    public long getFriendId(Message msg) {
        if (msg != null && msg.getData() != null) {
            return msg.getData().getLong("friend_id");
        }
        // Returns -1 when the message or its data is missing, while a Bundle without the key gives
        // 0.
        return -1;
    }

    public static long getMessageLong(Message msg) {
        if (msg != null) {
            if (msg.obj instanceof Long) {
                return (Long) msg.obj;
            }
        }
        // Returns -1 when the message is null or obj is not a Long.
        return -1;
    }
}
