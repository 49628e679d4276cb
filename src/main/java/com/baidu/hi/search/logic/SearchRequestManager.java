/*
 * Sends search requests over one shared OkHttpClient and reports each outcome to a
 * SearchResponseCallback. request puts the parameters into a GET query string, and requestJson
 * posts them as a JSON body. Both go through send, which enqueues the call and sorts the reply
 * into a failure or a success. On success, onSuccess receives the data object as JSON text first,
 * and onDataResult then receives the same data mapped to SearchDataJsonEntity.
 */
package com.baidu.hi.search.logic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.common.Constant;
import com.baidu.hi.search.entity.json.SearchDataJsonEntity;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends search requests and hands the answers to a SearchResponseCallback on the HTTP thread. The
 * answer is {"errno": 0, "data": {...}}; the "query" string passed back is the request's "q".
 */
public final class SearchRequestManager {

    private static final SearchRequestManager INSTANCE = new SearchRequestManager();

    /**
     * One client serves every request, so all calls share its connection pool and dispatcher.
     */
    private final OkHttpClient client = new OkHttpClient();

    private SearchRequestManager() {
    }

    public static SearchRequestManager getInstance() {
        return INSTANCE;
    }

    public void requestWithDefaultUrl(Map<String, String> params, SearchResponseCallback callback) {
        request(Constant.SEARCH_URL, params, callback);
    }

    /** GET with the parameters in the query string. */
    public void request(String url, Map<String, String> params, SearchResponseCallback callback) {
        // HttpUrl.get throws IllegalArgumentException on a malformed URL before anything is
        // enqueued; addQueryParameter escapes each key and value, so keywords containing spaces or
        // & arrive intact.
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.addQueryParameter(param.getKey(), param.getValue());
        }
        // params.get("q") is null when no keyword was given, and the callbacks then receive null
        // as the query.
        send(new Request.Builder().url(builder.build()).build(), params.get("q"), callback);
    }

    /** POST of the parameters as a JSON body. */
    public void requestJson(String url, org.json.JSONObject params, SearchResponseCallback callback) {
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), params.toString());
        // The body is the compact JSON text of params; optString gives an empty string rather than
        // null when q is missing.
        send(new Request.Builder().url(url).post(body).build(), params.optString("q"), callback);
    }

    private void send(Request request, final String query, final SearchResponseCallback callback) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network failures such as timeouts are reported with status 0 and errno 0.
                callback.onFailure(0, 0);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text;
                try {
                    // The finally closes the response right after the body is read, on every path;
                    // the status check below uses only the code, which stays available after
                    // closing.
                    text = response.body().string();
                } catch (IOException e) {
                    callback.onFailure(0, 0);
                    return;
                } finally {
                    response.close();
                }
                // A non-2xx status is reported with the HTTP code as the status and 0 as the
                // errno.
                if (!response.isSuccessful()) {
                    callback.onFailure(response.code(), 0);
                    return;
                }
                JSONObject json;
                try {
                    // A body that is not a JSON object makes fastjson either throw or return null,
                    // and both cases are reported as status 444.
                    json = JSON.parseObject(text);
                } catch (RuntimeException e) {
                    json = null;
                }
                if (json == null) {
                    callback.onFailure(444, 0);
                } else if (json.getIntValue("errno") != 0) {
                    // A non-zero errno is passed as both the status and the errno, so {"errno": 5}
                    // gives onFailure(5, 5); a missing errno reads as 0 and takes the success
                    // path.
                    callback.onFailure(json.getIntValue("errno"), json.getIntValue("errno"));
                } else {
                    JSONObject data = json.getJSONObject("data");
                    // Without a data key, the whole answer text goes to onSuccess, and
                    // onDataResult gets an empty entity whose sections are null.
                    callback.onSuccess(query, data != null ? data.toJSONString() : text);
                    callback.onDataResult(query, data != null ? data.toJavaObject(SearchDataJsonEntity.class)
                            : new SearchDataJsonEntity());
                }
            }
        });
    }
}
