/*
 * Shows the sticker packs from a database cursor ordered by sort_order. A sync thread starts every
 * time the screen opens, given the config URL and a handler. The handler re-queries when message 2
 * arrives, unless the screen is finishing, and swaps the new cursor into the adapter. onDestroy
 * detaches the cursor.
 */
package com.baidu.hi.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.widget.ListView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.adapter.ExpressionListAdapter;
import com.baidu.hi.common.Constant;
import com.baidu.hi.db.EmotionPackageDao;
import com.baidu.hi.download.DownloadResultHandler;
import com.baidu.hi.download.ExpressionSyncThread;

import java.util.HashSet;

/**
 * The sticker packs on offer, each downloadable from its row. With "needUpdate" the list is
 * fetched from the sticker service first; otherwise the stored list is shown.
 */
public class ExpressionMarket extends BaseActivity {

    /**
     * Built from the server base URL.
     */
    private static final String CONFIG_URL = Constant.SERVER_URL + "/sticker/config.json";

    private ListView listView;
    private ExpressionListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = new ListView(this);
        setContentView(listView);
        adapter = new ExpressionListAdapter(this, query(), listView, new HashSet<Long>());
        listView.setAdapter(adapter);
        boolean needUpdate = getIntent().getBooleanExtra("needUpdate", false);
        // The thread starts in both cases; needUpdate only flips the second argument.
        new ExpressionSyncThread(this, !needUpdate, new DownloadResultHandler() {
            @Override
            public void handleMessage(Message msg) {
                // Skipped once the screen is finishing, so no cursor is opened for a screen that
                // is closing.
                if (msg.what == 2 && !isFinishing()) {
                    adapter.changeCursor(query());
                }
            }
        }, CONFIG_URL, false, null).start();
    }

    private Cursor query() {
        // A null selection queries every row, sorted by the sort_order column.
        return EmotionPackageDao.getInstance().queryCursor(null, null, "sort_order");
    }

    @Override
    protected void onDestroy() {
        // Detaches the adapter's cursor before the screen goes away.
        adapter.changeCursor(null);
        super.onDestroy();
    }
}
