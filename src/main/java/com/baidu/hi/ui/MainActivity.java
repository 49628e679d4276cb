package com.baidu.hi.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.activities.AddMenuClickListener;
import com.baidu.hi.activities.FriendActivity;
import com.baidu.hi.activities.SelfData;
import com.baidu.hi.widget.ChatViewState;

/**
 * The main screen: four tabs (conversations, contacts, apps, me), opened on
 * ChatViewState.currentTab. The conversation tab lists the conversations (ConversationTabView);
 * the contacts and me tabs open the friend list and my profile when tapped; the apps tab shows a
 * placeholder until its screen joins.
 */
public class MainActivity extends BaseActivity {

    private static final int[] TAB_IDS = {R.id.main_tab_conversation, R.id.main_tab_contact,
            R.id.main_tab_eapp, R.id.main_tab_me};
    private static final int[] TAB_TITLES = {R.string.tab_conversation, R.string.tab_contact,
            R.string.tab_eapp, R.string.tab_me};

    private FrameLayout tabContent;
    private RadioGroup tabs;
    private ConversationTabView conversationTab;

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
    protected void onResume() {
        super.onResume();
        if (conversationTab != null) {
            conversationTab.refresh();
        }
    }

    /** UI event 53: the conversations changed. */
    @Override
    protected Handler initHandler() {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 53 && conversationTab != null) {
                    conversationTab.refresh();
                }
            }
        };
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
                if (i == 0) {
                    conversationTab = new ConversationTabView(this);
                    tabContent.removeAllViews();
                    tabContent.addView(conversationTab);
                    return;
                }
                conversationTab = null;
                TextView placeholder = new TextView(this);
                placeholder.setGravity(Gravity.CENTER);
                placeholder.setText(TAB_TITLES[i]);
                // The contacts tab opens the friend list, the me tab my profile.
                final Class<?> screen = i == 1 ? FriendActivity.class : i == 3 ? SelfData.class : null;
                if (screen != null) {
                    placeholder.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(MainActivity.this, screen));
                        }
                    });
                }
                tabContent.removeAllViews();
                tabContent.addView(placeholder);
                return;
            }
        }
    }
}
