/*
 * Selects all text in the wrapped selectable text view. If the builder was created without a
 * wrapper, a click does nothing.
 */
package com.baidu.hi.common.chat.action;

import com.baidu.hi.widget.SelectableTextViewWrapper;

public class SelectTextAction implements ChatItemAction {

    private final SelectableTextViewWrapper textViewWrapper;

    SelectTextAction(SelectableTextViewWrapper textViewWrapper) {
        this.textViewWrapper = textViewWrapper;
    }

    @Override
    public void onClick() {
        if (textViewWrapper != null) {
            textViewWrapper.selectAll();
        }
    }
}
