/*
 * Sends API requests as HTTP POSTs and turns successful replies into typed response objects.
 * execute resolves a relative request URI against the configured base URL and gathers extra
 * headers. It then either posts the request's own content with its content type, or posts the
 * URI's query string as a form body, signed through SignatureManager when the request asks for it.
 * doPost sets timeouts, language, user agent and caller headers, may gzip the body, and returns
 * the status code with the body text, mapping exceptions to negative codes. A 200 reply's JSON is
 * handed to the response class's JSONObject constructor; any other code ends in an AuthException.
 */
package com.baidu.eap.lib.network;

import android.net.Uri;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.Pair;

import com.baidu.eap.lib.AppInfo;
import com.baidu.eap.lib.AuthException;
import com.baidu.eap.lib.util.AuthLogger;
import com.baidu.eap.lib.util.UrlQuery;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

/**
 * 封装登录相关的网络请求
 */
public class NetworkService {
    /**
     * Supplies the base URL, timeout, locale and Context that every request reads.
     */
    private final AppInfo config;
    private SignatureManager signer;

    public NetworkService(@NonNull AppInfo config, SignatureManager signer) {
        this.config = config;
        this.signer = signer;
    }

    private String getBaseUrl() {
        return config.baseUrl;
    }

    /**
     * The request's type picks the send path on each attempt. With maxRetries at 1 the loop runs
     * once, so a non-200 result sleeps 500 ms and then throws an AuthException carrying that code,
     * for example 404, or -2 after a socket timeout.
     */
    public <T extends ApiResponse> T execute(ApiRequest request) throws AuthException {
        int res = 0;
        int maxRetries = 1;
        Uri uri = resolveUri(request);
        Log.d("NetworkService", "execute :: 1. getAbsoluteUri: " + uri);
        Map<String, List<String>> headers = new HashMap<>();
        if (request instanceof HeaderRequest) {
            ((HeaderRequest)request).addHeaders(headers);
        }
        for(int i = 0; i < maxRetries; i++){
            Pair<Integer, String> responsePair;
            if (request instanceof IRequestWithContent) {
                IRequestWithContent iRequestWithContent = (IRequestWithContent) request;
                String body = iRequestWithContent.getContentString();
                // Written after addHeaders, so it replaces any Content-Type the request itself
                // supplied.
                headers.put("Content-Type", Collections.singletonList(iRequestWithContent.getContentType()));
                responsePair = sendWithContent(uri, headers, body);
            } else {
                boolean withSig = request instanceof SignedRequest;
                responsePair = sendForm(uri, headers, withSig);
            }
            res = responsePair.first;
            AuthLogger.debug("NetworkServiceexecute :: 3. get response code = " + responsePair.first);
            AuthLogger.debug("NetworkServiceexecute :: 3. get response string = " + responsePair.second);
            if (responsePair.first == HttpURLConnection.HTTP_OK) {
                try {
                    // The response class needs a public constructor taking a JSONObject. A missing
                    // constructor, a body that is not valid JSON, or an exception inside the
                    // constructor all become AuthException code -5 with the original as cause. The
                    // cast to T is unchecked, so a type mismatch only shows up at the caller.
                    return (T) request.responseClass().getConstructor(JSONObject.class).newInstance(new JSONObject(responsePair.second));
                } catch (Exception e) {
                    AuthException ex = new AuthException(config.getContext(), -5);
                    ex.initCause(e);
                    throw ex;
                }
            }else{
                SystemClock.sleep(500);
            }
        }

        throw new AuthException(config.getContext(), res);
    }

    private Pair<Integer, String> sendWithContent(@NonNull Uri uri, @Nullable Map<String, List<String>> headers, @Nullable String content) {
        return doPost(headers, uri.toString(), content);
    }

    /**
     * Posts the URI's encoded query as the body to the URI with its query removed. When signing,
     * the query is parsed into a parameter map and signed, and sig is appended as the last
     * parameter. For example, "/login?b=2&a=1" posts "b=2&a=1&sig=" plus the hash to "/login". A
     * null signature leaves the query unsigned, and a URI with no query gives a null body, which
     * doPost does not write.
     */
    private Pair<Integer, String> sendForm(@NonNull Uri uri, @Nullable Map<String, List<String>> headers, boolean encryptionData) {
        String uriStr = stripQuery(uri);
        String queryString = uri.getEncodedQuery();
        if (encryptionData){
            Map<String, List<String>> postParams = UrlQuery.parseQuery(queryString);
            String sig = signer.buildSignature(postParams);
            if (null != sig) {
                queryString = uri.buildUpon().appendQueryParameter("sig", sig).build().getEncodedQuery();
            }
        }


        if (headers==null) {
            headers = new HashMap<>();
        }
        // Overrides any Content-Type the caller put in the map, since this path always sends a
        // form body.
        headers.put("Content-Type", Collections.singletonList("application/x-www-form-urlencoded"));
        AuthLogger.debug("NetworkServiceexecute :: 2. send request after encode:" + uriStr + queryString);
        return doPost(headers, uriStr, queryString);
    }

