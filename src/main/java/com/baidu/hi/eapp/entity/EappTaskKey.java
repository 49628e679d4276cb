/*
 * Immutable composite key pairing a task id with an agentId, for use in hashed collections.
 */
package com.baidu.hi.eapp.entity;

/**
 * 任务Key（taskId与agentId）
 *
 */

public class EappTaskKey {
    public final String taskId;
    public final long agentId;

    public EappTaskKey(String taskId, long agentId) {
        this.taskId = taskId;
        this.agentId = agentId;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof EappTaskKey) {
            if (taskId.equals(((EappTaskKey) obj).taskId)
                && agentId == ((EappTaskKey) obj).agentId) {
                return true;
            }
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        int result = taskId == null ? 0 : taskId.hashCode();
        // Combines both fields as Long.hashCode does, e.g. agentId 5 gives 31 * taskId.hashCode()
        // + 5; a null taskId contributes 0.
        return 31 * result + (int) (agentId ^ (agentId >>> 32));
    }
}
