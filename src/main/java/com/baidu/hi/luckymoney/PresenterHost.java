package com.baidu.hi.luckymoney;

/** The presenter of a lucky-money fragment: it drives the fragment's view. */
public interface PresenterHost {

    void attachView(PresenterViewHost view);
}
