package com.baidu.hi.utils;

/** A named test action and the provider that carries it out. */
public class MockAction {
    private String action;
    private ActionProvider handler;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setHandler(ActionProvider handler) {
        this.handler = handler;
    }
}
