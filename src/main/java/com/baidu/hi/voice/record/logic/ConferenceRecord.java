package com.baidu.hi.voice.record.logic;

import com.baidu.hi.voice.record.list.Member;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One call of the call history, a row of the voip_record table. The member strings (sorted imids,
 * phones, meeting rooms) group the calls made with the same people; members holds every member,
 * the user first.
 */
public class ConferenceRecord {

    public static final int STATUS_CALLING = 0;
    public static final int STATUS_ENDED = 1;
    public static final int STATUS_CREATE_FAILED = 2;
    public static final int STATUS_CANCELED = 3;
    public static final int STATUS_REJECTED = 4;
    public static final int STATUS_ALL_REJECTED = 5;
    public static final int STATUS_SELF_REJECTED = 6;
    public static final int STATUS_PEER_REJECTED = 7;

    public long id;
    public long cid;
    /** The group or topic a multi-party call was held in; 0 for a two-party call. */
    public long chatId;
    public boolean multi;
    public boolean outgoing;
    public long beginTime;
    /** When the user joined the talk; 0 when the call never connected. */
    public long joinTime;
    /** When the user left; 0 when not known. */
    public long stopTime;
    public long endTime;
    public int status;
    /** Why the user was put out of the call (4: removed by the host); 0 for none. */
    public int cancelCause;
    public String imids = "";
    public String phones = "";
    public String roomIds = "";
    public List<Member> members = new ArrayList<>();

    public long getBeginTime() {
        return beginTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getImidMemberString() {
        return imids;
    }

    public String getPhoneMemberString() {
        return phones;
    }

    public String getRoomIdString() {
        return roomIds;
    }

    String encodeMembers() {
        JSONArray array = new JSONArray();
        try {
            for (Member member : members) {
                array.put(new JSONObject().put("imid", member.getImid()).put("avatar", member.getAvatarUrl())
                        .put("name", member.getName()).put("info", member.getOtherInfo()).put("type", member.getType()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return array.toString();
    }

    static List<Member> decodeMembers(String json) {
        List<Member> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json == null ? "[]" : json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                int type = o.optInt("type");
                list.add(type == 0
                        ? new Member(o.optLong("imid"), o.optString("avatar", null), o.optString("name", null),
                        o.optString("info", null))
                        : new Member(o.optString("name", null), o.optString("info", null), type));
            }
        } catch (JSONException e) {
            list.clear();
        }
        return list;
    }
}
