/*
 * Hosts GroupSettingFragment in R.id.container and closes on a right fling. setFragment adds the
 * first fragment; after that, it hides the current fragment and either adds or shows the new one.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;

public class GroupSetting extends BaseActivity {

    /**
     * Created together with the activity and shown by initParam.
     */
    final GroupSettingFragment groupSettingFragment = new GroupSettingFragment();

    private Fragment currentFragment;

    @Override
    protected int getLayoutId() {
        return R.layout.setting_group;
    }

    @Override
    protected void initView(Context context) {
    }

    @Override
    protected void initParam(Context context) {
        setFragment(groupSettingFragment);
    }

    @Override
    protected Handler initHandler() {
        return null;
    }

    @Override
    protected void initListener(Context context) {

    }

    /**
     * 当前的 fragment 设置到 container 中
     *
     * @param fragment 当前的 fragment
     */
    void setFragment(Fragment fragment) {
        // Asking again for the fragment that is already current commits nothing, but the
        // transaction is still begun. The new fragment is added when it is not yet attached and
        // shown when it is.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (currentFragment != null) {
            if (!fragment.equals(currentFragment)) {
                if (!fragment.isAdded()) {
                    transaction.hide(currentFragment).add(R.id.container, fragment).commit();
                } else {
                    transaction.hide(currentFragment).show(fragment).commit();
                }
            }
        } else {
            transaction.add(R.id.container, fragment).commit();
        }
        currentFragment = fragment;
    }

    /**
     * Callers pass the group id and the change in member count; a removal may pass a negative
     * delta.
     */
    public interface GroupSettingCallback {
        void onMemberChanged(long groupId, int deltaCount);
    }

    /**
     * Every touch goes through dispatchTouchProcess, which is where checkFling gets its direction.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return dispatchTouchProcess(ev);
    }

    @Override
    protected void checkFling(int direction) {
        // Only FLING_RIGHT closes the page. Other values are ignored.
        if (direction == FLING_RIGHT) {
            finish();
        }
    }
}
