/*
 * Carries one self flag, which only code in the same package can set.
 */
package com.baidu.hi.voice.callprotocol;

public class ConferenceFlags {
    private boolean selfFlag;

    void setSelfFlag(boolean selfFlag) {
        this.selfFlag = selfFlag;
    }
}
