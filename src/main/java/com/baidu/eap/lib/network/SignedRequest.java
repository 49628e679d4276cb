package com.baidu.eap.lib.network;

/**
 * Marks a request whose form gets a "sig" parameter (see SignatureManager).
 */
public interface SignedRequest {
}
