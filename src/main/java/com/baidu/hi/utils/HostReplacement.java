/*
 * Keeps host-replacement rules taken from a JSON response and rewrites URLs with them.
 * parseHostResponse reads the "domains" entries into the exact (ori) and regex maps, removes keys
 * missing from the new response, clears the result cache and reads the "passport_entry" setting.
 * getUrl calls replaceHost, which checks the cache first, then the exact rules, then the regex
 * rules, and caches the outcome, storing an empty string when no rule applies. Both methods are
 * synchronized on the instance.
 */
package com.baidu.hi.utils;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 域名替换规则生成器
 */
public class HostReplacement {

    /**
     * Rule maps are keyed by "host" or "host:port". Ori keys match exactly, while regex keys must
     * match the whole key. replaceHost takes the same lock that parseHostResponse holds, so a
     * result from old rules is never cached after the rules change.
     */
    private Map<String, String> oriHostMap = new ConcurrentHashMap<>();
    /**
     * Each key is regex source that is compiled on every uncached lookup; each value is a
     * Matcher.replaceFirst template, so it may use group references such as $1.
     */
    private Map<String, String> regexHostMap = new ConcurrentHashMap<>();
    /**
     * Maps host[:port] to its replacement; an empty string records that no rule matched, so later
     * lookups skip the regex scan.
     */
    private Map<String, String> replacedHostCache = new ConcurrentHashMap<>();
    /**
     * Holds the last "passport_entry" setting; it keeps its previous value when a response lacks
     * that setting.
     */
    public String passportEntry;
    /**
     * True only when the last parsed response had a non-empty "domains" array.
     */
    public boolean hasReplacement = false; /* 是否需要域名替换,如不需要可优化性能 */

    private enum HostType {
        ORI("ori"),
        REGEX("regex");

        @NonNull
        private String value;

        HostType(@NonNull String value) {
            this.value = value;
        }

        @NonNull
        protected static HostType parse(@NonNull String value) {
            HostType[] hostTypes = values();
            for (HostType hostType : hostTypes) {
                if (hostType.value.equalsIgnoreCase(value)) {
                    return hostType;
                }
            }
            return ORI;
        }
    }

    /**
     * With no "domains" array, or an empty one, no keys are removed from the copies, so both maps
     * are emptied below.
     */
    public synchronized void parseHostResponse(String response) {
        LogUtil.w("HostReplacement", "Before ParseHostResponse: hasReplacement:" + hasReplacement +
                " regexHostMap.size:" + regexHostMap.size() + " oriHostMap.size:" + oriHostMap.size());
        JSONObject jObject = JSON.parseObject(response);
        JSONArray dataArray = null;
        if (jObject != null) {
            dataArray = jObject.getJSONArray("domains");
        }

        // The copies hold the old keys; each key found in the response is removed from its copy,
        // and whatever is left is deleted afterwards. Example: old ori {a, b} and new ori {b, c}
        // leave the copy as {a}, so the map ends as {b, c}.
        Map<String, String> regexHostMapCopy = new ConcurrentHashMap<>(regexHostMap);
        Map<String, String> oriHostMapCopy = new ConcurrentHashMap<>(oriHostMap);
        if (dataArray == null || dataArray.isEmpty()) {
            hasReplacement = false;
        } else {
            hasReplacement = true;
            for (int i = 0; i < dataArray.size(); i++) {
                JSONObject object = dataArray.getJSONObject(i);
                // When a key appears more than once, the later entry wins; a key that moves from
                // ori to regex stays in the ori copy, so it is removed from oriHostMap.
                String map = object.getString("ori_domain");
                String to = object.getString("endpoint");
                String pattern = object.getString("pattern");
                HostType hostType = HostType.parse(pattern);
                switch (hostType) {
                    case REGEX:
                        regexHostMap.put(map, to);
                        regexHostMapCopy.remove(map);
                        break;
                    case ORI:
                    default:
                        oriHostMap.put(map, to);
                        oriHostMapCopy.remove(map);
                        break;
                }
            }
        }
        if (!oriHostMapCopy.isEmpty()) {
            for (String key : oriHostMapCopy.keySet()) {
                oriHostMap.remove(key);
            }
        }

        if (!regexHostMapCopy.isEmpty()) {
            for (String key : regexHostMapCopy.keySet()) {
                regexHostMap.remove(key);
            }
        }

        // The cache is cleared only after both maps hold their final contents, so no cached entry
        // reflects the old rules.
        replacedHostCache.clear();
        LogUtil.w("HostReplacement", "After ParseHostResponse: hasReplacement:" + hasReplacement +
                " regexHostMap.size:" + regexHostMap.size() + " oriHostMap.size:" + oriHostMap.size());
        //添加 settings 的默认域名
        if (jObject != null) {
            dataArray = jObject.getJSONArray("settings");
            if (dataArray != null) {
                for (int i = 0; i < dataArray.size(); i++) {
                    JSONObject object = dataArray.getJSONObject(i);
                    String id = object.getString("id");
                    String value = object.getString("value");
                    // Only the "passport_entry" id is recognized, and other ids are ignored.
                    switch (id) {
                        case "passport_entry":
                            passportEntry = value;
                            break;
                    }
                }
            }
        }
    }

