/*
 * checkUpdate sends the platform and the installed version name to the update service. On a reply
 * it stores the answer, posts Update or Default, and may go straight on to downloadUpdate.
 * downloadUpdate uses the downloading flag to turn away calls made while a download is in
 * progress. When the transfer succeeds, the package's signatures are compared with the installed
 * app's before the installer is opened. Failure paths post Fail, and a mismatched package posts
 * SignError.
 */
package com.baidu.hi.logic.upgrade;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.bean.event.UpgradeEvent;
import com.baidu.hi.common.AppVersionChecker;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.http.AsyncHttpClientManager;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.http.HttpHeader;
import com.baidu.hi.http.TransferListener;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.utils.VersionUtil;

import java.io.File;
import java.net.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * App updates: asks the update service (Constant.SERVER_URL + "/update", answering
 * {"version": ..., "url": ...}) for the newest version, keeps it in the "update_version_code" and
 * "update_url" settings, downloads the package, checks that it is signed like the installed app
 * and hands it to the installer. The state goes out as UpgradeEvent on the event bus.
 */
public final class UpdateManager {

    private static final String TAG = "UpdateManager";
    private static final String UPDATE_URL = Constant.SERVER_URL + "/update";
    private static final UpdateManager INSTANCE = new UpdateManager();

    /**
     * Set when a download starts and cleared by onFinish, onSuccess and onFailure. It is volatile
     * so that writes made in the transfer callbacks are seen by any thread calling downloadUpdate.
     */
    private volatile boolean downloading;

    private UpdateManager() {
    }

    public static UpdateManager getInstance() {
        return INSTANCE;
    }

    /**
     * @param byUser   the user asked: the outcome is shown in a toast
     * @param download download a newer version at once
     */
    public void checkUpdate(final boolean byUser, final boolean download) {
        final Context context = HiApplication.context;
        Map<String, String> params = new HashMap<>();
        params.put("platform", "android");
        params.put("version", VersionUtil.getVersionName(context));
        AsyncHttpClientManager.getInstance().getAsync(UPDATE_URL, params, null, new HttpCallback() {
            @Override
            public void receive(String response) {
                JSONObject json;
                try {
                    // An empty or malformed reply ends up as null, so it takes the same path as a
                    // failed request.
                    json = JSONObject.parseObject(response);
                } catch (RuntimeException e) {
                    json = null;
                }
                if (json == null) {
                    // Goes through the failure path with code -1, so a bad reply is logged and,
                    // when the user asked, posts Fail just like a network error.
                    fail(-1, UPDATE_URL);
                    return;
                }
                String version = json.getString("version");
                String url = json.getString("url");
                // Missing fields are stored as empty strings, so each parsed reply overwrites the
                // values left by the previous one.
                PreferenceUtil.putString("update_version_code", version == null ? "" : version);
                PreferenceUtil.putString("update_url", url == null ? "" : url);
                // A reply without a url counts as no update even when needUpdate says the version
                // is newer. It then posts Default and, for a user check, shows the "none" toast.
                boolean newer = AppVersionChecker.needUpdate(VersionUtil.getVersionName(context), version)
                        && url != null && !url.isEmpty();
                post(newer ? UpgradeEvent.StatusEnum.Update : UpgradeEvent.StatusEnum.Default);
                if (newer && download) {
                    // An automatic check downloads silently (silent is !byUser). A user check that
                    // downloads shows no toast here, because failure toasts come from
                    // downloadUpdate.
                    downloadUpdate(url, !byUser);
                } else if (byUser) {
                    ToastUtil.showToast(newer ? context.getString(R.string.update_to, version)
                            : context.getString(R.string.update_none));
                }
            }

            @Override
            public void fail(int code, String url) {
                LogUtil.e(TAG, "update check failed: " + code);
                // A failed automatic check posts no event, so the shown state stays as it was.
                if (byUser) {
                    post(UpgradeEvent.StatusEnum.Fail);
                }
            }
        });
    }

    /**
     * Downloads the package and opens the installer with it.
     *
     * @param silent no toast on failure
     */
    public void downloadUpdate(String url, final boolean silent) {
        // A call made while a download is in progress returns without posting anything.
        if (downloading) {
            return;
        }
        downloading = true;
        post(UpgradeEvent.StatusEnum.Downloading);
        // The target is always update.apk in FILE_DOWNLOAD_DIR, whatever the url.
        final File apk = new File(Constant.FILE_DOWNLOAD_DIR, "update.apk");
        AsyncHttpClientManager.getInstance().downloadFile(url, Constant.FILE_DOWNLOAD_DIR, apk.getName(),
                new TransferListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onProgress(long current, long total) {
                    }

                    @Override
                    public void onFinish() {
                        // The flag is also cleared in onSuccess and onFailure, so it is reset by
                        // whichever of these callbacks arrives.
                        downloading = false;
                    }

                    @Override
                    public void onSuccess(int code, HttpHeader[] headers, String body) {
                        downloading = false;
                        // A package whose signatures differ from the installed app's is deleted,
                        // and SignError is posted instead of opening the installer.
                        if (!signedLikeApp(apk)) {
                            apk.delete();
                            post(UpgradeEvent.StatusEnum.SignError);
                            return;
                        }
                        // Default replaces the Downloading state before the installer opens.
                        post(UpgradeEvent.StatusEnum.Default);
                        Intent intent = new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive")
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // FLAG_ACTIVITY_NEW_TASK is required because the installer is started from
                        // the application context rather than from an activity.
                        HiApplication.context.startActivity(intent);
                    }

                    @Override
                    public void onFailure(int code, HttpHeader[] headers, String body) {
                        downloading = false;
                        post(UpgradeEvent.StatusEnum.Fail);
                        // A silent (automatic) download fails with only the Fail event.
                        if (!silent) {
                            ToastUtil.showToast(R.string.update_error);
                        }
                    }

                    @Override
                    public void onProxy(Proxy proxy) {
                    }

                    @Override
                    public void onCookie(String cookie) {
                    }
                });
    }

    @SuppressWarnings("deprecation")
    private static boolean signedLikeApp(File apk) {
        Context context = HiApplication.context;
        PackageManager pm = context.getPackageManager();
        // Reads the signatures from the downloaded file; the result is null when the file cannot
        // be parsed as a package.
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares element by element, so both packages must carry the same
            // signatures in the same order. An unreadable archive, or one without signatures, does
            // not match.
            return archive != null && archive.signatures != null
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package cannot be found, it is treated as a mismatch.
            return false;
        }
    }

    private static void post(UpgradeEvent.StatusEnum status) {
        HiApplication.getEventBus().post(new UpgradeEvent(status));
    }
}
