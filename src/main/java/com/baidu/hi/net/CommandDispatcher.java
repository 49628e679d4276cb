package com.baidu.hi.net;

import com.baidu.hi.bean.command.BaseCommand3;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Routes each packet by "command:method": an answer goes to the listener its request was sent
 * with, else to every listener naming the key; a notify goes to every listener naming the key.
 * Requests not answered within their timeout are reported as timed out.
 */
public class CommandDispatcher {

    private static final String TAG = "CommandDispatcher";

    private final List<CommandListener> listeners = new CopyOnWriteArrayList<>();

    private final Map<Integer, Pending> pending = new ConcurrentHashMap<>();

    static final class Pending {
        final BaseCommand3 command;
        final CommandListener listener;
        final long deadline;

        Pending(BaseCommand3 command, CommandListener listener) {
            this.command = command;
            this.listener = listener;
            this.deadline = System.currentTimeMillis() + command.getTimeout();
        }
    }

    public void addListener(CommandListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(CommandListener listener) {
        listeners.remove(listener);
    }

    void onSent(BaseCommand3 command, CommandListener listener) {
        pending.put(command.seq, new Pending(command, listener));
        for (CommandListener l : target(command.commandGroup + ":" + command.command, listener)) {
            l.onCommandSent(command);
        }
    }

    /** Hands a parsed packet to its listeners, typed by ResponseFactory. */
    public void dispatch(BaseResponse raw) {
        String key = raw.type + ":" + raw.command;
        BaseCommand3 command = null;
        CommandListener listener = null;
        if (!"N".equals(raw.kind)) {
            Pending p = pending.remove(raw.seq);
            if (p != null) {
                command = p.command;
                listener = p.listener;
            }
        }
        BaseResponse response = ResponseFactory.create(key, raw);
        List<CommandListener> targets = target(key, listener);
        if (targets.isEmpty()) {
            LogUtil.d(TAG, "no listener for " + key);
        }
        for (CommandListener l : targets) {
            try {
                l.onResponse(response, command);
            } catch (RuntimeException e) {
                LogUtil.e(TAG, "listener failed on " + key, e);
            }
        }
    }

    private List<CommandListener> target(String key, CommandListener listener) {
        List<CommandListener> result = new ArrayList<>();
        if (listener != null) {
            result.add(listener);
            return result;
        }
        for (CommandListener l : listeners) {
            List<String> names = l.getCommandNames();
            if (names != null && names.contains(key)) {
                result.add(l);
            }
        }
        return result;
    }

    /** Reports one request as timed out (it could not be written). */
    void fail(int seq) {
        Pending p = pending.remove(seq);
        if (p != null) {
            for (CommandListener l : target(p.command.commandGroup + ":" + p.command.command, p.listener)) {
                l.onTimeout(p.command);
            }
        }
    }

    /** Reports the requests past their deadline, or all of them when all is true. */
    void expire(boolean all) {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<Integer, Pending>> it = pending.entrySet().iterator();
        while (it.hasNext()) {
            Pending p = it.next().getValue();
            if (all || p.deadline <= now) {
                it.remove();
                for (CommandListener l : target(p.command.commandGroup + ":" + p.command.command, p.listener)) {
                    l.onTimeout(p.command);
                }
            }
        }
    }
}
