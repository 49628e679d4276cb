/*
 * Searches public accounts by keyword and lists them page by page, opening a detail screen for a
 * tapped row. The search button, the Enter or Search key and the hint row all lead to startSearch,
 * which sends a page-1 JSON request through PublicAccountSearchLoader with this activity as
 * callback. onSuccess parses the reply into lstDataTemp and posts each outcome to a WeakHandler,
 * whose handleMessage copies rows into lstData (the adapter's list) and updates the widgets. The
 * server code in searchResult and the counter pageCnt decide whether load-more asks for another
 * page, and while the search box is empty, bus suggestions fill the list.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.AccountListAdapter;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.eapp.event.GetPublicAccountSuggestEvent;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.loader.PublicAccountSearchLoader;
import com.baidu.hi.listener.LoadRequest;
import com.baidu.hi.listener.RequestCallback;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.LoadMoreListView;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加公众号
 */
public class AddPublicAccount extends BaseActivity implements RequestCallback {
    private static final String TAG = "AddPublicAccount";

    /**
     * Message codes posted from onSuccess and onFailure and handled in handleMessage; each of the
     * four cases there re-enables btnCancel.
     */
    private static final int UPDATE_UI = 1;
    private static final int SEARCH_NO_RESULT = 2;
    private static final int LOAD_MORE_COMPLETE = 3;
    private static final int LOAD_FAIL = 4;

    EditText edtSearchContent;
    private LoadMoreListView listview;
    AccountListAdapter adapter;
    PublicAccountSearchLoader loader;
    Button btnCancel;
    ImageView ivDelete;

    // 搜索状态相关控件
    TextView tvNoUser;
    TextView tvSearchHint;
    ImageView ivSearch;
    ProgressBar progressbar;
    LinearLayout layHint;

    List<PublicAccount> lstData = new ArrayList<>();
    /**
     * Accumulates parsed results across pages; onSuccess fills it under its own lock, and
     * UPDATE_UI replaces lstData with a full copy of it, so after page 2 the list shows pages 1
     * and 2 together.
     */
    private final List<PublicAccount> lstDataTemp = new ArrayList<>();

    String strSearch;
    /**
     * Last code from the server. It starts at 200, the code that ends paging, so load-more
     * requests nothing until a search has returned 210.
     */
    int searchResult = 200;
    /**
     * Page the next load-more request asks for: reset to 1 on a new search or on code 200, raised
     * by one on code 210.
     */
    int pageCnt = 1;
    private final boolean isNeedHideSearchStyle = true;

    /**
     * Holds the activity through a weak reference so pending messages don't keep a finished
     * activity alive; once it has been collected, messages are dropped.
     */
    private static class WeakHandler extends Handler {

        private final WeakReference<AddPublicAccount> accountRef;

        WeakHandler(AddPublicAccount addPublicAccount) {
            accountRef = new WeakReference<>(addPublicAccount);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AddPublicAccount addPublicAccount = accountRef.get();
            if (addPublicAccount != null) {
                addPublicAccount.handleMessage(msg);
            }
        }
    }

    /**
     * Created while the activity is constructed, so messages are handled on that thread's looper,
     * which is where lstData and the views are changed.
     */
    private final Handler handler = new WeakHandler(this);

