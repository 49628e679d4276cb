package com.baidu.hi.stubs.files;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.stubs.Query;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in on 127.0.0.1 for the file-share service (Constant.FSHARE_BASE_URL, base + "/fshare")
 * and the object storage behind it (Constant.BOS_URL, base + "/bos") that the app's file, video,
 * voice, cloud-drive and web-app picture transfers use. The service takes the JSON the loaders
 * POST to /{user|group|topic|cloud|webapp}/{get|set}/... and answers {"code":0, ...} with the
 * keys the responses read (fid, url, sign, uploadId, fu, signs [{pn, sign}], taskId); code 1 is a
 * fast upload (a stored file of the same md5 and size), 3 an unknown file (the web-app sign says
 * 200 / 304 instead, with the full upload URL). Each upload gets an
 * object path ("url") and a signature the storage asks for in the Authorization header: PUT
 * (or, for a link handed to a browser, in the "authorization" query parameter) stores the object (or, with
 * ?partNumber=&amp;uploadId=, one part; the parts are joined when the
 * upload is reported complete) and answers its md5 as ETag; GET (with a Range, 206) returns the
 * stored bytes. Everything stays in memory, so a download returns what was uploaded.
 *
 * <pre>
 * FilesServer files = new FilesServer(sharedServer);             // the server hi.server.base names
 * ... files.content(fid) ...
 * </pre>
 */
public class FilesServer {
    private static final String FSHARE = "/fshare/";
    private static final String BOS = "/bos/";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    /** One file of the service. */
    public static final class StoredFile {
        public final String fid;
        public final String name;
        public final long size;
        public final String md5;
        final String path;
        final String uploadId;
        final Map<Integer, byte[]> parts = new TreeMap<>();
        /** The stored bytes once the upload is complete, else null. */
        public byte[] content;
        byte[] pending;
        /** Who it was shared with (receiver ids). */
        public final Map<String, Long> shares = new LinkedHashMap<>();

        StoredFile(String fid, String name, long size, String md5) {
            this.fid = fid;
            this.name = name;
            this.size = size;
            this.md5 = md5;
            this.path = "/hi-files/" + fid;
            this.uploadId = UUID.randomUUID().toString().replace("-", "");
        }
    }

    private final HttpServer server;
    private final Map<String, StoredFile> files = new LinkedHashMap<>();
    private final Map<String, StoredFile> byPath = new HashMap<>();
    /** Signatures handed out, to the file they open. */
    private final Map<String, StoredFile> signs = new HashMap<>();
    private long nextId = 1;
    /** Service paths ("/user/get/upmulti") whose next call is answered with a code instead. */
    private final Map<String, Integer> failures = new HashMap<>();
    /** Milliseconds the storage waits before each answer (a slow line), 0 by default. */
    private volatile int storageDelay;

