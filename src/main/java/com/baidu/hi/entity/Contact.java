/*
 * Base chat party with imid, names, head, headUrl and status. Contact2 overrides getImid and
 * getDisplayName, so calls on a Contact2 follow its rules instead.
 */
package com.baidu.hi.entity;

import java.io.Serializable;

/**
 * Someone a chat can be with: a user (Contact2) or a public account.
 */
public class Contact implements Serializable {

    public long imid;
    public String name;
    public String nickname;
    public String displayName;
    public String head;
    public String headUrl;
    public int status;

    public long getImid() {
        return imid;
    }

    public String getName() {
        return name;
    }

    public String getNickname() {
        return nickname;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getHead() {
        return head;
    }

    public int getStatus() {
        return status;
    }
}
