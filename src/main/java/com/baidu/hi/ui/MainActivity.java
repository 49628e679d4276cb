package com.baidu.hi.ui;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.activities.AddMenuClickListener;
import com.baidu.hi.widget.ChatViewState;

/**
 * The main screen: four tabs (conversations, contacts, apps, me), opened on
 * ChatViewState.currentTab. Each tab shows a placeholder until its screen joins.
 */
public class MainActivity extends BaseActivity {

    private static final int[] TAB_IDS = {R.id.main_tab_conversation, R.id.main_tab_contact,
            R.id.main_tab_eapp, R.id.main_tab_me};
    private static final int[] TAB_TITLES = {R.string.tab_conversation, R.string.tab_contact,
            R.string.tab_eapp, R.string.tab_me};

    private FrameLayout tabContent;
    private RadioGroup tabs;

    @Override
    protected int getLayoutId() {
        return R.layout.main;
    }

    @Override
    protected void initView(Context context) {
        setSwipeBackEnable(false);
        tabContent = (FrameLayout) findViewById(R.id.main_tab_content);
        tabs = (RadioGroup) findViewById(R.id.main_tabs);
        selectTab(ChatViewState.currentTab);
        showTab(tabs.getCheckedRadioButtonId());
    }

    @Override
    protected void initListener(Context context) {
        tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                showTab(checkedId);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        selectTab(ChatViewState.currentTab);
    }

    /** The title bar's add button (AddMenuClickListener type 51): the create menu over the tab's screen. */
    public void onForwardClick() {
        new AddMenuClickListener(this, R.id.main_tab_content, null, null).onClick(tabContent);
    }

    private void selectTab(int tab) {
        ((RadioButton) findViewById(TAB_IDS[tab >= 0 && tab < TAB_IDS.length ? tab : 0])).setChecked(true);
    }

    private void showTab(int tabId) {
        for (int i = 0; i < TAB_IDS.length; i++) {
            if (TAB_IDS[i] == tabId) {
                ChatViewState.currentTab = i;
                TextView placeholder = new TextView(this);
                placeholder.setGravity(Gravity.CENTER);
                placeholder.setText(TAB_TITLES[i]);
                tabContent.removeAllViews();
                tabContent.addView(placeholder);
                return;
            }
        }
    }
}
