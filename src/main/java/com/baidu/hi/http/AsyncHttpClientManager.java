/*
 * Runs HTTP GET, POST and PUT requests through OkHttp, either on the caller's thread or on
 * TaskExecutor, and reports results to a listener chosen by its runtime type. Each public entry
 * point wraps its request in an anonymous HttpRunnable that supplies createRequest. Downloads also
 * override buildClient, to watch progress, and transformResponse, to write the body to disk. run()
 * takes the same path for every request: get a client, build the request, swap in a stored
 * response if one waits under the URL, then execute with retries. Live calls are kept by their
 * original URL so cancelCall can reach them, and the two Progress body wrappers count bytes as
 * they pass.
 */
package com.baidu.hi.http;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.baidu.hi.HiApplication;
import com.baidu.hi.logic.CookieLogic;
import com.baidu.hi.utils.HostReplacement;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.LoginOpt;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.utils.ToastUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;
import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ForwardingSink;
import okio.ForwardingSource;
import okio.Okio;
import okio.Sink;
import okio.Source;

import org.json.JSONObject;

public class AsyncHttpClientManager {

    private static final String TAG = "AsyncHttpClientMgr";
    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built manager.
     */
    private static volatile AsyncHttpClientManager instance;
    /**
     * Last string given to setHostReplacement, kept only to skip parsing the same value twice.
     */
    private String hostReplacement;
    /**
     * Maps each caller URL to its current Call. executeCall puts the entry before executing and
     * removes it at the end. Two live requests for the same URL share one key, so the later one
     * replaces the earlier and cancelCall reaches only the newest.
     */
    final Map<String, Call> calls = new ConcurrentHashMap<>();

    /**
     * Parses only when the value changes: calling twice with the same string parses once. While
     * the stored value is null, even a null argument is passed to parseHostResponse.
     */
    public void setHostReplacement(String hostReplacement) {
        if (this.hostReplacement == null || !this.hostReplacement.equals(hostReplacement)) {
            LogUtil.w(TAG, "setHostReplacement");
            this.hostReplacement = hostReplacement;
            hostReplacer.parseHostResponse(hostReplacement);
        }
    }

    /**
     * Gives the passport entry only while the replacer reports an active replacement; otherwise
     * null.
     */
    public String getHostReplacement() {
        return hostReplacer.hasReplacement ? hostReplacer.passportEntry : null;
    }

    /**
     * Every request's URL passes through here in buildRequest, so a rewrite set by
     * setHostReplacement applies to all later requests.
     */
    public String getUrl(String url) {
        if (hostReplacer.hasReplacement) {
            url = hostReplacer.getUrl(url);
        }
        return url;
    }

    private AsyncHttpClientManager() {
    }

    public static AsyncHttpClientManager getInstance() {
        if (instance == null) {
            synchronized (AsyncHttpClientManager.class) {
                if (instance == null) {
                    instance = new AsyncHttpClientManager();
                }
            }
        }
        return instance;
    }

    /**
     * Field initializers run in the private constructor, so this exists before any method can be
     * called, even though it is declared below them.
     */
    final HostReplacement hostReplacer = new HostReplacement();

    /**
     * Deletes any old file first because the download path without an offset opens the file in
     * append mode. Without the delete, a second download would be appended to the first. Runs
     * asynchronously, with offset -1.
     */
    public void downloadFile(String url, String dirPath, String fileName, TransferListener listener) {
        File filePath = new File(dirPath);
        if (!filePath.exists()) {
            boolean isSuccess = filePath.mkdirs();
            LogUtil.w(TAG, filePath + " mkdirs result: " + isSuccess);
        }

        File file = new File(dirPath, fileName);
        if (file.exists()) {
            boolean isSuccess = file.delete();
            LogUtil.w(TAG, file + " delete result: " + isSuccess);
        }

        startDownload(url, dirPath, fileName, null, listener, false, -1);
    }

    /**
     * Runs on the caller's thread with offset -1. Nothing is deleted, so the body is appended to
     * whatever the file already holds.
     */
    public void downloadFileWithHeaders(String url, String dirPath,
                                        String fileName, HttpHeader[] headers, DownloadListener listener) {
        startDownload(url, dirPath, fileName, headers, listener, true, -1);
    }

    /**
     * Any offset other than -1 selects the RandomAccessFile path. There, writing starts at the
     * file's current length, not at the offset value itself.
     */
    public void downloadFileResume(String url, String dirPath, String fileName,
                           HttpHeader[] headers, long offset, DownloadListener listener) {
        startDownload(url, dirPath, fileName, headers, listener, true, offset);
    }

