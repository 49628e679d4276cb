package com.baidu.hi.services;

import android.os.Parcel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.common.Constant;
import com.baidu.hi.entity.LocalLog;
import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads statistics entries for LogReporterService, one at a time on a worker thread. Entries
 * of a failed batch upload are kept and sent again on the next reportPackage(true, ...).
 */
public final class LocalLogUploader {

    private static final String TAG = "LocalLogReporter";
    /** Single entries ("out" protocol) and batches go to the log host of the IM server. */
    private static final String OUT_URL = Constant.SERVER_URL + "/log/out";
    private static final String URL = Constant.SERVER_URL + "/log/url";
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    private static final LocalLogUploader INSTANCE = new LocalLogUploader();

    private final OkHttpClient client = new OkHttpClient();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** Entries of failed batches, waiting for a retry. Touched only on the worker thread. */
    private final List<JSONObject> unsent = new ArrayList<>();
    private volatile boolean cancelled;

    private LocalLogUploader() {
    }

    public static LocalLogUploader getInstance() {
        return INSTANCE;
    }

    public void reportByOutProtocol(final LocalLog log) {
        if (log == null) {
            return;
        }
        cancelled = false;
        final JSONObject entry = toJson(log);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                post(OUT_URL, entry);
            }
        });
    }

    public void reportByUrl(LocalLog log) {
        if (log == null) {
            return;
        }
        ArrayList<LocalLog> one = new ArrayList<>();
        one.add(log);
        reportPackage(false, one);
    }

    /**
     * Sends the given entries as one batch; with retry set, the entries of earlier failed batches
     * go with them.
     */
    public void reportPackage(final boolean retry, List<?> logs) {
        cancelled = false;
        final JSONArray entries = new JSONArray();
        if (logs != null) {
            for (Object log : logs) {
                if (log instanceof LocalLog) {
                    entries.add(toJson((LocalLog) log));
                }
            }
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (retry) {
                    entries.addAll(0, unsent);
                    unsent.clear();
                }
                if (entries.isEmpty()) {
                    return;
                }
                JSONObject body = new JSONObject();
                body.put("imid", LogReporterService.userImId);
                body.put("logs", entries);
                if (!post(URL, body) && !cancelled) {
                    for (Object entry : entries) {
                        unsent.add((JSONObject) entry);
                    }
                }
            }
        });
    }

    /** Drops the entries waiting for a retry; a running upload finishes. */
    public void cancelReport() {
        cancelled = true;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                unsent.clear();
            }
        });
    }

    /** Drops waiting entries logged more than maxAge milliseconds ago. */
    public void dropOlderThan(final long maxAge) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                for (int i = unsent.size() - 1; i >= 0; i--) {
                    JSONObject head = unsent.get(i).getJSONObject("head");
                    if (head == null || now - head.getLongValue("time") > maxAge) {
                        unsent.remove(i);
                    }
                }
            }
        });
    }

    /** The entry as it travels to the service: parcelling fills its header and body. */
    private static JSONObject toJson(LocalLog log) {
        Parcel parcel = Parcel.obtain();
        try {
            log.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            JSONObject entry = new JSONObject();
            entry.put("log_type", parcel.readInt());
            entry.put("head", JSON.parseObject(parcel.readString()));
            entry.put("body", JSON.parseObject(parcel.readString()));
            return entry;
        } finally {
            parcel.recycle();
        }
    }

    private boolean post(String url, JSONObject body) {
        if (cancelled) {
            return false;
        }
        Request request = new Request.Builder().url(url)
                .post(RequestBody.create(JSON_TYPE, body.toJSONString())).build();
        try (Response response = client.newCall(request).execute()) {
            return response.isSuccessful();
        } catch (Exception e) {
            LogUtil.e(TAG, "upload failed: " + e.getMessage());
            return false;
        }
    }
}
