/*
 * Turns an encoded query into a map that keeps insertion order and maps each decoded name to the
 * list of its decoded values; in "a=1&b=x%20y&a=2", for example, a gives ["1", "2"] and b gives
 * ["x y"]. A null or empty query gives an empty map.
 */
package com.baidu.eap.lib.util;

import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Splits an encoded query ("a=1&b=x%20y&a=2") into its decoded names and values, in order.
 */
public class UrlQuery {

    public static Map<String, List<String>> parseQuery(String encodedQuery) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        if (encodedQuery == null || encodedQuery.isEmpty()) {
            return result;
        }
        for (String pair : encodedQuery.split("&")) {
            // Empty pieces, as in "a=1&&b=2" or a trailing "&", are skipped.
            if (pair.isEmpty()) {
                continue;
            }
            // Only the first '=' splits, so "k=a=b" gives k with the value "a=b", and a bare "k"
            // gives an empty value.
            int eq = pair.indexOf('=');
            String name = Uri.decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : Uri.decode(pair.substring(eq + 1));
            List<String> values = result.get(name);
            if (values == null) {
                values = new ArrayList<>();
                result.put(name, values);
            }
            values.add(value);
        }
        return result;
    }
}
