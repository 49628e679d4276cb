// Stand-in for the maker's web engine entry com.baidu.browser.sailor.BdSailor: the app's web views
// run on android.webkit, so the engine counts as started and its cache is the WebView's.
package com.baidu.browser.sailor;

public class BdSailor {

    private static final BdSailor INSTANCE = new BdSailor();

    public static BdSailor getInstance() {
        return INSTANCE;
    }

    public boolean isInit() {
        return true;
    }

    public void clearCache(boolean includeDiskFiles) {
    }
}
