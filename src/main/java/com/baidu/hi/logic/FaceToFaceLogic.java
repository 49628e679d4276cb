/*
 * Sends the face-to-face hchat requests for a temporary group and turns their answers into UI
 * events. command builds a bodyless request carrying the current user's uid, and its overload adds
 * tmp_gid. queryTempGroupMembers and createOrJoinGroup pass this object as the listener, so their
 * answers reach onResponse, while exitTempGroup sends with no listener. onResponse tells the two
 * answers apart by method name: a members answer is parsed from XML into a bundle, and a create
 * answer asks GroupLogic for the group's info before it is reported.
 */
package com.baidu.hi.logic;

import android.os.Bundle;
import android.util.Xml;

import com.baidu.hi.bean.command.BaseCommand3;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.entity.F2FMembersEntity;
import com.baidu.hi.net.CommandListener;
import com.baidu.hi.net.NetworkManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.UIEvent;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The waiting group of a face-to-face code: who is in it (hchat:f2f_members, UI event 16392 with
 * "groupId", "type" and "members"; 16419 once it is gone), making the group of them or joining
 * the one made (hchat:f2f_create; 16401 with "group_id" and "chat_type", or 16402 too many
 * groups, 16403 group full, 16404 with the code), and leaving it (hchat:f2f_quit).
 */
public class FaceToFaceLogic implements CommandListener {

    /**
     * The full names are returned by getCommandNames, but onResponse compares the command field,
     * which holds only the method part.
     */
    private static final String MEMBERS = "hchat:f2f_members";
    private static final String CREATE = "hchat:f2f_create";

    private static final FaceToFaceLogic INSTANCE = new FaceToFaceLogic();

    public static FaceToFaceLogic getInstance() {
        return INSTANCE;
    }

    private FaceToFaceLogic() {
    }

    /** A bodyless hchat request of the face-to-face methods. */
    static BaseCommand3 command(String method) {
        // The body is null, so all data travels as parameters added with addParam.
        BaseCommand3 command = new BaseCommand3("hchat", method, "1.0") {
            @Override
            protected String buildBody() {
                return null;
            }
        };
        // Every request carries the current user's id.
        command.addParam("uid", String.valueOf(AccountManager.getInstance().getCurrentImid()));
        return command;
    }

    private static BaseCommand3 command(String method, int tempGroupId) {
        BaseCommand3 command = command(method);
        command.addParam("tmp_gid", String.valueOf(tempGroupId));
        return command;
    }

    public void queryTempGroupMembers(int tempGroupId) {
        NetworkManager.getInstance().send(command("f2f_members", tempGroupId), this);
    }

    /** type "hchat" makes (or joins) a group of everyone waiting. */
    public void createOrJoinGroup(int tempGroupId, String type) {
        BaseCommand3 command = command("f2f_create", tempGroupId);
        command.addParam("type", type);
        // Set to the current user's display name, or null with no user, before sending, so it is
        // there when the answer arrives.
        FaceToFaceGroupLogic.myName = AccountManager.getInstance().getCurrentUser() != null
                ? AccountManager.getInstance().getCurrentUser().getDisplayName() : null;
        NetworkManager.getInstance().send(command, this);
    }

    public void exitTempGroup(int tempGroupId) {
        // No listener is given, so no answer to the quit is handled here.
        NetworkManager.getInstance().send(command("f2f_quit", tempGroupId));
    }

    @Override
    public List<String> getCommandNames() {
        return Arrays.asList(MEMBERS, CREATE);
    }

    @Override
    public void onResponse(BaseResponse response, BaseCommand3 command) {
        // An answer with no command cannot be matched and is dropped.
        if (command == null) {
            return;
        }
        // Any answer that is not f2f_members is treated as an f2f_create answer.
        if ("f2f_members".equals(command.command)) {
            if (response.code == 200) {
                Bundle data = new Bundle();
                data.putLong("groupId", response.getLong("gid"));
                data.putString("type", response.getString("type"));
                data.putParcelableArrayList("members", parseMembers(response.getXml()));
                UIEvent.getInstance().sendBundleEvent(16392, data);
            } else if (response.code == 404) {
                UIEvent.getInstance().sendEvent(16419);
            }
        } else if (response.code == 200) {
            // The new group becomes known to the app (its name, the group list) as any group does.
            GroupLogic.getInstance().requestGroupInfo("FaceToFaceLogic::f2f_create", response.getLong("gid"));
            Bundle data = new Bundle();
            data.putLong("group_id", response.getLong("gid"));
            // chat_type defaults to 2 when the answer lacks it.
            data.putInt("chat_type", response.getInt("chat_type", 2));
            UIEvent.getInstance().sendBundleEvent(16401, data);
        } else if (response.code == 453) {
            UIEvent.getInstance().sendEvent(16402);
        } else if (response.code == 402) {
            UIEvent.getInstance().sendEvent(16403);
        } else {
            // Any other code goes out as the argument of 16404.
            UIEvent.getInstance().sendEventWithArg(16404, response.code);
        }
    }

    @Override
    public void onTimeout(BaseCommand3 command) {
        // Only create timeouts are reported, with argument 0; a timed-out members query is dropped
        // silently.
        if ("f2f_create".equals(command.command)) {
            UIEvent.getInstance().sendEventWithArg(16404, 0);
        }
    }

    /** &lt;member uid name avatar/&gt; rows. */
    private static ArrayList<F2FMembersEntity> parseMembers(String xml) {
        ArrayList<F2FMembersEntity> members = new ArrayList<>();
        if (xml == null) {
            return members;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            // Every start tag is visited, so member elements are taken at any depth.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "member".equals(parser.getName())) {
                    F2FMembersEntity member = new F2FMembersEntity();
                    // A missing or non-numeric uid throws; it is caught below and parsing stops
                    // there.
                    member.uid = Long.parseLong(parser.getAttributeValue(null, "uid"));
                    member.username = parser.getAttributeValue(null, "name");
                    member.avatarMd5 = parser.getAttributeValue(null, "avatar");
                    members.add(member);
                }
            }
        } catch (Exception e) {
            // After an error, the members parsed up to that point are still returned.
            LogUtil.e("FaceToFaceLogic", "members", e);
        }
        return members;
    }
}