    // 执行下载任务
    private void startDownload(final String url, final String dirPath, final String fileName,
                               final HttpHeader[] headers, final ResponseCallback listener, boolean sync, final long offset) {
        // onStart and onFinish bracket super.run(). Because run() catches every Exception and
        // reports it as a failure, onFinish follows both success and failure callbacks.
        Runnable runnable = new HttpRunnable(url, headers, listener) {
            @Override
            public void run() {
                onStart();
                super.run();
                onFinish();
            }

            @NonNull
            @Override
            public OkHttpClient buildClient() {
                OkHttpClient newClient;
                // Copies the shared client, or the proxied copy, rather than changing it, so the
                // progress interceptor only affects this download's client.
                OkHttpClient.Builder builder = super.buildClient().newBuilder();
                // 请求添加拦截器，观察进度
                builder.addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(@NonNull Chain chain) throws IOException {
                        // The original body is wrapped, so bytes counted by ProgressResponseBody
                        // are the ones transformResponse later reads from disk-bound stream.
                        Response originalResponse = chain.proceed(chain.request());
                        // 用自定义的ResponseBody包装一下
                        return originalResponse.newBuilder()
                                .body(new ProgressResponseBody(originalResponse
                                        .body(), new ProgressListener() {
                                    @Override
                                    public void onProgress(long bytesRead, long contentLength, boolean done) {
                                        LogUtil.w(TAG, "" + bytesRead + " " + contentLength + " " + done);
                                        // A chunked response reports length -1, so such downloads
                                        // get no progress callbacks at all, only start and finish.
                                        if (contentLength != -1) {
                                            // 长度未知的情况下回返回-1
                                            notifyProgress(bytesRead, contentLength);
                                        }
                                    }
                                }))
                                .build();
                    }
                });
                newClient = builder.build();
                return newClient;
            }

            @Override
            protected ResponseBody transformResponse(ResponseBody response) throws IOException {
                ResponseBody body = response;

                InputStream inputStream = null;
                if (body != null) {
                    // Reading through byteStream pulls from the wrapping ProgressResponseBody,
                    // which is what fires the progress callbacks while the file is written.
                    inputStream = body.byteStream();
                    File filePath = new File(dirPath);
                    // If the directory can be neither found nor created, the body is closed and an
                    // IOException is thrown.
                    if(filePath.exists() || filePath.mkdirs()) {
                        if (inputStream != null) {
                            int len;
                            // The body is copied in 2048-byte chunks. read returns -1 only at the
                            // end of the body.
                            byte[] buffer = new byte[2048];
                            FileOutputStream outputStream;
                            File file = new File(filePath, fileName);
                            if (offset != -1) {
                                // Resume path: opened read-write so existing bytes stay, then
                                // writing continues after them.
                                RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
                                try {
                                    // 断点续传时并需要跳过已经读取的字节数
                                    long skipLength = file.length();
                                    // 跳过已经下载的字节
                                    randomAccessFile.seek(skipLength);
                                    while ((len = inputStream.read(buffer)) != -1) {
                                        randomAccessFile.write(buffer, 0, len);
                                    }
                                } finally {
                                    randomAccessFile.close();
                                }
                            } else {
                                // Append mode: downloadFile has already deleted the old file, but
                                // downloadFileWithHeaders has not.
                                outputStream = new FileOutputStream(file, true);
                                try {
                                    while ((len = inputStream.read(buffer)) != -1) {
                                        outputStream.write(buffer, 0, len);
                                    }
                                    outputStream.flush();
                                } finally {
                                    outputStream.close();
                                }
                            }
                            // Closes the body only after the whole stream has been copied to the
                            // file.
                            body.close();
                        }
                    } else {
                        body.close();
                        // Thrown out of executeCall's try block and reported there as failure -3.
                        throw new IOException("cannot create " + filePath);
                    }
                }

                // Returning null makes executeCall pass a null body string to notifySuccess.
                // Download listeners learn of success, but the content is only in the file.
                return null;
            }

