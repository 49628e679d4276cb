// Stand-in for the VoIP SDK's account value (libspeechSpilVoip_app), which cannot be had: the
// account handed to SpeechSpilVoip.sdkCreate/sdkUpdateAccount.
package com.baidu.speech.spil.sdk.comm;

public class AccountInfo {
    public String userName;
    public String serverUrl;

    public AccountInfo() {
    }

    public AccountInfo(String userName, String serverUrl) {
        this.userName = userName;
        this.serverUrl = serverUrl;
    }
}
