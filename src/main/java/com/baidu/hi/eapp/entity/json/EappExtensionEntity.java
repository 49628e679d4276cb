package com.baidu.hi.eapp.entity.json;

/**
 * One extension point of an app (parsed from its extension JSON): the function it serves
 * (e.g. 2 = receive forwarded messages, 3 = image menu), its name there and its arguments.
 */
public class EappExtensionEntity {

    private long agentId;
    private int func;
    private String name;
    private ExtArgs extArgs = new ExtArgs();

    public long getAgentId() {
        return agentId;
    }

    public void setAgentId(long agentId) {
        this.agentId = agentId;
    }

    public int getFunc() {
        return func;
    }

    public void setFunc(int func) {
        this.func = func;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ExtArgs getExtArgs() {
        return extArgs;
    }

    public void setExtArgs(ExtArgs extArgs) {
        this.extArgs = extArgs;
    }

    public static class ExtArgs {
        private long order;
        private String url;

        public long getOrder() {
            return order;
        }

        public void setOrder(long order) {
            this.order = order;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
