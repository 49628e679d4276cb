package com.baidu.hi.entity;

/**
 * One entry of the chat operation panel: a built-in one (icon and title resources) or one an app
 * adds (name, icon url). operationId is its code ("-1" photo, "-2" picture, ...).
 */
public class ChatOperation {

    public String operationId;
    public int id;
    public int iconResId;
    public int titleResId;
    public String name;
    public String enName;
    public String iconUrl;
    public String flag;
    public long tabType;

    public ChatOperation(String operationId, String name, String enName, String iconUrl, String flag, long tabType) {
        this.operationId = operationId;
        this.name = name;
        this.enName = enName;
        this.iconUrl = iconUrl;
        this.flag = flag;
        this.tabType = tabType;
    }

    public ChatOperation(String operationId, int iconResId, int titleResId) {
        this(operationId, iconResId, titleResId, null);
    }

    public ChatOperation(String operationId, int iconResId, int titleResId, String flag) {
        this.operationId = operationId;
        this.iconResId = iconResId;
        this.titleResId = titleResId;
        this.flag = flag;
    }

    public String getCode() {
        return operationId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
