/*
 * Hosts the four main tabs in one FrameLayout, rebuilding the chosen tab's content each time the
 * selected radio button changes. The tab index lives in ChatViewState.currentTab: selectTab checks
 * the matching radio button, and showTab records the index, clears the old tab's references and
 * builds the new tab. onResume and the handler reach the shown tab through those references. Each
 * use checks them for null, because only the current tab's references are set.
 */
package com.baidu.hi.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.activities.AddMenuClickListener;
import com.baidu.hi.activities.FriendActivity;
import com.baidu.hi.activities.GlobalSearchActivity;
import com.baidu.hi.activities.GroupListFragment;
import com.baidu.hi.activities.PublicAccountActivity;
import com.baidu.hi.activities.SelfData;
import com.baidu.hi.adapter.DeviceListAdapter;
import com.baidu.hi.common.DeviceInfoManager;
import com.baidu.hi.eapp.logic.EappManager;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.logic.SettingLogic;
import com.baidu.hi.ui.callback.PrivacyNoticeCallback;
import com.baidu.hi.utils.HiWebUrlHelper;
import com.baidu.hi.widget.ChatViewState;

/**
 * The main screen: a title bar (the global search, the add menu) over four tabs opened on
 * ChatViewState.currentTab: the conversations (ConversationTabView); the contacts (entries to the
 * friend list and the followed public accounts, the user's groups below); the corp's apps
 * (EappTabView); me (my profile with its entries, the devices the account is signed in on). Once
 * opened it asks whether the user has accepted the privacy policy and shows the notice if not.
 */
public class MainActivity extends BaseActivity {

    /**
     * Position in this array is the tab index stored in ChatViewState.currentTab, 0 to 3.
     */
    private static final int[] TAB_IDS = {R.id.main_tab_conversation, R.id.main_tab_contact,
            R.id.main_tab_eapp, R.id.main_tab_me};

    private FrameLayout tabContent;
    private RadioGroup tabs;
    private ConversationTabView conversationTab;
    private EappTabView eappTab;
    private View meTab;
    private DeviceListAdapter devices;

    @Override
    protected int getLayoutId() {
        return R.layout.main;
    }

    @Override
    protected void initView(Context context) {
        setSwipeBackEnable(false);
        tabContent = (FrameLayout) findViewById(R.id.main_tab_content);
        tabs = (RadioGroup) findViewById(R.id.main_tabs);
        // The content is built here from the checked id rather than left to the checked-change
        // listener.
        selectTab(ChatViewState.currentTab);
        showTab(tabs.getCheckedRadioButtonId());
    }

