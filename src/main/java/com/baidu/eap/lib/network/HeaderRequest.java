package com.baidu.eap.lib.network;

import java.util.List;
import java.util.Map;

/**
 * A request that adds HTTP headers of its own.
 */
public interface HeaderRequest {
    void addHeaders(Map<String, List<String>> headers);
}
