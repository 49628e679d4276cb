/*
 * Base of the public-account service calls: a subclass names the method, the caller sets params
 * and a callback, and load turns the params into text on the calling thread, then posts them by
 * HTTP on a TaskExecutor worker, which hands the reply text or an error to the callback.
 */
package com.baidu.hi.listener;

import android.content.Context;

import com.baidu.hi.common.Constant;
import com.baidu.hi.utils.TaskExecutor;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A call of the public account service: its JSON parameters are posted to
 * PUBLIC_ACCOUNT_BASE_URL/&lt;method&gt; off the main thread, and the reply body goes to the callback.
 */
public abstract class LoadRequest {

    /**
     * Must be set before load, since post reports every outcome through it.
     */
    private RequestCallback callback;
    private JSONObject params = new JSONObject();

    /** The service method, the last part of the request's URL. */
    protected abstract String getMethod();

    public void setCallback(RequestCallback callback) {
        this.callback = callback;
    }

    public void setParams(JSONObject params) {
        this.params = params;
    }

    public void load(Context context) {
        // The params become text before the task is queued, so a later setParams or change to the
        // object does not alter this request.
        final String body = params.toString();
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                post(body);
            }
        });
    }

    private void post(String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(Constant.PUBLIC_ACCOUNT_BASE_URL + "/" + getMethod()).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.close();
            int code = connection.getResponseCode();
            // Any status other than 200, even another 2xx, is a failure with the code as the error
            // text.
            if (code != HttpURLConnection.HTTP_OK) {
                callback.onFailure(this, String.valueOf(code));
                return;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the reply in 4096-byte chunks until read returns -1 at end of stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                reply.write(buffer, 0, n);
            }
            in.close();
            callback.onSuccess(this, reply.toString("UTF-8"));
        } catch (Exception e) {
            callback.onFailure(this, e.getMessage());
        } finally {
            // Runs on every path, including the early return after a bad status.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
