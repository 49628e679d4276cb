package com.baidu.hi.widget;

import android.content.Context;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A message text whose words can be selected (and all of it at once); at most one such text holds
 * a selection at a time.
 */
public class SelectableTextViewWrapper extends TextView {

    /** Told of taps on the text. */
    public interface OnTapListener {
        void onTap(SelectableTextViewWrapper tv);

        void onDoubleTap(SelectableTextViewWrapper tv);
    }

    /** Told how a selection in the text goes. */
    public interface SelectionListener {
        void onSelectAll(SelectableTextViewWrapper wrapper);

        void onSelectionUpdated(SelectableTextViewWrapper wrapper);

        void onTextSelected(SelectableTextViewWrapper wrapper, String selectedText, boolean atAll);

        void onSelectionEnded(SelectableTextViewWrapper wrapper, String selectedText);
    }

    /** Opens links on tap, as LinkMovementMethod does, for the selectable texts. */
    public static class SelectableLinkMovement extends LinkMovementMethod {

        private static SelectableLinkMovement instance;

        public static SelectableLinkMovement getInstance() {
            if (instance == null) {
                instance = new SelectableLinkMovement();
            }
            return instance;
        }
    }

    private static SelectableTextViewWrapper selecting;

    private boolean selectAllText;

    public SelectableTextViewWrapper(Context context) {
        super(context);
    }

    public SelectableTextViewWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Ends the selection in whichever text holds one. */
    public static void stopSelectAction() {
        if (selecting != null) {
            CharSequence text = selecting.getText();
            if (text instanceof Spannable) {
                Selection.removeSelection((Spannable) text);
            }
            selecting.setTextIsSelectable(false);
            selecting = null;
        }
    }

    /** With true, selecting in this text always takes the whole text. */
    public void setSelectAllText(boolean selectAllText) {
        this.selectAllText = selectAllText;
    }

    @Override
    public boolean performLongClick() {
        if (selectAllText) {
            selectAll();
        }
        return super.performLongClick();
    }

    /** Selects the whole text, ending any selection elsewhere. */
    public void selectAll() {
        stopSelectAction();
        setTextIsSelectable(true);
        CharSequence text = getText();
        if (text instanceof Spannable) {
            Selection.selectAll((Spannable) text);
        }
        selecting = this;
    }
}
