package com.baidu.hi.luckymoney;

/** "Like" envelopes: a fixed amount for each member who likes the message. */
public class LikeSendFragment extends SendFragment {

    @Override
    String getKind() {
        return "like";
    }

    @Override
    boolean hasCount() {
        return true;
    }
}
