package com.baidu.hi;

import android.content.Intent;
import android.os.Bundle;

import com.baidu.hi.ui.swipe.SwipeBackActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the stack of open screens and gives every screen the slide-in/slide-out transitions;
 * the orignal* calls skip them.
 */
public class BaseBridgeActivity extends SwipeBackActivity {

    protected static final List<BaseBridgeActivity> activities = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addActivity(this);
    }

    @Override
    protected void onDestroy() {
        removeActivity(this);
        super.onDestroy();
    }

    /**
     * Puts the screen on top of the stack; one already on it moves to the top.
     */
    public static void addActivity(BaseBridgeActivity activity) {
        synchronized (activities) {
            activities.remove(activity);
            activities.add(activity);
        }
    }

    public static void removeActivity(BaseBridgeActivity activity) {
        synchronized (activities) {
            activities.remove(activity);
        }
    }

    public static BaseBridgeActivity getTopActivity() {
        synchronized (activities) {
            return activities.isEmpty() ? null : activities.get(activities.size() - 1);
        }
    }

    /**
     * The screen under the top one, null when there is none.
     */
    public static BaseBridgeActivity getSecondActivity() {
        synchronized (activities) {
            return activities.size() < 2 ? null : activities.get(activities.size() - 2);
        }
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.act_start_in_from_right, R.anim.act_start_out_to_left);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.act_start_in_from_right, R.anim.act_start_out_to_left);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.act_finish_in_from_left, R.anim.act_finish_out_to_right);
    }

    public void orignalStartActivity(Intent intent) {
        super.startActivity(intent);
    }

    public void orignalStartActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Starts without the slide; with animate false the screen appears with no transition at all.
     */
    public void orignalStartActivityWithoutBackground(Intent intent, boolean animate) {
        super.startActivity(intent);
        if (!animate) {
            overridePendingTransition(0, 0);
        }
    }

    public void orignalFinish() {
        super.finish();
    }

    /**
     * Closes with no transition at all.
     */
    public void cleanFinish() {
        super.finish();
        overridePendingTransition(0, 0);
    }
}
