/*
 * Holds a flag and a sequence number, both set through public setters; neither is read back here.
 */
package com.baidu.hi.voice.callprotocol;

public class SeqFlagHolder {
    @SuppressWarnings("UnusedDeclaration")
    private boolean flag;
    private int seq;

    @SuppressWarnings("UnusedDeclaration")
    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setSeq(int seq) {
        this.seq = seq;
    }

}
