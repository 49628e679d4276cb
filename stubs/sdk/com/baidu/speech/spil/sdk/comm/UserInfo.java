// Stand-in for the VoIP SDK's callee value (libspeechSpilVoip_app), which cannot be had: a user
// name (the imid) and a phone number.
package com.baidu.speech.spil.sdk.comm;

public class UserInfo {
    private final String userName;
    private final String userPhoneNum;

    public UserInfo(String userName, String userPhoneNum) {
        this.userName = userName;
        this.userPhoneNum = userPhoneNum;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserPhoneNum() {
        return userPhoneNum;
    }
}
