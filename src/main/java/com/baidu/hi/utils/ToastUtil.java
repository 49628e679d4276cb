/*
 * Shows toasts on the main thread and holds app-wide helpers for screen units, little-endian
 * reads, process and headset state, strings, id lists and outgoing intents. The toast state is one
 * static Toast that only main-thread code reads or writes: showToast runs inline or posts to the
 * main Handler, and cancel always posts. With a callback, image editing goes through
 * EditResultFragment, a fragment without a view. It starts the editor for a result, reports it and
 * removes itself.
 */
package com.baidu.hi.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.baidu.hi.HiApplication;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Toasts, plus the small app-wide helpers the code reaches through this class. */
public final class ToastUtil {
    /**
     * Bound to the main looper, so posted work runs on the UI thread whatever thread calls in.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * The last toast shown, kept so that the next toast or cancel can dismiss it; it is touched
     * only from main-thread runnables.
     */
    private static Toast current;

    private ToastUtil() {
    }

    public static void showToast(int resId) {
        showToast(HiApplication.context.getString(resId));
    }

    /** Shown on the main thread; a new toast replaces the one still on screen. */
    public static void showToast(final CharSequence text) {
        // Null or empty text shows nothing and leaves the current toast on screen.
        if (text == null || text.length() == 0) {
            return;
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (current != null) {
                    current.cancel();
                }
                current = Toast.makeText(HiApplication.context, text, Toast.LENGTH_SHORT);
                current.show();
            }
        };
        // On the main thread the toast is made at once; any other thread has to post, because
        // Toast.makeText needs a looper thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            MAIN.post(r);
        }
    }

    public static void showFormattedToast(int resId, Object... args) {
        showToast(HiApplication.context.getString(resId, args));
    }

    public static void cancel(Context context) {
        // This is always posted, so it runs after any showToast runnable posted earlier and
        // cancels that toast too.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (current != null) {
                    current.cancel();
                    current = null;
                }
            }
        });
    }

    public static int dip2px(float dp) {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 5 dp at
        // density 1.5 gives 7.5 + 0.5 = 8 px.
        return (int) (dp * HiApplication.context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static boolean isLargeScreen(Context context) {
        // The size constants rise from small to xlarge, so both large and xlarge screens give
        // true.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    // Binary protocol fields are little-endian.
    public static short readShort(DataInputStream in) throws IOException {
        // DataInputStream reads big-endian, and reversing undoes that: the bytes 01 00 read as 256
        // and come back as 1.
        return Short.reverseBytes(in.readShort());
    }

    public static int readInt(DataInputStream in) throws IOException {
        return Integer.reverseBytes(in.readInt());
    }

    public static long readLong(DataInputStream in) throws IOException {
        return Long.reverseBytes(in.readLong());
    }

    public static String getProcessName(Context context) {
        if (Build.VERSION.SDK_INT >= 28) {
            // From API 28 the platform gives the name directly. Earlier versions search the
            // running processes for this pid and return null when none matches or the list is
            // unavailable.
            return android.app.Application.getProcessName();
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am == null ? null : am.getRunningAppProcesses();
        if (list != null) {
            int pid = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : list) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return null;
    }

    public static boolean isAppForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am == null ? null : am.getRunningAppProcesses();
        if (list != null) {
            for (ActivityManager.RunningAppProcessInfo info : list) {
                // Only the process named exactly after the package matches, so a secondary process
                // with a suffixed name never decides the result. The first match returns, and only
                // IMPORTANCE_FOREGROUND counts.
                if (info.processName.equals(context.getPackageName())) {
                    return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    /** True when the given component (ComponentName.toString()) is the top activity of the app's task. */
    @SuppressWarnings("deprecation")
    public static boolean isForeground(String componentName, Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am == null ? null : am.getRunningTasks(1);
        // Only one task is requested, and an empty list or a missing top activity gives false.
        return tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null
                && componentName.equals(tasks.get(0).topActivity.toString());
    }

    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /** Full-screen intents for notifications need the permission to be granted from API 34 on. */
    public static boolean isFullScreenNotify() {
        // Earlier versions return true without asking the NotificationManager.
        if (Build.VERSION.SDK_INT >= 34) {
            android.app.NotificationManager nm = HiApplication.context.getSystemService(android.app.NotificationManager.class);
            return nm != null && nm.canUseFullScreenIntent();
        }
        return true;
    }

    public static boolean isBluetoothHeadsetConnected() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            // A missing or disabled adapter gives false, and a SecurityException thrown by these
            // calls is also read as not connected.
            return adapter != null && adapter.isEnabled()
                    && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
        } catch (SecurityException e) {
            return false;
        }
    }

    @SuppressWarnings("deprecation")
    public static boolean isWiredHeadsetConnected(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return am != null && am.isWiredHeadsetOn();
    }

    public static boolean isLetter(char c) {
        // ASCII letters only: accented or Chinese letters give false here, unlike in
        // hasValidChars.
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    /** True when the query holds a letter or digit (anything a search can match on). */
    public static boolean hasValidChars(String query) {
        if (query != null) {
            for (int i = 0; i < query.length(); i++) {
                // Character.isLetterOrDigit follows Unicode, so a query of only Chinese characters
                // counts, while one of only spaces or punctuation does not.
                if (Character.isLetterOrDigit(query.charAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** At most maxLength characters; a cut text ends with suffix. */
    public static String truncate(String text, int maxLength, String suffix) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        // The suffix comes on top of the kept characters: "abcdef" with 4 and "..." gives
        // "abcd...", which is 7 characters long. A negative maxLength makes substring throw.
        return text.substring(0, maxLength) + suffix;
    }

    /** "max": ids in max but not in min; "min": ids in min but not in max. */
    public static Map<String, List<Long>> diffIds(List<Long> max, List<Long> min) {
        // Both lists must be non-null. The sets give fast lookups, while walking the lists keeps
        // their order and duplicates: max [1,2,2,3] and min [2,4] give "max" [1,3] and "min" [4].
        Set<Long> maxSet = new HashSet<>(max);
        Set<Long> minSet = new HashSet<>(min);
        List<Long> maxMinusMin = new ArrayList<>();
        List<Long> minMinusMax = new ArrayList<>();
        for (Long id : max) {
            if (!minSet.contains(id)) {
                maxMinusMin.add(id);
            }
        }
        for (Long id : min) {
            if (!maxSet.contains(id)) {
                minMinusMax.add(id);
            }
        }
        Map<String, List<Long>> map = new HashMap<>();
        map.put("max", maxMinusMin);
        map.put("min", minMinusMax);
        return map;
    }

    public static void releaseMemory() {
        System.gc();
    }

    public static void openUrl(Context context, String url, Bundle args) {
        if (url == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (args != null) {
            intent.putExtras(args);
        }
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, or
            // startActivity throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void shareFile(Context context, String path, String title, int type) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Type 1 limits the chooser to image handlers; any other value offers every app that
        // accepts a stream.
        intent.setType(type == 1 ? "image/*" : "*/*");
        // The authority must match a FileProvider declared under the package name plus
        // ".fileprovider", and the path must lie inside its roots, or getUriForFile throws.
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path)));
        // The receiving app needs this grant to read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, title));
    }

    /**
     * Opens the image in the system's image editor; callback (may be null) is told the edited
     * image's path once the editor returns a result: the file it wrote, else the image itself.
     */
    public static void openImageEditor(Activity activity, final String path, final EditCallback callback) {
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setDataAndType(FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(path)), "image/*");
        // The write grant lets the editor save back through the same URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (callback == null) {
            activity.startActivity(Intent.createChooser(intent, null));
            return;
        }
        // Only an activity or a fragment receives onActivityResult, hence the fragment. Its fields
        // are set before the add, so onCreate finds them.
        EditResultFragment fragment = new EditResultFragment();
        fragment.path = path;
        fragment.callback = callback;
        fragment.intent = intent;
        activity.getFragmentManager().beginTransaction().add(fragment, "image_edit").commit();
    }

    /** Starts the editor and hands its result to the callback, then removes itself. */
    public static class EditResultFragment extends android.app.Fragment {
        String path;
        EditCallback callback;
        Intent intent;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (intent != null) {
                // The intent is cleared after use, so this fragment starts the editor at most
                // once.
                startActivityForResult(Intent.createChooser(intent, null), 1);
                intent = null;
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (resultCode == Activity.RESULT_OK && callback != null) {
                Uri uri = data != null ? data.getData() : null;
                // Only a file-scheme URI is turned into a path; a content URI or an empty result
                // falls back to the original path.
                callback.onResult(uri != null && "file".equals(uri.getScheme()) ? uri.getPath() : path);
            }
            // The fragment is removed after every result, cancelled ones included, so it does not
            // stay on the activity.
            getFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    public static void saveToContacts(Context context, String name, String nickName, String dept, String email,
                                      String phone, String company) {
        Intent intent = contactIntent(name, nickName, dept, email, phone);
        // Company is set only here; exportVcard puts a second phone number in its place.
        intent.putExtra(ContactsContract.Intents.Insert.COMPANY, company);
        context.startActivity(intent);
    }

    public static void exportVcard(Context context, String name, String nickName, String dept, String email,
                                   String phone, String tel) {
        Intent intent = contactIntent(name, nickName, dept, email, phone);
        intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, tel);
        context.startActivity(intent);
    }

    private static Intent contactIntent(String name, String nickName, String dept, String email, String phone) {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        // The nickname stands in only when name is null; an empty name is kept as it is.
        intent.putExtra(ContactsContract.Intents.Insert.NAME, name != null ? name : nickName);
        intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, dept);
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
        return intent;
    }
}
