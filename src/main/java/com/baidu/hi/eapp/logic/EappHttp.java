/*
 * Sends GET and JSON POST requests to paths under Constant.EAPP_HOST through one shared
 * OkHttpClient, queued without blocking the caller. Each answer body is parsed as JSON, and only
 * an answer whose "code" is 200 passes on its "data" member. A network failure, a body that is not
 * JSON or any other code passes null. Every outcome goes through deliver, which hands it to the
 * main handler.
 */
package com.baidu.hi.eapp.logic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.HiApplication;
import com.baidu.hi.common.Constant;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** GET and POST (JSON) requests to the app centre host (Constant.EAPP_HOST); answers come on the main thread. */
public final class EappHttp {

    public interface Result {
        /** data is the "data" member of an answer with code 200, null on any failure. */
        void onResult(Object data);
    }

    private static final OkHttpClient CLIENT = new OkHttpClient();

    private EappHttp() {
    }

    public static void get(String path, Result result) {
        send(new Request.Builder().url(Constant.EAPP_HOST + path).build(), result);
    }

    public static void post(String path, JSONObject body, Result result) {
        send(new Request.Builder().url(Constant.EAPP_HOST + path)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toJSONString()))
                .build(), result);
    }

    private static void send(Request request, final Result result) {
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(result, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Object data = null;
                try {
                    // A body that is not JSON throws a RuntimeException, caught below so data
                    // stays null; a body without "code" reads as 0, so {"data":{}} also gives
                    // null.
                    JSONObject body = JSON.parseObject(response.body().string());
                    if (body != null && body.getIntValue("code") == 200) {
                        data = body.get("data");
                    }
                } catch (RuntimeException e) {
                    data = null;
                } finally {
                    // Closing in finally releases the response even when reading or parsing fails.
                    response.close();
                }
                deliver(result, data);
            }
        });
    }

    private static void deliver(final Result result, final Object data) {
        // Posting to the main handler lets callers touch views in onResult.
        HiApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                result.onResult(data);
            }
        });
    }
}
