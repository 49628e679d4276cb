package com.baidu.hi.search.entity.json;

/** A meeting room found: its id, name, address, and the phone or Hi account to call it on. */
public class MeetingItemsJsonEntity {

    private long id;
    private String name;
    private String address;
    private String phone;
    private long imid;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public long getImid() {
        return imid;
    }

    public void setImid(long imid) {
        this.imid = imid;
    }
}
