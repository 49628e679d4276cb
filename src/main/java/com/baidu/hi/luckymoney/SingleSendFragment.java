package com.baidu.hi.luckymoney;

/** A lucky money to the one person of the chat. */
public class SingleSendFragment extends SendFragment {

    @Override
    String getKind() {
        return "single";
    }

    @Override
    boolean hasCount() {
        return false;
    }
}
