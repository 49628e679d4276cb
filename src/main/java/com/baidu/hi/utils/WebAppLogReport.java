package com.baidu.hi.utils;

import com.baidu.hi.entity.LocalLog;

/** The web app being opened: how it was entered and whose it is, filled in before it starts. */
public final class WebAppLogReport extends LocalLog {
    private static final WebAppLogReport INSTANCE = new WebAppLogReport();

    private WebAppLogReport() {
    }

    public static WebAppLogReport getInstance() {
        return INSTANCE;
    }

    public void setType(int type) {
        addBody("type", type);
    }

    public void setAccountId(long accountId) {
        addBody("account_id", accountId);
    }

    public void setAgentId(String agentId) {
        addBody("agent_id", agentId);
    }

    public void setCorpId(long corpId) {
        addBody("corp_id", corpId);
    }

    @Override
    protected void prepareContent() {
        super.prepareContent();
        headObject.put("action", "web_app_open");
    }
}
