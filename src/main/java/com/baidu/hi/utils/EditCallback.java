package com.baidu.hi.utils;

/** Told the result of the image editor: the edited image's path. */
public interface EditCallback {
    void onResult(Object path);
}
