package com.baidu.hi.luckymoney;

/** The details of an envelope, opened on its own (from a record or a message). */
public class EnvelopeDetailFragment extends LuckyMoneyDetailFragment {
}
