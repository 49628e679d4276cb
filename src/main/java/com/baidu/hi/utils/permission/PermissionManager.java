/*
 * Checks runtime permissions and runs requests through a builder. with(activity) starts a Request,
 * calls such as recordAudio() add names, and request() reports success at once when nothing is
 * missing; otherwise it adds a RequestFragment without a view. The fragment asks for the missing
 * permissions in onStart, hands the system's answer to Request.onResult and removes itself.
 * onResult works out which refusals are permanent, may open the app's settings page, and then
 * tells the PermissionCallback.
 */
package com.baidu.hi.utils.permission;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.baidu.hi.utils.ActivityLauncher2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runtime permissions: checks, and requests whose result comes back to a PermissionCallback. */
public final class PermissionManager {
    private static final String FRAGMENT_TAG = "permission_request";
    private static final int REQUEST_CODE = 0x5e;

    private PermissionManager() {
    }

    private static boolean granted(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasContactsPermission(Context context) {
        return granted(context, Manifest.permission.READ_CONTACTS);
    }

    public static boolean hasRecordAudioPermission(Context context) {
        return granted(context, Manifest.permission.RECORD_AUDIO);
    }

    public static boolean hasStoragePermission(Context context) {
        // From API 33 the image media permission is checked in place of external storage write.
        return granted(context, Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static Request with(Activity activity) {
        return new Request(activity);
    }

    public static class Request {
        private final Activity activity;
        /**
         * Names are appended as given, so calling voicePermissions after recordAudio lists
         * RECORD_AUDIO twice.
         */
        private final List<String> permissions = new ArrayList<>();
        private PermissionCallback callback;
        private boolean showRationale;

        Request(Activity activity) {
            this.activity = activity;
        }

        public Request readContacts() {
            permissions.add(Manifest.permission.READ_CONTACTS);
            return this;
        }

        public Request recordAudio() {
            permissions.add(Manifest.permission.RECORD_AUDIO);
            return this;
        }

        /** What a voice call needs: the microphone and the phone state. */
        public Request voicePermissions() {
            permissions.add(Manifest.permission.RECORD_AUDIO);
            permissions.add(Manifest.permission.READ_PHONE_STATE);
            return this;
        }

        public Request setCallback(PermissionCallback callback) {
            this.callback = callback;
            return this;
        }

        /** When refused for good, the app's settings page is opened so the user can allow it there. */
        public Request showRationale(boolean show) {
            this.showRationale = show;
            return this;
        }

        public void request() {
            // A null or finishing activity gets no callback at all.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            List<String> missing = new ArrayList<>();
            for (String p : permissions) {
                if (!granted(activity, p)) {
                    missing.add(p);
                }
            }
            if (missing.isEmpty()) {
                if (callback != null) {
                    // The callback gets the whole requested list with an empty results array, and
                    // no dialog appears.
                    callback.onPermissionGranted(REQUEST_CODE, permissions, new Object[0]);
                }
                return;
            }
            RequestFragment fragment = new RequestFragment();
            fragment.request = this;
            // Only the missing permissions are asked for, so a later callback lists just those,
            // not the ones already granted.
            fragment.missing = missing.toArray(new String[0]);
            FragmentManager fm = activity.getFragmentManager();
            // commitAllowingStateLoss lets the add go through after the activity has saved its
            // state, where commit would throw.
            fm.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
        }

        void onResult(String[] asked, int[] results) {
            boolean[] neverAskAgain = new boolean[asked.length];
            boolean allGranted = true;
            boolean anyForGood = false;
            for (int i = 0; i < asked.length; i++) {
                // A result array shorter than the asked list, such as the empty arrays of an
                // interrupted request, counts as a refusal for each uncovered entry.
                if (i >= results.length || results[i] != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    // After a refusal, having no rationale to show means asking again is blocked.
                    // Asked [RECORD_AUDIO, READ_PHONE_STATE] with results [granted, denied] and no
                    // rationale for phone state gives neverAskAgain [false, true].
                    neverAskAgain[i] = !activity.shouldShowRequestPermissionRationale(asked[i]);
                    anyForGood |= neverAskAgain[i];
                }
            }
            // Each int is boxed to Integer to fill the Object[] the callback takes.
            Object[] boxed = new Object[results.length];
            for (int i = 0; i < results.length; i++) {
                boxed[i] = results[i];
            }
            if (!allGranted && anyForGood && showRationale) {
                // This runs even when no callback is set, and before the callback is told.
                ActivityLauncher2.openAppSettings(activity, activity.getPackageName());
            }
            if (callback == null) {
                return;
            }
            if (allGranted) {
                callback.onPermissionGranted(REQUEST_CODE, Arrays.asList(asked), boxed);
            } else {
                callback.onPermissionDenied(REQUEST_CODE, Arrays.asList(asked), boxed, neverAskAgain);
            }
        }
    }

    /** A window-less fragment that asks and receives the result for its activity. */
    @SuppressWarnings("deprecation")
    public static class RequestFragment extends Fragment {
        Request request;
        String[] missing;

        @Override
        public void onStart() {
            super.onStart();
            // missing is cleared after asking, so a later onStart on the same fragment does not
            // ask again.
            if (missing != null) {
                requestPermissions(missing, REQUEST_CODE);
                missing = null;
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (request != null) {
                request.onResult(permissions, grantResults);
            }
            // The fragment is removed after every result, granted or not; commitAllowingStateLoss
            // avoids a throw when the result arrives after the state was saved.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