    @NonNull
    public String getUrl(@NonNull String url) {
        String replacedUrl = replaceHost(url);
        LogUtil.w("HostReplacement", "replacedUrl:" + replacedUrl + " url:" + url);
        return replacedUrl;
    }

    /**
     * Puts the replacement in place of host[:port]; a replacement that starts with "http" brings
     * its own scheme, so it takes the URL's scheme's place too.
     */
    private static String swapHost(String raw, Uri uri, String sUrl, String replacement) {
        return raw.replace(replacement.startsWith("http") ?
                ((uri.getScheme() != null ? uri.getScheme() + "://" : "") + sUrl) :
                sUrl, replacement);
    }

    @NonNull
    private synchronized String replaceHost(@NonNull String raw) {
        Uri uri = Uri.parse(raw);

        String host = uri.getHost();
        if (host != null) {
            // Builds the lookup key in the same form as the rule keys, for example "host" or
            // "host:8080" when an explicit port is present.
            String sUrl = host + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
            String replaceHostCache = replacedHostCache.get(sUrl);
            //防止频繁替换，加入缓存
            if (replaceHostCache != null) {
                // An empty cached entry means an earlier lookup found no rule, so the URL is
                // returned unchanged.
                if (replaceHostCache.length() != 0) {
                    raw = swapHost(raw, uri, sUrl, replaceHostCache);
                }
            } else {
                String replacedHost = oriHostMap.get(sUrl);
                // An exact rule with an empty value counts as no rule, so the lookup falls through
                // to the regex rules.
                if (!TextUtils.isEmpty(replacedHost)) {
                    replacedHostCache.put(sUrl, replacedHost);
                    raw = swapHost(raw, uri, sUrl, replacedHost);
                } else if (!regexHostMap.isEmpty()) {
                    // ConcurrentHashMap has no fixed iteration order, so when several patterns
                    // match, which one wins is not defined; the first match found returns at once.
                    for (Map.Entry<String, String> entry : regexHostMap.entrySet()) {
                        Pattern pattern = Pattern.compile(entry.getKey());
                        Matcher m = pattern.matcher(sUrl);
                        if (m.matches()) {
                            // matches() needs the whole key to match, so replaceFirst replaces all
                            // of it. Example: pattern "(\\w+)\\.old:80" with value "$1.new" turns
                            // "api.old:80" into "api.new".
                            replacedHost = m.replaceFirst(entry.getValue());
                            replacedHostCache.put(sUrl, replacedHost);
                            raw = swapHost(raw, uri, sUrl, replacedHost);
                            return raw;
                        }
                    }
                    replacedHostCache.put(sUrl, "");
                } else {
                    replacedHostCache.put(sUrl, "");
                }
            }
        }
        return raw;
    }
}
