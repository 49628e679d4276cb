/*
 * Hosts the lucky money screens as fragments in one container, each added on top of the back stack
 * with its screen number, as text, as both fragment tag and back stack name. changeFragment builds
 * a screen and passes it the caller's parcelable. onBackStackChanged keeps mBaseFragment on the
 * top entry, and that fragment then receives focus changes and touch events and can veto finish.
 * onBackPressed looks at the entry under the top to decide whether to pop or to close the
 * activity. On a fresh start the intent extras FRAGMENT_KEY and PARCELABLE_KEY choose the first
 * screen.
 */
package com.baidu.hi.luckymoney;


import com.baidu.hi.utils.StringUtils2;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.utils.ToastUtil;

public class LuckyMoneyActivity extends BaseActivity implements FragmentManager.OnBackStackChangedListener,
        FragmentHost {

    /**
     * Screen ids double as fragment tags and back stack names through their decimal text; 0 means
     * no screen, and changeFragment builds a fragment only for 1 to 9.
     */
    private static final int UNKNOWN_FRAGMENT = 0;
    public static final int ENVELOPE_FRAGMENT = 1;
    public static final int OPEN_ENVELOPE_FRAGMENT = 2;
    public static final int ENVELOPE_DETAIL_LINKED_FRAGMENT = 3;
    public static final int ENVELOPE_DETAIL_FRAGMENT = 4;
    public static final int ALL_LUCKY_MONEY_FRAGMENT = 5;
    public static final int ENVELOPE_LIKE_FRAGMENT = 6;
    public static final int OPEN_ENVELOPE_LIKE_FRAGMENT = 7;
    public static final int ENVELOPE_LIKE_DETAIL_LINKED_FRAGMENT = 8;
    private static final int ENVELOPE_LIKE_DETAIL_FRAGMENT = 9;

    public static final String FRAGMENT_KEY = "fragment_key";
    public static final String PARCELABLE_KEY = "parcelable_key";
    /**
     * Id of the screen last shown or returned to; changeFragment ignores a request for this same
     * id, and it starts at 0.
     */
    private int current_fragment;
    private FrameLayout container_loading;
    private BaseFragment mBaseFragment;

    @Override
    protected int getLayoutId() {
        return R.layout.lucky_money_open;
    }

    @Override
    protected void initView(Context context) {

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

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setSwipeBackEnable(false);

        container_loading = (FrameLayout) findViewById(R.id.container_loading);
        Bundle bundle = getIntent().getExtras();
        // Only on a fresh start: after recreation the fragment manager restores its own back
        // stack, so adding the first screen again would stack a duplicate. A missing or
        // non-positive FRAGMENT_KEY shows no screen.
        if ((savedInstanceState == null) && (bundle != null) && (bundle.getInt(FRAGMENT_KEY, UNKNOWN_FRAGMENT) > 0)) {
            changeFragment(bundle.getInt(FRAGMENT_KEY), bundle.getParcelable(PARCELABLE_KEY));
        }

        // Keeps mBaseFragment in step with every later push and pop; it is removed again in
        // onDestroy.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        if (savedInstanceState != null) {
            // current_fragment and mBaseFragment are not saved, so after recreation both are
            // rebuilt from the restored back stack.
            current_fragment = getTopFragment();
            onBackStackChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        getSupportFragmentManager().removeOnBackStackChangedListener(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (mBaseFragment != null) {
            // Runs on every focus change, gained or lost, and always goes to the fragment at the
            // top of the back stack.
            mBaseFragment.startEnvelopeAnimation();
        }
    }
    @Override
    public void setFragment(BaseFragment fragment) {

    }

    @Override
    public void onBackStackChanged() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        int count = fragmentManager.getBackStackEntryCount();
        if (count > 0) {
            // The entry name equals the tag given to add, so findFragmentByTag finds the top
            // fragment; with an empty stack mBaseFragment keeps its last value.
            FragmentManager.BackStackEntry backEntry = fragmentManager.getBackStackEntryAt(count -1);
            mBaseFragment = (BaseFragment) fragmentManager.findFragmentByTag(backEntry.getName());
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        int fragmentCount = fragmentManager.getBackStackEntryCount();
        if (fragmentCount >= 1) {
            // With a single entry every case closes the activity; only screens other than the
            // envelope and open-envelope kinds get the slide-right exit.
            if (fragmentCount == 1) {
                String tag = fragmentManager.getBackStackEntryAt(0).getName();
                int fragTag = 0;
                // Non-numeric names fall back to 0, which matches no screen id and reaches the
                // final else branch.
                if (StringUtils2.isNumeric(tag)) {
                    fragTag = Integer.parseInt(tag);
                }
                if (fragTag == ENVELOPE_FRAGMENT || fragTag == ENVELOPE_LIKE_FRAGMENT) {
                    finish();
                } else if (fragTag == OPEN_ENVELOPE_FRAGMENT || fragTag == OPEN_ENVELOPE_LIKE_FRAGMENT) {
                    finish();
                } else {
                    finish();
                    overridePendingTransition(R.anim.act_finish_in_from_left, R.anim.act_finish_out_to_right);
                }
            } else {
                // With two or more entries the choice depends on the screen that a pop would
                // reveal: going back to an envelope or plain open-envelope screen closes the
                // activity instead.
                String tag = fragmentManager.getBackStackEntryAt(fragmentCount -2).getName();
                int fragTag = 0;
                if (StringUtils2.isNumeric(tag)) {
                    fragTag = Integer.parseInt(tag);
                }
                if (fragTag == ENVELOPE_FRAGMENT || fragTag == ENVELOPE_LIKE_FRAGMENT) {
                    finish();
                    overridePendingTransition(R.anim.act_finish_in_from_left, R.anim.act_finish_out_to_right);
                } else if (fragTag == OPEN_ENVELOPE_FRAGMENT) {
                    finish();
                    overridePendingTransition(R.anim.act_finish_in_from_left, R.anim.act_finish_out_to_right);
                } else if (fragTag == OPEN_ENVELOPE_LIKE_FRAGMENT) {
                    Fragment fragment = fragmentManager.findFragmentByTag(String.valueOf(OPEN_ENVELOPE_LIKE_FRAGMENT));
                    if (fragment != null) {
                        OpenEnvelopeLikeFragment envelopeFragment = (OpenEnvelopeLikeFragment) fragment;
                        // The open-like screen is revealed again only if it allows it; it is
                        // marked returned before the pop, and if it refuses or is missing the
                        // activity closes.
                        if (envelopeFragment.canReturn()) {
                            envelopeFragment.setReturned(true);
                            fragmentManager.popBackStack();
                            current_fragment = fragTag;
                            return;
                        }
                    }
                    finish();
                    overridePendingTransition(R.anim.act_finish_in_from_left, R.anim.act_finish_out_to_right);
                } else if (fragTag == ENVELOPE_LIKE_DETAIL_LINKED_FRAGMENT) {
                    Fragment fragment = fragmentManager.findFragmentByTag(String.valueOf(ENVELOPE_LIKE_DETAIL_LINKED_FRAGMENT));
                    if (fragment != null) {
                        EnvelopeLikeDetailLinkedFragment envelopeFragment = (EnvelopeLikeDetailLinkedFragment) fragment;
                        // The linked detail screen is told of the return before it is revealed by
                        // the pop.
                        envelopeFragment.onReturn();
                        fragmentManager.popBackStack();
                        current_fragment = fragTag;
                    } else {
                        finish();
                        overridePendingTransition(R.anim.act_finish_in_from_left, R.anim.act_finish_out_to_right);
                    }
                } else {
                    fragmentManager.popBackStack();
                    // current_fragment becomes the revealed screen's id, so a later changeFragment
                    // to that same screen is ignored.
                    current_fragment = fragTag;
                }
            }
        } else {
            finish();
            overridePendingTransition(R.anim.act_finish_in_from_left, R.anim.act_finish_out_to_right);
        }
    }

    @Override
    public void finish() {
        // Every close, including those from onBackPressed, passes through here: the top fragment
        // can cancel it by returning false from its onBackPressed.
        if (mBaseFragment == null || mBaseFragment.onBackPressed()) {
            super.finish();
            overridePendingTransition(0, R.anim.lucky_money_open_exit);
        }
    }

    public int getTopFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        int fragmentCount = fragmentManager.getBackStackEntryCount();
        int fragTag = UNKNOWN_FRAGMENT;
        if (fragmentCount > 0) {
            String tag = fragmentManager.getBackStackEntryAt(fragmentCount -1).getName();
            // Parses without a numeric check, relying on every back stack name having been written
            // by changeFragment as a number.
            fragTag = Integer.parseInt(tag);
        }

        return fragTag;
    }

    public void changeFragment(int changeToFragment) {
        changeFragment(changeToFragment, null);
    }

    public void changeFragment(int changeToFragment, Parcelable parcelable) {
        // Also blocks re-adding the screen already on top; the id is not checked against the known
        // screens.
        if (isFinishing() || current_fragment == changeToFragment) {
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Bundle bundle = new Bundle();
        if (parcelable != null) {
            bundle.putParcelable(PARCELABLE_KEY, parcelable);
        }
        // Envelope screens appear with no animation over a semi-transparent black window
        // background; all other screens slide in from the right and slide back out on pop.
        switch (changeToFragment) {
            case OPEN_ENVELOPE_FRAGMENT:
            case OPEN_ENVELOPE_LIKE_FRAGMENT:
            case ENVELOPE_FRAGMENT:
            case ENVELOPE_LIKE_FRAGMENT:
                Window window = getWindow();
                if (window != null) {
                    window.getDecorView().setBackgroundColor(Color.parseColor("#66000000"));
                }
                transaction.setCustomAnimations(0, 0);
                break;
            default:
                transaction.setCustomAnimations(R.anim.lucky_money_enter_from_right, R.anim.lucky_money_exit_to_left,
                        R.anim.lucky_money_enter_from_left, R.anim.lucky_money_exit_to_right);
                break;
        }
        if (changeToFragment == ENVELOPE_FRAGMENT) {
            Fragment fragment = new LuckyMoneyEnvelopeFragment();
            fragment.setArguments(bundle);
            transaction.add(R.id.container, fragment, String.valueOf(ENVELOPE_FRAGMENT));
        } else if (changeToFragment == OPEN_ENVELOPE_FRAGMENT) {
            Fragment fragment = new OpenEnvelopeFragment();
            fragment.setArguments(bundle);
            transaction.add(R.id.container, fragment, String.valueOf(OPEN_ENVELOPE_FRAGMENT));
        } else if (changeToFragment == ENVELOPE_DETAIL_LINKED_FRAGMENT) {
            Fragment fragment = new EnvelopeDetailLinkedFragment();
            fragment.setArguments(bundle);
            transaction.add(R.id.container, fragment, String.valueOf(ENVELOPE_DETAIL_LINKED_FRAGMENT));
        } else if (changeToFragment == ENVELOPE_DETAIL_FRAGMENT) {
            Fragment fragment = new EnvelopeDetailFragment();
            fragment.setArguments(bundle);
            transaction.add(R.id.container, fragment, String.valueOf(ENVELOPE_DETAIL_FRAGMENT));
        } else if (changeToFragment == ALL_LUCKY_MONEY_FRAGMENT) {
            Fragment fragment = new AllLuckyMoneyFragment();
            fragment.setArguments(bundle);
            transaction.add(R.id.container, fragment, String.valueOf(ALL_LUCKY_MONEY_FRAGMENT));
        } else if (changeToFragment == ENVELOPE_LIKE_FRAGMENT) {
            Fragment fragment = new EnvelopeLikeFragment();
            fragment.setArguments(bundle);
            transaction.add(R.id.container, fragment, String.valueOf(ENVELOPE_LIKE_FRAGMENT));
        } else if (changeToFragment == OPEN_ENVELOPE_LIKE_FRAGMENT) {
            Fragment fragment = new OpenEnvelopeLikeFragment();
            fragment.setArguments(bundle);
            transaction.add(R.id.container, fragment, String.valueOf(OPEN_ENVELOPE_LIKE_FRAGMENT));
        }else if (changeToFragment == ENVELOPE_LIKE_DETAIL_LINKED_FRAGMENT) {
            Fragment fragment = new EnvelopeLikeDetailLinkedFragment();
            fragment.setArguments(bundle);
            transaction.add(R.id.container, fragment, String.valueOf(ENVELOPE_LIKE_DETAIL_LINKED_FRAGMENT));
        }else if (changeToFragment == ENVELOPE_LIKE_DETAIL_FRAGMENT) {
            // Screen id 9 is served by LuckyMoneyDetailFragment.
            Fragment fragment = new LuckyMoneyDetailFragment();
            fragment.setArguments(bundle);
            transaction.add(R.id.container, fragment, String.valueOf(ENVELOPE_LIKE_DETAIL_FRAGMENT));
        }
        // The back stack name matches the fragment tag, which onBackStackChanged, onBackPressed
        // and getTopFragment all rely on.
        transaction.addToBackStack(changeToFragment + "");
        // Allowing state loss lets the switch commit even after the activity has saved its state,
        // instead of throwing.
        transaction.commitAllowingStateLoss();
        current_fragment = changeToFragment;
    }

    public void showLoading(boolean isShow) {
        if (isShow) {
            container_loading.setVisibility(View.VISIBLE);
        } else {
            container_loading.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touch events go first to the top fragment's dispatchTouchProcess, which can hand them
        // back through dispatchFragmentTouchEvent for normal dispatch; with no fragment every
        // event is consumed and dropped.
        return mBaseFragment == null || mBaseFragment.dispatchTouchProcess(ev);
    }

    @Override
    public boolean dispatchFragmentTouchEvent(MotionEvent event) {
        // Route back into the normal view dispatch, skipping this class's fragment interception.
        return super.dispatchTouchEvent(event);
    }
}
