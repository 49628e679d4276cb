package com.baidu.eap.lib.network;

import android.net.Uri;

/**
 * One call of the auth API: where it posts to (relative URIs are resolved on the app's base URL,
 * the query becomes the form body) and which response class parses the JSON reply.
 */
public interface ApiRequest<T extends ApiResponse> {
    Uri uri();

    Class<T> responseClass();
}
