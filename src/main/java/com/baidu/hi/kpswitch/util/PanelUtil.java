package com.baidu.hi.kpswitch.util;

import android.view.View;

import com.baidu.hi.kpswitch.widget.KPSwitchPanelLinearLayout;

/** Switching between the soft keyboard and the panels of an input bar. */
public final class PanelUtil {
    public interface PanelFocusListener {
        /** show: a panel of this type opened; else the panels closed for the keyboard. */
        void onPanelSwitch(boolean show, int type);
    }

    /** A button that opens one panel content. */
    public static class PanelTrigger {
        final View content;
        final View trigger;
        final int type;

        public PanelTrigger(View content, View trigger, int type) {
            this.content = content;
            this.trigger = trigger;
            this.type = type;
        }
    }

    private PanelUtil() {
    }

    /**
     * A tap on a trigger shows its content in the panel (the others hidden); a tap while its
     * content already shows closes the panel and brings the keyboard back to focusView.
     */
    public static void attach(final KPSwitchPanelLinearLayout panel, final View focusView, final PanelFocusListener listener,
                              final PanelTrigger... triggers) {
        for (final PanelTrigger t : triggers) {
            t.trigger.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean open = panel.getVisibility() == View.VISIBLE && t.content.getVisibility() == View.VISIBLE;
                    if (open) {
                        hidePanel(panel);
                        KeyboardUtil.showKeyboard(focusView);
                    } else {
                        for (PanelTrigger other : triggers) {
                            other.content.setVisibility(other == t ? View.VISIBLE : View.GONE);
                        }
                        showPanel(panel);
                    }
                    if (listener != null) {
                        listener.onPanelSwitch(!open, t.type);
                    }
                }
            });
        }
    }

    public static void showPanel(KPSwitchPanelLinearLayout panel) {
        panel.setVisibility(View.VISIBLE);
    }

    public static void hidePanel(KPSwitchPanelLinearLayout panel) {
        panel.setVisibility(View.GONE);
    }
}
