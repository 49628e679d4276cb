/*
 * Holds a boolean flag and an integer ability value. Only code in this package can set the flag,
 * while the ability can be read and written from anywhere.
 */
package com.baidu.hi.voice.callprotocol;

public class AbilityHolder {

    private boolean flag;
    private int ability;

    @SuppressWarnings("UnusedDeclaration")
    public boolean isFlag() {
        return flag;
    }

    void setFlag(boolean flag) {
        this.flag = flag;
    }

    @SuppressWarnings("UnusedDeclaration")
    public int getAbility() {
        return ability;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setAbility(int ability) {
        this.ability = ability;
    }
}
