/*
 * Describes one participant of a call record. A participant is identified either by imid or by the
 * number kept in otherInfo, and type tells which applies.
 */
package com.baidu.hi.voice.record.list;

import android.support.annotation.NonNull;

import com.baidu.hi.entity.Contact2;

public class Member {
    private long imid;
    private String avatarUrl;
    private final String name;
    private final String otherInfo; //非音信用户信息存储
    @MemberType
    private final int type;

    // 0: 按 imid 的用户; 1、2、3: 以 otherInfo 号码呼叫; 4: 会议
    public @interface MemberType {
    }


    /**
     * Both account-based constructors set type 0. Here the contact's phone becomes otherInfo.
     */
    public Member(@NonNull Contact2 user) {
        this.type = 0;
        this.imid = user.getImid();
        this.avatarUrl = user.avatarUrl;
        this.name = user.getDisplayName();
        this.otherInfo = user.getPhone();
    }

    public Member(long imid, String avatarUrl, String name, String otherInfo) {
        this.type = 0;
        this.imid = imid;
        this.avatarUrl = avatarUrl;
        this.name = name;
        this.otherInfo = otherInfo;
    }

    /**
     * Defaults to type 1.
     */
    public Member(String name, String otherInfo) {
        this(name, otherInfo, 1);
    }

    /**
     * imid stays 0 and avatarUrl stays null here, so callers route these members by otherInfo.
     */
    public Member(String name, String otherInfo, int type) {
        this.type = type;
        this.name = name;
        this.otherInfo = otherInfo;
    }

    public long getImid() {
        return imid;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getName() {
        return name;
    }

    public String getOtherInfo() {
        return otherInfo;
    }

    @MemberType
    public int getType() {
        return type;
    }

    /**
     * Only types 2 and 3 count as external; types 0 and 1 do not.
     */
    public boolean isExternal() {
        return type == 3 || type == 2;
    }
}
