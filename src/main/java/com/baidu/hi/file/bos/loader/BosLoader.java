/*
 * Base for one object-storage request. load resolves the URL through AsyncHttpClientManager, adds
 * the signature as the Authorization header, lets the subclass finish the request, runs it on a
 * shared OkHttp client and passes a successful response to readResponse. cancel may run on another
 * thread: it sets the flag and cancels any call already created, and load checks the flag before
 * and after creating the call.
 */
package com.baidu.hi.file.bos.loader;

import com.baidu.hi.http.AsyncHttpClientManager;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One request to object storage, authorised by the signature the file-share service handed out
 * (sent as the Authorization header). load() runs on the caller's thread and returns the HTTP
 * status, or NETWORK_ERROR / TIMEOUT / CANCELED.
 */
public abstract class BosLoader {
    /**
     * Negative, so they cannot clash with HTTP status codes that load also returns.
     */
    public static final int NETWORK_ERROR = -1;
    public static final int CANCELED = -2;
    public static final int TIMEOUT = -3;

    /**
     * One client with fixed timeouts is shared by every loader.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();

    public final String url;
    protected final String sign;
    public volatile boolean canceled;
    private volatile Call call;

    protected BosLoader(String url, String sign) {
        this.url = url;
        this.sign = sign;
    }

    public String getRequestUrl() {
        return url;
    }

    protected abstract Request buildRequest(Request.Builder builder, BosProgressListener listener) throws IOException;

    /**
     * Reads the answer of a successful request; the default only closes it.
     */
    protected void readResponse(Response response, BosProgressListener listener) throws IOException {
        response.close();
    }

    public int load(BosProgressListener listener) {
        if (canceled) {
            return CANCELED;
        }
        try {
            Request.Builder builder = new Request.Builder().url(AsyncHttpClientManager.getInstance().getUrl(url));
            if (sign != null) {
                builder.header("Authorization", sign);
            }
            call = CLIENT.newCall(buildRequest(builder, listener));
            // Checked again because cancel may have run while call was still null and so could not
            // cancel it.
            if (canceled) {
                return CANCELED;
            }
            Response response = call.execute();
            if (response.isSuccessful()) {
                readResponse(response, listener);
            } else {
                response.close();
            }
            // Non-2xx answers are closed and their status returned as is, for example 404.
            return response.code();
        } catch (InterruptedIOException e) {
            // Socket timeouts are InterruptedIOException and map to TIMEOUT, unless the flag shows
            // the failure came from cancel.
            return canceled ? CANCELED : TIMEOUT;
        } catch (IOException e) {
            // Other I/O failures, including those thrown by readResponse while reading the body,
            // become NETWORK_ERROR unless canceled.
            return canceled ? CANCELED : NETWORK_ERROR;
        }
    }

    public void cancel() {
        canceled = true;
        Call c = call;
        if (c != null) {
            c.cancel();
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + url;
    }
}
