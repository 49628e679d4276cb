/*
 * Hosts GroupAssistantFragment inside the content container and routes the navigation bar's
 * forward button to GroupSetting. When the screen is destroyed, ConversationLogic resets the
 * assistant messages before the base class tears down. The screen has no handler and reads no
 * parameters.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.logic.ConversationLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.NaviBar;

/**
 * @ClassName: GroupAssistantActivity
 * @Function: 小助手
 */
public class GroupAssistantActivity extends BaseActivity {

    private static final String TAG = "GroupAssistantActivity";

    private NaviBar naviBar;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_group_assistant;
    }

    @Override
    protected void initView(Context context) {
        naviBar = (NaviBar)findViewById(R.id.navibar_layout);

        // The fragment is placed with replace, so whatever was in R.id.content is swapped out
        // instead of stacked.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, new GroupAssistantFragment())
                .commit();
    }

    @Override
    protected void initParam(Context context) {

    }

    @Override
    protected Handler initHandler() {
        return null;
    }

    @Override
    protected void initListener(Context context) {
        naviBar.setForwardListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(GroupAssistantActivity.this, GroupSetting.class);
                startActivity(intent);

            }
        });
    }

    @Override
    protected void onDestroy() {
        LogUtil.d(TAG, "GroupAssistantActivity::onDestroy::setAssistantAllHasRead()");
        // Runs before super.onDestroy, so the reset happens while the activity is still intact.
        ConversationLogic.getInstance().resetAssistantMessage();
        super.onDestroy();
    }
}
