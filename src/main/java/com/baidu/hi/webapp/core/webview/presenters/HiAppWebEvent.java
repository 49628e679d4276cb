package com.baidu.hi.webapp.core.webview.presenters;

/** An open app page that takes the arguments of its app's notifications. */
public interface HiAppWebEvent {

    void notifyListener(String args);
}
