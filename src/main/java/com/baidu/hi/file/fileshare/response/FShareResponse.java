package com.baidu.hi.file.fileshare.response;

import com.baidu.hi.file.fileshare.FShareRespCode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An answer of the file-share service: a JSON object whose "code" is an FShareRespCode; the
 * subclasses read their other keys in parse. A null body leaves respCode UNKNOWN.
 */
public class FShareResponse {
    public FShareRespCode respCode = FShareRespCode.UNKNOWN;

    public FShareResponse(String body) {
        if (body == null) {
            return;
        }
        try {
            JSONObject o = new JSONObject(body);
            respCode = FShareRespCode.parse(o.optInt("code", FShareRespCode.UNKNOWN.getCode()));
            parse(o);
        } catch (JSONException e) {
            respCode = FShareRespCode.ERROR;
        }
    }

    protected void parse(JSONObject o) throws JSONException {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{respCode=" + respCode + "}";
    }
}
