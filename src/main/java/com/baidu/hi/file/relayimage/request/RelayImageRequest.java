/*
 * A relay image request has a name used in logs and a load() that starts it.
 */
package com.baidu.hi.file.relayimage.request;

public interface RelayImageRequest {

    String getRequestName();

    void load();
}