    /**
     * Never throws. Exceptions map to -4 for an unknown host, -2 for a socket timeout, -1 for
     * other IO errors and -5 for anything else, each with a null body, and the connection is
     * disconnected on every path.
     */
    private Pair<Integer, String> doPost(@Nullable Map<String, List<String>> headers, String uri, String content) {

        HttpURLConnection httpConn = null;
        String responseMsg = null;
        int responseCode = 0;
        try {
            //开始建立连接
            httpConn = ConnectionFactory.getInstance().openConnection2(uri);
            //设置相关Header
            httpConn.setDoInput(true);
            httpConn.setRequestMethod("POST");

            // A non-zero configured timeout replaces both factory defaults (10 s connect, 15 s
            // read); zero keeps them.
            int timeout = config.getTimeout();
            if (timeout != 0) {
                httpConn.setConnectTimeout(timeout);
                httpConn.setReadTimeout(timeout);
            }
            httpConn.setRequestProperty("Accept-Language", config.locale.getLanguage());
            String originUserAgent = System.getProperty("http.agent");
            originUserAgent = (originUserAgent == null ? "" : originUserAgent) + " ";
            // MessageFormat puts argument {1} first, so a system agent A gives "A EAP-SDK/1.0"; an
            // unset http.agent gives " EAP-SDK/1.0" with a leading space.
            String userAgent = MessageFormat.format("{1}EAP-SDK/{0}", "1.0", originUserAgent);
            httpConn.setRequestProperty("User-Agent", userAgent);
            httpConn.setRequestProperty("X-Requested-With", config.getContext().getPackageName());
            // set headers
            if (null != headers) {
                // Caller headers are applied last, so they override the defaults above.
                // setRequestProperty replaces rather than adds, so for a key with several values
                // only the last one is sent.
                Iterator<String> keys = headers.keySet().iterator();
                while (keys.hasNext()) {
                    String key = keys.next();
                    List<String> values = headers.get(key);
                    Iterator<String> valueses = values.iterator();
                    while (valueses.hasNext()) {
                        String value = valueses.next();
                        httpConn.setRequestProperty(key, value);
                    }
                }
            }

            if (null != content) {
                httpConn.setDoOutput(true);
                // getBytes uses the platform default charset.
                byte[] data = content.getBytes();
                // Compression happens only when a caller header set Content-Encoding to gzip. The
                // gzipped bytes are sent only if they are smaller; otherwise the original bytes go
                // out and the header becomes identity, so the server does not try to decompress
                // plain bytes.
                if ("gzip".equals(httpConn.getRequestProperty("Content-Encoding"))) {
                    byte[] gzipped = gzip(data);
                    if (gzipped.length < data.length) {
                        data = gzipped;
                    } else {
                        AuthLogger.warn("gzip refused, due to larger content it brought");
                        httpConn.setRequestProperty("Content-Encoding", "identity");
                    }
                }
                OutputStream os = new BufferedOutputStream(httpConn.getOutputStream());
                os.write(data);
                os.flush();
                os.close();
            }
            responseCode = httpConn.getResponseCode();
            Log.d("NetworkService", "responseCode = " + responseCode);
            if (responseCode != 0) {
                StringBuilder sb = new StringBuilder();
                // Codes of 400 and above are read from the error stream, which can be null; an
                // empty byte stream is then read instead, so the body comes back empty rather than
                // null.
                InputStream stream = responseCode >= HttpURLConnection.HTTP_BAD_REQUEST ? httpConn.getErrorStream() : httpConn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream != null ? stream : new ByteArrayInputStream(new byte[0])), 8192);

                String line;

                // Lines are rejoined with "\n", so a non-empty body always ends in a newline and
                // "\r\n" endings become "\n".
                while ((line = reader.readLine()) != null)

                    sb.append(line).append("\n");

                reader.close();

                responseMsg = sb.toString();
            }
            return new Pair<>(responseCode, responseMsg);
        }catch (UnknownHostException e) {
            e.printStackTrace();
            responseCode = -4;
            return new Pair<>(responseCode, responseMsg);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            responseCode = -2;
            return new Pair<>(responseCode, responseMsg);
        } catch (IOException e) {
            e.printStackTrace();
            responseCode = -1;
            return new Pair<>(responseCode, responseMsg);
        } catch (Exception e) {
            e.printStackTrace();
            responseCode = -5;
            return new Pair<>(responseCode, responseMsg);
        } finally {
            if(httpConn != null) {
                httpConn.disconnect();
            }
        }
    }

    /**
     * Absolute URIs pass through unchanged. For a relative one, exactly one slash joins base and
     * path: a base ending in "api" plus "/login" becomes "api/login". Only one leading slash is
     * dropped, so "//x" keeps one.
     */
    private Uri resolveUri(ApiRequest request) {
        Uri uri = request.uri();
        if (uri.isRelative()) {
            String baseUrl = getBaseUrl();
            if(!baseUrl.endsWith("/")){
                baseUrl += "/";
            }
            String uriStr = uri.toString();
            if (uriStr.startsWith("/")) {
                uriStr = uriStr.substring(1);
            }
            uri = Uri.parse(baseUrl + uriStr);
        }
        return uri;
    }

    /**
     * Copies the input through a 1 KB buffer into a GZIP stream. compact keeps any bytes write
     * left over. Closing the output channel finishes the GZIP stream and writes its trailer, so
     * toByteArray must come after out.close().
     */
    private byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream destination = new ByteArrayOutputStream(
                data.length);
        WritableByteChannel out = Channels
                .newChannel(new GZIPOutputStream(destination));
        ReadableByteChannel in = Channels.newChannel(new ByteArrayInputStream(
                data));
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        while (in.read(buffer) > 0) {
            buffer.flip();
            out.write(buffer);
            buffer.compact();
        }
        in.close();
        out.close();
        return destination.toByteArray();
    }

    /**
     * Returns everything before the first "?". With no "?", or one at index 0, the whole string
     * comes back.
     */
    private String stripQuery(Uri uri) {
        String ret = uri.toString();
        int pos = ret.indexOf("?");
        if (pos > 0 && pos < ret.length()) {
            return ret.substring(0, pos);
        } else {
            return ret;
        }
    }
}
