package com.baidu.hi.eapp.entity.json;

/** One entry of a shared app message's links: for which terminal, which app, its page. */
public class EappMsgUrlJsonEntity {

    private String terminal;
    private String agentid;
    private int type;
    private String url;

    public String getTerminal() {
        return terminal;
    }

    public void setTerminal(String terminal) {
        this.terminal = terminal;
    }

    public String getAgentid() {
        return agentid;
    }

    public void setAgentid(String agentid) {
        this.agentid = agentid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
