package com.baidu.hi.task.models;

import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.cache.ContactCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A to-do task as a chat message carries it; the message body is the task's JSON. localId is its
 * row in the local task table, taskId its id on the task service (0 until uploaded).
 */
public class OATask {

    public long localId = -1;
    public long taskId;
    public String title;
    public String description;
    public long startTime;
    public long endTime;
    public long updateTime;
    /** The chat (user or group) the task was sent in. */
    public long targetId;
    public long creatorId;
    public String digest;
    public String fileName;
    public List<ContactsSelectSort> participants = new ArrayList<>();

    /** The task of a message body; an empty task when the body holds none. */
    public static OATask parse(String body) {
        OATask task = null;
        if (!TextUtils.isEmpty(body)) {
            try {
                task = fromJson(new JSONObject(body));
            } catch (JSONException e) {
                task = null;
            }
        }
        return task != null ? task : new OATask();
    }

    /** The task of a task-service JSON object, or null. */
    public static OATask fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        OATask task = new OATask();
        task.localId = json.optLong("local_id", -1);
        task.taskId = json.optLong("task_id");
        task.title = json.optString("title", null);
        task.description = json.optString("description", null);
        task.startTime = json.optLong("start_time");
        task.endTime = json.optLong("end_time");
        task.updateTime = json.optLong("update_time");
        task.targetId = json.optLong("target_id");
        task.creatorId = json.optLong("creator_id");
        task.digest = json.optString("digest", null);
        task.fileName = json.optString("file_name", null);
        JSONArray list = json.optJSONArray("participants");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject one = list.optJSONObject(i);
            if (one != null) {
                ContactsSelectSort sort = new ContactsSelectSort();
                sort.setFriendId(one.optLong("uid"));
                sort.setDisplayName(one.optString("name"));
                task.participants.add(sort);
            }
        }
        return task;
    }

    public String toXml() {
        JSONObject json = new JSONObject();
        try {
            json.put("local_id", localId).put("task_id", taskId).put("title", title)
                    .put("description", description).put("start_time", startTime).put("end_time", endTime)
                    .put("update_time", updateTime).put("target_id", targetId).put("creator_id", creatorId)
                    .put("digest", digest).put("file_name", fileName);
            JSONArray list = new JSONArray();
            for (ContactsSelectSort sort : participants) {
                list.put(new JSONObject().put("uid", sort.getFriendId()).put("name", sort.getDisplayName()));
            }
            json.put("participants", list);
        } catch (JSONException e) {
            // Only non-finite numbers fail here; the task holds none.
        }
        return json.toString();
    }

    /** The label put before the title in conversation lists. */
    public String getTypeLabel() {
        return HiApplication.context.getString(R.string.conv_todo);
    }

    /** The shown name of the task's creator. */
    public static String getCreatorName(long creatorId) {
        if (creatorId == AccountManager.getInstance().getCurrentImid()) {
            return AccountManager.getInstance().getCurrentDisplayName();
        }
        Contact2 contact = ContactCache.getInstance().getContact(creatorId);
        return contact != null ? contact.getDisplayName() : String.valueOf(creatorId);
    }

    /** The editor's name as put before a task notice. */
    public static String getEditorDisplayName(String name) {
        return TextUtils.isEmpty(name) ? "" : name;
    }

    @Override
    public String toString() {
        return "OATask{localId=" + localId + ", taskId=" + taskId + ", title=" + title + "}";
    }
}
