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

    /**
     * Reads one status notification out of a generic response.
     */
    public MultimediaStatusNotify(BaseResponse response) {
        super(response);

        code = response.getCode();
        from = response.getLongValue("from");
        cid= response.getLongValue("cid");
        // status is read directly.
        status = response.getIntValue("status");
        // The optional fields are read with -1 as the fallback, so -1 marks a value that was not
        // supplied.
        codecType = response.optInt("codec_type", -1);
        netStatus = response.optInt("net_status", -1);
        lostRate = response.optInt("lost_rate", -1);
        ability = response.optInt("ability", -1);

    }

    @Override
    public String toString() {
        // ability is not included in this text.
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
