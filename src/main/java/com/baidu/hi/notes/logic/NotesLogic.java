/*
 * Adds text, chat messages and images to the user's notes on the notes service. Each add builds
 * one HTTP request and posts it on a TaskExecutor thread. Every attempt ends in a toast. A request
 * that fails is kept in unsent until sync() posts it again. Notes are viewed and created in the
 * web page opened by createNote.
 */
package com.baidu.hi.notes.logic;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.R;
import com.baidu.hi.common.Constant;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.Photo;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.webapp.core.webview.views.HiAppActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The user's notes, kept by the notes service (Constant.SERVER_URL + "/notes"): text, chat
 * messages and images are added to it; the notes themselves are a web page. What could not be
 * sent waits for the next sync.
 */
public final class NotesLogic {

    private static final String NOTES_URL = Constant.SERVER_URL + "/notes";
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    private static final NotesLogic INSTANCE = new NotesLogic();

    private final OkHttpClient client = new OkHttpClient();
    /**
     * Requests whose last post failed, kept whole with their bodies. Worker threads add to this
     * list and sync() drains it, so all access goes through its own lock.
     */
    private final List<Request> unsent = new ArrayList<>();

    private NotesLogic() {
    }

    public static NotesLogic getInstance() {
        return INSTANCE;
    }

    /** Opens a new note in the notes page. */
    public void createNote(Context context) {
        HiAppActivity.launchHiAppActivity(context, NOTES_URL + "/new", context.getString(R.string.notes), 0, true);
    }

    public void addText(String text) {
        JSONObject note = new JSONObject();
        note.put("type", "text");
        note.put("content", text);
        add(note);
    }

    public void addMessages(Context context, List<ChatInformation> messages) {
        JSONArray items = new JSONArray();
        for (ChatInformation message : messages) {
            JSONObject item = new JSONObject();
            item.put("msg_key", message.getMsgKey());
            item.put("display", message.getDisplayMsg());
            item.put("body", message.getMsgBody());
            items.add(item);
        }
        JSONObject note = new JSONObject();
        note.put("type", "messages");
        note.put("items", items);
        add(note);
    }

    /**
     * Each photo becomes one "image" part. The file is read only when the request is written, so a
     * request kept for retry needs its file to still exist then. An empty array leaves the
     * multipart body with no parts, and OkHttp refuses to build that.
     */
    public void addPhotos(Context context, Photo[] photos) {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Photo photo : photos) {
            File file = new File(photo.path);
            body.addFormDataPart("image", file.getName(), RequestBody.create(MediaType.parse("image/*"), file));
        }
        send(new Request.Builder().url(NOTES_URL + "/add_images").post(body.build()).build());
    }

    /** After a sync of the account: what could not be added before is sent again. */
    public void sync() {
        // The copy is taken and the list cleared under the lock, and the posting happens outside
        // it. A request that fails again is then added back for the next sync rather than looping
        // within this one.
        List<Request> retry;
        synchronized (unsent) {
            retry = new ArrayList<>(unsent);
            unsent.clear();
        }
        for (Request request : retry) {
            send(request);
        }
    }

    private void add(JSONObject note) {
        send(new Request.Builder().url(NOTES_URL + "/add")
                .post(RequestBody.create(JSON_TYPE, note.toJSONString())).build());
    }

    private void send(final Request request) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                boolean ok;
                // Closing the response releases the connection. Any non-2xx status or thrown
                // exception counts as a failure.
                try (Response response = client.newCall(request).execute()) {
                    ok = response.isSuccessful();
                } catch (Exception e) {
                    ok = false;
                }
                if (!ok) {
                    synchronized (unsent) {
                        unsent.add(request);
                    }
                }
                // A toast appears after every attempt, including retries made by sync().
                ToastUtil.showToast(ok ? R.string.add_notes : R.string.alert_network_error);
            }
        });
    }
}
