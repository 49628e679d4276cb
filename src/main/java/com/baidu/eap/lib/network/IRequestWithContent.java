package com.baidu.eap.lib.network;

/**
 * A request that posts a body of its own instead of its URI's query as a form.
 */
public interface IRequestWithContent {
    String getContentString();

    String getContentType();
}
