/*
 * Mutable record for one slot: the entry number is fixed when it is built, while state, mode and
 * flags start at zero and can be changed later through the setters.
 */
package com.baidu.hi.voice.interactor;

public class SlotState {

    private final int entry;
    private int state;
    private int mode;
    private int flags;

    public SlotState(int entry) {
        this.entry = entry;
    }

    public int getEntry() {
        return entry;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }
}
