package com.baidu.hi.luckymoney;

/** The envelope of a "like" lucky money. */
public class EnvelopeLikeFragment extends LuckyMoneyEnvelopeFragment {
}
