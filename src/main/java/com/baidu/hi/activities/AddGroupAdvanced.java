/*
 * Runs the screen that searches groups by keyword and shows the matches in a paged RecyclerView. A
 * search starts from the search button or the Enter/Search key and resets paging to page 1.
 * searchGroupByQuery asks GroupTopicSearcher for one page of 20 results, and setGroupFindResult
 * adds each page to the adapter on the UI thread. Scrolling to the bottom asks for the next page
 * until the adapter holds the reported total. Tapping a result opens the local group's info page
 * if the group is stored locally, or an unjoined-group page otherwise. The fields query, page and
 * isSearchFinish are shared between the search, scroll and callback paths.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.adapter.GroupListAdapter;
import com.baidu.hi.entity.Group;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.msgsearch.ItemClickListener;
import com.baidu.hi.search.entity.SearchGroupTopicResult;
import com.baidu.hi.search.logic.HighlightUtil;
import com.baidu.hi.search.logic.GroupTopicSearcher;
import com.baidu.hi.search.logic.SearchResultCallback;
import com.baidu.hi.utils.IntentUtil;
import com.baidu.hi.utils.KickOutUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.LoadingDialogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.ClickThrottle;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.widget.NaviBar;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 查找群
 */
public class AddGroupAdvanced extends BaseActivity {
    private static final String TAG = "AddGroup";
    private RecyclerView queryGroupRecyclerview;
    private NaviBar naviBar;
    private TextView tvNoGroup;

    private Button search;
    private static final int MAX_COUNT_SEARCH_ID = 19;
    private static final int MAX_COUNT_SEARCH_QUERY = 1000;
    TextView noGroup;
    private ImageView searchDeleteBt;
    /**
     * Created by the first page that has results and reused afterwards; stays null until then, so
     * every use checks for null.
     */
    GroupListAdapter adapter;
    /**
     * The trimmed keyword of the current search. Scroll paging reuses it, and the delete button
     * sets it back to null.
     */
    String query;
    /**
     * 1-based page number of the last requested page. A search resets it, scrolling increments it,
     * and a failed later page rolls it back.
     */
    int page = 1;
    /**
     * Set once the adapter holds as many items as the server's total, which stops further page
     * requests on scroll.
     */
    boolean isSearchFinish = false;
    /**
     * Page size sent with every request and used to turn a page number into adapter keys.
     */
    private static final int MAX_NUM_PER_PAGE = 20;
    /**
     * Returned by initHandler and used to post the search timeout, so removing TIMEOUT_TOKEN
     * cancels that timeout.
     */
    final ActivityHandler handler = new ActivityHandler(this);
    /**
     * Token passed to postAtTime so that setGroupFindResult can cancel the pending timeout with
     * removeCallbacksAndMessages.
     */
    private static final String TIMEOUT_TOKEN = "timeout_token";
    int corpId = 0;
    EditText etSearch;
    InputMethodManager im;

    /**
     * Handles keyboard show/hide messages apart from the main handler, so that removeMessages(1)
     * only affects keyboard requests.
     */
    private final SoftInputHandler mSoftInputHandler = new SoftInputHandler(this);

    /**
     * Holds the activity weakly so that a delayed message cannot keep a finished activity alive;
     * messages that arrive after collection are ignored.
     */
    private static class SoftInputHandler extends Handler {
        private final WeakReference<AddGroupAdvanced> activityRef;

