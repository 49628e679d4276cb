/*
 * Drives an in-page search overlay: a view is slid up, a search layout is inflated into a
 * container, and typing feeds a global search callback plus optional staff-contact and meeting
 * searches whose results are merged into one GlobalSearchAdapter. animateIn must run first,
 * because it builds slideAnimator, which every close path later starts, and its end handler is
 * what tears the overlay down again. Results reach the list by three routes: globalSearchListener
 * for the global query, doStaffSearch and doMeetingSearch through handleSearchResult, and
 * showResults for results pushed in from outside. Each route checks that its query still matches
 * the text in the box before it touches the list, so late answers for older text are dropped.
 */
package com.baidu.hi.search;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.GlobalSearchAdapter;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.db.ContactDao;
import com.baidu.hi.eapp.logic.EappManager;
import com.baidu.hi.listener.GlobalSearchCallback;
import com.baidu.hi.search.entity.ContactEntity;
import com.baidu.hi.search.entity.json.MeetingItemsJsonEntity;
import com.baidu.hi.search.logic.MeetingSearcher;
import com.baidu.hi.search.logic.SearchResultCallback;
import com.baidu.hi.search.logic.StaffSearcher;
import com.baidu.hi.ui.swipe.SwipeBackActivity;
import com.baidu.hi.utils.ClickThrottle;
import com.baidu.hi.utils.DelayTimer;
import com.baidu.hi.utils.KickOutUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StatusBarUtil;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.utils.UnifiedSearchReport;
import com.baidu.hi.widget.PullRefreshListViewFooter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchListController {



    /**
     * Rebuilt on every animateIn; it slides animatedView back from -offset to 0, and its end
     * handler tears the overlay down.
     */
    ValueAnimator slideAnimator;//全局搜索动画
    View searchView;//搜索view

    SearchRefreshListView resultList;//全部结果listView
    /**
     * Gates globalSearchListener results; it is set to true in setupSearchView and is not cleared
     * anywhere in this class.
     */
    boolean startGlobalSearch = false;
    EditText search;//搜索框
    /**
     * Set to true when the overlay is built; it is only set back through setSearchOpened.
     */
    private boolean searchOpened;
    TextView searchHint;//没有搜索结果提示语
    LinearLayout relatedMsgLayout;
    private TextView relatedMsg;//搜索结果条数
    /**
     * True when the activity has a translucent status bar; selects the full-screen status-bar
     * handling in both animator listeners.
     */
    boolean hasStatusBarOffset = false;
    /**
     * Distance animatedView travels upward, already reduced by the status-bar height when
     * hasStatusBarOffset is true.
     */
    private float offset;
    /**
     * Navigation bar colour saved when the overlay opens and restored when slideAnimator starts.
     */
    int naviBarColor = 0;
    /**
     * Set to true on every text change and cleared by a matching global result, but only when
     * staff search is enabled; while true, refreshSearchHint only hides the staff no-result panel.
     */
    boolean isGlobalSearching = false;
    final boolean isRefreshable;
    RefreshCallback refreshCallback;
    /** 允许联系人搜索 */
    boolean staffSearchEnabled = false;
    /** 允许会议群搜索 */
    boolean meetingSearchEnabled = false;
    /** 全局搜索结果 */
    SparseArray<HashMap<String, String>> globalSerachMatcher;

    /**
     * When true, setupSearchView gives the result list full-size layout params with a 50dp bottom
     * margin.
     */
    private boolean staffListFullHeight = false;

    /**
     * 构造函数
     * @param activity 服务类形
     * @param container 容器
     * @param animatedView 动画view
     * @param offset 偏移量
     * @param searchActionListener 回调函数
     */
    public SearchListController(final Activity activity, final ViewGroup container,
                                final View animatedView, float offset, SearchActionListener searchActionListener) {
        // isRefreshable is fixed to false here and refreshCallback stays null, so the pull-refresh
        // listener is never installed. Example: an offset of 200 px with a 72 px translucent
        // status bar gives a travel of 128 px.
        this.activity = activity;
        this.container = container;
        this.animatedView = animatedView;
        isRefreshable = false;
        this.offset = offset;
        this.searchActionListener = searchActionListener;
        staffSearchNeedsRefresh = true;
        if(StatusBarUtil.isTranslucent(activity)) {
            hasStatusBarOffset = true;
            this.offset -= StatusBarUtil.getStatusBarHeight(activity);
        }
    }

    /**
     * 构造函数
     * @param activity 服务类形
     * @param container 容器
     * @param animatedView 动画view
     * @param offset 偏移量
     * @param searchActionListener 回调函数
     */
    public SearchListController(final Activity activity, final ViewGroup container,
                                final View animatedView, float offset,
                                SearchActionListener searchActionListener,
                                boolean isRefreshable, RefreshCallback refreshCallback) {
        // Same setup as the shorter constructor, but pull-to-refresh can be turned on;
        // refreshCallback must then be non-null, because the list listener calls it directly.
        this.activity = activity;
        this.container = container;
        this.animatedView = animatedView;
        this.offset = offset;
        this.isRefreshable = isRefreshable;
        this.refreshCallback = refreshCallback;
        this.searchActionListener = searchActionListener;
        staffSearchNeedsRefresh = true;
        if(StatusBarUtil.isTranslucent(activity)) {
            hasStatusBarOffset = true;
            this.offset -= StatusBarUtil.getStatusBarHeight(activity);
        }
    }

    /**
     * 外部方法显示搜索界面
     */
    public void showSearchView(String hint) {
        // Opens the overlay with no text for the no-result hint, so the layout's own text is kept.
        animateIn(hint, "");
    }


    /**
     * 退出搜索框
     */
    void showAmEndProcessor() {
        // Runs at the end of the slide-out. Setting resultList to null makes the null-guarded
        // callbacks that arrive later, such as global, staff or meeting results, skip their list
        // updates.
        ContactDao.getInstance().clearCache();
        if (globalSearchAdapter != null) {
            globalSearchAdapter.clearItems();
        }
        globalSearchAdapter = null;
        resultList = null;
    }


    /**
     * 清除适配器中的结果显示
     */
    void clearGlobalAdapter() {
        if (globalSearchAdapter != null) {
            globalSearchAdapter.clearItems();
        }
    }

    @SuppressLint({"ClickableViewAccessibility", "InflateParams"})
    void setupSearchView(String hint, String hinttext) {
        // Both flags must be set before any result callback can reach the list.
        startGlobalSearch = true;
        searchOpened = true;
        LogUtil.i(TAG, "onAnimationEnd：：结束动画");
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        LayoutInflater inflater = activity.getLayoutInflater();
        searchView = inflater.inflate(R.layout.search, null);
        container.addView(searchView);
        //弹出软键盘
        InputMethodManager softKeyboard = (InputMethodManager) HiApplication.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (softKeyboard != null) {
            softKeyboard.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
        search = (EditText) searchView.findViewById(R.id.search_edit);
        //增加支持的EditText的hint
        if (StringUtils2.isNotBlank(hint)) {
            search.setHint(hint);
        }
        searchHint = (TextView) searchView.findViewById(R.id.search_hint);
        //增加支持的TextView的hint
        if (StringUtils2.isNotBlank(hinttext)) {
            searchHint.setText(hinttext);
        }
        //首先获取焦点
        search.setFocusable(true);
        search.requestFocus();
        search.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The key handler does nothing until the result list exists and an input manager
                // was obtained.
                if (imm != null && resultList != null) {
                    boolean isActive = imm.isActive(v);
                    // Back with the keyboard inactive closes the overlay; back with it active only
                    // drops focus; search or enter hides the keyboard.
                    if (!isActive && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                        resultList.setBackgroundColor(activity.getResources().getColor(R.color.search_transparent_bg));
                        container.removeView(searchView);
                        slideAnimator.start();
                    } else if (isActive && (keyCode == KeyEvent.KEYCODE_BACK)) {
                        search.clearFocus();
                    } else if (isActive && (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_ENTER)) {
                        imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
                    }
                }
                // Returning false lets the EditText still process every key normally.
                return false;
            }
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Emptied text before a change means the list had shown no results, so it is made
                // transparent again.
                if (s.length() == 0 && resultList != null) {
                    resultList.setBackgroundColor(activity.getResources().getColor(R.color.search_transparent_bg));
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit first clears the old adapter items and the related-message row, so no
                // result for earlier text stays on screen.
                enableDeleteBt();
                clearGlobalAdapter();
                relatedMsgLayout.setVisibility(View.GONE);
                final String text = s.toString();
                if ((staffSearchEnabled || meetingSearchEnabled) && resultList != null) {
                    resultList.setVisibility(View.VISIBLE);
                    resultList.setBackgroundColor(activity.getResources().getColor(R.color.color_background));
                }
                // Marks a global search as in flight until a matching global result clears it.
                isGlobalSearching = true;
                // The earlier timer is cancelled before the new one is built, so the pending
                // callback is replaced by one bound to the latest text.
                if (timer != null) {
                    timer.cancel();
                }
                timer = new DelayTimer(new Runnable() {
                    @Override
                    public void run() {
                        //回调
                        globalSearchListener.setQuery(text);
                        searchActionListener.onSearchTextChanged(text);
                    }
                });
                // 如果允许会议群搜索，那么也触发搜索
                if (meetingSearchEnabled) {
                    // A forced update starts a meeting search for non-empty text, or clears the
                    // meeting section when the text is empty.
                    updateMeetingSearch(true);
                    if (text.length() == 0) {
                        updateMeetingSearch(false);
                        if (searchHint != null) {
                            searchHint.setVisibility(View.GONE);
                        }
                    }
                }
                if (staffSearchEnabled) {
                    // Going offline marks the staff search as needing a refresh, so
                    // updateStaffSearch shows the staff entry panel instead of searching.
                    if (!HiApplication.isOnline()) {
                        staffSearchNeedsRefresh = true;
                    }
                    updateStaffSearch(true);
                    if (text.length() == 0) {
                        updateStaffSearch(false);
                        if (searchHint != null) {
                            searchHint.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
        searchDeleteBt = (ImageView) searchView.findViewById(R.id.search_delete);
        final Button cancelBt = (Button) searchView.findViewById(R.id.cancel_bt);
        // The cancel button stays hidden unless setShowCancelButton(true) was called before the
        // overlay opened.
        if (showCancelButton) {
            cancelBt.setVisibility(View.VISIBLE);
        }
        resultList = (SearchRefreshListView) searchView.findViewById(R.id.search_list);
        relatedMsgLayout = (LinearLayout) searchView.findViewById(R.id.related_msg_layout);
        relatedMsg = (TextView) searchView.findViewById(R.id.related_msg);

        if (staffListFullHeight) {
            RelativeLayout.LayoutParams layoutParams
                    = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            // Keeps 50dp clear below the full-height list.
            layoutParams.bottomMargin = ToastUtil.dip2px(50.0F);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.search_staffs_noresult);
            resultList.setLayoutParams(layoutParams);
        }

        // 添加员工搜索list
        if (staffSearchEnabled) {
            // Inflated with attachToRoot false and added as a header, before any adapter is set on
            // the list, so the staff entry, spinner and no-result panels scroll with the results.
            View view = inflater.inflate(R.layout.search_staff_control, resultList, false);
            staffsLayout = (RelativeLayout) view.findViewById(R.id.search_staffs);
            staffsProgressLayout = (RelativeLayout) view.findViewById(R.id.search_staffs_progress);
            staffsProgressIcon = (ImageView) view.findViewById(R.id.search_staffs_progress_icon);
            staffsNoResultLayout = (RelativeLayout) view.findViewById(R.id.search_staffs_noresult);
            resultList.addHeaderView(view);
        }
        // Pull-refresh events are only forwarded when the second constructor enabled them.
        if (isRefreshable) {
            //实现下拉刷新
            resultList.setPullRefreshListViewListener(new PullRefreshListViewFooter.PullRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshCallback.onRefresh();
                }

                @Override
                public void onLoadMore() {
                    refreshCallback.onLoadMore();
                }

                @Override
                public void onStateChanged(int status) {
                    refreshCallback.onStateChanged(status);
                }
            });
        }
        searchDeleteBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text goes through afterTextChanged, which empties the adapter and
                // resets the staff and meeting sections.
                search.setText("");
                relatedMsgLayout.setVisibility(View.GONE);
            }
        });
        cancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel hides the keyboard, removes the overlay at once, then starts the
                // slide-out whose end handler releases the adapter.
                hideKeyboard(imm);
                container.removeView(searchView);
                slideAnimator.start();
            }
        });
        resultList.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //点击可响应的view
                if (event.getAction() == MotionEvent.ACTION_DOWN
                        && search.getText().toString().trim().isEmpty()) {
                    // A touch on the list while the box is blank counts as a tap outside and
                    // closes the overlay; returning true consumes the touch.
                    hideKeyboard(imm);
                    container.removeView(searchView);
                    slideAnimator.start();
                    return true;
                }
                return false;
            }
        });
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                searchActionListener.onItemClick2(parent, view, position, id);
            }
        });
        // 设置长按事件监听
        resultList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                searchActionListener.onItemLongClick2(parent, view, position, id);
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });
        resultList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                switch (i) {
                    case SCROLL_STATE_IDLE://空闲
                        // At rest with no room left to scroll down, a refreshable list with no
                        // further results shows a toast.
                        if (isRefreshable && !hasMoreResults && !resultList.canScrollVertically(1)) {
                            ToastUtil.showToast(R.string.pull_latest);
                        }
                        break;
                    case SCROLL_STATE_TOUCH_SCROLL://触控
                        //触控隐藏键盘
                        hideKeyboard(imm);
                        break;
                    case SCROLL_STATE_FLING://滚动
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });
        // Tapping the staff entry panel starts an explicit staff search.
        if (staffsLayout != null) {
            staffsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchStaff();
                }
            });
        }
    }

    public void animateIn(@Nullable String hint, String hintext) {
        // Ignores calls rejected by the throttle and calls made while a slide-out is pending or
        // running, so a second open or a re-open during close is dropped.
        if (!clickThrottle.isAllowed() || (slideAnimator != null
                && (slideAnimator.isStarted() || slideAnimator.isRunning()))) {
            return;
        }
        // The upward move runs 320 ms; its end builds the search view. slideAnimator is the exact
        // reverse, -offset to 0.
        ValueAnimator buttonAnimator = ObjectAnimator.ofFloat(animatedView,
                "translationY", 0, (-offset));
        slideAnimator = ObjectAnimator.ofFloat(animatedView,
                "translationY", (-offset), 0);
        LinearInterpolator interpolator = new LinearInterpolator();
        buttonAnimator.setDuration(320);
        buttonAnimator.setInterpolator(interpolator);
        slideAnimator.setDuration(300);
        slideAnimator.setInterpolator(interpolator);
        //设置slide player分步动画
        slideAnimator.setStartDelay(300);
        // The 300 ms start delay makes the slide-out wait before animatedView moves back.
        slideAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                // Restores the status and navigation bar styling the page had before the overlay
                // opened, using naviBarColor saved when it opened.
                if (activity instanceof SwipeBackActivity) {
                    SwipeBackActivity swipeBackActivity = (SwipeBackActivity) activity;
                    if (hasStatusBarOffset) {
                        swipeBackActivity.setCustomizeColor(0, true);
                        swipeBackActivity.setCustomizeNaviBar(naviBarColor);
                        swipeBackActivity.setStatusBarFullScreen();
                    } else {
                        swipeBackActivity.setCustomizeColor(R.color.s_37, true);
                        swipeBackActivity.setStatusBarColor();
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                //slide完成后 将透明区域隐藏
                searchActionListener.showAmEndProcessor();
                // The listener runs its own teardown first, then this controller drops its adapter
                // and list.
                showAmEndProcessor();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }
        });
        buttonAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The listener is told the slide-in finished before the search view is inflated.
                searchActionListener.hideAmEndProcessor();
                setupSearchView(hint, hintext);
                if (activity instanceof SwipeBackActivity) {
                    SwipeBackActivity swipeBackActivity = (SwipeBackActivity) activity;
                    if (hasStatusBarOffset) {
                        swipeBackActivity.setCustomizeColor(0, true);
                        // Saves the current navigation bar colour so slideAnimator can restore it
                        // on close.
                        naviBarColor = swipeBackActivity.getCustomizeNaviBar();
                        swipeBackActivity.setCustomizeNaviBar(R.id.search_layout);
                        swipeBackActivity.setStatusBarFullScreen();
                    } else {
                        swipeBackActivity.setCustomizeColor(R.color.s_37, true);
                        swipeBackActivity.setStatusBarColor();
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        // Only the upward move starts here; slideAnimator waits for a close action to start it.
        buttonAnimator.start();
    }

    /**
     * 隐藏搜索界面
     */
    public void hideSearchView() {
        // Removes the overlay and starts the slide-out; before any animateIn there is no animator,
        // so only the removal happens.
        if (container != null && searchView != null) {
            container.removeView(searchView);
        }
        if (slideAnimator != null) {
            slideAnimator.start();
        }
    }

    void hideKeyboard(InputMethodManager imm) {
        if (imm != null) {
            // Needs search to be set, so it may only be called after setupSearchView.
            imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
        }
    }

    void enableDeleteBt() {
        // The delete button is visible exactly when the box holds at least one character.
        if (search.length() > 0) {
            searchDeleteBt.setVisibility(View.VISIBLE);
        } else {
            searchDeleteBt.setVisibility(View.GONE);
        }
    }


    //适配器
    GlobalSearchAdapter globalSearchAdapter;

    /**
     * 搜索界面的事件回调
     */
    public interface SearchActionListener {

        /**
         * Receives long presses on result rows, including the staff header row when staff search
         * is enabled.
         */
        void onItemLongClick2(AdapterView<?> parent, View view, int position, long id);

        void onSearchTextChanged(String text);

        void onItemClick2(AdapterView<?> parent, View view, int position, long id);


        /**
         * Called when the slide-in ends, just before the search view is built.
         */
        void hideAmEndProcessor();

        /**
         * Called when the slide-out ends, before this controller clears its own adapter and list.
         */
        void showAmEndProcessor();

    }

    /**
     * Pull-refresh events of the result list, forwarded unchanged when the controller is
     * refreshable.
     */
    public interface RefreshCallback {
        void onRefresh();

        void onLoadMore();

        void onStateChanged(int status);
    }

    /**
     * Global search results arrive here, possibly off the main thread. currentQuery holds the text
     * last handed to setQuery by the text timer, and results for other queries are ignored.
     */
    final GlobalSearchCallback globalSearchListener = new GlobalSearchCallback() {
        String currentQuery;

        @Override
        public void setQuery(String query) {
            // Called from the text timer before onSearchTextChanged, so currentQuery is already
            // set when the search those listeners start answers.
            currentQuery = query;
        }

        @Override
        public void onGlobalSearchResult(final String type, String query,
                                         SparseArray<HashMap<String, String>> result) {
            // All view work is moved onto the UI thread.
            HiApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Skipped once the overlay has been torn down and resultList is null.
                    if (startGlobalSearch && resultList != null) {
                        //设置查询结果
                        globalSerachMatcher = result;
                        if (globalSerachMatcher != null && globalSerachMatcher.size() > 0) {
                            resultList.setBackgroundColor(activity.getResources().getColor(R.color.color_background));
                            searchHint.setVisibility(View.GONE);
                        } else {
                            // The two conditions together reduce to a non-empty query: any typed
                            // text shows the no-result hint on an opaque list, and empty text
                            // hides it over a transparent one.
                            boolean hasValidChars = ToastUtil.hasValidChars(currentQuery);
                            int length = currentQuery.length();
                            if ((hasValidChars && length > 0)
                                    || (!hasValidChars && length > 0)) {
                                resultList.setBackgroundColor(activity.getResources().getColor(R.color.color_background));
                                searchHint.setVisibility(View.VISIBLE);
                            } else {
                                resultList.setBackgroundColor(activity.getResources().getColor(R.color.search_transparent_bg));
                                searchHint.setVisibility(View.GONE);
                            }
                        }
                        //避免乱序直接丢掉返回的数据,展示与当前query result的查询结果
                        if (query.equalsIgnoreCase(currentQuery)) {
                            // Only results whose query matches the current one (ignoring case) are
                            // shown; the first creates the adapter, later ones replace its items
                            // through restoreItems.
                            if (globalSearchAdapter == null) {
                                globalSearchAdapter = new GlobalSearchAdapter(activity, globalSerachMatcher);
                                globalSearchAdapter.setHideActions(showExtraInfo);
                                resultList.setAdapter(globalSearchAdapter);
                            } else {
                                globalSearchAdapter.restoreItems(globalSerachMatcher);
                            }
                            resetListViewFooter();
                            listViewRefreshAble(isRefreshable);
                            // [globalSearch logic] 在这里控制isGlobalSearching
                            if (staffSearchEnabled) {
                                // Only a matching global result ends the global search state, and
                                // only when staff search is on.
                                isGlobalSearching = false;
                            }
                            //和未搜索到结果的文案显示条件互斥
                            if (staffSearchEnabled || meetingSearchEnabled) {
                                refreshSearchHint();
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onGlobalSearchFinish(String type, String query,
                                         SparseArray<HashMap<String, String>> result,
                                         UnifiedSearchReport.SearchProcess process) {
            // Global results are expected through onGlobalSearchResult; this variant only logs.
            LogUtil.e(TAG, "onGlobalSearchFinish call wrong method");
        }
    };

    /**
     * 获取全局搜索回调
     */
    public GlobalSearchCallback getGlobalSearchListener() {
        return globalSearchListener;
    }

    /**
     * Read when the overlay is built, so it must be set before animateIn.
     */
    private boolean showCancelButton = false;
    final Activity activity;
    /**
     * 搜索动画参考
     */
    final private View animatedView;
    /**
     * 搜索界面参考
     */
    final ViewGroup container;
    /**
     * 删除键
     */
    private ImageView searchDeleteBt;
    /**
     * 搜索动作触发回调
     */
    final SearchActionListener searchActionListener;
    /**
     * 防止重复触发
     */
    private final ClickThrottle clickThrottle = new ClickThrottle(700);
    /**
     * 搜索Timer,用于建立延时
     */
    DelayTimer timer;

    private static final String TAG = "SearchListView";

    /**
     * True from the first overlay setup until setSearchOpened(false).
     */
    public boolean isSearchOpened() {
        return searchOpened;
    }

    public void setSearchOpened(boolean searchOpened) {
        this.searchOpened = searchOpened;
    }

    public void dispatchKey(KeyEvent event) {
        // Forwards external key events to the search box once it exists.
        if (search != null) {
            search.dispatchKeyEvent(event);
        }
    }

    /**
     * 设置是否显示取消按钮
     */
    public void setShowCancelButton(boolean showCancelButton) {
        this.showCancelButton = showCancelButton;
    }

    /**
     * 设置开关：是否开启员工联系人的搜索（默认false）
     */
    public void setStaffSearchEnabled(boolean staffSearchEnabled) {
        this.staffSearchEnabled = staffSearchEnabled;
    }

    /**
     * 设置开关：是否开启会议群的模糊搜索（默认false）
     */
    public void setMeetingSearchEnabled(boolean meetingSearchEnabled) {
        this.meetingSearchEnabled = meetingSearchEnabled;
    }

    /** 联系人搜索结果的listview显示为fullHeight */
    public void setStaffListFullHeight(boolean staffListFullHeight) {
        this.staffListFullHeight = staffListFullHeight;
    }

    /** 执行员工联系人的搜索 */
    public void searchStaff() {
        // Called when the staff entry panel is tapped. Clearing the refresh flag makes
        // updateStaffSearch run the search instead of showing the entry again.
        KickOutUtil.checkKickOut();
        if (staffSearchNeedsRefresh) {
            staffSearchNeedsRefresh = false;
            if (staffsLayout == null) {
                return;
            }
            staffsLayout.setVisibility(View.GONE);
        }

        // Offline, the flag is set again, so the forced update below shows the entry panel instead
        // of searching.
        if (!HiApplication.isOnline()) {
            staffSearchNeedsRefresh = true;
            Toast.makeText(activity, R.string.please_login_to_search, Toast.LENGTH_LONG).show();
        }
        updateStaffSearch(true);
    }

    /**
     * 根据搜索框内容更新员工联系人搜索的入口或结果
     */
    @MainThread
    void updateStaffSearch(boolean force) {
        // Existing staff results in the adapter mean there is nothing to refresh.
        if (globalSearchAdapter != null && globalSearchAdapter.hasFriendResults()) {
            staffSearchNeedsRefresh = false;
        }
        // Works only with a corp id above 0, and when a refresh is due or forced.
        if ((staffSearchNeedsRefresh || force) && search != null && AccountManager.getInstance().getCorpId() > 0) {
            String text = search.getText().toString();
            if (staffsNoResultLayout != null) {
                staffsNoResultLayout.setVisibility(View.GONE);
            }
            // A pending refresh with text shows the tap-to-search entry (when the e-app is
            // enabled) instead of searching; for example, going offline and typing "a" shows the
            // entry.
            if (staffSearchNeedsRefresh && text.length() >= 1) {
                if (staffsLayout != null) {
                    if (EappManager.getInstance().isEappEnabled()) {
                        searchHint.setVisibility(View.GONE);
                        staffsLayout.setVisibility(View.VISIBLE);
                    } else {
                        staffsLayout.setVisibility(View.GONE);
                    }
                }
                if (staffsProgressLayout != null) {
                    staffsProgressLayout.setVisibility(View.GONE);
                }
            } else if (text.length() < 1) {
                // Empty text clears the staff section through an empty result list.
                if (staffsLayout != null) {
                    staffsLayout.setVisibility(View.GONE);
                }
                if (staffsProgressLayout != null) {
                    staffsProgressLayout.setVisibility(View.GONE);
                }
                // 非法的搜索词也要进行处理
                // 显示结果为空
                showStaffResults(null, 0, new ArrayList<ContactEntity>());
            } else {
                // 执行搜索
                doStaffSearch(text);
            }
        }
    }

    /**
     * 根据搜索框内容更新会议群搜索结果
     */
    @MainThread
    void updateMeetingSearch(boolean force) {
        // Unforced calls do nothing; a corp id above 0 is also required.
        if (force && search != null && AccountManager.getInstance().getCorpId() > 0) {
            String text = search.getText().toString();
            if (text.length() < 1) {
                // 非法的搜索词也要进行处理
                // 显示结果为空
                showMeetingResults(null, 0, new ArrayList<MeetingItemsJsonEntity>());
            } else {
                // 执行搜索
                doMeetingSearch(text);
            }
        }
    }

    /**
     * 执行会议搜索
     */
    @MainThread
    private void doMeetingSearch(final String keyword) {
        // A newer keyword cancels the pending meeting search before a new delayed one is made.
        if (meetingSearchTimer != null) {
            meetingSearchTimer.cancel();
        }
        // Blank keywords, such as only spaces, start no meeting search; the old section stays
        // until the text is emptied.
        if (StringUtils2.isNotBlank(keyword)) {
            meetingSearchTimer = new DelayTimer(new Runnable() {
                @Override
                public void run() {
                    MeetingSearcher.getInstance().search(keyword, new SearchResultCallback() {
                        @Override
                        public void onSearchSuccess(String query, List resultList, int key2, int key3) {
                            // 切换到主线程处理
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A null list is shown as zero results; the reported query is
                                    // later checked against the box text in handleSearchResult.
                                    showMeetingResults(query, resultList == null ? 0 : resultList.size(), resultList);
                                }
                            });
                        }

                        @Override
                        public void onSearchFailed(String keyword, int key1, int key2, int key3, int key4) {
                            // 切换到主线程处理：失败了的话
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A failure clears the meeting section.
                                    showMeetingResults(null, 0, null);
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    /**
     * 执行联系人搜索
     */
    @MainThread
    private void doStaffSearch(final String keyword) {
        // The spinner is shown before the keyword is checked. A blank keyword stops it at once,
        // otherwise it stops when showStaffResults runs.
        setStaffLoading(true);
        // Cancels the staff search still waiting for the previous keyword.
        if (staffSearchTimer != null) {
            staffSearchTimer.cancel();
        }
        if (StringUtils2.isNotBlank(keyword)) {
            // The staff search runs 500 ms after the last call, so fast typing starts one search
            // for the final keyword.
            staffSearchTimer = new DelayTimer(new Runnable() {
                @Override
                public void run() {
                    StaffSearcher.getInstance().search(keyword, new SearchResultCallback() {
                        @Override
                        public void onSearchSuccess(String query, final List resultList, int key2, int key3) {
                            // 切换到主线程处理
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Hands the list to showStaffResults, which stops the spinner
                                    // and checks the query against the current text.
                                    showStaffResults(query, resultList == null ? 0 : resultList.size(), resultList);
                                }
                            });
                        }

                        @Override
                        public void onSearchFailed(String keyword, final int key1, final int stringRes, int key3, int key4) {
                            // 切换到主线程处理
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // 根据错误码处理
                                    switch (key1) {
                                        // Error codes are matched as plain values; 444 only clears
                                        // the staff section.
                                        case 444:
                                            showStaffResults(null, 0, null);
                                            break;
                                        case 18000:
                                        case 18001:
                                        case 18002:
                                        case 18050:
                                        case 180100:
                                            showStaffResults(null, 0, null);
                                            // These codes clear results and set a refresh as due,
                                            // so the unforced update that follows shows the staff
                                            // entry panel again; a string resource above 0 is also
                                            // shown as a toast.
                                            staffSearchNeedsRefresh = true;
                                            updateStaffSearch(false);
                                            if (stringRes > 0) {
                                                Toast.makeText(activity, stringRes, Toast.LENGTH_LONG).show();
                                            }
                                            break;
                                        case 18010:
                                        case 18011:
                                            // These codes show the login prompt, then clear
                                            // results and show the staff entry panel again.
                                            EappManager.getInstance().showLoginPrompt(activity);
                                            showStaffResults(null, 0, null);
                                            staffSearchNeedsRefresh = true;
                                            updateStaffSearch(false);
                                            break;
                                        default:
                                            // Any other code leaves the staff section and spinner
                                            // as they are.
                                            break;
                                    }
                                }
                            });
                        }
                    });
                }
            }, 500);
        } else {
            // Reached for blank keywords, stopping the spinner started above.
            setStaffLoading(false);
        }
    }

    /**
     * True while the staff spinner runs; refreshSearchHint reads it.
     */
    private boolean staffLoading = false;

    /**
     * True when the staff section should show its tap-to-search entry instead of results; set at
     * construction, when offline and on some search errors.
     */
    boolean staffSearchNeedsRefresh;

    /**
     * Pending delayed staff search; replaced on each doStaffSearch call.
     */
    private DelayTimer staffSearchTimer;
    /**
     * Pending delayed meeting search; replaced on each doMeetingSearch call.
     */
    private DelayTimer meetingSearchTimer;

    /**
     * 代表搜索好友的属性集合
     */
    private RelativeLayout staffsLayout;
    /**
     * 代表搜索好友菊花状态的属性集合
     */
    private RelativeLayout staffsProgressLayout;
    /**
     * 代表搜索好友菊花状态枢纽
     */
    private ImageView staffsProgressIcon;
    /**
     * 代表搜索好友无返回结果状态的集合
     */
    private RelativeLayout staffsNoResultLayout;

    private void setStaffLoading(boolean loading) {
        // Needs the staff header views, which exist only when staff search was enabled at setup.
        staffLoading = loading;
        if (staffLoading) {
            staffsNoResultLayout.setVisibility(View.GONE);
            searchHint.setVisibility(View.GONE);
            staffsProgressLayout.setVisibility(View.VISIBLE);
            Animation old = staffsProgressIcon.getAnimation();
            if (old != null) {
                old.cancel();
            }
            // One full turn about the icon centre every 1000 ms, repeated without end at constant
            // speed until cancelled.
            Animation animation = new RotateAnimation(0, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(1000);
            animation.setRepeatMode(Animation.RESTART);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setInterpolator(new LinearInterpolator());
            // Any previous rotation is cancelled above, so at most one runs on the icon.
            staffsProgressIcon.setAnimation(animation);
            animation.start();
        } else {
            Animation old = staffsProgressIcon.getAnimation();
            if (old != null) {
                old.cancel();
            }
            staffsProgressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 执行并展示员工搜索结果
     */
    void showStaffResults(String query, int resultCount, List<ContactEntity> resultList) {
        // Every staff outcome, including errors, stops the spinner first.
        setStaffLoading(false);
        handleSearchResult(18502,
                "type_staffs_divide", query, resultCount, resultList);
        if (resultList == null || resultList.size() == 0) {
            // When the list exists, handleSearchResult has just created the adapter if it was
            // missing, so it is not null here; the no-result panel appears only when other results
            // are shown and the box holds text.
            if (this.resultList != null && !globalSearchAdapter.isEmpty()) {
                String content = "";
                if (search != null && search.isShown()) {
                    content = search.getText().toString();
                }
                if (content.length() < 1) {
                    if (staffsNoResultLayout != null) {
                        staffsNoResultLayout.setVisibility(View.GONE);
                    }
                } else {
                    if (staffsNoResultLayout != null) {
                        staffsNoResultLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * 会议搜索结果面板显示
     */
    void showMeetingResults(String query, int resultCount, List resultList) {
        // Meeting results use 34002 as their section key, while staff results use 18502.
        handleSearchResult(
                34002,
                "type_meetings_divide", query, resultCount, resultList);
    }

    void handleSearchResult(int type, String typeStr,
                            String query, int resultCount, List resultList) {
        // Empty or null results clear that section through an empty array, whatever query they
        // carry.
        if (resultList == null || resultList.size() == 0) {
            if (this.resultList != null) {
                updateAdapter(type, new SparseArray<HashMap<String, String>>(6), false);
            }
            refreshSearchHint();
        } else if (resultList != null && resultList.size() != 0) {
            // Non-empty results are shown only if their query equals the box text exactly, case
            // included.
            if (this.resultList != null && search != null) {
                String content = search.getText().toString();
                if (query.equals(content)) {
                    SparseArray<HashMap<String, String>> results = buildResultArray(
                            type, typeStr, query, resultCount, resultList);
                    addResults(type, results);
                    refreshSearchHint();
                }
            }
        }
    }

    /**
     * 构建搜索结果列表
     */
    SparseArray<HashMap<String, String>> buildResultArray(
            int type, String typeStr, String query, int resultCount, List resultList) {
        // Key layout: the title map sits at the type key and items at type+1 upward. Example: 3
        // staff contacts give keys 18502 (title), 18503, 18504 and 18505.
        SparseArray<HashMap<String, String>> results
                = new SparseArray<HashMap<String, String>>(6);
        HashMap<String, String> title = new HashMap<String, String>();
        title.put("match_TYPE", typeStr);
        title.put("max_result_count", String.valueOf(resultCount));
        // The title records the divider type name and the total count reported by the searcher,
        // which may exceed the items listed.
        results.put(type, title);
        switch (type) {
            case 18502:
                int count1 = 1;
                // 如果有结果，则转换数据
                for (ContactEntity entity : (
                        List<ContactEntity>) resultList) {
                    HashMap<String, String> searchItem
                            = StaffSearcher.getInstance().buildParams(entity, query);
                    // Item keys rise from type+1, one per entity in list order.
                    results.put(type + count1, searchItem);
                    count1++;
                }
                break;
            case 34002:
                int count2 = 1;
                // 如果有结果，则转换数据
                for (MeetingItemsJsonEntity entity : (
                        List<MeetingItemsJsonEntity>) resultList) {
                    HashMap<String, String> searchItem = MeetingSearcher
                            .getInstance().toSearchItem(entity, query);
                    results.put(type + count2, searchItem);
                    count2++;
                }
                break;
        }
        return results;
    }

    /**
     * 在搜索结果list中增加搜索结果
     */
    void addResults(int type, SparseArray<HashMap<String, String>> results) {
        // Passing true keeps the adapter's menu items on if the adapter is created here.
        updateAdapter(type, results, true);
    }

    void updateAdapter(int type, SparseArray<HashMap<String, String>> results, boolean hasResult) {
        // Creating the adapter seeds it with the last global result, so staff or meeting sections
        // can appear before any global result arrives.
        if (globalSearchAdapter == null) {
            globalSearchAdapter = new GlobalSearchAdapter(activity, globalSerachMatcher);
            // An adapter first created for an empty section hides its menu items.
            if (!hasResult) {
                globalSearchAdapter.setShowMenuItems(false);
            }
            resultList.setAdapter(globalSearchAdapter);
        }
        // Each section is replaced as a whole; other types are ignored.
        switch (type) {
            case 18502:
                globalSearchAdapter.setFriendResults(results);
                break;
            case 34002:
                globalSearchAdapter.setGroupResults(results);
                break;
        }
    }

    /**
     * 更新搜索结果状态显示
     */
    void refreshSearchHint() {
        // While a global search is in flight only the staff no-result panel is hidden; the hint is
        // left untouched.
        if (isGlobalSearching) {
            if (staffsNoResultLayout != null) {
                staffsNoResultLayout.setVisibility(View.GONE);
            }
        } else if ((staffLoading || staffSearchNeedsRefresh)
                && EappManager.getInstance().isEappEnabled()) {  // 展示员工搜索入口
            // With the staff entry showing, the no-result hint appears only for exactly one
            // character and no results; empty or longer text hides it.
            String content = search.getEditableText().toString();
            if (content.length() == 0) {
                searchHint.setVisibility(View.GONE);
            } else if (content.length() == 1) {
                // refresh hint
                if (globalSearchAdapter == null) {
                    searchHint.setVisibility(View.VISIBLE);
                } else if (globalSearchAdapter.isEmpty()) {
                    searchHint.setVisibility(View.VISIBLE);
                } else {
                    searchHint.setVisibility(View.GONE);
                }
            } else {
                searchHint.setVisibility(View.GONE);
            }
        } else if (search != null) {
            // Otherwise any non-empty text with no adapter or an empty one shows the no-result
            // hint.
            String content = search.getEditableText().toString();
            if (content.length() == 0) {
                searchHint.setVisibility(View.GONE);
            } else if (globalSearchAdapter == null) {
                searchHint.setVisibility(View.VISIBLE);
            } else if (globalSearchAdapter.isEmpty()) {
                searchHint.setVisibility(View.VISIBLE);
            } else {
                searchHint.setVisibility(View.GONE);
            }
        }
    }

    public void hideSearchViewNow() {
        // Acts only while the overlay is built and slideAnimator exists.
        if (resultList != null && slideAnimator != null) {
            resultList.setBackgroundColor(activity.getResources().getColor(R.color.search_transparent_bg));
            container.removeView(searchView);
            slideAnimator.start();
        }
    }

    public void showRelatedMsg(String msg) {
        // Does nothing before the overlay is built.
        if (relatedMsgLayout != null && relatedMsg != null) {
            relatedMsgLayout.setVisibility(View.VISIBLE);
            relatedMsg.setVisibility(View.VISIBLE);
            relatedMsg.setText(msg);
        }
    }

    /**
     * 展示搜索列表的结果
     */
    public void showResults(String query, final int count, final SparseArray<HashMap<String, String>> result) {
        // Results for text other than what the box holds now are dropped, and the hint and
        // related-message row are hidden.
        String key = search != null ? search.getText().toString() : "";
        if (!key.equals(query) || resultList == null) {
            searchHint.setVisibility(View.GONE);
            relatedMsgLayout.setVisibility(View.GONE);
            return;
        }
        // A positive count shows the related-message row; a count of 0 with text shows the
        // no-result hint.
        if (count > 0) {
            resultList.setBackgroundColor(activity.getResources().getColor(R.color.color_background));
            searchHint.setVisibility(View.GONE);
            relatedMsgLayout.setVisibility(View.VISIBLE);
        } else {
            boolean hasValidChars = ToastUtil.hasValidChars(query);
            int length = query.length();
            // Both conditions together reduce to a non-empty query.
            if ((hasValidChars && length > 0)
                    || (!hasValidChars && length > 0)) {
                resultList.setBackgroundColor(activity.getResources().getColor(R.color.color_background));
                searchHint.setVisibility(View.VISIBLE);
                relatedMsgLayout.setVisibility(View.GONE);
            } else {
                resultList.setBackgroundColor(activity.getResources().getColor(R.color.search_transparent_bg));
                searchHint.setVisibility(View.GONE);
                relatedMsgLayout.setVisibility(View.GONE);
            }
        }
        // A null or empty result still goes through searchResultUpdate with count 0, so the footer
        // and pull state are reset.
        if (result != null && result.size() != 0) {
            searchResultUpdate(count, result);
        } else {
            searchResultUpdate(0, new SparseArray<HashMap<String, String>>(6));
        }
    }

    public void updateFileListDownload(String fileId) {
        if (globalSearchAdapter != null) {
            // Marks the first item whose fid equals fileId and then redraws the list; every item
            // scanned must carry an fid value, since it is dereferenced.
            SparseArray<HashMap<String, String>> result = globalSearchAdapter.copyItems();
            for (int i = 0; i < result.size(); i++) {
                HashMap<String, String> map = result.valueAt(i);
                if (map.get("fid").equals(fileId)) {
                    map.put("alreadyDownload", "1");
                    break;
                }
            }
            globalSearchAdapter.notifyDataSetChanged();
        }
    }

    public void removeFileResult(String fileId) {
        if (globalSearchAdapter != null) {
            // Removes the first item with the given fid; every item scanned must carry an fid
            // value. Example: 5 items with one match leave 4, the related message shows 4 and the
            // adapter gets the remaining items.
            SparseArray<HashMap<String, String>> result = globalSearchAdapter.copyItems();
            for (int i = 0; i < result.size(); i++) {
                if (result.valueAt(i).get("fid").equals(fileId)) {
                    result.removeAt(i);
                    break;
                }
            }
            if (result.size() > 0) {
                showRelatedMsg(activity.getString(R.string.file_search_result_count, result.size()));
                globalSearchAdapter.setItems(result);
            } else {
                relatedMsgLayout.setVisibility(View.GONE);
                globalSearchAdapter.clearItems();
            }

        }
    }

    private void searchResultUpdate(int count, final SparseArray<HashMap<String, String>> result) {
        // New items are appended to an existing adapter, which is how loaded pages add up.
        if (resultList != null) {
            if (globalSearchAdapter == null) {
                globalSearchAdapter = new GlobalSearchAdapter(activity, result);
                resultList.setAdapter(globalSearchAdapter);
            } else {
                globalSearchAdapter.addItems(result);
            }
        }
        resetListViewFooter();
        // Pull stays enabled while the adapter holds fewer items than the total. Example: total 50
        // with 20 loaded keeps it on and sets hasMoreResults.
        listViewRefreshAble(isRefreshable && globalSearchAdapter.getCount() < count);
        refreshSearchHint();
        // Read by the scroll listener to decide whether the end-of-list toast is shown.
        hasMoreResults = globalSearchAdapter.getCount() < count;
    }

    void listViewRefreshAble(boolean enable) {
        if (resultList != null) {
            // The setter takes effect at once; the second call repeats it.
            resultList.setPullDownRefreshEnable(enable);
            resultList.setPullDownRefreshEnable(enable);
        }
    }

    /**
     * Set only by searchResultUpdate; starts false.
     */
    boolean hasMoreResults = false;

    /**
     * 重置ListView的Footer
     */
    public void resetListViewFooter() {
        // Both footer and header states are reset so a finished load or refresh stops showing as
        // in progress.
        if (resultList != null) {
            resultList.resetFooterState();
            resultList.resetHeaderState();
        }
    }

    /**
     * Passed to a new adapter from global results as its hide-actions flag.
     */
    boolean showExtraInfo = false;

    public void setShowExtraInfo(boolean show) {
        showExtraInfo = show;
    }
}
