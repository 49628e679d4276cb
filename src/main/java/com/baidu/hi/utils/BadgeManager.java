/*
 * Holds one shared instance that sends the launcher badge broadcast, naming the app's launch
 * activity as the badge's owner.
 */
package com.baidu.hi.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/** The unread count on the launcher icon, through the launchers' badge broadcast. */
public final class BadgeManager {
    private static final BadgeManager INSTANCE = new BadgeManager();

    private BadgeManager() {
    }

    public static BadgeManager getInstance() {
        return INSTANCE;
    }

    public void setBadgeNum(Context context, int num) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName component = launch == null ? null : launch.getComponent();
        // Without a launch activity there is no component for the badge to attach to, so nothing
        // is sent.
        if (component == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        // A negative count goes out as 0, so -3 becomes 0.
        intent.putExtra("badge_count", Math.max(0, num));
        intent.putExtra("badge_count_package_name", component.getPackageName());
        intent.putExtra("badge_count_class_name", component.getClassName());
        context.sendBroadcast(intent);
    }
}
