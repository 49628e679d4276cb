package com.baidu.hi.luckymoney;

/** The view a presenter drives (the fragment itself). */
public interface PresenterViewHost {
}
