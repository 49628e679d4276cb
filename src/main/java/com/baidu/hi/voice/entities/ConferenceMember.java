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
    /** whether the member is in the talk; cleared when the member leaves */
    public boolean joined;
    private int clientType;
    private int deviceType;
    private int callType;
    private int subType;
    private long taskId;
    private int statusCode;
    private boolean doubleCalling;
    private boolean quit;
    private boolean kicked;
    private boolean timeout;
    private boolean blocked;
    private boolean transferred;
    private boolean ringReceived;
    private int ringStatus;
    private String sourceId;
    private String sourceName;
    private int closeCode;
    private int retryCount;
    private String title;
    private String description;
    private long updateTime;
    private long inviteTime;
    private boolean desktopOnline;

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
        // a number called through the phone gateway has an id of its own besides its number
        return isPhoneMember() || !TextUtils.isEmpty(phoneNumber) ? phoneNumber : String.valueOf(imid);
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

    /** the numeric role of the member on the wire (1 invitee, 4 host ...); 0 when none or not numeric */
    public int getRole() {
        try {
            return role == null ? 0 : Integer.parseInt(role);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** the member has a client of the app (it reports a platform), rather than only a phone */
    public boolean isHiClient() {
        return !TextUtils.isEmpty(plat);
    }

    /** joined the talk (a joined member is given status 4) */
    public boolean isInCall() {
        return status == 4;
    }

    public boolean isPresenceKnown() {
        return presenceType != 0;
    }

    /** the member whose contact card is to be fetched: none for a plain phone number */
    public ConferenceMember resolveContact() {
        return isPhoneMember() ? null : this;
    }

    /** whether the call to this member may go on to the member's phone */
    public int getTelFlag() {
        return canForwardPstn;
    }

    public int getClientType() {
        return clientType;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public int getCallType() {
        return callType;
    }

    public int getSubType() {
        return subType;
    }

    public long getTaskId() {
        return taskId;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** the status of the member's calling receipt (101: none came in time) */
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isDoubleCalling() {
        return doubleCalling;
    }

    public boolean isQuit() {
        return quit;
    }

    public boolean isKicked() {
        return kicked;
    }

    public boolean isTimeout() {
        return timeout;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public boolean isTransferred() {
        return transferred;
    }

    public boolean isRingReceived() {
        return ringReceived;
    }

    public void setRingReceived(boolean ringReceived) {
        this.ringReceived = ringReceived;
    }

    public void setRingStatus(int ringStatus) {
        this.ringStatus = ringStatus;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public void setCloseCode(int closeCode) {
        this.closeCode = closeCode;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setInviteTime(long inviteTime) {
        this.inviteTime = inviteTime;
    }

    public void setDesktopOnline(boolean desktopOnline) {
        this.desktopOnline = desktopOnline;
    }

    @Override
    public String toString() {
        return "ConferenceMember{imid=" + imid + ", lid=" + lid + ", state=" + state + ", status=" + status
                + ", mute=" + mute + ", phoneType=" + phoneType + ", plat=" + plat + "}";
    }
}
