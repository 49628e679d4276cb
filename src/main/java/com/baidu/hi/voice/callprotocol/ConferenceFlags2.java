/*
 * Holds a single dirty flag that callers set through setDirty.
 */
package com.baidu.hi.voice.callprotocol;

public class ConferenceFlags2 {
    private boolean dirty;

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}
