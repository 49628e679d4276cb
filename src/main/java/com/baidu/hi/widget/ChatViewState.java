package com.baidu.hi.widget;

/**
 * Where the main screen is: its current tab, the chat list position to restore, and whether the
 * chat list is in front (state 0) or covered by another screen.
 */
public class ChatViewState {

    public static int currentTab;
    public static int adapterPosition;
    public static int state;
    public static int viewState;
}
