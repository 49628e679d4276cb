package com.baidu.hi.bean.command;

/**
 * user:client_state, reports a state of the client (e.g. 2, 5: contacts loaded in time).
 */
public class ClientStateCommand extends BaseCommand3 {

    public ClientStateCommand(long imid, int state, int type) {
        super("user", "client_state", "1.0");
        addParam("uid", String.valueOf(imid));
        addParam("state", String.valueOf(state));
        addParam("type", String.valueOf(type));
    }

    @Override
    protected String buildBody() {
        return null;
    }
}
