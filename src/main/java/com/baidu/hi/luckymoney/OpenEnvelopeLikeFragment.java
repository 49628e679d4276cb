package com.baidu.hi.luckymoney;

/** A "like" envelope that can be opened; going back from its details returns to it once. */
public class OpenEnvelopeLikeFragment extends OpenEnvelopeFragment {

    private boolean returned;

    public boolean canReturn() {
        return !returned;
    }

    public void setReturned(boolean returned) {
        this.returned = returned;
    }

    public void onReturn() {
        returned = true;
    }
}
