package com.baidu.hi.voice.entities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.baidu.speech.spil.sdk.comm.PhoneConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * A conference as the server lists it (query_confsta, the user's conference list): topic id, cid,
 * sid, type, state and members.
 */
public class Conference {
    /** topic (group) id; the peer's imid for a double call */
    public long id;
    public long cid;
    /** the conference key, "sid" on the wire */
    public String confKey;
    public CallSession.ConfType confType;
    public int confState;
    public int status;
    public int upgrade;
    public ConferenceMember ownMember;
    /** the other party of a double conference */
    public ConferenceMember peer;
    /** the name shown for the conference: the peer's, or the topic's */
    public String displayName;
    public final List<ConferenceMember> members = new ArrayList<>();

    /**
     * The audio codec offered when creating or joining: wide band on Wi-Fi, narrow band on a mobile
     * network or without one.
     */
    public static int getPayloadCodec(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI) {
            return PhoneConstants.AudioPayloadType.AUDIO_CODEC_OPUS_16KHZ;
        }
        return PhoneConstants.AudioPayloadType.AUDIO_CODEC_OPUS_8KHZ;
    }

    public long getId() {
        return id;
    }

    public long getCid() {
        return cid;
    }

    public String getSid() {
        return confKey;
    }

    public List<ConferenceMember> getMembers() {
        return members;
    }

    /** imids of the members reached by account */
    public List<Long> getImids() {
        List<Long> imids = new ArrayList<>();
        for (ConferenceMember member : members) {
            if (!member.isPhoneMember()) {
                imids.add(member.imid);
            }
        }
        return imids;
    }

    /** numbers of the members reached by phone */
    public List<String> getPhones() {
        List<String> phones = new ArrayList<>();
        for (ConferenceMember member : members) {
            if (member.isPhoneMember()) {
                phones.add(member.phoneNumber);
            }
        }
        return phones;
    }
}
