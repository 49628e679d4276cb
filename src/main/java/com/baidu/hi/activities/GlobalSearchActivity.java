package com.baidu.hi.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.search.GlobalSearchRecentFragment;
import com.baidu.hi.search.SearchListController;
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
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.container);
        setContentView(container);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new GlobalSearchRecentFragment()).commitAllowingStateLoss();
        }
        searchListController = new SearchListController(this, container, container, 0f,
                new SearchListController.SearchActionListener() {
                    @Override
                    public void onSearchTextChanged(String text) {
                        search(text);
                    }

                    @Override
                    public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
                    }

                    @Override
                    public void onItemLongClick2(AdapterView<?> parent, View view, int position, long id) {
                    }

                    @Override
                    public void hideAmEndProcessor() {
                    }

                    @Override
                    public void showAmEndProcessor() {
                    }
                });
        searchListController.showSearchView(getString(R.string.search_contact_txt));
    }

    /** Searches everything local and on the servers for the text. */
    protected void search(String text) {
        UnifiedSearchReport report = UnifiedSearchReport.getInstance();
        report.addProcess(text);
        ContactLogic.getInstance().searchGlobal(new HashMap<String, List<String>>(), text,
                searchListController.getGlobalSearchListener(), report);
    }
}
