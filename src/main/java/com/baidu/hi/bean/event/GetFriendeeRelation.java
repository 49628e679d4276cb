/*
 * Holds a contact's imid with its friend relation and company relation as plain strings, filled
 * through the setters; until they are set, imid is 0 and both relations are null.
 */
package com.baidu.hi.bean.event;

/**
 * The friend and company relations of a contact as the server reported them.
 */
public class GetFriendeeRelation {

    private long imid;

    /**
     * Kept as the server's text; nothing here parses or checks it.
     */
    private String friendeeRelation;

    private String corpRelation;

    public long getImid() {
        return imid;
    }

    public void setImid(long imid) {
        this.imid = imid;
    }

    public String getFriendeeRelation() {
        return friendeeRelation;
    }

    public void setFriendeeRelation(String friendeeRelation) {
        this.friendeeRelation = friendeeRelation;
    }

    public String getCorpRelation() {
        return corpRelation;
    }

    public void setCorpRelation(String corpRelation) {
        this.corpRelation = corpRelation;
    }
}