    @Override
    protected void initParam(Context context) {
        SettingLogic.getInstance().checkUserPrivacy(new PrivacyNoticeCallback() {
            @Override
            public void showPrivacyNotice() {
                // runOnUiThread runs the dialog at once when already on the UI thread and posts it
                // otherwise.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showPrivacyDialog();
                    }
                });
            }
        });
    }

    @Override
    protected void initListener(Context context) {
        tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                showTab(checkedId);
            }
        });
        findViewById(R.id.main_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, GlobalSearchActivity.class));
            }
        });
        findViewById(R.id.main_add).setOnClickListener(new AddMenuClickListener(this, 51, 1));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the screen reloads the conversations and re-reads the user's title and
        // detail into the me tab's header, when those tabs are shown.
        if (conversationTab != null) {
            conversationTab.refresh();
        }
        if (meTab != null) {
            SelfData.showUser((TextView) meTab.findViewById(R.id.people_title),
                    (TextView) meTab.findViewById(R.id.people_detail));
        }
    }

    /** UI events: 53 the conversations changed; the app list came; the device list changed. */
    @Override
    protected Handler initHandler() {
        // Bound to the main looper so the tab views are touched on the UI thread; each event is
        // ignored when its tab is not the one shown.
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 53 && conversationTab != null) {
                    conversationTab.refresh();
                } else if (msg.what == EappManager.EVENT_APPS_LOADED && eappTab != null) {
                    eappTab.refresh();
                } else if (msg.what == DeviceInfoManager.EVENT_DEVICES_CHANGED && devices != null) {
                    devices.reloadDevices();
                    devices.notifyDataSetChanged();
                }
            }
        };
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent. Re-checking the stored tab switches
        // tabs only when it differs, since checking an already checked radio button fires no
        // change.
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
        // An id not in TAB_IDS changes nothing.
        for (int i = 0; i < TAB_IDS.length; i++) {
            if (TAB_IDS[i] == tabId) {
                ChatViewState.currentTab = i;
                // Cleared so the handler and onResume stop reaching views of the tab being
                // removed.
                conversationTab = null;
                eappTab = null;
                meTab = null;
                devices = null;
                // The group list fragment sits inside the contacts layout; it is removed
                // synchronously before that layout leaves the view tree below.
                android.support.v4.app.Fragment groups = getSupportFragmentManager().findFragmentById(R.id.main_contacts_groups);
                if (groups != null) {
                    getSupportFragmentManager().beginTransaction().remove(groups).commitNowAllowingStateLoss();
                }
                tabContent.removeAllViews();
                if (i == 0) {
                    conversationTab = new ConversationTabView(this);
                    tabContent.addView(conversationTab);
                } else if (i == 1) {
                    showContacts();
                } else if (i == 2) {
                    eappTab = new EappTabView(this);
                    tabContent.addView(eappTab);
                    // Asks for the app list; the grid shows the repository's current contents now
                    // and refreshes again when EVENT_APPS_LOADED reaches the handler.
                    EappManager.getInstance().loadApps();
                } else {
                    showMe();
                }
                return;
            }
        }
    }

    private void showContacts() {
        View contacts = getLayoutInflater().inflate(R.layout.main_contacts, tabContent, false);
        contacts.findViewById(R.id.main_contacts_friends).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, FriendActivity.class));
            }
        });
        contacts.findViewById(R.id.main_contacts_public).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, PublicAccountActivity.class));
            }
        });
        // The layout must be in the view tree before the transaction, since the fragment's
        // container main_contacts_groups is found among the activity's views. commitNow runs it
        // before this returns, and allowing state loss lets it run after the state is saved.
        tabContent.addView(contacts);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_contacts_groups, new GroupListFragment()).commitNowAllowingStateLoss();
    }

    private void showMe() {
        ListView me = new ListView(this);
        View profile = getLayoutInflater().inflate(R.layout.people_plain, me, false);
        SelfData.addActions(this, (LinearLayout) profile.findViewById(R.id.people_actions));
        SelfData.showUser((TextView) profile.findViewById(R.id.people_title),
                (TextView) profile.findViewById(R.id.people_detail));
        // Added as a non-selectable header so the device list scrolls below the profile.
        me.addHeaderView(profile, null, false);
        // Kept in a field so EVENT_DEVICES_CHANGED can reload it; meTab keeps the header so
        // onResume can refresh the user's text.
        devices = new DeviceListAdapter(this);
        me.setAdapter(devices);
        meTab = profile;
        tabContent.addView(me);
    }

    private void showPrivacyDialog() {
        DialogManager.getInstance().showConfirmDialog(this, getString(R.string.privacy_notice_title),
                getString(R.string.login_error_tip_not_agree_privacy), getString(R.string.privacy_notice_read),
                getString(R.string.agree), new DialogManager.DialogCallback() {
                    @Override
                    public boolean leftLogic() {
                        // The left button opens the privacy policy and the right one records
                        // acceptance through SettingLogic.
                        HiWebUrlHelper.openPrivacyPolicy(MainActivity.this);
                        return false;
                    }

                    @Override
                    public boolean rightLogic() {
                        SettingLogic.getInstance().setUserPrivacy();
                        return true;
                    }
                }, false);
    }
}
