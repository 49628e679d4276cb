/*
 * Plain field holder with no behaviour. Callers fill whichever public fields apply, such as the
 * peer call request or the group invite request, and read them back elsewhere; unset fields stay
 * null or zero.
 */
package com.baidu.hi.voice.callprotocol;

import com.baidu.hi.voice.callrequest.GroupCallRequest;
import com.baidu.hi.voice.callrequest.PeerCallRequest;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.entities.Conference;

/**
 * temp data struct to karry multi params
 */
public class ConferenceContext {
    public CallSession conferenceType;
    public String sessionId;
    public String desc;
    public Conference conference;
    public long cid;
    public PeerCallRequest callerRequest;
    public GroupCallRequest inviteRequest;
    public int type;
    public long oppositeUid;
}
