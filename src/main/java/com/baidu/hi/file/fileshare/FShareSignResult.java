/*
 * Turns the server's per-part signatures from a JSON array into a list of part number and
 * signature.
 */
package com.baidu.hi.file.fileshare;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's signature for one part.
 */
public class FShareSignResult {
    public int partNum;
    public String sign;

    /**
     * A null array gives null and an empty array an empty list. Entries that are not objects are
     * skipped, a missing pn becomes 0 and a missing sign becomes null.
     */
    public static List<FShareSignResult> parseList(JSONArray array) {
        if (array == null) {
            return null;
        }
        List<FShareSignResult> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null) {
                FShareSignResult r = new FShareSignResult();
                r.partNum = o.optInt("pn");
                r.sign = o.optString("sign", null);
                list.add(r);
            }
        }
        return list;
    }
}
