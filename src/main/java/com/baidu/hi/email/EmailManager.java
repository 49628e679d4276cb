package com.baidu.hi.email;

import android.content.Context;

import com.baidu.hi.utils.FileUtil;

import java.io.File;

/**
 * Keeps the mail data fetched for display (cache folder "email").
 */
public class EmailManager {
    private static final EmailManager INSTANCE = new EmailManager();

    public static EmailManager getInstance() {
        return INSTANCE;
    }

    public void clearCache(Context context) {
        FileUtil.deleteFile(new File(context.getCacheDir(), "email"), true);
    }
}
