package com.baidu.hi.beep.presenter;

/** The gesture password settings screen, as the controller drives it. */
public interface BeepGestureView {

    /** A gesture is set: the switch is on and the gesture can be changed. */
    void showBeepModify();

    /** No gesture is set: the switch is off. */
    void hintBeepModify();
}
