package com.baidu.hi.utils.permission;

import java.util.List;

/** Result of a runtime permission request. */
public interface PermissionCallback {
    void onPermissionGranted(int requestCode, List<String> permissions, Object[] results);

    /** neverAskAgain[i]: the user refused permissions[i] for good. */
    void onPermissionDenied(int requestCode, List<String> permissions, Object[] results, boolean[] neverAskAgain);
}
