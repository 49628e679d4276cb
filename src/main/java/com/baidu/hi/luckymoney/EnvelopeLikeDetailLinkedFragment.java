package com.baidu.hi.luckymoney;

/** The details of a "like" envelope reached from the envelope; going back returns to it once. */
public class EnvelopeLikeDetailLinkedFragment extends LuckyMoneyDetailFragment {

    private boolean returned;

    public boolean canReturn() {
        return !returned;
    }

    public void setReturned(boolean returned) {
        this.returned = returned;
    }

    /** Going back to the envelope. */
    public void onReturn() {
        returned = true;
    }
}
