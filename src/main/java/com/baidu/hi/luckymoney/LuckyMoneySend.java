/*
 * An activity for sending a lucky money packet: the KEY_START_FOR extra picks one of three send
 * forms, either one getter, a random split or the like form, and shows it as the only page of a
 * ViewPager, passing along chat type and chat id. The NaviBar forward button hands the activity to
 * LuckyMoneyLogic. mCurrentFragment gets touch events first and can cancel finish; fragments may
 * replace it through setFragment.
 */
package com.baidu.hi.luckymoney;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.luckymoney.logic.LuckyMoneyLogic;
import com.baidu.hi.widget.NaviBar;

import java.util.ArrayList;
import java.util.List;

public class LuckyMoneySend extends BaseActivity implements FragmentHost {

    public static final String START_FOR_ONE_GETTER = "for_one_getter";
    public static final String START_FOR_MULTI_GETTER_RANDOM = "for_multi_getter_random";
    public static final String START_FOR_MULTI_GETTER_LIKE = "for_multi_getter_like";
    public static final String KEY_START_FOR = "key_start_for";
    public static final String KEY_CHAT_TYPE = "key_chat_type";
    public static final String KEY_CHAT_ID = "key_chat_id";

    ViewPager mViewPager;

    private NaviBar naviBar;
    private BaseFragment mCurrentFragment;

    @Override
    protected int getLayoutId() {
        return R.layout.lucky_money_send;
    }

    @Override
    protected void initView(Context context) {
        naviBar = (NaviBar) findViewById(R.id.navibar_layout);
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
    }

    @Override
    protected void initParam(Context context) {
        // Uses mViewPager and naviBar, so it must run after initView has looked them up.
        initFragmentView();
    }

    @Override
    protected Handler initHandler() {
        return null;
    }

    @Override
    protected void initListener(Context context) {
        naviBar.setForwardListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The forward action is handled entirely by the shared LuckyMoneyLogic instance.
                LuckyMoneyLogic.getInstance().handleForward(LuckyMoneySend.this);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate because window features must be set before any content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setSwipeBackEnable(false);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Called before super.onPostCreate so the colour setting is in place when the base class
        // runs.
        super.setCustomizeColor(0, false);
        super.onPostCreate(savedInstanceState);
    }
    @Override
    public void setFragment(BaseFragment fragment) {
        mCurrentFragment = fragment;
    }

    @Override
    public void finish() {
        // The current fragment can cancel closing; LuckyMoneyLogic is notified only when the
        // activity really finishes.
        if (mCurrentFragment == null || mCurrentFragment.onBackPressed()) {
            LuckyMoneyLogic.getInstance().onFinish(this);
            super.finish();
            overridePendingTransition(R.anim.act_finish_in_from_left, R.anim.act_finish_out_to_right);
        }
    }

    private void initFragmentView() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String startFor = bundle.getString(KEY_START_FOR);
            // Missing extras read as 0 for both chat type and chat id.
            int chatType = bundle.getInt(KEY_CHAT_TYPE);
            long chatId = bundle.getLong(KEY_CHAT_ID);

            FragmentListAdapter adapter = new FragmentListAdapter(getSupportFragmentManager());
            mViewPager.setAdapter(adapter);
            List<Fragment> fragments = new ArrayList<>();
            // A switch on a null String throws NullPointerException, so null becomes ""; an
            // unknown or empty value adds no page and leaves mCurrentFragment null.
            if (startFor == null) {
                startFor = "";
            }
            switch (startFor) {
                case START_FOR_ONE_GETTER:
                    naviBar.setTitle(getString(R.string.lucky_money_send_title_normal));
                    BaseFragment fragment = new SingleSendFragment();
                    // Each form gets its own bundle holding only chat type and chat id, under the
                    // same keys the activity received.
                    Bundle bundle1 = new Bundle();
                    bundle1.putInt(KEY_CHAT_TYPE, chatType);
                    bundle1.putLong(KEY_CHAT_ID, chatId);
                    fragment.setArguments(bundle1);
                    fragments.add(fragment);
                    mCurrentFragment = fragment;
                    break;
                case START_FOR_MULTI_GETTER_RANDOM:
                    naviBar.setTitle(getString(R.string.lucky_money_send_title_random));
                    BaseFragment fragment1 = new RandomSendFragment();
                    Bundle bundle2 = new Bundle();
                    bundle2.putInt(KEY_CHAT_TYPE, chatType);
                    bundle2.putLong(KEY_CHAT_ID, chatId);
                    fragment1.setArguments(bundle2);
                    fragments.add(fragment1);
                    mCurrentFragment = fragment1;
                    break;
                case START_FOR_MULTI_GETTER_LIKE:
                    naviBar.setTitle(getString(R.string.lucky_money_send_title_like));
                    BaseFragment fragment2 = new LikeSendFragment();
                    Bundle bundle3 = new Bundle();
                    bundle3.putInt(KEY_CHAT_TYPE, chatType);
                    bundle3.putLong(KEY_CHAT_ID, chatId);
                    fragment2.setArguments(bundle3);
                    fragments.add(fragment2);
                    mCurrentFragment = fragment2;
                    break;
            }
            // Hands over the zero or one pages built above and refreshes the pager.
            adapter.setFragments(fragments);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // With no send form every touch is consumed and dropped, so the screen ignores input.
        if (mCurrentFragment == null) {
            return true;
        }
        if (mViewPager.getCurrentItem() == 0) {
            // On the first page the form decides whether and how the event reaches the views,
            // through dispatchFragmentTouchEvent.
            return mCurrentFragment.dispatchTouchProcess(ev);
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }
    @Override
    public boolean dispatchFragmentTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    /**
     * A pager adapter over a list that can be swapped whole; the page count is the size of the
     * current list.
     */
    private class FragmentListAdapter extends FragmentPagerAdapter {

        List<Fragment> fragmentList = new ArrayList<>();

        FragmentListAdapter(FragmentManager fm) {
            super(fm);
        }

        void setFragments(List<Fragment> fragments) {
            fragmentList = fragments;
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }
    }
}
