package com.baidu.hi.search.event;

/** The user clears the recent search records: the app ones only, or all. */
public class GlobalSearchClear {

    private final boolean clearEapp;

    public GlobalSearchClear(Boolean clearEapp) {
        this.clearEapp = clearEapp != null && clearEapp;
    }

    public boolean isClearEapp() {
        return clearEapp;
    }
}
