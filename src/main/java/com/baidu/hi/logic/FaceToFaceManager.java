package com.baidu.hi.logic;

import android.os.Bundle;

import com.baidu.hi.bean.command.BaseCommand3;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.net.CommandListener;
import com.baidu.hi.net.NetworkManager;
import com.baidu.hi.utils.UIEvent;

import java.util.Arrays;
import java.util.List;

/**
 * The first step of a face-to-face group: a 4-digit code from the server (hchat:f2f_get_code,
 * UI event 262168 with the code) and entering a code (hchat:f2f_join), which puts the user in the
 * code's waiting group (UI event 16390 with "code" and "tmpGroupId"). Failures: 16416 too many
 * codes, 16409 too often, 16417 no code; 16418 wrong code, 16391 too many groups, 16400 failed.
 */
public class FaceToFaceManager implements CommandListener {

    static final String GET_CODE = "hchat:f2f_get_code";
    static final String JOIN = "hchat:f2f_join";

    private static final FaceToFaceManager INSTANCE = new FaceToFaceManager();

    public static FaceToFaceManager getInstance() {
        return INSTANCE;
    }

    private FaceToFaceManager() {
    }

    public void requestActiveCode() {
        NetworkManager.getInstance().send(FaceToFaceLogic.command("f2f_get_code"), this);
    }

    /** Enters code: joins (or opens) the waiting group of everyone who entered it. */
    public void createGroup(String code) {
        BaseCommand3 command = FaceToFaceLogic.command("f2f_join");
        command.addParam("code", code);
        NetworkManager.getInstance().send(command, this);
    }

    @Override
    public List<String> getCommandNames() {
        return Arrays.asList(GET_CODE, JOIN);
    }

    @Override
    public void onResponse(BaseResponse response, BaseCommand3 command) {
        UIEvent event = UIEvent.getInstance();
        if (command != null && "f2f_get_code".equals(command.command)) {
            switch (response.code) {
                case 200:
                    event.sendObjectEvent(262168, response.getString("f2f_code"));
                    break;
                case 406:
                    event.sendEvent(16416);
                    break;
                case 429:
                    event.sendEvent(16409);
                    break;
                default:
                    event.sendEvent(16417);
                    break;
            }
        } else if (command != null) {
            switch (response.code) {
                case 200:
                    Bundle data = new Bundle();
                    data.putString("code", response.getString("f2f_code"));
                    data.putInt("tmpGroupId", response.getInt("tmp_gid"));
                    event.sendBundleEvent(16390, data);
                    break;
                case 404:
                    event.sendEvent(16418);
                    break;
                case 406:
                    event.sendEvent(16391);
                    break;
                default:
                    event.sendEvent(16400);
                    break;
            }
        }
    }

    @Override
    public void onTimeout(BaseCommand3 command) {
        UIEvent.getInstance().sendEvent("f2f_get_code".equals(command.command) ? 16417 : 16400);
    }
}
