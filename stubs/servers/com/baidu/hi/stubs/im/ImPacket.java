package com.baidu.hi.stubs.im;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One packet of the IM protocol as the app writes and reads it: the line
 * "module version kind seq" (kind R request, A answer, N notify), "key:value" header lines, a
 * blank line, then content-length bytes of body.
 */
public final class ImPacket {

    public final String module;
    public final String version;
    public final String kind;
    public final int seq;
    public final Map<String, String> headers = new LinkedHashMap<>();
    public String body = "";

    public ImPacket(String module, String version, String kind, int seq) {
        this.module = module;
        this.version = version;
        this.kind = kind;
        this.seq = seq;
    }

    public String method() {
        return headers.getOrDefault("method", "");
    }

    /** "module:method", the key the app dispatches by. */
    public String key() {
        return module + ":" + method();
    }

    public String get(String name) {
        return headers.get(name);
    }

    public long getLong(String name) {
        String v = headers.get(name);
        try {
            return v == null || v.isEmpty() ? 0 : Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public ImPacket put(String name, Object value) {
        headers.put(name, String.valueOf(value));
        return this;
    }

    public ImPacket body(String text) {
        body = text == null ? "" : text;
        return this;
    }

    public byte[] toBytes() {
        byte[] bodyBytes = body.getBytes(StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        sb.append(module).append(' ').append(version).append(' ').append(kind).append(' ').append(seq).append("\r\n");
        for (Map.Entry<String, String> e : headers.entrySet()) {
            if (!e.getKey().equals("content-length") && !e.getKey().equals("content-type")) {
                sb.append(e.getKey()).append(':').append(e.getValue()).append("\r\n");
            }
        }
        sb.append("content-type:text\r\n");
        sb.append("content-length:").append(bodyBytes.length).append("\r\n\r\n");
        byte[] head = sb.toString().getBytes(StandardCharsets.UTF_8);
        byte[] all = new byte[head.length + bodyBytes.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(bodyBytes, 0, all, head.length, bodyBytes.length);
        return all;
    }

    /** The whole packet in Base64, as nested in message lists. */
    public String toBase64() {
        return Base64.getEncoder().encodeToString(toBytes());
    }

    /** Reads one packet; null at the end of the stream. */
    public static ImPacket read(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        ImPacket p = null;
        int length = 0;
        int b;
        while (true) {
            b = in.read();
            if (b == -1) {
                return null;
            }
            if (b != '\n') {
                if (b != '\r') {
                    line.write(b);
                }
                continue;
            }
            String text = line.toString(StandardCharsets.UTF_8.name()).trim();
            line.reset();
            if (p == null) {
                if (text.isEmpty()) {
                    continue;
                }
                String[] first = text.split(" ");
                if (first.length < 4) {
                    throw new IOException("bad first line: " + text);
                }
                p = new ImPacket(first[0], first[1], first[2], Integer.parseInt(first[3]));
            } else if (text.isEmpty()) {
                break;
            } else {
                int colon = text.indexOf(':');
                if (colon > 0) {
                    String k = text.substring(0, colon).trim();
                    String v = text.substring(colon + 1).trim();
                    if (k.equalsIgnoreCase("content-length")) {
                        length = Integer.parseInt(v);
                    } else {
                        p.headers.put(k, v);
                    }
                }
            }
        }
        byte[] data = new byte[length];
        int read = 0;
        while (read < length) {
            int n = in.read(data, read, length - read);
            if (n < 0) {
                return null;
            }
            read += n;
        }
        p.body = new String(data, StandardCharsets.UTF_8);
        return p;
    }

    @Override
    public String toString() {
        return module + " " + version + " " + kind + " " + seq + " " + headers + (body.isEmpty() ? "" : " " + body);
    }
}
