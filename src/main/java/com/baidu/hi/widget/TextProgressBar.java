/*
 * A plain ProgressBar under its own class name, with only the two usual constructors.
 */
package com.baidu.hi.widget;

public class TextProgressBar extends android.widget.ProgressBar {

    public TextProgressBar(android.content.Context context) {
        super(context);
    }

    public TextProgressBar(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}
