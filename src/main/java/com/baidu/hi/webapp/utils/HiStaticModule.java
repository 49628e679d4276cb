package com.baidu.hi.webapp.utils;

/**
 * A module of the JS bridge: its @JSBridgeMethod methods are called by name; a method's return
 * value is the call's answer. The module is reached under each of getMultiModule's names.
 */
public class HiStaticModule {

    private HiJsBridge bridge;

    public String[] getMultiModule() {
        return new String[]{"default"};
    }

    void attach(HiJsBridge bridge) {
        this.bridge = bridge;
    }

    protected HiJsBridge getBridge() {
        return bridge;
    }
}
