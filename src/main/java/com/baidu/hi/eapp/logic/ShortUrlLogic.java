package com.baidu.hi.eapp.logic;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** Shortens a link (for QR codes) through the app centre host. */
public final class ShortUrlLogic {

    public interface ShortUrlCallback {
        /** url is the short link, or the link given when shortening failed. */
        void onResult(boolean success, String url);
    }

    private ShortUrlLogic() {
    }

    public static void getShortUrl(final String url, final ShortUrlCallback callback) {
        String encoded;
        try {
            encoded = URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            encoded = url;
        }
        EappHttp.get("shorturl?url=" + encoded, new EappHttp.Result() {
            @Override
            public void onResult(Object data) {
                String shortUrl = data instanceof JSONObject ? ((JSONObject) data).getString("short_url") : null;
                callback.onResult(shortUrl != null, shortUrl != null ? shortUrl : url);
            }
        });
    }
}