    /** Serves /fshare/ and /bos/ on a server shared with the other stand-ins of the same base URL. */
    public FilesServer(HttpServer server) {
        this.server = server;
        server.createContext(FSHARE, this::handleService);
        server.createContext(BOS, this::handleStorage);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The stored bytes of a file, null while it is not completely uploaded. */
    public synchronized byte[] content(String fid) {
        StoredFile file = files.get(fid);
        return file == null ? null : file.content;
    }

    /** Puts a complete file in store (as if someone had sent it) and returns its fid. */
    public synchronized String addFile(String name, byte[] content) {
        StoredFile file = newFile(name, content.length, md5(content));
        file.content = content;
        return file.fid;
    }

    /** The next call of this service path ("/user/get/upmulti") is answered {"code": code}. */
    public synchronized void failNext(String path, int code) {
        failures.put(path, code);
    }

    /** Makes every storage answer wait this long (0: none); tests put it back. */
    public void setStorageDelay(int millis) {
        storageDelay = millis;
    }

    public synchronized Map<String, StoredFile> files() {
        return new LinkedHashMap<>(files);
    }

    // ---- the file-share service

    private void handleService(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(FSHARE.length() - 1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject in = body.startsWith("{") ? JSON.parseObject(body) : new JSONObject();
        JSONObject answer;
        synchronized (this) {
            Integer failure = failures.remove(path);
            answer = failure != null ? code(failure) : answer(path, in);
        }
        byte[] bytes = (answer == null ? "{}" : answer.toJSONString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** path: /{scope}/{get|set}/{action}. */
    private JSONObject answer(String path, JSONObject in) {
        String[] parts = path.split("/");
        if (parts.length < 4) {
            return null;
        }
        String scope = parts[1];
        String action = parts[2] + "/" + parts[3];
        switch (action) {
            case "get/upload":
                return uploadSign(scope, in);
            case "set/upload":
            case "set/bind":
                return uploaded(in.getString("fid"));
            case "get/upmulti":
                return "getsign".equals(in.getString("op")) ? partSigns(in) : initMultipart(in);
            case "set/upnotify":
                return completeMultipart(in);
            case "get/download":
                return downloadSign(in.getString("fid"));
            case "set/share":
                return share(in);
            default:
                return null;
        }
    }

    private JSONObject uploadSign(String scope, JSONObject in) {
        String md5 = in.getString("md5");
        long size = in.getLongValue("fs");
        if ("user".equals(scope) && md5 != null) {
            for (StoredFile file : files.values()) {
                if (file.content != null && file.size == size && md5.equalsIgnoreCase(md5(file.content))) {
                    return code(1).fluentPut("fid", file.fid);
                }
            }
        }
        if ("webapp".equals(scope)) {
            return webAppSign(in, md5, size);
        }
        StoredFile file = newFile(in.getString("fn"), size, md5);
        return code(0).fluentPut("fid", file.fid).fluentPut("url", file.path)
                .fluentPut("sign", sign(file)).fluentPut("fu", 0);
    }

    /** A web app's picture: code 304 with the fid when stored already, else 200 and the full upload URL. */
    private JSONObject webAppSign(JSONObject in, String md5, long size) {
        for (StoredFile file : files.values()) {
            if (file.content != null && file.size == size && md5 != null && md5.equalsIgnoreCase(md5(file.content))) {
                return code(304).fluentPut("fid", file.fid).fluentPut("taskId", nextId++);
            }
        }
        StoredFile file = newFile(in.getString("fn"), size, md5);
        return code(200).fluentPut("fid", file.fid).fluentPut("url", getBaseUrl() + BOS.substring(0, BOS.length() - 1) + file.path)
                .fluentPut("sign", sign(file)).fluentPut("taskId", nextId++);
    }

    private JSONObject uploaded(String fid) {
        StoredFile file = files.get(fid);
        if (file == null || (file.pending == null && file.content == null)) {
            return code(3);
        }
        if (file.pending != null) {
            file.content = file.pending;
        }
        return code(0).fluentPut("fid", fid);
    }

    private JSONObject initMultipart(JSONObject in) {
        StoredFile file = newFile(in.getString("fn"), in.getLongValue("fs"), in.getString("md5"));
        return code(0).fluentPut("fid", file.fid).fluentPut("uploadId", file.uploadId).fluentPut("url", file.path)
                .fluentPut("fu", 0);
    }

    private JSONObject partSigns(JSONObject in) {
        StoredFile file = files.get(in.getString("fid"));
        if (file == null || !file.uploadId.equals(in.getString("uploadId"))) {
            return code(3);
        }
        JSONArray signList = new JSONArray();
        JSONArray wanted = in.getJSONArray("parts");
        for (int i = 0; wanted != null && i < wanted.size(); i++) {
            signList.add(new JSONObject().fluentPut("pn", wanted.getJSONObject(i).getIntValue("pn")).fluentPut("sign", sign(file)));
        }
        return code(0).fluentPut("signs", signList).fluentPut("url", file.path);
    }

    /** Joins the named parts in order; every part must be stored under the eTag given. */
    private JSONObject completeMultipart(JSONObject in) {
        StoredFile file = files.get(in.getString("fid"));
        JSONArray named = in.getJSONArray("parts");
        if (file == null || named == null || !file.uploadId.equals(in.getString("uploadId"))) {
            return code(3);
        }
        TreeMap<Integer, byte[]> chosen = new TreeMap<>();
        for (int i = 0; i < named.size(); i++) {
            JSONObject part = named.getJSONObject(i);
            byte[] data = file.parts.get(part.getIntValue("partNumber"));
            if (data == null || !md5(data).equalsIgnoreCase(unquote(part.getString("eTag")))) {
                return code(3);
            }
            chosen.put(part.getIntValue("partNumber"), data);
        }
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (byte[] data : chosen.values()) {
            joined.write(data, 0, data.length);
        }
        file.content = joined.toByteArray();
        file.parts.clear();
        return code(0).fluentPut("fid", file.fid);
    }

    private JSONObject downloadSign(String fid) {
        StoredFile file = files.get(fid);
        if (file == null || file.content == null) {
            return code(3);
        }
        return code(0).fluentPut("sign", sign(file)).fluentPut("url", file.path);
    }

    private JSONObject share(JSONObject in) {
        StoredFile file = files.get(in.getString("fid"));
        if (file == null || file.content == null) {
            return code(3);
        }
        file.shares.put(String.valueOf(in.getLongValue("receiver")), System.currentTimeMillis() + in.getLongValue("expire") * 1000);
        return code(0).fluentPut("fid", file.fid);
    }

    private StoredFile newFile(String name, long size, String md5) {
        StoredFile file = new StoredFile("f" + nextId++, name, size, md5);
        files.put(file.fid, file);
        byPath.put(file.path, file);
        return file;
    }

    private String sign(StoredFile file) {
        String sign = "hi-bos-" + UUID.randomUUID();
        signs.put(sign, file);
        return sign;
    }

    private static JSONObject code(int code) {
        return new JSONObject().fluentPut("code", code);
    }

    // ---- the object storage

    private void handleStorage(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(BOS.length() - 1);
        Map<String, String> query = Query.parse(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String method = exchange.getRequestMethod();
        if (storageDelay > 0) {
            try {
                Thread.sleep(storageDelay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        byte[] answer = new byte[0];
        int status;
        synchronized (this) {
            StoredFile file = byPath.get(path);
            if (file == null) {
                status = 404;
            } else if (signs.get(exchange.getRequestHeaders().getFirst("Authorization")) != file
                    && signs.get(query.get("authorization")) != file) {
                status = 403;
            } else if ("PUT".equals(method)) {
                String part = query.get("partNumber");
                if (part == null) {
                    file.pending = body;
                } else if (file.uploadId.equals(query.get("uploadId"))) {
                    file.parts.put(Integer.parseInt(part), body);
                } else {
                    file = null;
                }
                status = file == null ? 404 : 200;
                if (file != null) {
                    exchange.getResponseHeaders().set("ETag", md5(body));
                }
            } else if ("GET".equals(method) && file.content != null) {
                byte[] content = file.content;
                Matcher range = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
                if (range.matches()) {
                    int from = (int) Math.min(Long.parseLong(range.group(1)), content.length);
                    int to = range.group(2).isEmpty() ? content.length - 1
                            : (int) Math.min(Long.parseLong(range.group(2)), content.length - 1);
                    answer = Arrays.copyOfRange(content, from, Math.max(from, to + 1));
                    exchange.getResponseHeaders().set("Content-Range",
                            "bytes " + from + "-" + (from + answer.length - 1) + "/" + content.length);
                    status = 206;
                } else {
                    answer = content;
                    status = 200;
                }
            } else {
                status = 404;
            }
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static String unquote(String etag) {
        return etag == null ? "" : etag.replace("\"", "");
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
