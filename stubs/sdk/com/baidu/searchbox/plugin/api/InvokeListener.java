// Stand-in for the maker's plugin host interface com.baidu.searchbox.plugin.api.InvokeListener.
package com.baidu.searchbox.plugin.api;

public interface InvokeListener {

    String onExecute(String command);
}
