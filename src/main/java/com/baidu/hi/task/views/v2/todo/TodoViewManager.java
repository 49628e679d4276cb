package com.baidu.hi.task.views.v2.todo;

/** Whether the to-do list is on screen (it then shows the open count as notices tell it). */
public final class TodoViewManager {

    private static final TodoViewManager INSTANCE = new TodoViewManager();

    private volatile boolean active;

    private TodoViewManager() {
    }

    public static TodoViewManager getInstance() {
        return INSTANCE;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
