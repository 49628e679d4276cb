/*
 * Builds implicit intents for other apps' screens and starts them. The dial, SMS, mail and video
 * helpers all go through start, which adapts the intent to the kind of context it is given.
 */
package com.baidu.hi.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;

/** Screens of other apps: dialer, messages, mail, video player, system settings. */
public final class ActivityLauncher2 {
    private ActivityLauncher2() {
    }

    /**
     * Starting an activity from a context that is not an Activity, such as an application or
     * service context, needs FLAG_ACTIVITY_NEW_TASK or Android throws. An Activity keeps the new
     * screen in its own task.
     */
    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void dialPhone(Context context, String number) {
        start(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }

    public static void sendSms(Context context, String number, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
        intent.putExtra("sms_body", body);
        start(context, intent);
    }

    public static void sendEmail(Context context, String address) {
        start(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address)));
    }

    public static void openVideo(Context context, String path, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), mimeType);
        start(context, intent);
    }

    /**
     * Takes an Activity and starts the screen on it directly, so no task flag is added here.
     */
    public static void openAppSettings(Activity activity, String packageName) {
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName)));
    }
}
