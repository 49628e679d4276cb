/*
 * Parses a status notification from a generic response into immutable public fields: sender, cid
 * and status, plus the optional ability, codec type, network status and loss rate. The optional
 * fields fall back to -1 when absent, while from, cid and status are read without a default.
 */
package com.baidu.hi.voice.callprotocol;

import com.baidu.hi.bean.response.BaseResponse;

public class MultimediaStatusNotify extends BaseResponse {
    public final int status;
    public final int ability;

    public final long from;
    public final long cid;


    public final int lostRate;
    public final int codecType;
    public final int netStatus;

    public MultimediaStatusNotify(BaseResponse response) {
        super(response);

        // Copies the result code into the inherited code field after the superclass constructor
        // has run.
        code = response.getCode();
        from = response.getLong("from");
        cid= response.getLong("cid");
        status = response.getInt("status");
        codecType = response.getInt("codec_type", -1);
        netStatus = response.getInt("net_status", -1);
        lostRate = response.getInt("lost_rate", -1);
        ability = response.getInt("ability", -1);

    }

    @Override
    public String toString() {
        // The ability field is not included in this string.
        return "MultimediaStatusNotify{"
                + "from=" + from
                + ", cid=" + cid
                + ", status=" + status
                + ", codecType=" + codecType
                + ", netStatus=" + netStatus
                + ", lostRate=" + lostRate
                + "}";
    }
}
