/*
 * Holds the captcha image URL and its vcodeKey as returned by AuthApi.fetchCaptchaInfo; the fields
 * are public and also reachable through plain getters and setters.
 */
package com.baidu.eap.lib.models;

public class CaptchaInfo {
    public   String imageUrl;
    public   String vcodeKey;

    public CaptchaInfo() {}

    public CaptchaInfo(String imageUrl, String vcodeKey) {
        this.imageUrl = imageUrl;
        this.vcodeKey = vcodeKey;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getVcodeKey() {
        return vcodeKey;
    }

    public void setVcodeKey(String vcodeKey) {
        this.vcodeKey = vcodeKey;
    }
}
