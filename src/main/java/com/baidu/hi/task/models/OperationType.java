package com.baidu.hi.task.models;

/** What happened to a task, as the task service's notices name it by number. */
public enum OperationType {
    CREATE(1, "新建"),
    EDIT(2, "修改"),
    FINISHED(3, "完成"),
    AllFINISHED(4, "全部完成"),
    DEADLINE(5, "即将到期"),
    REMIND(6, "提醒"),
    DELETE(7, "删除");

    private final int value;
    private final String label;

    OperationType(int value, String label) {
        this.value = value;
        this.label = label;
    }

    public int getValue() {
        return value;
    }

    /** The label of the operation number; "" for an unknown one. */
    public static String getStringValue(int value) {
        for (OperationType type : values()) {
            if (type.value == value) {
                return type.label;
            }
        }
        return "";
    }

    /** Deadline and reminder notices are shown as notifications. */
    public static boolean isNotificationShow(int value) {
        return value == DEADLINE.value || value == REMIND.value;
    }
}
