package com.baidu.hi.stubs.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The file-share / object-storage stand-in by itself, driven the way the app's loaders drive it:
 * what is uploaded (whole or in parts) comes back on download, by range too.
 */
public class FilesServerTest {
    private final FilesServer files = start();

    private static FilesServer start() {
        try {
            return new FilesServer(0).start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @After
    public void stop() {
        files.close();
    }

    private JSONObject post(String path, String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(files.getBaseUrl() + "/fshare" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private HttpURLConnection storage(String method, String path, String sign, byte[] body, String range) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(files.getBaseUrl() + "/bos" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", sign);
        if (range != null) {
            c.setRequestProperty("Range", range);
        }
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        return c;
    }

    @Test
    public void oneShotUploadComesBackByRange() throws Exception {
        JSONObject sign = post("/user/get/upload", "{\"fn\":\"a.amr\",\"fs\":5,\"md5\":\"\"}");
        assertEquals(0, sign.getIntValue("code"));
        HttpURLConnection put = storage("PUT", sign.getString("url"), sign.getString("sign"), "hello".getBytes(), null);
        assertEquals(200, put.getResponseCode());
        assertEquals(403, storage("GET", sign.getString("url"), "forged", null, null).getResponseCode());
        assertEquals(0, post("/user/set/upload", "{\"fid\":\"" + sign.getString("fid") + "\"}").getIntValue("code"));

        JSONObject download = post("/user/get/download", "{\"fid\":\"" + sign.getString("fid") + "\"}");
        HttpURLConnection get = storage("GET", download.getString("url"), download.getString("sign"), null, "bytes=1-3");
        assertEquals(206, get.getResponseCode());
        assertEquals("ell", new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // The same content again is a fast upload.
        assertEquals(1, post("/user/get/upload", "{\"fn\":\"b.amr\",\"fs\":5,\"md5\":\"5d41402abc4b2a76b9719d911017c592\"}")
                .getIntValue("code"));
    }

    @Test
    public void partsAreJoinedInOrder() throws Exception {
        JSONObject init = post("/group/get/upmulti", "{\"op\":\"init\",\"gid\":7,\"fn\":\"v.mp4\",\"fs\":6}");
        String ids = "\"fid\":\"" + init.getString("fid") + "\",\"uploadId\":\"" + init.getString("uploadId") + "\"";
        JSONObject signs = post("/group/get/upmulti", "{\"op\":\"getsign\"," + ids + ",\"parts\":[{\"pn\":1},{\"pn\":2}]}");
        String query = "?uploadId=" + init.getString("uploadId") + "&partNumber=";
        String second = storage("PUT", init.getString("url") + query + 2, signs.getJSONArray("signs").getJSONObject(1).getString("sign"),
                "def".getBytes(), null).getHeaderField("ETag");
        String first = storage("PUT", init.getString("url") + query + 1, signs.getJSONArray("signs").getJSONObject(0).getString("sign"),
                "abc".getBytes(), null).getHeaderField("ETag");
        JSONObject done = post("/group/set/upnotify", "{" + ids + ",\"parts\":[{\"partNumber\":1,\"eTag\":\"" + first
                + "\"},{\"partNumber\":2,\"eTag\":\"" + second + "\"}]}");
        assertEquals(0, done.getIntValue("code"));
        assertArrayEquals("abcdef".getBytes(), files.content(init.getString("fid")));
    }
}
