package com.baidu.hi.search.entity.json;

/** The "data" of a search answer: the section of each type searched (absent ones stay null). */
public class SearchDataJsonEntity {

    private CorpuserSearchJsonEntity corpuser;
    private GroupSearchJsonEntity group;

    public CorpuserSearchJsonEntity getCorpEntity() {
        return corpuser;
    }

    public void setCorpuser(CorpuserSearchJsonEntity corpuser) {
        this.corpuser = corpuser;
    }

    public GroupSearchJsonEntity getGroupEntity() {
        return group;
    }

    public void setGroup(GroupSearchJsonEntity group) {
        this.group = group;
    }

    @Override
    public String toString() {
        return "SearchDataJsonEntity{corpuser=" + corpuser + ", group=" + group + "}";
    }
}
