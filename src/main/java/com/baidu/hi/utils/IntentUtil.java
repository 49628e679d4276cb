/*
 * Builds intents for the app's screens and starts them, either for a Class with extras or for
 * activities named by a class string in the caller's package. Every start made through start gets
 * a new-task flag when the context is not an Activity. The varargs form types each value through
 * putExtra. ChatLauncherBuilder collects the contact picker's extras one setter at a time and
 * starts the picker at the end.
 */
package com.baidu.hi.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Map;

/** Starting screens with extras given as key/value pairs. */
public final class IntentUtil {
    /**
     * These targets are reached by setClassName, which resolves the name within the caller's
     * package when the screen is started.
     */
    private static final String CONTACTS_SELECT = "com.baidu.hi.activities.ContactsSelect";
    private static final String SHARE_TARGET_SELECT = "com.baidu.hi.activities.ShareMultiTargetSelect";
    private static final String GROUP_VALIDATE_MSG = "com.baidu.hi.activities.SendGroupValidateMsg";

    private IntentUtil() {
    }

    /** keyValues: key, value, key, value...; a lone Bundle is added as it is. */
    public static void startActivity(Context context, Class<?> cls, Object... keyValues) {
        Intent intent = new Intent(context, cls);
        for (int i = 0; i < keyValues.length; i++) {
            // Only a Bundle in a key position is merged. For example, ("k", bundle) puts the
            // bundle as a Parcelable extra under k, and ("a", 5L, bundle, "b") adds a as a long,
            // merges bundle and drops the trailing b, which has no value.
            if (keyValues[i] instanceof Bundle) {
                intent.putExtras((Bundle) keyValues[i]);
            } else if (i + 1 < keyValues.length) {
                // The key is cast to String, so a key of any other type throws ClassCastException;
                // ++i skips the value just used.
                putExtra(intent, (String) keyValues[i], keyValues[++i]);
            }
        }
        start(context, intent);
    }

    public static void startActivity(Context context, Class<?> cls, Map<String, String> extras) {
        Intent intent = new Intent(context, cls);
        if (extras != null) {
            for (Map.Entry<String, String> e : extras.entrySet()) {
                intent.putExtra(e.getKey(), e.getValue());
            }
        }
        start(context, intent);
    }

    private static void putExtra(Intent intent, String key, Object value) {
        // The order matters. String and long[] are also Serializable, so they are checked first,
        // letting readers use getStringExtra or getLongArrayExtra. A class that is both Parcelable
        // and Serializable goes in as Parcelable, and a null value adds nothing.
        if (value instanceof Long) {
            intent.putExtra(key, (long) (Long) value);
        } else if (value instanceof Integer) {
            intent.putExtra(key, (int) (Integer) value);
        } else if (value instanceof Boolean) {
            intent.putExtra(key, (boolean) (Boolean) value);
        } else if (value instanceof String) {
            intent.putExtra(key, (String) value);
        } else if (value instanceof long[]) {
            intent.putExtra(key, (long[]) value);
        } else if (value instanceof Parcelable) {
            intent.putExtra(key, (Parcelable) value);
        } else if (value instanceof Serializable) {
            intent.putExtra(key, (Serializable) value);
        } else if (value != null) {
            intent.putExtra(key, value.toString());
        }
    }

    private static void start(Context context, Intent intent) {
        // Android will not start an activity from a non-Activity context, such as the application,
        // without FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static long getLongExtra(Activity activity, String key) {
        // A missing key reads as 0.
        return activity.getIntent().getLongExtra(key, 0L);
    }

    public static int getIntExtra(Activity activity, String key, int defaultValue) {
        return activity.getIntent().getIntExtra(key, defaultValue);
    }

    public static String getStringExtra(Activity activity, String key) {
        return activity.getIntent().getStringExtra(key);
    }

    /** The request to join a group: name and id of the group. */
    public static void startJoinGroup(Context context, String name, long gid) {
        Intent intent = new Intent().setClassName(context, GROUP_VALIDATE_MSG);
        intent.putExtra("name", name);
        intent.putExtra("imId", gid);
        start(context, intent);
    }

    /** The share/forward target picker. */
    public static void startSelect(Context context, Parcelable parameters, Bundle extras) {
        Intent intent = new Intent().setClassName(context, SHARE_TARGET_SELECT);
        intent.putExtra("parameters", parameters);
        if (extras != null) {
            intent.putExtras(extras);
        }
        start(context, intent);
    }

    /** Back to the target picker already on the stack, handing it the current selection. */
    public static void backToShareTarget(Activity activity, Parcelable parameters, Bundle extras) {
        Intent intent = new Intent().setClassName(activity, SHARE_TARGET_SELECT);
        // If the picker is on the stack, these flags close the screens above it and hand this
        // intent to that instance instead of creating a new one; this screen then finishes.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("parameters", parameters);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // Started directly from the Activity, so start's new-task flag never applies here.
        activity.startActivity(intent);
        activity.finish();
    }

    /** Opens the contact picker (ContactsSelect) with its settings. */
    public static class ChatLauncherBuilder {
        private final Context context;
        private final Intent intent;

        public ChatLauncherBuilder(Context context) {
            this.context = context;
            // Every setter writes into this one intent and returns the builder, so a second call
            // to the same setter replaces the earlier value.
            this.intent = new Intent().setClassName(context, CONTACTS_SELECT);
        }

        public ChatLauncherBuilder setStartFrom(String startFrom) {
            intent.putExtra("start_from_key", startFrom);
            return this;
        }

        public ChatLauncherBuilder setChatId(long id) {
            intent.putExtra("key_imid", id);
            return this;
        }

        public ChatLauncherBuilder setChatType(int type) {
            intent.putExtra("key_chat_type", type);
            return this;
        }

        public ChatLauncherBuilder setCalleeSide(boolean calleeSide) {
            intent.putExtra("key_callee_side", calleeSide);
            return this;
        }

        /** Ids shown but not selectable; the picker adds the signed-in user itself. */
        public ChatLauncherBuilder setExcludeIds(long[] ids) {
            intent.putExtra("key_cannot_select_friends", ids);
            return this;
        }

        public ChatLauncherBuilder setSelectedMembers(long[] ids) {
            intent.putExtra("key_default_select_friends", ids);
            return this;
        }

        /** Slots already taken, counted against the maximum. */
        public ChatLauncherBuilder setUnselectableCount(int count) {
            intent.putExtra("key_select_member_num", count);
            return this;
        }

        public ChatLauncherBuilder setMaxCount(int max) {
            intent.putExtra("key_select_member_max_num", max);
            return this;
        }

        public ChatLauncherBuilder setSelectMode(int mode) {
            intent.putExtra("key_select_mode", mode);
            return this;
        }

        public void launch() {
            start(context, intent);
        }

        /**
         * context must be an Activity here; the cast throws for any other context.
         */
        public void startForResult(int requestCode) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        }
    }
}
