/*
 * Sends Message objects to a bound Service through a Messenger, keeping one manager per service
 * class. sendMessage delivers directly while bound and while the service is listed as running;
 * otherwise it queues the what/data pair and binds. onServiceConnected then stores the new
 * Messenger and replays the queue. Both paths lock the manager, and isBinded is cleared when a
 * send fails or the service disconnects, so the next send rebinds. Two static helpers compare the
 * current process name with the package name.
 */
package com.baidu.hi.activities;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.baidu.hi.HiApplication;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.logic.DatabaseEncryptionLogic;
import com.baidu.hi.services.LogReporterService;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class ProcessManager {

    private static final String TAG = "ProcessManager";

    /**
     * Keyed by service class; entries are added but never removed, so each manager lives for the
     * whole process.
     */
    private static final Map<Class, ProcessManager> instances = new ConcurrentHashMap<>();
    private final Class<? extends Service> serviceClass;
    /**
     * A Vector, because sendMessage adds to it and flushPendingMessages drains it.
     */
    private final List<Pair<Integer, Bundle>> pendingMessages;

    Messenger serviceMessenger;
    boolean isBinded;

    public static String processName = null;//进程名称

    private ProcessManager(Class<? extends Service> serviceClass) {
        this.serviceClass = serviceClass;
        pendingMessages = new Vector<>();
    }

    /**
     * Double-checked creation: the unlocked map read is the fast path, and the recheck under the
     * class lock stops two threads from each putting a new manager.
     */
    public static ProcessManager getInstance(@NonNull Class<? extends Service> serviceClass) {
        if (instances.get(serviceClass) == null) {
            synchronized (ProcessManager.class) {
                if (instances.get(serviceClass) == null) {
                    instances.put(serviceClass, new ProcessManager(serviceClass));
                }
            }
        }

        return instances.get(serviceClass);
    }

    /**
     * Sends the queue as it stands in FIFO order; called from onServiceConnected. Each entry goes
     * back through sendMessage, so its send conditions apply again: one that still cannot go is
     * queued for the next connection.
     */
    void flushPendingMessages() {
        // Taking a snapshot and removing it first means entries re-queued by sendMessage during
        // the loop stay in the list for the next connection instead of being resent in this pass.
        List<Pair<Integer, Bundle>> messages = new ArrayList<>(pendingMessages);
        pendingMessages.removeAll(messages);
        for (Pair<Integer, Bundle> msg : messages) {
            if (msg != null) {
                sendMessage(msg.first, msg.second);
                LogUtil.d(TAG, "resendMsg:" + pendingMessages.size() + ", what=" + msg.first);
            }
        }
    }

    public synchronized void sendMessage(int what, @Nullable Bundle data) {
        // All three must hold. isServiceRunning queries the system on every call, so a stopped
        // service forces a rebind even while isBinded is true.
        if (isBinded && serviceMessenger != null && isServiceRunning(serviceClass)) {
            Message msg = Message.obtain(null, what);
            msg.setData(data);
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                LogUtil.e(TAG, e.getMessage());
                // Clearing the flag sends the recursive call into the queue-and-bind branch, so
                // the failed message is retried after reconnecting rather than dropped. The
                // recursion goes only one level deep.
                isBinded = false;
                sendMessage(what, data);
            }
        } else {
            LogUtil.d(TAG, "sendMsg & connecting");
            isBinded = false;
            pendingMessages.add(Pair.create(what, data));

            // The log reporter service also receives the current user id and the database
            // encryption state with its bind intent.
            Intent intent = new Intent(HiApplication.context, serviceClass);
            if (serviceClass == LogReporterService.class) {
                intent.putExtra("KEY_USER_IMID", AccountManager.getInstance().getCurrentImid());
                intent.putExtra("KEY_DATABASE_ENCRYPTED", DatabaseEncryptionLogic.isDatabaseEncrypted());
            }
            // Each send that cannot go calls bindService again, even if a bind is already pending.
            HiApplication.context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private boolean isServiceRunning(Class<? extends Service> serviceClass) {
        ActivityManager manager = (ActivityManager) HiApplication.context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            // Asking for Integer.MAX_VALUE entries lists every running service; a match compares
            // the class's canonical name with each running service's class name.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getCanonicalName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }

        return false;
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.d(TAG, "onServiceConnected:" + name);
            // Uses the same lock as sendMessage, so a send cannot slip in between storing the
            // messenger and flushing the queue.
            synchronized (ProcessManager.this) {
                serviceMessenger = new Messenger(service);
                isBinded = true;
                flushPendingMessages();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.w(TAG, "onServiceDisconnected:" + name);
            isBinded = false;
        }
    };

    /**
     * Each suffix is appended to the package name and compared with the current process name. For
     * example, ":push" matches the process "<package>:push". Passing no names returns false.
     */
    public static boolean isInProcess(@NonNull Context context, @NonNull String... processNames) {
        boolean result = false;
        String cpn;
        for (String pn : processNames) {
            cpn = context.getPackageName() + pn;
            if (cpn.equals(ToastUtil.getProcessName(context))) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * True only when the current process name equals the bare package name; false while the
     * application context is not yet set.
     */
    public static boolean isMainProcess() {
        Context context = HiApplication.context;
        if (context != null && context.getPackageName().equals(ToastUtil.getProcessName(context))) {
            return true;
        } else {
            return false;
        }
    }
}
