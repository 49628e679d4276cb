package com.baidu.hi.utils;

import java.util.List;

/** A source of test actions (mock server events), and their handler. */
public interface ActionProvider {
    List<MockAction> getActions();

    void onAction(MockAction action);
}
