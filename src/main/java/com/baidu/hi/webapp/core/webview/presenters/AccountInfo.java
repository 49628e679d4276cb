/*
 * Plain bean carrying the signed-in account's fields that web pages receive; every setter stores
 * its argument as given with no checks, so an unset imid or corpId reads 0 and an unset name or
 * baiduId reads null.
 */
package com.baidu.hi.webapp.core.webview.presenters;

/** The signed-in account as web pages get it. */
public class AccountInfo {

    private long imid;
    private long corpId;
    private String name;
    private String baiduId;

    public long getImid() {
        return imid;
    }

    public void setImid(long imid) {
        this.imid = imid;
    }

    public long getCorpId() {
        return corpId;
    }

    public void setCorpId(long corpId) {
        this.corpId = corpId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBaiduId() {
        return baiduId;
    }

    public void setBaiduId(String baiduId) {
        this.baiduId = baiduId;
    }
}
