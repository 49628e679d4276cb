/*
 * Holds the state of one voice or video call, keyed by a session index: its conference type,
 * direction, call state, members, capability bits and a CallReport. Some setters also update that
 * report. ConfType, CallState and CallDirection are fixed sets of constant objects that are
 * compared by reference. The main party is derived from the direction and the conference type,
 * using the primary, outgoing, remote and self members and the member list. getId, isCallerSide
 * and the member counts all build on that result. The member list is a copy-on-write list that
 * setMembers replaces whole, carrying each member's local fields over by imid.
 */
package com.baidu.hi.voice.entities;

import android.support.annotation.NonNull;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.utils.DebugSetConfig;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.voice.utils.MemberInfoProvider;
import com.baidu.hi.voice.utils.VoiceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CallSession {
    /**
     * Read once when the class loads, from the preference multi_conf_max_members, with 15 as the
     * fallback. The field is public and mutable, and showMaxMembersTips prints whatever value it
     * holds at that moment.
     */
    public static int maxConfMembers = PreferenceUtil.getInt("multi_conf_max_members", 15);
    /**
     * 获取挂断原因
     * @return 挂断原因
     */
    public int getHangupCause() {
        return hangupCause;
    }

    /**
     * 设置当前挂断原因。
     * @param hangupCause 原因
     */
    public void setHangupCause(int hangupCause) {
        this.hangupCause = hangupCause;
    }

    /**
     * ConfType定义
     */
    public static class ConfType {
        private final int intValue;
        private final String label;
        /**
         *
         * @param intValue 值
         * @param label 类型
         */
        private ConfType(final int intValue, final String label) {
            this.intValue = intValue;
            this.label = label;

            // Every instance adds itself to the registry so that fromValue can find it. Only the
            // three constants below call this private constructor, so the registry holds exactly
            // multi, doubleParty and doubleToMulti.
            registry.add(this);
        }

        /**
         * 获取intValue类型
         * @return int
         */
        public final int value() {
            return intValue;
        }

        /**
         * label类型转换为string
         * @return String
         */
        public String toString() {
            return label;
        }

        /**
         * This must stay declared above the constants. Static fields initialise in textual order,
         * so the registry has to exist before the constants' constructors add to it; otherwise
         * those calls would hit a null field.
         */
        private static final Vector<ConfType> registry = new Vector<>();

        /**
         * 根据值，获取不同的confType类型
         * @param value 对应的值
         * @return 不同的confType类型
         */
        public static ConfType fromValue(final int value) {
            // Linear search in creation order. For example, fromValue(2) returns doubleToMulti,
            // while any value outside 0 to 2 throws a RuntimeException instead of returning null.
            final int sz = registry.size();
            for (int i = 0; i < sz; i++) {
                final ConfType itr = registry.elementAt(i);
                if (itr.intValue == value) {
                    return itr;
                }
            }
            throw new RuntimeException("type not found [" + value + "]");
        }

        public static final ConfType multi = new ConfType(0, "Multi");
        public static final ConfType doubleParty = new ConfType(1, "Double");
        public static final ConfType doubleToMulti = new ConfType(2, "Double2Multi");
    }

    /**
     * 通话状态。
     */
    public static class CallState {
        private final int intValue;
        private final String label;

        /**
         * There is no registry or lookup here, so a state can only be obtained through these
         * constants and must be compared by reference.
         */
        private CallState(final int intValue, final String label) {
            this.intValue = intValue;
            this.label = label;
        }

        /**
         * 获取值。
         * @return int value
         */
        public final int value() {
            return intValue;
        }


        /**
         * 将label转化为String的形式。
         * @return String label
         */
        public String toString() {
            return label;
        }

        /**
         * 无效态
         */
        public static final CallState invalid = new CallState(0, "Invalid");
        /**
         * 空闲态
         */
        public static final CallState idel = new CallState(1, "Idel");
        /**
         * 连接态
         */
        public static final CallState connecting = new CallState(2, "Connecting");
        /**
         * 已连接态
         */
        public static final CallState connected = new CallState(3, "Connected");
        /**
         * 来电响铃态
         */
        public static final CallState incomingRinging = new CallState(4, "Incoming");
        /**
         * 加入态
         */
        public static final CallState joining = new CallState(5, "Joining");
        /**
         * 已加入的活跃态。
         */
        public static final CallState active = new CallState(6, "Active");
        /**
         * 已断开的状态。
         */
        public static final CallState disconnected = new CallState(8, "Disconnected");
        /**
         * 转移到电话的转移态。
         */
        public static final CallState redirectingPstn = new CallState(9, "RedirectingPstn");
        /**
         * 转移到电话的结果态。
         */
        public static final CallState redirectedPstn = new CallState(10, "RedirectedPstn");
        /**
         * networkProbing, like invalid, idel and disconnected, is in none of the three sets below.
         * isEstablished counts incomingRinging but not connecting or joining.
         */
        public static final CallState networkProbing = new CallState(11, "NetworkProbing");

        /**
         * 判断当前状态是否属于已开始通话状态
         * @param state 计算状态值
         * @return boolean值
         */
        public static boolean isInCall(final CallState state) {
            // invalid=0，idel=1，disconnected=8
            return (state == connecting)
                    || (state == connected)
                    || (state == redirectingPstn)
                    || (state == redirectedPstn)
                    || (state == incomingRinging)
                    || (state == joining)
                    || (state == active);
        }

        /**
         * 判断当前状态是否属于已通话状态
         * @param state 计算状态值
         * @return boolean值
         */
        public static boolean isEstablished(final CallState state) {
            //    joining / connecting
            //    invalid(0) / disconnected(8)
            //    is not established.
            return (state == connected)
                    || (state == redirectingPstn)
                    || (state == redirectedPstn)
                    || (state == incomingRinging)
                    || (state == active);
        }

        /**
         * 判断电话状态是不是处于正在接通或已拨通的状态
         * @param state 计算状态值
         * @return boolean值
         */
        public static boolean isConnectingOrRedirect(final CallState state) {
            // Narrower than isInCall: incomingRinging, joining and active are excluded.
            return (state == connecting)
                    || (state == connected)
                    || (state == redirectingPstn)
                    || (state == redirectedPstn);
        }
    }

    /**
     * 通话的方向：incoming/outgoing
     */
    public static class CallDirection {

        /**
         * Only two directions exist, and there is no value() or lookup, so callers compare against
         * these two references.
         */
        public static final CallDirection incoming = new CallDirection(1, "Incoming");
        public static final CallDirection outgoing = new CallDirection(2, "Outgoing");
        private final int intValue;
        private final String label;

        private CallDirection(final int intValue, final String label) {
            this.intValue = intValue;
            this.label = label;
        }

        /**
         * toString变换
         * @return String label
         */
        public String toString() {
            return label;
        }
    }

    /**
     * Set by the constructor, with no setter here; it is also what toString prints.
     */
    private int sessionIndex;

    public boolean isCallerSide() {
        return checkCallerSide();
    }

    public int getSessionIndex() {
        return sessionIndex;
    }

    public CallSession(final int sessionIndex) {
        this.sessionIndex = sessionIndex;
        this.report = new CallReport();
        // The report is created with the session and is never replaced. It records whether system
        // notifications were enabled when the session was built, not when the call ends.
        report.setNotificationsEnabled(VoiceUtils.areNotificationsEnabled());
    }

    public long getCid() {
        return cid;
    }

    public void setCid(final long cid) {
        this.cid = cid;
    }

    public long getId() {
        // For two-party calls the id is the main member's imid, derived from the direction, and
        // the value given to setId is ignored; this needs a non-null main member. Multi calls
        // return the stored id.
        if (getConfType() == ConfType.doubleParty) {
            return getMainMember().imid;
        } else {
            return this.id;
        }
    }

    public void setId(final long id) {
        this.id = id;
    }
    public boolean matchesCid(final long cid) {
        return cid == this.cid;
    }

    public void setConfType(final ConfType type) {
        this.confType = type;
        // The report uses 1 for two-party and 2 for multi. doubleToMulti leaves the report's
        // previous conf type unchanged.
        if (type == ConfType.doubleParty) {
            report.setConfType(1);
        } else if (type == ConfType.multi) {
            report.setConfType(2);
        }
    }

    public ConfType getConfType() {
        return this.confType;
    }

    /**
     * Null until setDirection is called. getMainMember treats anything other than incoming,
     * including null, as outgoing.
     */
    private CallDirection direction;

    public CallDirection getDirection() {
        return direction;
    }

    public void setDirection(final CallDirection direction) {
        this.direction = direction;
    }

    public int getRelayId() {
        return relayId;
    }

    public void setRelayId(int relayId) {
        this.relayId = relayId;
    }

    private String displayName;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(final String displayName) {
        this.displayName = displayName;
    }

    /**
     * Compares by reference with doubleParty, so doubleToMulti and an unset null type both count
     * as not double.
     */
    public boolean isDouble() {
        return confType == ConfType.doubleParty;
    }

    private boolean isMultiOutgoing() {
        // A multi call counts as outgoing only while the pending flag is set; two-party calls
        // never do, whatever the flag says. This switches getLocalMember and getOutgoingMember to
        // their fallbacks.
        return isDouble() ? false : outgoingPending;
    }

    public void setOutgoingPending(boolean pending) {
        this.outgoingPending = pending;
    }

    private boolean outgoingPending;

    private ConfType confType;

    public CallState getState() {
        return this.state;
    }

    public void setState(final CallState state) {
        this.state = state;
        // The report copies values at the moment of the transition. So setCid must run before the
        // state reaches connected, incomingRinging or active, and setRelayId must run before
        // active.
        if (state == CallState.connected
                || state == CallState.incomingRinging || state == CallState.active) {
            report.setCid(cid);
        }
        if (state == CallState.active) {
            report.setRelayId(relayId);
            report.setJoinTime(System.currentTimeMillis());
            // Join and start times both take the moment of becoming active, so a second transition
            // to active restarts them.
            report.setStartTime(System.currentTimeMillis());
        }

        if (state == CallState.disconnected) {
            long startTime = report.getStartTime();
            // Duration is filled in only when the report holds a positive start time. It is
            // truncated to whole seconds: a start of 10000 ms and an end of 75500 ms give 65.
            if (startTime > 0) {
                long endTime = System.currentTimeMillis();
                report.setDuration((int)((endTime - startTime) / 1000));
            }
        }
    }

    public int getDisconnectReason() {
        // Outside disconnected and idel this reports 0 rather than the stored value. The stored
        // value starts at -1.
        return (this.state == CallState.disconnected || this.state == CallState.idel) ? disconnectReason : 0;
    }

    public void setDisconnectReason(final int disconnectReason) {
        this.disconnectReason = disconnectReason;
    }

    public void setLastError(int lastError) {
        this.lastError = lastError;
    }

    /**
     * Returned as the local member for every call except a multi call with outgoingPending set.
     */
    private ConferenceMember primaryMember;

    public ConferenceMember getLocalMember() {
        if (isMultiOutgoing()) {
            // For a pending multi outgoing call the remote member wins, then the self member;
            // either may be null.
            return getRemoteMember() != null ? getRemoteMember()
                    : getSelfMember();
        } else {
            return primaryMember;
        }
    }

    public void setPrimaryMember(final ConferenceMember member) {
        this.primaryMember = member;
    }

    private ConferenceMember outgoingMember;

    public ConferenceMember getOutgoingMember() {
        if (isMultiOutgoing()) {
            // For a pending multi outgoing call, this returns the first member in list order whose
            // imid differs from the local user's. If the list is empty or holds only the local
            // user, it falls through to the stored outgoingMember and logs an error when that is
            // null too.
            for (ConferenceMember member : getMembers()) {
                if (member.imid != MemberInfoProvider.getInstance().getLocalMember().imid) {
                    return member;
                }
            }
        }

        if (isMultiOutgoing()) {
            if (outgoingMember == null) {
                LogUtil.voipError("Call", "cid" + cid + " isMultiWithTwoMembers getMultiConfOutgoingCallMembers without self.");
            }
            return outgoingMember;
        } else {
            return outgoingMember;
        }
    }

    public void setOutgoingMember(ConferenceMember outgoingMember) {
        this.outgoingMember = outgoingMember;
    }

    private ConferenceMember remoteMember;

    public ConferenceMember getRemoteMember() {
        return remoteMember;
    }

    public void setRemoteMember(ConferenceMember remoteMember) {
        // A null argument is ignored, so once set, the remote member cannot be cleared through
        // this setter.
        if (remoteMember != null) {
            this.remoteMember = remoteMember;
        }
    }

    private ConferenceMember selfMember;

    public ConferenceMember getSelfMember() {
        return selfMember;
    }

    public void setSelfMember(ConferenceMember selfMember) {
        this.selfMember = selfMember;
    }

    public synchronized ConferenceMember getMainMember() {
        // Incoming calls take the local member. Any other direction, including an unset one, takes
        // the outgoing member.
        return (getDirection() == CallDirection.incoming) ? this.getLocalMember()
                : this.getOutgoingMember();
    }

    public List<ConferenceMember> getActiveMembers() {
        List<ConferenceMember> vec;
        if (isDouble()) {
            // Two-party calls get a new one-element list holding the main member, which can be
            // null. Multi calls get the live members list itself. In-place adds show up in it, but
            // a later setMembers swap does not.
            vec = new ArrayList<ConferenceMember>();
            vec.add(this.getMainMember());
        } else {
            vec = this.getMembers();
        }
        return vec;
    }

    public synchronized void addMembers(final List<ConferenceMember> remoteMembers) {
        // Each member is either merged by imid or appended. A duplicate imid inside the argument
        // is appended the first time and merged into that entry the second time.
        for (ConferenceMember member : remoteMembers) {
            boolean merged = mergeMember(member);
            if (!merged) {
                members.add(member);
            }
        }
    }

    public synchronized void addMember(final ConferenceMember member) {
        boolean merged = mergeMember(member);
        if (!merged) {
            members.add(member);
        }
    }

    private boolean mergeMember(final ConferenceMember member) {
        boolean merged = false;
        for (ConferenceMember orgMember : this.members) {
            // Only state and role are copied onto the existing object. The list keeps its original
            // instance and the argument's other fields are dropped. Returns false when no imid
            // matches.
            if (orgMember.imid == member.imid) {
                orgMember.setState(member.getState());
                orgMember.role = member.role;
                merged = true;
                break;
            }
        }
        return merged;
    }

    @NonNull
    public ConferenceMember takeMatchingMember(@NonNull ConferenceMember linkedMember, List<ConferenceMember> members) {
        // Works on a copy of the given list, which need not be this session's own list. The
        // matched member is removed from the copy, and the copy becomes the session's list through
        // setMembers, which carries local fields over by imid.
        List<ConferenceMember> newMembers = new ArrayList<>(members);
        for (ConferenceMember member : newMembers) {
            if (member.imid == linkedMember.imid) {
                // The list's own instance is returned, not the argument. If no imid matches, the
                // argument comes back unchanged and the list is stored with nothing removed.
                linkedMember = member;
                newMembers.remove(member);
                // Breaking right after the removal keeps the ArrayList iterator from throwing
                // ConcurrentModificationException.
                break;
            }
        }
        this.setMembers(newMembers);
        return linkedMember;
    }

    public boolean areOthersInStatusThree() {
        return allOthersHaveStatus(3);
    }

    public boolean areOthersInStatusOne() {
        return allOthersHaveStatus(1);
    }

    /**
     * 除自己外的所有成员是否都处于指定状态；没有其他成员时返回false
     */
    private boolean allOthersHaveStatus(int status) {
        List<ConferenceMember> list = getActiveMembers();
        // Returns false when there is no one but the current account, that is, an empty list or a
        // single entry with its imid. Otherwise the current account is skipped wherever it
        // appears. For example, [self, A at 3, B at 3] checked for status 3 gives true, and gives
        // false once B is at 1.
        if (list != null && list.size() != 0
                && (list.size() != 1 || AccountManager.getInstance().getCurrentImid() != list.get(0).imid)) {
            for (ConferenceMember member : list) {
                if (AccountManager.getInstance().getCurrentImid() != member.imid
                        && member.getStatus() != status) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public int countOtherMembers() {
        int n = 0;
        // Two-party calls and empty lists count 0.
        if (!isDouble() && !getMembers().isEmpty()) {
            if (isSelfMain()) {
                // When the local user is the main party, every member other than the local user is
                // counted.
                for (ConferenceMember member : getMembers()) {
                    if (member.imid != MemberInfoProvider.getInstance().getLocalMember().imid) {
                        ++n;
                    }
                }
            } else {
                // Otherwise the remote member is skipped and the local user is counted once, even
                // when absent from the list. For example, [R, X, Y] with R remote and no local
                // entry gives 2 plus 1, so 3.
                boolean containsMe = false;
                for (ConferenceMember member : getMembers()) {
                    if (this.getRemoteMember() == null || member.imid != getRemoteMember().imid) { // transferee
                        ++n;
                    }

                    if (member.imid == MemberInfoProvider.getInstance().getLocalMember().imid) {
                        containsMe = true;
                    }
                }

                if (!containsMe) {
                    ++n;
                }
            }
        }
        return n;
    }

    public boolean isMultiParty() {
        // True for every two-party call, and for a multi call while outgoingPending is set.
        return isDouble() || isMultiOutgoing();
    }

    private String confName;

    public String getConfName() {
        return confName;
    }

    public void setConfName(String confName) {
        this.confName = confName;
    }

    /**
     * Stored inverted as muted, which starts false, so the mic reads as on until setMicEnabled
     * reports otherwise.
     */
    private boolean muted = false;

    /** the SDK reports whether the local microphone is on */
    public void setMicEnabled(boolean enabled) {
        this.muted = !enabled;
    }

    /** true while the local microphone is on */
    public boolean getMicState() {
        return !muted;
    }

    /**
     * Whether the peer's client sends calling receipts: capability bit 1, which a vhbox device
     * lacks (it is given capability 2 only).
     */
    public boolean isReceiptEnabled() {
        return can(1);
    }

    private boolean enabled = true;

    /**
     * cid
     */
    private long cid = 0;

    /**
     * 关联ID
     */
    private int relayId = 0;

    /**
     * Starts invalid, which none of the CallState predicates treat as in call or established.
     */
    private CallState state = CallState.invalid;

    //挂断的类型
    private int disconnectReason = -1;

    //错误信息
    private int lastError = -1;

    //当前与此通话相关的所有成员
    private List<ConferenceMember> members = new CopyOnWriteArrayList<>();

    private long[] memberIds;

    /**
     * 邀请中的成员
     */
    private List<ConferenceMember> invitedMembers = null;
    public final HashSet<Long> joinedUids = new HashSet<>();

    private int joinCount = 0;

    //是否可以显示在call list 中
    private boolean visible = true;

    //该电话的创建时间
    private long createTime;

    //能力标志位
    private int capabilityFlags;

    private int mediaType;

    /**
     * 是否正在录音
     */
    private boolean recording = false;

    private int videoMode;

    /**
     * 通话是否结束
     */
    private boolean ended = false;

    /**
     * 最近的活跃时间
     */
    private long lastActiveTime = 0;

    private int hangupCause = -1;

    /**
     * 通话报告
     */
    private final CallReport report;

    /**
     * Fixed when the object is built. It is separate from createTime, which callers set, and from
     * the report's start time, which is set on becoming active.
     */
    private final long startTimeStamp = System.currentTimeMillis();

    public long getStartTimeStamp() {
        return startTimeStamp;
    }

    public void setEnded(boolean ended) {
        this.ended = ended;
    }

    public boolean isEnded() {
        return ended;
    }

    /**
     * 获取通话是否正在录音
     * @return true表示正在录音，false表示没有录音
     */
    public boolean isRecording() {
        return recording;
    }

    /**
     * 设置录音状态
     * @param recording 录音状态
     */
    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public long getCreateTime() {
        return this.createTime;
    }

    public void setCreateTime(final long createTime) {
        this.createTime = createTime;
    }

    // 只保留低两位能力标志
    private void setFlagsMasked(final int flags) {
        // Only bits 1 and 2 survive: 6 becomes 2 and 7 becomes 3.
        this.capabilityFlags = flags & 3;
    }

    public void setMemberIds(long[] imids) {
        memberIds = imids;
    }

    public void setMediaType(final int mediaType) {
        this.mediaType = mediaType;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public int getVideoMode() {
        return videoMode;
    }

    public void setVideoMode(final int mode) {
        this.videoMode = mode;
    }

    public boolean can(final int flags) {
        // True only when every requested bit is set. With flags 3, can(1) and can(3) are true;
        // with flags 2, can(3) is false. can(0) is always true, and a bit above the low two is
        // always false because of the mask.
        return flags == (this.capabilityFlags & flags);
    }

    public void addCapability(final int flags) {
        // Bits are only ORed in and masked; no method here clears one. For example, flags 1 plus 6
        // gives 7, which is masked to 3.
        setFlagsMasked(this.capabilityFlags | flags);
    }

    /**
     * 设置最近的活跃时间
     *
     * @param activeTime 最后的活跃时间
     */
    public void setLastActiveTime(final long activeTime) {
        this.lastActiveTime = activeTime;
    }

    public long getLastActiveTime() {
        return this.lastActiveTime;
    }

    private long id; //会话ID

    private int netQuality; //网络质量

    /**
     * 获取会话的网络质量
     *
     * @return int 类型的网络等级
     */
    public int getNetQuality() {
        return this.netQuality;
    }

    /**
     * 设置会话的网络质量
     *
     * @param quality 设置网络质量
     */
    public void setNetQuality(final int quality) {
        this.netQuality = quality;
    }

    private int upgrade;

    /**
     * 设置电话是否可以升级
     *
     * @param up 非0表示可以升级，0表示不可以升级
     */
    public void setUpgrade(final int up) {
        this.upgrade = up;
        // The raw value is also passed to the report. A debug switch can make isUpgradeAvailable
        // true even when this is 0.
        report.setUpgrade(up);
    }

    /**
     * 获取电话是否可以升级
     *
     * @return true表示可以升级，false表示不可以升级
     */
    public boolean isUpgradeAvailable() {
        return DebugSetConfig.getInstance().isForceUpgrade() || this.upgrade != 0;
    }

    /**
     * 可以判断主叫，被叫
     *
     * @return boolean值
     */
    private boolean checkCallerSide() {
        boolean callerSide = false;
        if (isDouble()) {
            // A two-party call redirected to PSTN is never caller side; otherwise the main
            // member's isCaller decides.
            if (getState() == CallState.redirectedPstn) {
                callerSide = false;
            } else {
                callerSide = getMainMember().isCaller();
            }
        } else {
            if (this.confKey != null && this.confKey.length() > 0) {
                // For other calls the role comes from the middle part of a three-part confKey:
                // 12-0-34 gives true and 12-1-34 gives false. Keys with any other number of
                // dash-separated parts give false, and a non-numeric middle part makes parseInt
                // throw NumberFormatException.
                final String[] params = this.confKey.split("-");
                if (params.length == 3) {
                    callerSide = (0 == Integer.parseInt(params[1]));
                }
            }
        }
        return callerSide;
    }

    /**
     * 获取通话成员列表
     * @return 成员列表
     */
    public List<ConferenceMember> getMembers() {
        return this.members;
    }

    /**
     * 替换成员列表，保留已有成员的本地状态
     * @param newMembers 新的成员列表
     */
    public void setMembers(List<ConferenceMember> newMembers) {
        // Runs before the swap so local fields can still be read from the outgoing list. For each
        // old member, the first new member with the same imid gets its localState, enabled,
        // selected and timestamp values; this changes the caller's objects. newMembers must not be
        // null.
        if (members != null && !members.isEmpty()) {
            for (ConferenceMember oldMember : members) {
                for (ConferenceMember member : newMembers) {
                    if (member.imid == oldMember.imid) {
                        member.localState = oldMember.localState;
                        member.setLocalEnabled(oldMember.isLocalEnabled());
                        member.setLocalSelected(oldMember.isLocalSelected());
                        member.setLocalTimestamp(oldMember.getLocalTimestamp());
                        break;
                    }
                }
            }
        }
        // From here on the list is a copy-on-write copy of the caller's list. Later changes made
        // through the caller's reference do not show up here.
        this.members = new CopyOnWriteArrayList<>(newMembers);
    }

    /**
     * 获取邀请中的成员
     */
    public List<ConferenceMember> getInvitedMembers() {
        return invitedMembers;
    }

    public void setInvitedMembers(final List<ConferenceMember> members) {
        // Stores the reference as given. The field starts null, so getInvitedMembers can return
        // null.
        invitedMembers = members;
    }

    /**
     * 获取加入计数
     */
    public int getJoinCount() {
        return joinCount;
    }

    /**
     * 设置加入计数
     */
    public void setJoinCount(int joinCount) {
        this.joinCount = joinCount;
    }

    /**
     * 设置是否能显示在通话界面
     * @param visible value值
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * 统计该通话中多人已接听的人数
     *
     * @return int数值
     */
    public int countConnectedMembers() {
        int n = 0;
        for (final ConferenceMember member : members) {
            // Only status 4 is counted, and the current account is included when it has that
            // status.
            if (member.getStatus() == 4) {
                ++n;
            }
        }
        return n;
    }

    /**
     * 是否本人在主卡状态，返回false表示被转移电话
     *
     * @return true主卡，false被转移电话
     */
    public boolean isSelfMain() {
        final long uid = MemberInfoProvider.getInstance().getLocalMember().imid;
        if (isDouble()) {
            if (getLocalMember().imid != uid) {//承接会话
                return false;
            }
        } else {
            final ConferenceMember remote = getRemoteMember();
            if (remote == null || remote.imid != uid) {//承接
                return false;
            }
        }
        return true;
    }

    private String confKey;

    public String getConfKey() {
        return confKey;
    }

    /**
     * 设置confkey，即群id-是否主叫-对方id
     *
     * @param confKey 要设置的key
     */
    public void setConfKey(final String confKey) {
        this.confKey = confKey;
    }

    private boolean transferred;

    /** A call rebuilt from the server's list of the user's conferences (after a login), not from a live notify. */
    private boolean offline;

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public boolean isTransferred() {
        return transferred;
    }

    public void setTransferred(boolean transferred) {
        this.transferred = transferred;
    }

    public int countParticipants() {
        // Starts at 1 for the current account, then adds each other member whose role is not
        // transfer_invitee; a null role counts. For example, [self, A, B as transfer_invitee]
        // gives 2.
        int n = 1;
        for (final ConferenceMember member : members) {
            if (member.imid != AccountManager.getInstance().getCurrentImid()) {
                if (member.role == null || !member.role.equals("transfer_invitee")) {
                    ++n;
                }
            }
        }
        return n;
    }

    public ArrayList<ConferenceMember> getVisibleMembers() {
        ArrayList<ConferenceMember> ret = null;
        if (members != null) {
            // A fresh ArrayList holding only members whose isVisible is true; changing it does not
            // touch the session.
            ret = new ArrayList<>();
            for (ConferenceMember member : members) {
                if (member.isVisible()) {
                    ret.add(member);
                }
            }
        }
        return ret;
    }

    public String getDebugInfo() {
        StringBuilder debugInfoBuilder = new StringBuilder();
        // getConfType().value() needs confType to be set, and getId needs a main member for
        // two-party calls.
        debugInfoBuilder.append("uid:").append(AccountManager.getInstance().getCurrentUser().imid).append("\r\n")
                .append("id:").append(getId()).append("\r\n")
                .append("type:").append(getConfType().value()).append("\r\n");
        return debugInfoBuilder.toString();
    }

    @Override
    public String toString() {
        return String.valueOf(getSessionIndex());
    }

    /** 1 voice only, 0 with video */
    private int callMode;
    /** 1 when this side placed the call */
    private int callRole;
    private boolean forceCall;
    private boolean singleInvite;
    /** the call failed on this device (SDK init or start) rather than on the server */
    private boolean localError;

    public void setCallMode(int callMode) {
        this.callMode = callMode;
    }

    public void setCallRole(int callRole) {
        this.callRole = callRole;
    }

    public void setForceCall(boolean forceCall) {
        this.forceCall = forceCall;
    }

    public void setSingleInvite(boolean singleInvite) {
        this.singleInvite = singleInvite;
    }

    public void setLocalError(boolean localError) {
        this.localError = localError;
    }

    /**
     * The same report instance is returned every time, so callers share the object that setState,
     * setConfType and setUpgrade feed.
     */
    public CallReport getCallReport() {
        return report;
    }

    public static void showMaxMembersTips() {
        // Formats the max-members string resource from the application context with the current
        // maxConfMembers value.
        ToastUtil.showToast(String.format(
                HiApplication.context.getResources().getString(R.string.multi_conf_max_memebers_tips),
                maxConfMembers));
    }
}
