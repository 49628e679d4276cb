/*
 * Starts a per-member timer that, when it fires, asks the call delegate's listener to recall that
 * member's avatar. refreshMembers maps each member's status, and for status 1 its state, to a
 * delay of 2000 ms or the multi incoming timeout plus 5000 ms, or cancels the member's timer. A
 * member keeps at most one pending task, keyed by imid, and a task whose status is unchanged is
 * left running rather than restarted. All tasks share one Timer thread, which clearAllTasks shuts
 * down for good.
 */
package com.baidu.hi.voice.utils;

import android.support.v4.util.LongSparseArray;

import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.call.CallDelegate;
import com.baidu.hi.voice.entities.ConferenceMember;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MultiConfAvatarHelper {
    private static final String TAG = "MultiConfAvatarHelper";

    final CallDelegate callback;
    private final Timer timer = new Timer();
    /**
     * At most one pending task per imid; the task's status is compared on the next refresh to
     * decide whether to restart it.
     */
    private final LongSparseArray<AvatarRecallTask> avatarTasks = new LongSparseArray<>();

    public MultiConfAvatarHelper(CallDelegate cb) {
        callback = cb;
    }

    /**
     * members must be non-null; null entries are skipped.
     */
    public synchronized void refreshMembers(List<ConferenceMember> members) {
        for (ConferenceMember cm : members) {
            scheduleAvatarTask(cm);
        }
    }

    private void scheduleAvatarTask(ConferenceMember member) {
        if (member == null) {
            return;
        }

        long imid = member.imid;
        int status = member.getStatus();
        AvatarRecallTask task = avatarTasks.get(imid, null);

        switch (status) {
            // Status 1 with state 2 only resets the status to 0 and leaves any existing task in
            // place.
            case 1:
                int state = member.getState();
                switch (state) {
                    case 1:
                        rescheduleTask(member, task, 2000);
                        break;
                    case 2:
                        member.setStatus(0);
                        break;
                    case 4:
                        rescheduleTask(member, task, 2000);
                        break;
                    default:
                        // Other states wait the multi incoming timeout plus 5000 ms before
                        // recalling.
                        rescheduleTask(member, task, VoipTimeouts.multiIncomingTimeout + 5000);
                        break;
                }
                break;
            case 2:
                rescheduleTask(member, task, 2000);
                break;
            case 100:
                rescheduleTask(member, task, 2000);
                break;
            default:
                cancelTask(member, task);
                break;
        }
    }

    /**
     * A pending task with the same status is kept, so repeated refreshes do not push its deadline
     * back; a changed status cancels it and starts a new delay.
     */
    private void rescheduleTask(ConferenceMember member, AvatarRecallTask task, long timeout) {
        long imid = member.imid;
        int newStatus = member.getStatus();
        if (task != null) {
            if (task.status == newStatus) {
                return;
            }
            avatarTasks.remove(imid);
            task.cancel();
            LogUtil.voip(TAG, imid + " :: remove old timer, old status = " + task.status);
        }

        // The local member never gets a timer, though its old task is still cancelled above.
        if (!member.isSelf()) {
            task = new AvatarRecallTask(imid, newStatus);
            avatarTasks.put(imid, task);
            // java.util.Timer rejects new tasks once cancelled, so no refresh may follow
            // clearAllTasks.
            timer.schedule(task, timeout);
            LogUtil.voip(TAG, imid + " add new timer:: status = " + newStatus);
        }
    }

    private void cancelTask(ConferenceMember member, AvatarRecallTask task) {
        if (task != null) {
            long imid = member.imid;
            avatarTasks.remove(imid);
            task.cancel();
            LogUtil.voip(TAG, imid + " :: remove old timer, old status = " + task.status);
        }
    }

    /**
     * Removes the entry from the map without cancelling the task, so a scheduled recall can still
     * fire.
     */
    public void removeAvatarTask(long imid) {
        avatarTasks.remove(imid);
    }

    /**
     * Cancels the shared Timer, stopping every pending recall; the helper cannot schedule again
     * afterwards.
     */
    public void clearAllTasks() {
        LogUtil.d(TAG, "clearAllTask() :: remove all timers");
        timer.cancel();
        avatarTasks.clear();
    }

    private class AvatarRecallTask extends TimerTask {
        final long imid;
        int status;
        boolean recalled = false;

        AvatarRecallTask(long imid, int status) {
            this.imid = imid;
            this.status = status;
        }

        /**
         * Runs on the Timer thread, so the listener's recallAvatar is called off the main thread.
         */
        @Override
        public void run() {
            LogUtil.d(TAG, imid + " :: timer task avatar to recall, status = " + status);
            if (callback.getListener() != null) {
                callback.getListener().recallAvatar(imid);
                recalled = true;
            }

            // Reset to 0 so that a later refresh with the old nonzero status no longer matches and
            // schedules a new task.
            status = 0;
        }
    }
}