            @Override
            protected Request createRequest(Request.Builder builder, String url) {
                return builder.get().build();
            }
        };
        // sync runs the request on the calling thread and blocks until the listener has been told.
        // Otherwise the runnable is queued on TaskExecutor.
        if (sync) {
            runnable.run();
        } else {
            TaskExecutor.getInstance().execute(runnable);
        }
    }

    public void getSync(String url, Map<String, String> params, HttpHeader[] headers, ResponseCallback listener) {
        dispatchGet(url, params, headers, listener, true);
    }

    public void getAsync(String url, Map<String, String> params, HttpHeader[] headers, ResponseCallback listener) {
        dispatchGet(url, params, headers, listener, false);
    }

    /**
     * An empty URL throws here, on the caller's thread, even for the async variant, before any
     * runnable exists.
     */
    private void dispatchGet(String url, final Map<String, String> params, final HttpHeader[] headers, final ResponseCallback listener, boolean sync) {
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("URL IS NULL");
        }
        Runnable runnable = new HttpRunnable(url, headers, listener) {
            @Override
            protected Request createRequest(Request.Builder builder, String url) throws Exception {
                // Builds on the rewritten URL that buildRequest passes in. The url() call below
                // replaces the one buildRequest set. Example: params {q: "a b"} give url?q=a+b,
                // because URLEncoder turns a space into a plus. A null key or value makes encode
                // throw, which run() reports as -3.
                StringBuilder sb = new StringBuilder(url);
                if (params != null && !params.isEmpty()) {
                    sb.append("?");
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        //对参数进行 URLEncoder
                        sb.append(URLEncoder.encode(entry.getKey(), "utf-8"))
                          .append("=").append(URLEncoder.encode(entry.getValue(), "utf-8"))
                          .append("&");
                    }
                    //删除最后一个多余的&
                    sb.deleteCharAt(sb.length() - 1);
                }
                return builder.url(sb.toString()).get().build();
            }
        };
        if (sync) {
            runnable.run();
        } else {
            TaskExecutor.getInstance().execute(runnable);
        }
    }

    public void postFormSync(String url, Map<String, String> params, HttpHeader[] headers, ResponseCallback listener) {
        dispatchPost(url, null, params, headers, listener, true);
    }

    public void postFormAsync(String url, Map<String, String> params, HttpHeader[] headers, ResponseCallback listener) {
        dispatchPost(url, null, params, headers, listener, false);
    }

    /**
     * Blocks until finished, then returns the filled result. Success always records code 200,
     * because receive is given only the body. Failure records the HTTP status, or -1, -2 or -3,
     * and leaves response unset.
     */
    public HttpResult postBodyResult(String url, String jsonBody, HttpHeader[] headers) {
        final HttpResult result = new HttpResult();
        dispatchPost(url, jsonBody, null, headers, new HttpCallback() {
            @Override
            public void receive(String body) {
                result.response = body;
                result.code = 200;
            }

            @Override
            public void fail(int code, String response) {
                result.code = code;
            }
        }, true);
        return result;
    }

    public void postJsonObjectAsync(String url, JSONObject jsonBody, HttpHeader[] headers, ResponseCallback listener) {
        // A null JSON object gives a null body. dispatchPost then falls through to the empty
        // untyped body, not a JSON body.
        dispatchPost(url, jsonBody != null ? jsonBody.toString() : null, null, headers, listener, false);
    }


    public void postJsonAsync(String url, JSON jsonBody, HttpHeader[] headers, ResponseCallback listener) {
        dispatchPost(url, jsonBody != null ? jsonBody.toString() : null, null, headers, listener, false);
    }

    public void postBodySync(String url, String jsonBody, HttpHeader[] headers, ResponseCallback listener) {
        dispatchPost(url, jsonBody, null, headers, listener, true);
    }

    /**
     * Body choice: a non-null JSON string wins over form. Otherwise form fields are used. With
     * neither, an empty body with no media type is sent. postBodyResult, for example, passes a
     * null form, so only the JSON branch or the empty branch applies.
     */
    private void dispatchPost(String url, final String body, final Map<String, String> form, final HttpHeader[] headers, final ResponseCallback listener, boolean sync) {
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("URL IS NULL");
        }
        Runnable runnable = new HttpRunnable(url, headers, listener) {
            @Override
            protected Request createRequest(Request.Builder builder, String url) {
                RequestBody postBody;
                if (body != null) {
                    postBody = RequestBody.create(MediaType.parse("application/json"), body);
                } else if (form != null){
                    FormBody.Builder formBody = new FormBody.Builder();
                    for (Map.Entry<String, String> entry : form.entrySet()) {
                        // Fields are added in map iteration order, so their order on the wire
                        // follows the map the caller passed.
                        formBody.add(entry.getKey(), entry.getValue());
                    }
                    postBody = formBody.build();
                } else {
                    postBody = RequestBody.create(null, "");
                }
                return builder.post(postBody).build();
            }
        };
        if (sync) {
            runnable.run();
        } else {
            TaskExecutor.getInstance().execute(runnable);
        }
    }

    /**
     * Always asynchronous. Unlike dispatchPost, a null body here still sends an empty string typed
     * application/json.
     */
    public void postJsonObject(String url, final JSONObject body, final HttpHeader[] headers, final ResponseCallback listener) {
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("URL IS NULL");
        }
        Runnable runnable = new HttpRunnable(url, headers, listener) {
            @Override
            protected Request createRequest(Request.Builder builder, String url) {
                RequestBody postBody = RequestBody.create(MediaType.parse("application/json"), body != null ? body.toString() : "");

                return builder.post(postBody).build();
            }
        };
        TaskExecutor.getInstance().execute(runnable);
    }

    /**
     * Null body and null form reach dispatchPost's last branch, so this sends a POST with an
     * empty, untyped body.
     */
    public void postEmptyAsync(String url, final HttpHeader[] headers, final ResponseCallback listener) {
        dispatchPost(url, null, null, headers, listener, false);
    }

    public void getPlainAsync(String url, final HttpHeader[] headers, final ResponseCallback callback) {
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("URL IS NULL");
        }
        Runnable runnable = new HttpRunnable(url, headers, callback) {
            @Override
            protected Request createRequest(Request.Builder builder, String url) {
                return builder.get().build();
            }
        };
        TaskExecutor.getInstance().execute(runnable);
    }

    /**
     * Cancels only the Call now recorded for this exact URL string. The cancelled request then
     * fails inside call.execute() and is reported as -2, unless a one-time proxy retry is still
     * pending.
     */
    public void cancelCall(String url){
        Call call = calls.get(url);
        if (call != null){
            call.cancel();
        }
    }

    /**
     * Sends the given byte range of the local file as a POST body and runs on the calling thread.
     * Progress counts bytes sent, not received.
     */
    public void downloadRange(String url, String filePath,
                              long offset, long rangeLength,
                              String contentType,
                              HttpHeader[] headers,
                              DownloadListener listener) {
        startFileTransfer(false, url, filePath, offset, rangeLength, contentType, headers, listener, true);
    }

    /**
     * Same as downloadRange, except the range goes out as a PUT.
     */
    public void uploadRange(String url, String filePath,
                            long offset, long rangeLength,
                            String contentType,
                            HttpHeader[] headers,
                            DownloadListener listener) {
        startFileTransfer(true, url, filePath, offset, rangeLength, contentType, headers, listener, true);
    }

    private void startFileTransfer(final boolean isUpload, String url, final String filePath,
                                   final long offset, final long rangeLength,
                                   final String contentType,
                                   final HttpHeader[] headers,
                                   final DownloadListener listener,
                                   boolean sync) {
        Runnable runnable = new HttpRunnable(url, headers, listener) {
            @Override
            protected Request createRequest(Request.Builder builder, String url) {
                // The body streams length bytes of the file, starting at offset, when OkHttp
                // writes the request.
                RequestBody postBody = buildRangeBody(MediaType.parse(contentType), filePath, offset, rangeLength);
                // Reports request bytes as they are written to the connection. Each retry writes
                // the body again, so progress restarts from zero.
                ProgressRequestBody progressRequestBody = new ProgressRequestBody(postBody, new ProgressListener() {
                    @Override
                    public void onProgress(long bytesRead, long contentLength, boolean done) {
                        if (listener != null) {
                            listener.onProgress(bytesRead, contentLength);
                        }
                    }
                });
                // isUpload is the only difference between the two public range methods: PUT for
                // upload, POST otherwise.
                return isUpload ? builder.put(progressRequestBody).build() : builder.post(progressRequestBody).build();
            }

            /** 从文件的 offset 处开始写出 length 个字节的请求体 */
            private RequestBody buildRangeBody(@Nullable final MediaType mediaType, final String path,
                                               final long start, final long length) {
                // Thrown from inside createRequest, so run() catches it and reports -3.
                if (path == null) {
                    throw new NullPointerException("filePath == null");
                }
                return new RequestBody() {
                    @Nullable
                    @Override
                    public MediaType contentType() {
                        return mediaType;
                    }

                    @Override
                    public long contentLength() {
                        // Declares exactly length bytes. If the file holds fewer bytes after
                        // start, sink.write(source, length) runs out and throws EOFException, so
                        // what is declared always matches what is sent.
                        return length;
                    }

                    @Override
                    public void writeTo(@NonNull BufferedSink sink) throws IOException {
                        Source source = null;
                        try {
                            FileInputStream stream = new FileInputStream(path);
                            // skip can report fewer bytes than asked. In that case the stream is
                            // closed here, because source does not wrap it yet and the finally
                            // block would not close it.
                            if (stream.skip(start) != start) {
                                stream.close();
                                throw new IOException("offset is wrong.");
                            }
                            source = Okio.source(stream);
                            sink.write(source, length);
                        } finally {
                            // Closing the Okio source also closes the FileInputStream it wraps.
                            // source is still null on the skip-failure path.
                            Util.closeQuietly(source);
                        }
                    }
                };
            }
        };
        if (sync) {
            runnable.run();
        } else {
            TaskExecutor.getInstance().execute(runnable);
        }
    }

    /**
     * One base client for the whole process, built lazily with 10-second connect, read and write
     * timeouts. Proxied and download clients are copies of it, so they share its connection pool.
     */
    static volatile OkHttpClient sharedClient = null;
    /**
     * Prepared responses keyed by caller URL, used once each in cacheResponse. Only read when
     * cachedCount is above zero.
     */
    Map<String, Response.Builder> responseBuilders;
    /**
     * Number of entries waiting in responseBuilders. Lowered by one each time cacheResponse takes
     * one out.
     */
    final AtomicInteger cachedCount = new AtomicInteger(0);

    /**
     * Template for every request: subclasses give createRequest and may override buildClient and
     * transformResponse. Callbacks go out in notify* according to which listener interface the
     * listener implements.
     */
    abstract class HttpRunnable implements Runnable {
        private final String url;
        private final HttpHeader[] headers;
        private final ResponseCallback listener;
        /**
         * Taken at construction. It is appended to the log tag to tell concurrent requests apart,
         * and used for the cost line after execution.
         */
        private final long startTime;
        /**
         * Attempt number for executeCall. The first attempt reads 0, and each retry raises it by
         * one.
         */
        private final AtomicInteger tryShardedCount = new AtomicInteger(0);
        /**
         * Set when a proxy was applied. It allows exactly one extra attempt after an IOException,
         * then is cleared by compareAndSet.
         */
        private final AtomicBoolean proxyRetryFlag = new AtomicBoolean(false);
        /**
         * A stored response taken by cacheResponse. When set, every attempt, retries included,
         * uses it instead of the network.
         */
        private Response response;

        HttpRunnable(@NonNull String url, @Nullable HttpHeader[] headers, ResponseCallback listener) {
            this.url = url;
            this.headers = headers;
            this.listener = listener;
            startTime = System.currentTimeMillis();
        }

        /**
         * The order matters: buildRequest must have the final Request before cacheResponse can
         * attach it to a stored builder, and executeCall needs both client and request.
         */
        @Override
        public void run() {
            // Any exception from building the client or the request is logged and reported to the
            // listener as failure -3.
            try {
                OkHttpClient client = buildClient();

                Request request = buildRequest();

                cacheResponse(url, request);

                executeCall(client, request);
            } catch (Exception e) {
                LogUtil.e(TAG + startTime, "HttpRunnable Error", e);
                notifyFailure(-3, url, null, null);
            }
        }

        /**
         * Identity by default. Downloads replace it to write the body to disk and return null.
         */
        ResponseBody transformResponse(@Nullable ResponseBody response) throws IOException {
            return response;
        }

        @NonNull
        private Request buildRequest() throws Exception {
            Request.Builder builder = new Request.Builder();

            final Context context = HiApplication.context;
            // Cookie and hisign headers are added only when the app is ready and this runs in the
            // process whose name equals the package name. Otherwise the state is only logged.
            if (HiApplication.isAppReady() && context.getPackageName().equals(ToastUtil.getProcessName(context))) {
                CookieLogic.addCookieHeader(builder);
                if (HiApplication.isHiSignEnabled()) {
                    // The signature is computed from the caller's URL, before any host rewrite.
                    String hisign = HiSignUtil.getHiSign(url);
                    if (!TextUtils.isEmpty(hisign)) {
                        builder.header("hisign", hisign);
                    }
                }
            } else {
                LogUtil.e(TAG + startTime, "getRequest AppStatus:" + HiApplication.getAppStatus() + " ProcessName:" + ToastUtil.getProcessName(context));
            }

            CookieLogic.addRequestHeaders(builder);

            if (headers != null) {
                for (HttpHeader header : headers) {
                    builder.header(header.getName(), header.getValue());
                }
            }

            // createRequest gets the rewritten URL too, so GET query strings are built on the
            // rewritten host.
            String requestUrl = AsyncHttpClientManager.this.getUrl(url);

            builder.url(requestUrl);

            Request request = createRequest(builder, requestUrl);
            // Passes the Cookie header as finally built, which may be null, to StringCallback
            // listeners.
            notifyCookie(request.header("Cookie"));
            LogUtil.w(TAG + startTime, request.toString());
            return request;
        }

        protected abstract Request createRequest(Request.Builder builder, String url) throws Exception;

        @NonNull
        OkHttpClient buildClient() {
            OkHttpClient result = null;
            if (sharedClient == null) {
                synchronized (HttpRunnable.class) {
                    if (sharedClient == null) {
                        sharedClient = new OkHttpClient.Builder()
                                .connectTimeout(10000, TimeUnit.MILLISECONDS)
                                .readTimeout(10000, TimeUnit.MILLISECONDS)
                                .writeTimeout(10000, TimeUnit.MILLISECONDS)
                                .build();
                    }
                }
            }

            if (LoginOpt.isProxyEnabled() && LoginOpt.shouldUseProxy(url)) {
                InetSocketAddress address = LoginOpt.getProxyAddress();
                // With no proxy address, the shared client is used unchanged and the proxy retry
                // stays off.
                if (address != null) {
                    Proxy proxy = new Proxy(Proxy.Type.HTTP, address);
                    LogUtil.w(TAG + startTime, "setHttpProxy::" + address);
                    notifyProxy(proxy);
                    result = sharedClient.newBuilder().proxy(proxy).build();
                    proxyRetryFlag.set(true);
                }
            }
            return result == null ? sharedClient : result;
        }

        /**
         * A stored builder is removed as soon as it is used, so each one serves a single request.
         * It is built with this request attached before executeCall reads it.
         */
        private synchronized void cacheResponse(String url, @NonNull Request request) {
            if (cachedCount.get() > 0) {
                Response.Builder builder = responseBuilders.remove(url);
                if (builder != null) {
                    cachedCount.getAndDecrement();
                    response = builder.request(request).build();
                }
            }
        }

        /**
         * Calls itself to retry. Trace for a failing status other than 403 or 413: counts 0, 1 and
         * 2 retry, and count 3 reports failure, so there are at most four attempts. Each attempt
         * makes a new Call from the same client and request and replaces the map entry.
         */
        private void executeCall(@NonNull OkHttpClient client, @NonNull Request request) {
            Call call = client.newCall(request);
            calls.put(url, call);
            try {

                int count = tryShardedCount.getAndIncrement();

                // With a stored response, no network call is made and call.execute() is skipped.
                Response innerResponse = null != response ? response : call.execute();

                int code = innerResponse.code();
                String message = innerResponse.message();
                ResponseBody body = innerResponse.body();
                Headers headers = innerResponse.headers();
                HttpHeader[] httpHeaders = null;
                // Left null when the response has no headers, so listeners can receive a null
                // header array.
                if (headers.size() > 0) {
                    httpHeaders = new HttpHeader[headers.size()];
                    for (int i = 0; i < headers.size(); i++) {
                        httpHeaders[i] = new HttpHeader(headers.name(i), headers.value(i));
                    }
                }
                LogUtil.w(TAG + startTime, count + " onResult " + code + " " + message);
                // isSuccessful means a 2xx status. When an UploadListener rejects the response,
                // the body is closed and no success or failure callback is made.
                if (innerResponse.isSuccessful()) {
                    if (acceptResponse(innerResponse)) {
                        body = transformResponse(body);
                        // string() reads the whole body into memory and closes it. Downloads
                        // return null from transformResponse, so nothing is read here.
                        notifySuccess(code, httpHeaders, body != null ? body.string() : null, null);
                    } else {
                        Util.closeQuietly(body);
                    }
                } else {
                    if (count >= 3) {
                        notifyFailure(code, url, httpHeaders, body != null ? body.string() : null);
                    } else if (code == 403 || code == 413) {
                        notifyFailure(code, url, httpHeaders, body != null ? body.string() : null);
                    } else {
                        // The failed body is closed before retrying so its connection is released.
                        Util.closeQuietly(body);
                        executeCall(client, request);
                    }
                }
            } catch (IOException e) {
                // The first IOException on a proxied request is retried once, with the same
                // proxied client. Later IOExceptions are reported as -2 if the call was cancelled
                // and -1 otherwise.
                if (proxyRetryFlag.compareAndSet(true, false)) {
                    LogUtil.e(TAG + startTime, "onFailure proxy", e);
                    executeCall(client, request);
                } else {
                    if (call.isCanceled()) {
                        LogUtil.e(TAG + startTime, "onFailure cancel", e);
                        notifyFailure(-2, url, null, null);
                    } else {
                        LogUtil.e(TAG + startTime, "onFailure timeout", e);
                        notifyFailure(-1, url, null, null);
                    }
                }
            } catch (Exception e) {
                LogUtil.e(TAG + startTime, "onFailure op error", e);
                notifyFailure(-3, url, null, null);
            }
            // Inner retries also remove the entry, so the outer call's removal may find nothing.
            // The cost logged covers all attempts.
            calls.remove(url);
            LogUtil.w(TAG + startTime, "cost " + (System.currentTimeMillis() - startTime));
        }

        /**
         * Only an UploadListener can veto a successful response. Every other listener accepts it.
         */
        private boolean acceptResponse(Response response) {
            return !(listener instanceof UploadListener) || ((UploadListener) listener).acceptResponse(response);
        }

        /**
         * The listener is matched in this order, so one implementing more than one interface is
         * called only once. executeCall always passes null data, so a BytesCallback receives null
         * bytes.
         */
        private void notifySuccess(int code, HttpHeader[] headers, String body, byte[] data) {
            if (listener != null) {
                // 业务逻辑交给上层 body
                if (listener instanceof StringCallback) {
                    LogUtil.w(TAG + startTime, "onSuccess " + body);
                    ((StringCallback) listener).onSuccess(code, headers, body);
                } else if (listener instanceof BytesCallback) {
                    ((BytesCallback) listener).onSuccess(code, headers, data);
                } else if (listener instanceof HttpCallback) {
                    LogUtil.w(TAG + startTime, "onSuccess " + body);
                    ((HttpCallback) listener).receive(body);
                }
            }
        }

        /**
         * An HttpCallback receives the request URL in place of a response body. A BytesCallback
         * always receives null content.
         */
        private void notifyFailure(int code, String target, HttpHeader[] headers, String body) {
            if (listener != null) {
                if (listener instanceof StringCallback) {
                    ((StringCallback) listener).onFailure(code, headers, body);
                } else if (listener instanceof BytesCallback) {
                    ((BytesCallback) listener).onFailure(code, headers, null);
                } else if (listener instanceof HttpCallback) {
                    ((HttpCallback) listener).fail(code, target);
                }
            }
        }

        /**
         * Only StringCallback listeners hear about the proxy. It is called from buildClient,
         * before the request is built.
         */
        private void notifyProxy(Proxy proxy) {
            if (listener != null) {
                if (listener instanceof StringCallback) {
                    ((StringCallback) listener).onProxy(proxy);
                }
            }
        }

        private void notifyCookie(String cookie) {
            if (listener != null) {
                if (listener instanceof StringCallback) {
                    ((StringCallback) listener).onCookie(cookie);
                }
            }
        }

        /**
         * TransferListener is checked first, so a listener implementing both interfaces is told
         * only once.
         */
        void notifyProgress(long bytesRead, long contentLength) {
            if (listener != null) {
                if (listener instanceof TransferListener) {
                    ((TransferListener) listener).onProgress(bytesRead, contentLength);
                } else if (listener instanceof DownloadListener) {
                    ((DownloadListener) listener).onProgress(bytesRead, contentLength);
                }
            }
        }

        /**
         * Only downloads started through startDownload call this and onFinish.
         */
        void onStart() {
            if (listener != null) {
                if (listener instanceof TransferListener) {
                    ((TransferListener) listener).onStart();
                }
            }
        }

        void onFinish() {
            if (listener != null) {
                if (listener instanceof TransferListener) {
                    ((TransferListener) listener).onFinish();
                } else if (listener instanceof UploadListener) {
                    ((UploadListener) listener).onFinish();
                }
            }
        }
    }

    /**
     * done is true when the transfer has ended. How it is decided differs between the request and
     * response wrappers.
     */
    interface ProgressListener {
        void onProgress(long bytesRead, long contentLength, boolean done);
    }

    /**
     * Wraps another request body and reports bytes as they are written to the network sink. Type
     * and length come from the wrapped body.
     */
    static class ProgressRequestBody extends RequestBody {

        final ProgressListener listener;
        /** 实际的待包装请求体 */
        private final RequestBody requestBody;
        /** 包装完成的BufferedSink */
        private BufferedSink bufferedSink;

        /**
         * 构造函数，赋值
         *
         * @param requestBody 待包装的请求体
         * @param listener 进度回调接口
         */
        ProgressRequestBody(RequestBody requestBody, final ProgressListener listener) {
            this.requestBody = requestBody;
            this.listener = listener;
        }

        /** 重写调用实际的请求体的contentType */
        @Override
        public MediaType contentType() {
            return requestBody.contentType();
        }

        /** 重写调用实际的请求体的contentLength */
        @Override
        public long contentLength() throws IOException {
            return requestBody.contentLength();
        }



        /** 重写进行写入 */
        @Override
        public void writeTo(@NonNull BufferedSink sink) throws IOException {
            // The wrapped sink is created anew for each writeTo, around the sink it is given.
            //包装完成的BufferedSink
            bufferedSink = Okio.buffer(wrapSink(sink));
            //写入
            requestBody.writeTo(bufferedSink);
            //必须调用flush，否则最后一部分数据可能不会被写入
            bufferedSink.flush();
        }

        /** 写入，回调进度接口 */
        private Sink wrapSink(Sink sink) {
            // Counts bytes after each write has been forwarded, so reported progress never runs
            // ahead of what was handed on.
            return new ForwardingSink(sink) {
                //当前写入字节数
                long bytesWritten = 0L;
                //总字节长度，避免多次调用contentLength()方法
                long contentLength = 0L;

                @Override
                public void write(@NonNull Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    // Zero works as a "not yet asked" marker. Example: with length 1000, writes of
                    // 600 and 400 report (600, 1000, false) and then (1000, 1000, true). With
                    // length -1, done is never true.
                    if (contentLength == 0) {
                        //获得contentLength的值，后续不再调用
                        contentLength = ProgressRequestBody.this.contentLength();
                    }
                    //增加当前写入的字节数
                    bytesWritten += byteCount;
                    //回调
                    if (listener != null) {
                        listener.onProgress(bytesWritten, contentLength, bytesWritten == contentLength);
                    }
                }
            };
        }
    }

    /**
     * Wraps a response body and reports the running total of bytes read. Type and length pass
     * through to the wrapped body.
     */
    static class ProgressResponseBody extends ResponseBody {

        /** 实际的待包装响应体 */
        final ResponseBody responseBody;
        /** 进度回调接口 */
        final ProgressListener listener;
        /** 包装完成的BufferedSource */
        private BufferedSource bufferedSource;

        /**
         * 构造函数，赋值
         *
         * @param responseBody 待包装的响应体
         * @param listener 进度回调接口
         */
        ProgressResponseBody(ResponseBody responseBody, final ProgressListener listener) {
            this.responseBody = responseBody;
            this.listener = listener;
        }

        /** 重写调用实际的响应体的contentType */
        @Override
        public MediaType contentType() {
            return responseBody.contentType();
        }

        /** 重写调用实际的响应体的contentLength */
        @Override
        public long contentLength() {
            return responseBody.contentLength();
        }

        /** 重写进行包装source */
        @Override
        public BufferedSource source(){
            // Wrapped once and then reused, so every caller shares one stream and one running
            // total.
            if (bufferedSource == null) {
                //包装
                bufferedSource = Okio.buffer(wrapSource(responseBody.source()));
            }
            return bufferedSource;
        }

        /** 读取，回调进度接口  */
        private Source wrapSource(Source source) {
            return new ForwardingSource(source) {
                //当前读取字节数
                long totalBytesRead = 0L;

                // The end of the stream gives -1, which adds nothing to the total and sets done.
                // Example: reads of 8192 and 100 bytes, then -1, report totals of 8192, 8292 and
                // 8292, with done only on the last.
                @Override public long read(@NonNull Buffer sink, long byteCount) throws IOException {
                    //读取字节
                    long bytesRead = super.read(sink, byteCount);
                    //增加当前读取的字节数，如果读取完成了bytesRead会返回-1
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    //回调，如果contentLength()不知道长度，会返回-1
                    if (listener != null){
                        // The length is asked for on each read, and it is -1 when unknown. The
                        // download interceptor drops such calls.
                        listener.onProgress(totalBytesRead, responseBody.contentLength(), bytesRead == -1);
                    }
                    return bytesRead;
                }
            };
        }
    }
}