        SoftInputHandler(AddGroupAdvanced activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AddGroupAdvanced activity = activityRef.get();
            if(activity != null){
                switch (msg.what) {
                    // Message 1 hides the keyboard and then shows it again for the search box.
                    case 1:
                        activity.im.hideSoftInputFromWindow(activity.etSearch.getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                        activity.im.showSoftInput(activity.etSearch, InputMethodManager.SHOW_IMPLICIT);    //显示键盘输入。
                        break;
                    // Message 2 only hides the keyboard; searchGroup sends it once a search
                    // starts.
                    case 2:
                        activity.im.hideSoftInputFromWindow(activity.etSearch.getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.add_group_advanced;
    }

    @SuppressLint("InflateParams")
    @Override
    protected void initView(Context context) {

        queryGroupRecyclerview = (RecyclerView) findViewById(R.id.addgroup_recyclerview);
        LinearLayoutManager mLayoutManager =
                new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        queryGroupRecyclerview.setLayoutManager(mLayoutManager);

        noGroup = (TextView) findViewById(R.id.no_group);
        etSearch = (EditText) findViewById(R.id.search_edit);
        searchDeleteBt = (ImageView) findViewById(R.id.search_delete);
        search = (Button) findViewById(R.id.search_bt);
        naviBar = (NaviBar) findViewById(R.id.navibar_layout);
    }

    //处理具体的数据初始化
    @Override
    protected void initParam(Context context) {
        // Sets the search button's enabled state from the initial text, since the TextWatcher only
        // fires on later edits.
        enableSearchButton();
        // Cached for SoftInputHandler, which dereferences it directly.
        im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    //初始化消息响应机制
    @Override
    protected Handler initHandler() {
        return handler;
    }

    //初始化监听事件,比如说点击某项的事件响应
    @Override
    protected void initListener(Context context) {
        naviBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager im = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                if (im != null) {
                    // The keyboard is hidden before finishing so it does not stay open after
                    // leaving.
                    im.hideSoftInputFromWindow(etSearch.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                AddGroupAdvanced.this.finish();
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit also clears any shown results, so old results never sit under a
                // changed keyword.
                enableDeleteBt();
                enableSearchButton();
                //当搜索词变化的时候，将之前的边清空
                clearAdapterData();
            }
        });

        // Starts a search when Enter or Search is released while the input method is active for
        // the box; the key-down is ignored so one press searches once.
        etSearch.setOnKeyListener(new EditText.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean isInputOpen;
                InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (im == null) {
                    isInputOpen = false;
                } else {
                    isInputOpen = im.isActive(v);
                }
                if (isInputOpen) {
                    if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_ENTER) {    //搜索键或回车键抬起时搜索
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            searchGroup();
                        }
                    }
                }
                // Returning false leaves the key event unconsumed, so the EditText still handles
                // it normally.
                return false;
            }
        });
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {  //点击搜索按钮
                // A throttle keyed on this class drops button taps that come too quickly, so one
                // tap cannot start several searches.
                if (ClickThrottle.of(AddGroupAdvanced.class).isAllowed()) {
                    searchGroup();
                }
            }
        });
        searchDeleteBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etSearch.setText("");   //设置搜索框显示的文字
                // Clearing query and isSearchFinish matters because a later bottom scroll reads
                // them. A null query makes searchGroupByQuery only log.
                query = null;
                isSearchFinish = false;
                noGroup.setVisibility(View.GONE);
                if(adapter != null) {
                    adapter.clearItems();
                    adapter.notifyDataSetChanged();
                }
            }
        });

        queryGroupRecyclerview.addOnScrollListener(getScrollToBottomListener());
    }

    private RecyclerView.OnScrollListener scrollListener;

    /**
     * Builds the listener once and caches it, so the same instance is returned on every call.
     */
    private RecyclerView.OnScrollListener getScrollToBottomListener() {
        if(scrollListener == null) {
            scrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // canScrollVertically(1) is false once the list can no longer move down. Only
                    // when scrolling also settles to idle does it load more or show the end toast,
                    // so one swipe asks once.
                    if (!recyclerView.canScrollVertically(1)) {
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            LogUtil.d(TAG, "is in end");
                            if (!isSearchFinish) {
                                // Moves to the next page before the request; for example, page 1
                                // becomes 2 and the request covers items 20 to 39.
                                page++;
                                searchGroupByQuery(query);
                            }else{
                                ToastUtil.showToast(R.string.pull_latest);
                            }
                        }
                    }
                }
            };
        }
        return scrollListener;
    }

    /**
     * 事件回调
     */
    private ItemClickListener<HashMap<String,String>> onItemEvent = new ItemClickListener<HashMap<String,String>>(){
        // Item callbacks for GroupListAdapter. Each item is the string map built by
        // GroupTopicSearcher.buildParams for one result.
        @Override
        public void onItemClick(int position, HashMap<String,String> item) {
            final HashMap<String,String> map = item;
            handleItemClick(position, map);
        }

        @Override
        public void onItemLongClick(int position, HashMap<String,String> item) {
            handleItemLongClick(position, item);
        }
        /**
         * 处理item的点击事件
         *
         * @param position
         * @param map
         */
        public void handleItemClick(int position, HashMap<String, String> map) {
            // Long.parseLong throws on a missing or non-numeric "_id", so every result map needs a
            // numeric id.
            long gid = Long.parseLong(map.get("_id"));
            Group group = GroupLogic.getInstance().getGroup(gid);
            if (group != null) {//已经保存到本地
                IntentUtil.startActivity(AddGroupAdvanced.this,
                        GroupInfo.class,
                        "chat_intent_chatId",
                        gid,
                        "is_from",
                        AddGroupAdvanced.this.getClass().getName());
            } else {
                // The name in the map may carry highlight markup for the keyword; parseHighlight
                // strips it to plain text for the new Group.
                String groupname = HighlightUtil.parseHighlight(map.get("group_name")).toString();
                Group mGroup = new Group();
                mGroup.id = gid;
                mGroup.name = groupname;
                mGroup.head = map.get("picmd5");
                int type = Integer.parseInt(map.get("type"));
                // A result type of 1 becomes group type 2, and any other number becomes 6.
                // Integer.parseInt throws if "type" is missing.
                mGroup.type = type == 1 ? 2 : 6;

                // Groups not stored locally are passed as a whole entity built from the search
                // map, since there is nothing to look up by id.
                IntentUtil.startActivity(AddGroupAdvanced.this,
                        GroupUnjoinedInfo.class,
                        "chat_intent_group_entity",
                        mGroup);
            }
        }

        /**
         * 处理长按事件
         */
        public void handleItemLongClick(int position, HashMap<String,String> map) {

        }
    };

    /**
     * Also called from afterTextChanged and searchGroup; with no adapter yet there is nothing to
     * clear.
     */
    void clearAdapterData() {
        //当搜索词变化的时候，将之前的边清空
        if (adapter != null) {
            adapter.clearItems();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 进行群组的搜索
     */
    void searchGroup() {
        // Clears the list first, so a new search never shows rows from the previous keyword.
        clearAdapterData();
        KickOutUtil.checkKickOut();
        String key = etSearch.getText().toString().trim();
        // Trimmed input that is empty only shows a toast; the search button may be enabled for
        // whitespace-only text, so this check is still needed.
        if (StringUtils2.isNull(key)) {
            ToastUtil.showToast(R.string.input_wrong_groupquery);
        } else if(!NetworkUtil.isConnected()){
            ToastUtil.showToast(R.string.chat_net_fail);
        } else {
            // Resets paging state before the request, because scroll paging and the failure
            // rollback both read page and isSearchFinish.
            query = key;
            page = 1;
            isSearchFinish = false;

            searchGroupByQuery(key);

            // Hides the keyboard through SoftInputHandler so the results are not covered.
            Message msg = mSoftInputHandler.obtainMessage(2);
            mSoftInputHandler.sendMessage(msg);
            // The dialog's key listener returns false, so it consumes no keys and the dialog
            // handles them as usual.
            LoadingDialogUtil.show(this, new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return false;
                }
            });
            // After 3000 ms of uptime, a loading dialog that is still showing is dismissed with a
            // timeout toast. Results that arrive later are still applied by setGroupFindResult.
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    if(LoadingDialogUtil.isShowing()) {
                        LoadingDialogUtil.dismiss();
                        ToastUtil.showToast(R.string.search_timeout);
                    }
                }
            },TIMEOUT_TOKEN, SystemClock.uptimeMillis() + 3000);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return dispatchTouchProcess(ev);
    }

    @Override
    protected void checkFling(int direction) {
        // A right fling closes the page, the same as the back button.
        if (direction == FLING_RIGHT) {
            finish();
        }
    }

    /**
     * Drops any pending show request and queues a new one 200 ms later, so quick repeated calls
     * lead to a single hide-then-show.
     */
    private void swapSoftInputMethod() {
        if (etSearch != null && im != null) {
            mSoftInputHandler.removeMessages(1);
            Message msg = mSoftInputHandler.obtainMessage(1);
            mSoftInputHandler.sendMessageDelayed(msg, 200);
        }
    }

    /**
     * 根据输入框内是否输入内容显示删除按钮
     */
    void enableDeleteBt() {
        // Shows the clear button only while the box has at least one character.
        if (etSearch.length() > 0) {
            searchDeleteBt.setVisibility(View.VISIBLE);
        } else {
            searchDeleteBt.setVisibility(View.GONE);
        }
    }

    void enableSearchButton() {
        // Any character, even a space, enables the button; searchGroup does the trimmed empty
        // check.
        search.setEnabled(etSearch.getText().length() > 0);
    }

    /**
     * 销毁活动对象
     */
    @Override
    protected void onDestroy() {
        // Clears drawable callbacks and detaches every child view under the root layout before the
        // base class tears down.
        unbindDrawables(findViewById(R.id.layout_add_group));
        // Closes a still-open loading dialog, so it does not outlive the activity.
        LoadingDialogUtil.dismiss();
        super.onDestroy();
    }

    /**
     * 释放图片资源.
     *
     * @param view - 当前需要处理的容器或View实例.
     */
    private void unbindDrawables(final View view) {
        // Clearing the callback unlinks the background drawable from this view.
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }

        // AdapterView is skipped because it does not support removeAllViews. Other containers are
        // walked depth first and then emptied.
        if (view instanceof ViewGroup && !(view instanceof AdapterView<?>)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * 设置群搜索结果
     */
    void setGroupFindResult(final String keyword, final int pageNo, final int totalNum, @Nullable final List<SearchGroupTopicResult> groups) {
        // Any response, success or failure, cancels the 3-second timeout and closes the loading
        // dialog.
        handler.removeCallbacksAndMessages(TIMEOUT_TOKEN);
        LoadingDialogUtil.dismiss();
        // An empty or failed page shows the "no group" hint only on page 1. On a later page, the
        // rows already shown stay as they are.
        if (groups == null || groups.size() == 0) {
            if (pageNo == 1) {
                //第一页没有搜索结果, 显示UI提示
                queryGroupRecyclerview.setVisibility(View.GONE);
                noGroup.setVisibility(View.VISIBLE);
            }
        } else {
            queryGroupRecyclerview.setVisibility(View.VISIBLE);
            noGroup.setVisibility(View.GONE);
            // Results are kept only if their keyword still matches the box. A reply for text the
            // user has since edited is dropped.
            if (keyword.equals(etSearch.getText().toString().trim())) {
                SparseArray<HashMap<String, String>> groupsMap = new SparseArray<>();
                Iterator<SearchGroupTopicResult> iterator = groups.iterator();
                // Keys continue from the earlier pages: page 3 starts at (3 - 1) * 20 = 40, so its
                // rows take keys 40, 41 and so on.
                int index = (pageNo - 1) * MAX_NUM_PER_PAGE;
                while (iterator.hasNext()) {
                    SearchGroupTopicResult groupTopicResult = iterator.next();
                    HashMap<String, String> map = GroupTopicSearcher.getInstance().buildParams(groupTopicResult, keyword);
                    groupsMap.put(index++, map);
                }
                if (adapter == null) {
                    adapter = new GroupListAdapter(AddGroupAdvanced.this, groupsMap, onItemEvent);
                    queryGroupRecyclerview.setAdapter(adapter);
                } else {
                    adapter.addItems(groupsMap);
                    adapter.notifyDataSetChanged();
                }
            }
        }
        if(adapter != null){
            // Paging ends when the item count reaches the server total. For example, with a total
            // of 45, page 3 adds the last 5 and the flag is set.
            if(adapter.getItemCount() == totalNum) {
                isSearchFinish = true;
            }
        }
    }

    /**
     * Sends one request for the current page value. Callers set page first: searchGroup sets it to
     * 1, and the scroll listener increments it.
     */
    void searchGroupByQuery(final String key) {
        if (StringUtils2.isNull(key)) {
            //关键词为空, 直接返回
            LogUtil.d(TAG, "关键词不能为空");
        } else {
            // Captures the page this request is for, so that a failure can tell whether page has
            // moved on since.
            final int requestedPage = page;
            GroupTopicSearcher.getInstance().searchGroups(key,
                    page,
                    MAX_NUM_PER_PAGE,
                    null,
                    false,
                    new SearchResultCallback<SearchGroupTopicResult>() {
                        @Override
                        public void onSearchSuccess(final String query, final List<SearchGroupTopicResult> results, final int pageNo, final int totalNum) {
                            //搜索成功
                            LogUtil.d(TAG, "success: " + results.size());
                            // The searcher callback may come on another thread, so the view
                            // updates run on the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setGroupFindResult(query, pageNo, totalNum, results);
                                }
                            });
                        }

                        @Override
                        public void onSearchFailed(final String query, final int errCode, final int detailCode, final int pageNo, final int totalNum) {
                            //搜索失败
                            LogUtil.e(TAG, "search failed:" + errCode);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Undoes the scroll increment only for a later page that is
                                    // still current. For example, if page 2 fails, page goes back
                                    // to 1 and the next bottom scroll asks for page 2 again. A new
                                    // search that reset page to 1 is left untouched.
                                    if (requestedPage > 1 && page == requestedPage) {
                                        page--;
                                    }
                                    // A null result list means the keyword is never read; the call
                                    // only cancels the timeout, closes the dialog and, for page 1,
                                    // shows the empty hint.
                                    setGroupFindResult(null, pageNo, totalNum, null);
                                }
                            });
                        }
                    });
        }
    }

    /**
     * Holds the activity weakly and adds no message handling of its own; it carries the posted
     * timeout runnable.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<AddGroupAdvanced> activityRef;

        ActivityHandler(AddGroupAdvanced activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }

}
