package com.baidu.hi.entity;

// CORE-DATA skeleton
public class Contact {

    public String displayName;
    public String name;
    public long imid;
    public String head;
    public String nickname;
    public int status;
    public String headUrl;

    public String getDisplayName() {
        return displayName;
    }

    public String getHead() {
        return head;
    }

    public long getImid() {
        return imid;
    }

    public String getName() {
        return name;
    }

    public String getNickname() {
        return nickname;
    }

    public int getStatus() {
        return status;
    }
}