    /**
     * Applies a result posted by onSuccess or onFailure to the UI: UPDATE_UI swaps in the new
     * rows, SEARCH_NO_RESULT shows the empty-result text, LOAD_MORE_COMPLETE ends the list's
     * loading state, and LOAD_FAIL also ends it, puts the search icon back in place of the
     * progress bar and shows a toast.
     */
    void handleMessage(final Message m) {
        switch (m.what) {
            case UPDATE_UI:
                if (lstData != null) {
                    lstData.clear();
                } else {
                    lstData = new ArrayList<>();
                }
                // Copying, rather than sharing lstDataTemp, keeps the adapter's list apart from
                // the one onSuccess writes to.
                lstData.addAll(lstDataTemp);

                btnCancel.setEnabled(true);

                adapter.notifyDataSetChanged();
                layHint.setVisibility(View.GONE);
                break;
            case SEARCH_NO_RESULT:
                tvNoUser.setVisibility(View.VISIBLE); // 无结果
                layHint.setVisibility(View.GONE); // 之前的提示信息
                btnCancel.setEnabled(true);
                break;
            case LOAD_MORE_COMPLETE:
                listview.onLoadMoreComplete();
                btnCancel.setEnabled(true);
                break;
            case LOAD_FAIL:
                listview.onLoadMoreComplete();
                ivSearch.setVisibility(View.VISIBLE);
                progressbar.setVisibility(View.GONE);
                btnCancel.setEnabled(true);
                Toast.makeText(this, getText(R.string.fail_hint), Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lets onGetPublicAccountSuggestEvent receive events; onDestroy undoes it so
        // the bus drops its reference to the activity.
        HiApplication.getEventBus().register(this);
    }

    @Override
    protected void onDestroy() {
        HiApplication.getEventBus().unregister(this);
        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.add_public;
    }

    @Override
    protected void initView(Context context) {

        edtSearchContent = (EditText) findViewById(R.id.search_edit);
        listview = (LoadMoreListView) findViewById(R.id.result_list);
        btnCancel = (Button) findViewById(R.id.search_bt);
        // Disabled until the box has text; afterTextChanged turns it on and off.
        btnCancel.setEnabled(false);
        ivDelete = (ImageView) findViewById(R.id.search_delete);
        tvNoUser = (TextView) findViewById(R.id.no_user);
        initHintView();
    }

    private void initHintView() {
        layHint = (LinearLayout) findViewById(R.id.lay_hint);
        layHint.setVisibility(View.GONE);
        tvSearchHint = (TextView) findViewById(R.id.tv_hint);
        ivSearch = (ImageView) findViewById(R.id.iv_enter);
        progressbar = (ProgressBar) findViewById(R.id.processBar);
        // Tapping the hint row runs a search with the current strSearch without resetting
        // lstDataTemp or pageCnt.
        layHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearch();
            }
        });
    }

    /**
     * Sends a request for page 1 and shows the progress bar. It always asks for current_page 1
     * with page size 10, whatever pageCnt holds, and sends an empty query when strSearch is null
     * or empty. Load-more is switched back on because a previous 200 reply turned it off.
     */
    void startSearch() {
        listview.setContinueStatus(true);
        if (lstData != null) {
            lstData.clear();
            adapter.notifyDataSetChanged();
        }
        JSONObject json = new JSONObject();
        try {
            json.put("uid", AccountManager.getInstance().getCurrentUser().imid);
            json.put("current_page", 1);
            json.put("page_size", 10);
            String query;
            query = (TextUtils.isEmpty(strSearch)) ? "" : strSearch;
            // Encodes the query with the platform default charset and decodes those bytes as UTF-8
            // before it goes into the JSON.
            query = new String(query.getBytes(), Charset.forName("utf-8"));
            json.put("query", query);
            json.put("client_type", "android");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The loader reports back through onSuccess or onFailure on this activity.
        loader.setParams(json);
        loader.load(this);
        ivSearch.setVisibility(View.GONE);
        progressbar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initParam(Context context) {

        // The loader is built once, with this activity as its callback.
        if (loader == null) {
            loader = new PublicAccountSearchLoader();
            loader.setCallback(this);
        }

        // The adapter wraps lstData itself, so code that changes that list then calls
        // notifyDataSetChanged.
        adapter = new AccountListAdapter(this, lstData);
        listview.setAdapter(adapter);
    }

    @Override
    protected Handler initHandler() {
        // Returns null; this screen posts to its own WeakHandler field instead.
        return null;
    }

    @Override
    protected void initListener(Context context) {
        TextWatcher watcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears the shown rows at once, so old results disappear as soon as the
                // text changes.
                if (lstData != null) {
                    lstData.clear();
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @SuppressLint("SetTextI18n")
            @Override
            public void afterTextChanged(Editable s) {
                LogUtil.d(TAG, "=============>" + s.toString());
                // Non-empty text enables the search button and shows the clear icon; empty text
                // also hides the hint row.
                if (s.toString().length() > 0) {
                    btnCancel.setEnabled(true);
                    ivDelete.setVisibility(View.VISIBLE);
                } else {
                    layHint.setVisibility(View.GONE);
                    btnCancel.setEnabled(false);
                    ivDelete.setVisibility(View.GONE);
                }
                // strSearch is the query read by startSearch and by load-more.
                strSearch = s.toString();
                tvNoUser.setVisibility(View.GONE);
            }
        };

        edtSearchContent.addTextChangedListener(watcher);

        /* 输入法激活时，按搜索键或回车键开始搜索 */
        edtSearchContent.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    if (imm.isActive(v)) {
                        // Only the key release starts a search, so one press of Enter or Search
                        // gives one search, and only while the input method is active for this
                        // field.
                        if ((keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_ENTER)
                                && event.getAction() == KeyEvent.ACTION_UP) {
                            searchPublicAccount();
                        }
                    }
                }

                // Returning false lets the EditText still handle the key.
                return false;
            }
        });

        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows at positions past the end of lstData are ignored.
                if (position < lstData.size()) {
                    PublicAccount publicData = lstData.get(position);
                    if (publicData != null) {
                        Bundle bundle = new Bundle();
                        // The tapped PublicAccount goes to PublicAccountDetail as a Serializable
                        // extra under the key account.
                        bundle.putSerializable("account", publicData);
                        Intent intent = new Intent();
                        intent.putExtras(bundle);
                        intent.setClass(AddPublicAccount.this, PublicAccountDetail.class);
                        startActivity(intent);
                    }
                }

            }
        };

        listview.setOnItemClickListener(listener);

        listview.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                LogUtil.d(TAG, "=============>load more");
                // Fetches the page in pageCnt only when the last reply was not 200. Example: the
                // first search replies 210, so pageCnt goes from 1 to 2 and this asks for page 2;
                // if page 2 replies 200, pageCnt returns to 1 and no further page is requested.
                if (searchResult != 200) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("uid", AccountManager.getInstance().getCurrentUser().imid);
                        json.put("current_page", pageCnt);
                        json.put("page_size", 10);
                        // Uses strSearch as it is, whereas startSearch maps null to an empty
                        // string.
                        json.put("query", strSearch);
                        json.put("client_type", "android");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    loader.setParams(json);
                    loader.load(AddPublicAccount.this);
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchPublicAccount();
            }
        });
        ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edtSearchContent.setText("");
                if (lstData != null) {
                    lstData.clear();
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Starts a fresh search: disables the search button until handleMessage re-enables it, empties
     * both lists and resets pageCnt so onSuccess treats the reply as page 1.
     */
    void searchPublicAccount() {
        btnCancel.setEnabled(false);
        if (lstData != null) {
            lstData.clear();
            adapter.notifyDataSetChanged();
        }
        lstDataTemp.clear();
        pageCnt = 1;
        startSearch();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return dispatchTouchProcess(event);
    }

    @Override
    protected void checkFling(int direction) {
        // A right fling closes the screen.
        if (direction == FLING_RIGHT) {
            finish();
        }
    }

    @Override
    public synchronized void onSuccess(LoadRequest request, String response) {

        // Replies to other request types are ignored.
        if (request.getClass() == PublicAccountSearchLoader.class) {
            try {
                JSONObject responseObject = new JSONObject(response);
                JSONArray array;
                // optString returns an empty string, never null, for a missing key. The JSONArray
                // parse then throws, and the catch below logs it and posts LOAD_FAIL.
                String value = responseObject.optString("contacts");
                // getInt throws when code is missing. Then the catch below posts LOAD_FAIL.
                searchResult = responseObject.getInt("code");
                if (value != null) {
                    array = new JSONArray(value);
                    // An empty array returns before UPDATE_UI, so lstData is left as it was.
                    if (array.length() <= 0) {
                        Message m = new Message();
                        m.what = SEARCH_NO_RESULT;
                        handler.sendMessage(m);
                        return;
                    } else {

                        synchronized (lstDataTemp) {

                            // Page 1 replaces earlier results; later pages add to them.
                            if (pageCnt == 1) {
                                lstDataTemp.clear();
                            }

                            // 200 is the final page: paging is switched off on the list and
                            // pageCnt returns to 1.
                            if (searchResult == 200) {
                                pageCnt = 1;
                                listview.setContinueStatus(false);
                                Message m = new Message();
                                m.what = LOAD_MORE_COMPLETE;
                                handler.sendMessage(m);
                            } else if (searchResult == 210) {
                                Message m = new Message();
                                m.what = LOAD_MORE_COMPLETE;
                                handler.sendMessage(m);
                                pageCnt++;
                            } else {
                                pageCnt = 1;
                                handler.sendEmptyMessage(LOAD_FAIL);
                                return;
                            }

                            // Missing numeric fields become 0 and missing strings become empty,
                            // while ability defaults to 1.
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                PublicAccount data = new PublicAccount();
                                data.setPuid(object.optLong("puid"));
                                data.setCorpId(object.optLong("corp_id"));
                                data.setAgentId(object.optLong("agent_id"));
                                data.setName(object.optString("name", ""));
                                data.setCorpId(object.optLong("corp_id"));
                                data.setPicUrl(object.optString("pic_url", ""));
                                data.setDescription(object.optString("description", ""));
                                data.setVerifyInfo(object.optString("verify_info", ""));
                                data.setUpdateTime(object.optLong("last_update_time"));
                                data.setAbility(object.optInt("ability", 1));
                                data.setLm(object.optLong("lm"));

                                // 菜单字段
                                if (object.has("menu")) {
                                    JSONObject j = null;
                                    // menu and profile are kept as JSON text; a value that is not
                                    // a JSON object is skipped.
                                    j = object.optJSONObject("menu");
                                    if (j != null) {
                                        String menuStr = j.toString();
                                        data.setMenu(menuStr);
                                    }
                                }

                                // 简介字段
                                if (object.has("profile")) {
                                    JSONObject j = null;
                                    j = object.optJSONObject("profile");
                                    if (j != null) {
                                        String profile = j.toString();
                                        data.setProfile(profile);
                                    }
                                }

                                lstDataTemp.add(data);
                            }
                        }
                    }
                }
                // Reached for codes 200 and 210 after the rows are added; handleMessage then
                // copies all of lstDataTemp into lstData.
                Message m = new Message();
                m.what = UPDATE_UI;
                handler.sendMessage(m);

            } catch (JSONException e) {
                // A bad row or other malformed JSON ends the same way, with any rows parsed before
                // it left in lstDataTemp.
                LogUtil.e(TAG, "", e);
                handler.sendEmptyMessage(LOAD_FAIL);
            }
        }
    }

    @Override
    public void onFailure(LoadRequest request, String response) {
        // A failed request posts LOAD_FAIL and leaves pageCnt unchanged, so the next load-more
        // asks for the same page.
        Message m = new Message();
        m.what = LOAD_FAIL;
        handler.sendMessage(m);
    }

    @Subscribe
    public void onGetPublicAccountSuggestEvent(GetPublicAccountSuggestEvent getPublicAccountSuggestEvent) {
        // Ignores empty events and events that arrive before the views, list and adapter exist.
        if (null == getPublicAccountSuggestEvent
                || null == getPublicAccountSuggestEvent.getPublicAccounts()
                || getPublicAccountSuggestEvent.getPublicAccounts().size() <= 0
                || null == edtSearchContent
                || null == lstData
                || null == adapter) {
            return;
        }

        // Suggestions replace the list only while the search box is empty, so they don't overwrite
        // typed search results.
        if (null == edtSearchContent.getText() ||
                (TextUtils.isEmpty(edtSearchContent.getText().toString()))) {
            lstData.clear();
            lstData.addAll(getPublicAccountSuggestEvent.getPublicAccounts());
            adapter.notifyDataSetChanged();
        }
    }
}
