package com.baidu.hi.plugin;

import android.content.Context;

import com.baidu.searchbox.plugin.api.InvokeCallback;
import com.baidu.searchbox.plugin.api.InvokeListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's calls into its plugins. No plugin package is installed with this build: the beep
 * (push verification) plugin answers "not installed"; the phone number matching is done here.
 */
public final class HiPluginImpl {

    /** InvokeCallback codes. */
    public static final int STATUS_CODE_SUCCESS = 0;
    public static final int STATUS_CODE_NOT_INSTALL = -2;

    private static final Pattern PHONE = Pattern.compile("(?<!\\d)(?:\\+?86[- ]?)?(?:1\\d{10}|0\\d{2,3}-?\\d{7,8})(?!\\d)");
    private static final HiPluginImpl INSTANCE = new HiPluginImpl();

    private HiPluginImpl() {
    }

    public static HiPluginImpl getInstance() {
        return INSTANCE;
    }

    /** listener answers the plugin's questions to the app while it runs (none without the plugin). */
    public void beepPlugin(Context context, String method, String params, InvokeCallback callback,
                           InvokeListener listener) {
        callback.onResult(STATUS_CODE_NOT_INSTALL, null);
    }

    /**
     * Finds the phone numbers in the text: answers code 0 with a JSON array of
     * {url, index_start, index_end}, or "NULL" when there is none.
     */
    public void matchPhoneNumber(Context context, String text, InvokeCallback callback) {
        JSONArray links = new JSONArray();
        Matcher matcher = PHONE.matcher(text);
        try {
            while (matcher.find()) {
                links.put(new JSONObject().put("url", "tel:" + matcher.group().replaceAll("[- ]", ""))
                        .put("index_start", matcher.start()).put("index_end", matcher.end()));
            }
        } catch (JSONException e) {
            // put of strings and ints does not fail.
        }
        callback.onResult(STATUS_CODE_SUCCESS, links.length() == 0 ? "NULL" : links.toString());
    }
}
