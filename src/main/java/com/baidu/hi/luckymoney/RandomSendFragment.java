package com.baidu.hi.luckymoney;

/** Envelopes of random amounts, shared out of the total among the chat's members. */
public class RandomSendFragment extends SendFragment {

    @Override
    String getKind() {
        return "random";
    }

    @Override
    boolean hasCount() {
        return true;
    }
}
