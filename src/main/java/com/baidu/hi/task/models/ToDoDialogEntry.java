package com.baidu.hi.task.models;

/** A to-do notice of the task service: the task it is about and how many to-dos are open. */
public class ToDoDialogEntry {

    private final OATask task;
    private final int count;

    public ToDoDialogEntry(OATask task, int count) {
        this.task = task;
        this.count = count;
    }

    public OATask getTask() {
        return task;
    }

    /** Open to-dos of the user; -1 when the notice does not tell. */
    public int getCount() {
        return count;
    }
}
