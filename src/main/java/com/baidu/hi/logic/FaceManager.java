package com.baidu.hi.logic;

import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.eapp.event.CallJsFunctionEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * Face verification for web apps: the id of the face service (the "face_service_id" setting) and
 * the state of the face picture's upload, which goes to the page's LISTENER_UPLOAD_STATUS
 * function.
 */
public final class FaceManager {

    private static final FaceManager INSTANCE = new FaceManager();

    public interface FaceDetectListener {
        void onSuccess(long faceServiceId);

        void onFailure(String reason);
    }

    private FaceManager() {
    }

    public static FaceManager getInstance() {
        return INSTANCE;
    }

    public void fetchFaceServiceId(FaceDetectListener listener) {
        long id = PreferenceUtil.getLong("face_service_id", 0L);
        if (id > 0) {
            listener.onSuccess(id);
        } else {
            listener.onFailure("face service unavailable");
        }
    }

    /** code: 2 uploaded (fid, taskId set), negative failed; progress in percent. */
    public void onUploadResult(String callbackSuffix, String fid, long taskId, int code, int progress) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", callbackSuffix);
        map.put("fid", fid);
        map.put("taskID", String.valueOf(taskId));
        map.put("code", code);
        map.put("progress", progress);
        CallJsFunctionEvent.callFunction("LISTENER_UPLOAD_STATUS", map);
    }

    public void onUploadProgress(String callbackSuffix, int percent) {
        onUploadResult(callbackSuffix, "", 0, 1, percent);
    }
}
