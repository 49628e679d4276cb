package com.baidu.hi.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A small tip shown beside a view for a while; tapping it runs its action.
 */
public class PromptView {

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CharSequence content;
    private View.OnClickListener onClick;
    private long duration;
    private PopupWindow popup;

    public PromptView(Context context) {
        this.context = context;
    }

    public PromptView setContent(CharSequence content) {
        this.content = content;
        return this;
    }

    public PromptView setOnClick(View.OnClickListener onClick) {
        this.onClick = onClick;
        return this;
    }

    /** How long (ms) the tip stays; 0 keeps it until released. */
    public PromptView setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    /** Shows the tip at the anchor's corner given by gravity, moved by the offsets. */
    public void show(View anchor, int gravity, int xOffset, int yOffset) {
        release();
        TextView text = new TextView(context);
        text.setText(content);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onClick != null) {
                    onClick.onClick(view);
                }
                release();
            }
        });
        popup = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.showAsDropDown(anchor, xOffset, yOffset, gravity);
        if (duration > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    release();
                }
            }, duration);
        }
    }

    /** Takes the tip down. */
    public void release() {
        handler.removeCallbacksAndMessages(null);
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }
}
