/*
 * Computes a request signature as the lowercase hex MD5 of a canonical string. Entries are sorted
 * by key and each key's values are sorted, blank values are dropped, and every pair is written as
 * key=value&, with sign_key= and the configured sign key appended last. Sorting compares the UTF-8
 * URL-encoded forms of the strings, with null first, but the string itself uses the raw keys and
 * values.
 */
package com.baidu.eap.lib.network;

import android.util.Log;

import com.baidu.eap.lib.AppInfo;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class SignatureManager {
    final AppInfo config;
    static Pattern SIG_PATTERN = Pattern.compile("(&?)sig=(\\w+)(&?)");

    public SignatureManager(AppInfo config) {
        this.config = config;
    }

    /**
     * build signature for given map.
     * @param encodedMap decoded query parameters to sign
     */
    public String buildSignature(Map<String, List<String>> encodedMap) {
        // A null map still yields a signature, taken over the sign_key part alone.
        if (null == encodedMap){
            encodedMap = Collections.emptyMap();
        }
        List<Map.Entry<String, List<String>>> entries = new ArrayList<>(encodedMap.entrySet());
        Collections.sort(entries, entryKeyComparator);
        StringBuilder sb = new StringBuilder();
        for (int i = 0, size = entries.size(); i < size; ++i) {
            Map.Entry<String, List<String>> entry = entries.get(i);
            String key = entry.getKey();

            // Values are copied so that sorting does not reorder the caller's lists; a null value
            // list counts as empty.
            List<String> list = new LinkedList<>();
            if (null != entry.getValue()) {
                list.addAll(entry.getValue());
            }
            if (!list.isEmpty()) {
                Collections.sort(list, paramNameComparator);
                for (String value : list) {
                    // For example, {b:["2"], a:["1"," "]} gives "a=1&b=2&sign_key=" followed by
                    // the key: the blank value is skipped, and a key whose values are all blank
                    // vanishes.
                    if (isNotBlank(value)) {
                        sb.append(key).append('=').append(value).append('&');
                    }
                }
            }
        }
        String signKey = config.getSignKey();
        sb.append("sign_key=").append(signKey);
        // the sign key itself is masked in the log
        Log.d("SignatureManager", "need encryption queryString [" + sb.substring(0, sb.lastIndexOf("sign_key=")) + "sign_key=***]");
        String sign = md5(sb.toString());
        return sign;
    }

    private boolean isNotBlank(String value) {
        if (value == null) {
            value = "";
        }
        return !"".equals(value.trim());
    }


    private final static Comparator<String> paramNameComparator = new Comparator<String>() {
        @Override
        public int compare(String o1, String o2) {
            return compareEncoded(o1, o2);
        }
    };
    private final static Comparator<Map.Entry<String, List<String>>> entryKeyComparator = new Comparator<Map.Entry<String, List<String>>>() {

        @Override
        public int compare(Map.Entry<String, List<String>> o1,
                           Map.Entry<String, List<String>> o2) {
            return compareEncoded(o1.getKey(), o2.getKey());
        }
    };

    /**
     * Each digest byte becomes two lowercase hex digits: negative bytes are shifted by 256 into 0
     * to 255, and values below 16 get a leading zero, so byte -1 gives "ff" and 10 gives "0a".
     * getBytes uses the platform default charset. If hashing fails, the error is logged and an
     * empty string is returned.
     */
    String md5(String string){
        String md5 = "";
        try{
            //Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(string.getBytes());
            byte messageDigest[] = digest.digest();

            //Create Hex String
            StringBuffer hexString = new StringBuffer("");
            for (int i=0; i<messageDigest.length; i++) {
                int val = messageDigest[i];
                if (val< 0){
                    val = val + 256;
                }
                if (val < 16){
                    hexString.append("0" );
                }
                hexString.append(Integer.toHexString(val));
            }
            md5 = hexString.toString();
        }catch (Exception e){
            Log.e("SignatureManager", "encryption queryString failed", e);
        }
        return md5;
    }

    /**
     * Nulls sort before any string. Otherwise both strings are URL-encoded as UTF-8 and compared
     * by char, so a space (encoded "+") sorts before "-", and "ä" (encoded "%C3%A4") sorts before
     * "a". If encoding throws, that raw string is compared instead.
     */
    static int compareEncoded(String str1, String str2){
        int res = 0;
        if (str1 == null && str2 == null) {
            res = 0;
        } else if (str1 == null) {
            res = -1;
        } else if (str2 == null) {
            res = 1;
        } else {
            try {
                str1 = URLEncoder.encode(str1, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                str2 = URLEncoder.encode(str2, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            res = str1.compareTo(str2);
        }
        return res;
    }
}
