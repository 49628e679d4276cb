package com.baidu.hi.common;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.baidu.hi.R;
import com.baidu.hi.adapter.ExpressionPagerAdapter;
import com.baidu.hi.entity.ChatImageEntity;
import com.baidu.hi.listener.ChatEventListener;
import com.baidu.hi.logic.CustomFaceManager;
import com.baidu.hi.widget.ExpressScrollLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The expression panel of an input bar: a page per expression category of CustomFaceManager (the emoji, the
 * asset emoji, the custom faces, one per downloaded sticker package), filled by ExpressionPagerAdapter with grids
 * of ImageGridAdapter; in input mode (text being typed) the emoji pages keep a delete key. It puts itself into
 * the activity's chat_expression_layout and tells its listener of taps, long presses and their release.
 */
public class ExpressionPanel extends ViewPager {
    private final List<View> pages = new ArrayList<>();
    private final ExpressionPagerAdapter adapter;
    private ChatEventListener expressListener;
    private boolean inputMode = true;
    private boolean pressing;

    public ExpressionPanel(Activity activity) {
        super(activity);
        adapter = new ExpressionPagerAdapter(pages, activity) {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Object page = super.instantiateItem(container, position);
                ViewGroup screens = (ViewGroup) ((View) page).findViewById(R.id.express_scroll_views);
                for (int i = 0; i < screens.getChildCount(); i++) {
                    listen((GridView) screens.getChildAt(i));
                }
                return page;
            }
        };
        ((ViewGroup) activity.findViewById(R.id.chat_expression_layout)).addView(this,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        reload();
    }

    private void listen(GridView grid) {
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getAdapter().getItem(position);
                if (item != null && expressListener != null) {
                    expressListener.onExpressClickListener((ChatImageEntity) item);
                }
            }
        });
        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getAdapter().getItem(position);
                pressing = item != null && expressListener != null;
                if (pressing) {
                    expressListener.onExpressLongClickListener(ExpressionPanel.this, view, (ChatImageEntity) item);
                }
                return true;
            }
        });
    }

    public void setExpressListener(ChatEventListener expressListener) {
        this.expressListener = expressListener;
    }

    /** Input mode (text being typed) gives the emoji pages their delete key. */
    public void setInputMode(boolean inputMode) {
        this.inputMode = inputMode;
        reload();
    }

    /** Reads the categories again (the faces are loaded first if nothing has been yet): a page each. */
    public void reload() {
        if (CustomFaceManager.getInstance().getEmotionPages().isEmpty()) {
            CustomFaceManager.getInstance().reload(getContext());
        }
        setAdapter(null);
        pages.clear();
        for (int i = 0; i < CustomFaceManager.getInstance().getEmotionPages().size(); i++) {
            LinearLayout page = new LinearLayout(getContext());
            page.setOrientation(LinearLayout.VERTICAL);
            ExpressScrollLayout screens = new ExpressScrollLayout(getContext());
            screens.setId(R.id.express_scroll_views);
            page.addView(screens, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
            FrameLayout select = new FrameLayout(getContext());
            select.setId(R.id.express_select_layout);
            page.addView(select);
            pages.add(page);
        }
        adapter.setDeleteSlotEnabled(inputMode);
        setAdapter(adapter);
    }

    /** Draws the pages again. */
    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    /** The panel takes the keyboard's place: it starts at its first page, a press preview ends. */
    public void onKeyboardHidden() {
        endPress();
        setCurrentItem(0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            endPress();
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            endPress();
        }
        return super.dispatchTouchEvent(ev);
    }

    private void endPress() {
        if (pressing) {
            pressing = false;
            expressListener.onExpressUpListener();
        }
    }
}
