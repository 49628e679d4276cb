package com.baidu.hi.bean.response;

/**
 * The dynamic config (JSON body) of get_config, config_notify and config_push; code 210 means
 * the client's version is the latest and there is no body.
 */
public class ConfigResponse extends BaseResponse {

    public final String configJson;

    public ConfigResponse(BaseResponse response) {
        super(response);
        configJson = response.getXml();
    }
}
