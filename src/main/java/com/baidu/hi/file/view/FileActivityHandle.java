package com.baidu.hi.file.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

/**
 * What the file-picking fragments ask of the screen that hosts them. addFileElement answers
 * ADDED, or LIMIT when no more files may be picked; removeFileElement answers REMOVED.
 */
public interface FileActivityHandle {
    int ADDED = 21;
    int LIMIT = 22;
    int REMOVED = 31;

    void setFragmentHandle(Fragment fragment);

    void enterFragment(String path);

    String getCurrentPath();

    FragmentTransaction getFragmentTransaction();

    long getChatImid();

    int getChatType();

    boolean isFileElementSelected(String path);

    int addFileElement(String path);

    int removeFileElement(String path);

    void updatePreviewView();
}
