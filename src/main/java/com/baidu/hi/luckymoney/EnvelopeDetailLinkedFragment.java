package com.baidu.hi.luckymoney;

/** The details of an envelope, reached from the envelope itself. */
public class EnvelopeDetailLinkedFragment extends LuckyMoneyDetailFragment {
}
