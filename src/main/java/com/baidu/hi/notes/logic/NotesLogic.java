package com.baidu.hi.notes.logic;

import android.app.Activity;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.bean.command.BaseCommand3;
import com.baidu.hi.entity.Photo;
import com.baidu.hi.net.NetworkManager;

/**
 * The user's notes: kept on this device (a JSON list in the "notes" preferences), and after each
 * login the server is asked for the notes changed on other devices.
 */
public class NotesLogic {

    private static final NotesLogic instance = new NotesLogic();

    public static NotesLogic getInstance() {
        return instance;
    }

    /** A new note made of the photos (their paths); the screen that asked closes. */
    public void addPhotos(Activity activity, Photo[] photos) {
        JSONArray paths = new JSONArray();
        for (Photo photo : photos) {
            paths.add(photo.path);
        }
        JSONObject note = new JSONObject();
        note.put("time", System.currentTimeMillis());
        note.put("photos", paths);
        SharedPreferences prefs = activity.getSharedPreferences("notes", 0);
        JSONArray notes = JSON.parseArray(prefs.getString("notes", "[]"));
        notes.add(note);
        prefs.edit().putString("notes", notes.toJSONString()).apply();
        activity.finish();
    }

    public void sync() {
        NetworkManager.getInstance().send(new BaseCommand3("notes", "sync", "1.0") {
            @Override
            protected String buildBody() {
                return null;
            }
        });
    }
}
