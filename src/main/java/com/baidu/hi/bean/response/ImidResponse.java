package com.baidu.hi.bean.response;

/**
 * The imid of a user looked up, from the imid header.
 */
public class ImidResponse extends BaseResponse {

    public final long imid;

    public ImidResponse(BaseResponse response) {
        super(response);
        imid = response.getLong("imid");
    }
}
