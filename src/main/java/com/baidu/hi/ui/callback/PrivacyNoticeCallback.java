package com.baidu.hi.ui.callback;

/**
 * Asked to show the privacy notice when the server says the user has not agreed to it yet.
 */
public interface PrivacyNoticeCallback {
    void showPrivacyNotice();
}
