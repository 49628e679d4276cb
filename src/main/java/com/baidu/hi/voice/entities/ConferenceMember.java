package com.baidu.hi.voice.entities;

import android.support.annotation.IntDef;
import android.text.TextUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * One party of a VoIP call or conference, as the multimedia protocol lists it (imid, lid, name,
 * state, status, mute, phone) plus the contact details and the local UI state kept on it.
 * A member without imid is a plain phone number.
 */
public class ConferenceMember {
    /** 0 speaking, 1 muted by self, 2 muted by the host, 100 unmuted by the host */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({0, 1, 2, 100})
    public @interface MuteType {
    }

    public long imid;
    public String lid;
    public String nickname;
    public String showName;
    public String baiduId;
    public long corpId;
    public String email;
    public String mobile;
    public String tel;
    public String alternatePhone;
    /** the number the user picked when the call goes to the phone bound to the account */
    public String originalPhone;
    public String avatar;
    /** -1 VoIP only, otherwise the kind of phone the member is reached at */
    public int phoneType = -1;
    public String phoneNumber;
    public String version;
    public String plat;
    public String scene;
    public String role;
    public String inviteRole;
    public int localState;
    public boolean speaking;

    private int state;
    private int status;
    /** the result code of the member's last invite or action */
    private int code;
    private int mute;
    private int canForwardPstn;
    private int rejectReason;
    private int cancelReason;
    private int hangupReason;
    private int leaveReason;
    private int mediaState;
    private int presenceType;
    private int micState;
    private boolean micDisabled;
    private boolean accepted;
    private boolean self;
    private String chineseTip;
    private String englishTip;
    private String roomIdXp;
    private ConferenceMember linkedMember;
    private boolean localEnabled = true;
    private boolean localSelected;
    private long localTimestamp;

    public ConferenceMember() {
    }

    public static boolean isMuted(@MuteType int mute) {
        return mute == 1 || mute == 2;
    }

    public long getUid() {
        return imid;
    }

    /** the account the call is placed to: the imid, or the number of a phone member */
    public String getAccount() {
        return isPhoneMember() ? phoneNumber : String.valueOf(imid);
    }

    public boolean isPhoneMember() {
        return imid == 0;
    }

    public String getShowName() {
        return showName;
    }

    public void setDisplayName(String displayName) {
        this.showName = displayName;
    }

    public String getDisplayName() {
        if (!TextUtils.isEmpty(showName)) {
            return showName;
        }
        if (!TextUtils.isEmpty(nickname)) {
            return nickname;
        }
        return isPhoneMember() ? phoneNumber : String.valueOf(imid);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    /** whether this member placed the call */
    public boolean isCaller() {
        return "caller".equals(role);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @MuteType
    public int getMute() {
        return mute;
    }

    public boolean isMuted() {
        return isMuted(mute);
    }

    public void setMute(@MuteType int mute) {
        this.mute = mute;
    }

    public void setCanForwardPstn(int canForwardPstn) {
        this.canForwardPstn = canForwardPstn;
    }

    public int getRejectReason() {
        return rejectReason;
    }

    public void setRejectReason(int rejectReason) {
        this.rejectReason = rejectReason;
    }

    public void setCancelReason(int cancelReason) {
        this.cancelReason = cancelReason;
    }

    public void setHangupReason(int hangupReason) {
        this.hangupReason = hangupReason;
    }

    public int getLeaveReason() {
        return leaveReason;
    }

    public int getMediaState() {
        return mediaState;
    }

    public int getPresenceType() {
        return presenceType;
    }

    public int getMicState() {
        return micState;
    }

    public boolean isMicDisabled() {
        return micDisabled;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    /** back to the state of a freshly invited member */
    public void resetState() {
        state = 0;
        status = 0;
        rejectReason = 0;
        cancelReason = 0;
        hangupReason = 0;
        leaveReason = 0;
        mediaState = 0;
    }

    public boolean isSelf() {
        return self;
    }

    public String getChineseTip() {
        return chineseTip;
    }

    public String getEnglishTip() {
        return englishTip;
    }

    public String getRoomIdXp() {
        return roomIdXp;
    }

    public void setRoomIdXp(String roomIdXp) {
        this.roomIdXp = roomIdXp;
    }

    public ConferenceMember getLinkedMember() {
        return linkedMember;
    }

    public boolean isLocalEnabled() {
        return localEnabled;
    }

    public void setLocalEnabled(boolean localEnabled) {
        this.localEnabled = localEnabled;
    }

    public boolean isLocalSelected() {
        return localSelected;
    }

    public void setLocalSelected(boolean localSelected) {
        this.localSelected = localSelected;
    }

    public long getLocalTimestamp() {
        return localTimestamp;
    }

    public void setLocalTimestamp(long localTimestamp) {
        this.localTimestamp = localTimestamp;
    }

    public boolean isVisible() {
        return localEnabled;
    }

    @Override
    public String toString() {
        return "ConferenceMember{imid=" + imid + ", lid=" + lid + ", state=" + state + ", status=" + status
                + ", mute=" + mute + ", phoneType=" + phoneType + ", plat=" + plat + "}";
    }
}
