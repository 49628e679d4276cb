package com.baidu.hi.cloud.transfer.param;

/**
 * What a cloud-drive download signature is asked for: the file id, and whether the caller looks at
 * pause and cancel again once the answer is in.
 */
public class CloudSignParam {
    public final String fid;
    public final boolean needCheckState = true;

    public CloudSignParam(String fid) {
        this.fid = fid;
    }

    @Override
    public String toString() {
        return "CloudSignParam{fid=" + fid + "}";
    }
}
