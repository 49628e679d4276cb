package com.baidu.hi.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.adapter.GlobalSearchAdapter;
import com.baidu.hi.listener.GlobalSearchCallback;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.GlobalSearchLogic;
import com.baidu.hi.search.GlobalSearchRecentFragment;
import com.baidu.hi.search.SearchListController;
import com.baidu.hi.search.logic.GroupTopicSearcher;
import com.baidu.hi.utils.IntentUtil;
import com.baidu.hi.utils.UnifiedSearchReport;

import java.util.HashMap;
import java.util.List;

/**
 * Global search: the recent records until the user types, then the results of every kind
 * (contacts, groups, colleagues, public accounts, apps, messages) for the text typed.
 */
public class GlobalSearchActivity extends BaseActivity {

    protected SearchListController searchListController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The search page above the recent records, which take the height left.
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        FrameLayout searchBox = new FrameLayout(this);
        page.addView(searchBox, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final FrameLayout container = new FrameLayout(this);
        container.setId(R.id.container);
        page.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(page);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new GlobalSearchRecentFragment()).commitAllowingStateLoss();
        }
        searchListController = new SearchListController(this, searchBox, searchBox, 0f,
                new SearchListController.SearchActionListener() {
                    @Override
                    public void onSearchTextChanged(String text) {
                        showRecent(container, text.isEmpty());
                        search(text);
                    }

                    @Override
                    public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
                        open(view.getTag());
                    }

                    @Override
                    public void onItemLongClick2(AdapterView<?> parent, View view, int position, long id) {
                    }

                    @Override
                    public void hideAmEndProcessor() {
                        // The search page is added next: its results stay hidden until a word is typed.
                        container.post(new Runnable() {
                            @Override
                            public void run() {
                                showRecent(container, true);
                            }
                        });
                    }

                    @Override
                    public void showAmEndProcessor() {
                    }
                });
        searchListController.showSearchView(getString(R.string.search_contact_txt));
    }

    /** The recent records while the search box is empty, else the results. */
    void showRecent(View recent, boolean shown) {
        recent.setVisibility(shown ? View.VISIBLE : View.GONE);
        findViewById(R.id.search_list).setVisibility(shown ? View.GONE : View.VISIBLE);
    }

    /**
     * Opens the chat of a result row (a friend or colleague, a group, a public account), or the group
     * assistant for its row (id 1001), as a recent record is opened, and keeps the row as a recent
     * record; other rows act through their own buttons.
     */
    void open(Object tag) {
        if (!(tag instanceof GlobalSearchAdapter.ItemHolder)) {
            return;
        }
        GlobalSearchAdapter.ItemHolder row = (GlobalSearchAdapter.ItemHolder) tag;
        String type = row.itemData.get("type");
        int chatType;
        if (row.id == 1001L) {
            GlobalSearchLogic.getInstance().saveRecordAsync(row.itemData);
            startActivity(new Intent(this, GroupAssistantActivity.class));
            return;
        } else if ("friends".equals(row.type) || "staffs".equals(row.type)) {
            chatType = 1;
        } else if ("groups".equals(row.type)) {
            chatType = Integer.parseInt(type);
        } else if ("search_groups".equals(row.type)) {
            chatType = "2".equals(type) ? 6 : 2;
        } else if ("public".equals(row.type)) {
            chatType = 7;
        } else {
            return;
        }
        GlobalSearchLogic.getInstance().saveRecordAsync(row.itemData);
        IntentUtil.startActivity(this, Chat.class, "chatUserImid", row.id, "chat_intent_type", chatType,
                "chat_from", "global_search");
    }

    /**
     * Searches everything local and on the servers for the text: each stage's results (recent,
     * contacts, phone contacts, public accounts, then groups) join the ones before them in the list.
     */
    protected void search(String text) {
        UnifiedSearchReport report = UnifiedSearchReport.getInstance();
        report.addProcess(text);
        final GlobalSearchCallback list = searchListController.getGlobalSearchListener();
        final SparseArray<HashMap<String, String>> found = new SparseArray<>();
        GlobalSearchCallback stages = new GlobalSearchCallback() {
            @Override
            public void setQuery(String query) {
                list.setQuery(query);
            }

            @Override
            public void onGlobalSearchResult(String type, String query, SparseArray<HashMap<String, String>> result) {
                onGlobalSearchFinish(type, query, result, null);
            }

            @Override
            public void onGlobalSearchFinish(String type, String query, SparseArray<HashMap<String, String>> result,
                                             UnifiedSearchReport.SearchProcess process) {
                for (int i = 0; i < result.size(); i++) {
                    found.put(result.keyAt(i), result.valueAt(i));
                }
                list.onGlobalSearchResult(type, query, found.clone());
            }
        };
        HashMap<String, List<String>> shown = new HashMap<>();
        ContactLogic.getInstance().searchGlobal(shown, text, stages, report);
        GroupTopicSearcher.getInstance().searchAndReport(false, shown, text, null, stages, report);
    }
}
