package com.baidu.hi.voice.interactor;

import android.content.Context;
import com.baidu.hi.R;
import com.baidu.hi.contact.ContactCache;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.voice.call.VoiceController;
import com.baidu.hi.voice.callprotocol.CallProtocolChannel;
import com.baidu.hi.voice.callprotocol.ConferenceQuery;
import com.baidu.hi.voice.callprotocol.ConferenceState3;
import com.baidu.hi.voice.callprotocol.ContactListResponse;
import com.baidu.hi.voice.callprotocol.ConferenceListResponse;
import com.baidu.hi.voice.callprotocol.QueryIdAllocResponse;
import com.baidu.hi.voice.callrequest.CallContact;
import com.baidu.hi.voice.callrequest.ConferenceInfo;
import com.baidu.hi.voice.callrequest.GroupCallRequest;
import com.baidu.hi.voice.callrequest.PeerCallRequest;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.entities.Conference;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.entities.NetworkStatus;
import com.baidu.hi.voice.utils.ContactLookup;
import com.baidu.hi.voice.utils.ListenerList;
import com.baidu.hi.voice.utils.MemberInfoProvider;
import com.baidu.hi.voice.utils.VoiceDaemon;
import com.baidu.hi.voice.utils.VoipTimeouts;
import com.baidu.hi.voice.utils.WorkMessages;
import com.baidu.speech.spil.sdk.comm.SpeechSpilVoip;
import java.util.ArrayList;
import java.util.List;

/**
 * Outgoing and join requests are matched to server responses by sequence number. Each request is
 * kept in a listener list until its response arrives or its timeout clears it.
 */
public class CallInteractor implements SpeechSpilVoip.CallCallback {

	final Context mContext;
	final ContactLookup memberCache = MemberInfoProvider.getInstance();
	final ListenerList<CallInteractor.ResponseHandler> pendingResultCallbacks = new ListenerList<>();
	final ListenerList<CallInteractor.ContactQueryCallback> callbackQueue = new ListenerList<>();
	final ListenerList<CallInteractor.BgResultListener> bgTasks = new ListenerList<>();

	CallSession currentCall;
	CallProtocolChannel callSender;
	ConferenceListener listener;
	private volatile int registState;

	/**
	 * A seq of -1 from startCallFromRequest registers no handler and sends no request. The method
	 * returns 0 either way.
	 */
	public synchronized int startDoubleConf(PeerCallRequest request) {
		LogUtil.voip("CallInteractor", "startDoubleConf");
		int seq = startCallFromRequest(request, 0);
		if (seq != -1) {
			CallRequestHandler handler = new CallRequestHandler(seq, request);
			pendingResultCallbacks.add(handler);
			sendRequest(handler);
		}
		return 0;
	}

	public synchronized int startSingleConf(ConferenceInfo request) {
		int seq = prepareConfCall(0);
		GroupResultCallback callback = new GroupResultCallback(seq, request);
		pendingResultCallbacks.add(callback);
		sendRequest(callback);
		return 0;
	}

	public synchronized int startMultiConf(GroupCallRequest request) {
		LogUtil.voip("CallInteractor", "startMultiConf");
		// The request counts as "all members hit" when it has neither members nor contacts. It
		// then goes straight to the listener and nothing is sent to the server.
		final boolean allMembersHit = !request.hasMembers() && !request.hasContacts();
		if (allMembersHit) {
			listener.onMultiCallRequest(request);
		} else {
			int seq = prepareConfCall(0);
			EndpointProbeHandler epp = new EndpointProbeHandler(seq, request);
			pendingResultCallbacks.add(epp);
			sendRequest(epp);
		}
		return 0;
	}

	public synchronized void startDoubleJoin(long oppositeUid) {
		LogUtil.voip("CallInteractor", "startDoubleJoin oppositeUid: " + oppositeUid);
		int seq = startCallFromRequest(new PeerCallRequest(oppositeUid), 1);

		OppositeJoinRequest jr = new OppositeJoinRequest(seq, oppositeUid);
		pendingResultCallbacks.add(jr);
		sendRequest(jr);
	}

	public void startMultiJoin(String sid, boolean isRing, boolean isOrderConf) {
		LogUtil.voip("CallInteractor", "startMultiJoin sid: " + sid + " isRing:" + isRing + " isOrderConf:" + isOrderConf);
		int seq = prepareConfCall(1);
		MultiJoinRequest jr = new MultiJoinRequest(seq, sid, isRing, isOrderConf);
		pendingResultCallbacks.add(jr);
		sendRequest(jr);
	}

	/**
	 * Returns 0 when a join was issued or a transferred session was retired, and 7 when
	 * interrupted while waiting for the old session to be released.
	 */
	public synchronized int joinExistedDoubleConf(long tid, long cid, String confKey, boolean enforceHeader, boolean isIncommingCall, String programId, int upgrade, ConferenceMember member) {
		LogUtil.voip("CallInteractor", "joinExistedDoubleConf keepalive: " + enforceHeader);
		// A disconnected session is released first. The one-second pause gives the release time to
		// settle before the same session slot is reused.
		if (currentCall != null && currentCall.getState() == CallSession.CallState.disconnected) {
			release(currentCall.getSessionIndex());
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				LogUtil.e("CallInteractor", e.toString());
				// Interruption here abandons the join entirely, so no acceptCall and no join
				// timeout are scheduled.
				return 7;
			}
		}

		// A transferred session is not joined. It is marked disconnected, released later, and the
		// method reports success without contacting the server.
		if (currentCall != null && currentCall.isTransferred()) {
			currentCall.setState(CallSession.CallState.disconnected);
			releaseAfterDelay(currentCall);
			return 0;
		}

		// A cached member wins over the passed member. The passed one is used only when the cache
		// misses, so localMember can still be null when both are absent.
		ConferenceMember localMember = memberCache.findMember(tid);
		if (localMember == null) {
			LogUtil.e("CallInteractor", "double call: the callee is null, information can not find in local");
			if (member != null) {
				localMember = member;
			}
		} else {
			// The program id is stored only on the cached member, never on the fallback member
			// passed in.
			localMember.version = programId;
		}

		if (currentCall == null) {
			resetReady();
			currentCall = createSession();
		}
		currentCall.setConfType(CallSession.ConfType.doubleParty);
		currentCall.setId(tid);
		currentCall.setCid(cid);
		currentCall.setConfKey(confKey);
		currentCall.setDirection(CallSession.CallDirection.outgoing);
		currentCall.setLastActiveTime(0);
		currentCall.setCreateTime(0);
		currentCall.setUpgrade(upgrade);
		// An incoming call is already answered, so it goes straight to connected with recording
		// off. An outgoing join waits in joining with recording on.
		if (isIncommingCall) {
			currentCall.setRecording(false);
			currentCall.setState(CallSession.CallState.connected);
		} else {
			currentCall.setRecording(true);
			currentCall.setState(CallSession.CallState.joining);
		}
		currentCall.setPrimaryMember(MemberInfoProvider.getInstance().getLocalMember());
		currentCall.setOutgoingMember(localMember);
		currentCall.getCallReport().setJoinTime(System.currentTimeMillis());
		currentCall.getCallReport().setJoinType(3);
		currentCall.setUpgrade(upgrade);
		listener.onCallCancelled(currentCall);
		listener.onMicClosed();
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// The one-second pause above delays acceptCall until the listener has handled the cancel
		// and mic-closed notifications.
		int cF = Conference.getPayloadCodec(mContext);
		LogUtil.voip("CallInteractor", "join payloadCodec: " + cF);
		// The fourth argument is 1 here and 0 in the multi-party join. The other arguments match.
		callSender.acceptCall(0, 2, cF, 1, currentCall, enforceHeader);
		// If nothing cancels work message 33 within 15 seconds, onJoinTimeout runs for this join.
		VoiceDaemon.getInstance().sendMessageDelayed(new WorkMessages.MessageTask(33) {
			@Override
			public void run() {
				onJoinTimeout();
			}
		}, 15000L);
		return 0;
	}

	public synchronized int joinExistedMultiConf(long tid, long cid, String confKey, boolean byTransfer, boolean enforceHeader, boolean isIncommingCall, int upgrade) {
		LogUtil.voip("CallInteractor", "joinExistedMultiConf->tid:" + tid
				+ " cid:" + cid + " isMultiWithTwoMembers:" + byTransfer + " keepalive:" + enforceHeader);
		if (currentCall != null && currentCall.getState() == CallSession.CallState.disconnected) {
			release(currentCall.getSessionIndex());
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				LogUtil.e("CallInteractor", "sleep", e);
				return 7;
			}
		}

		if (currentCall != null && currentCall.isTransferred()) {
			currentCall.setState(CallSession.CallState.disconnected);
			releaseAfterDelay(currentCall);
			return 0;
		}

		if (currentCall == null) {
			resetReady();
			currentCall = createSession();
		}
		currentCall.setConfType(CallSession.ConfType.multi);
		currentCall.setId(tid);
		currentCall.setCid(cid);
		currentCall.setConfKey(confKey);
		// byTransfer is kept on the session as the outgoing-pending flag.
		currentCall.setOutgoingPending(byTransfer);
		currentCall.setDirection(CallSession.CallDirection.outgoing);
		currentCall.setLastActiveTime(0);
		currentCall.setCreateTime(0);
		currentCall.setUpgrade(upgrade);
		if (isIncommingCall) {
			currentCall.setRecording(false);
			currentCall.setState(CallSession.CallState.connected);
		} else {
			currentCall.setRecording(true);
			currentCall.setState(CallSession.CallState.joining);
		}
		// Member state from any earlier conference on this session is cleared so the join starts
		// with an empty member list.
		currentCall.setSelfMember(null);
		currentCall.setRemoteMember(null);
		currentCall.getMembers().clear();
		currentCall.setUpgrade(upgrade);
		listener.onCallCancelled(currentCall);
		listener.onMicClosed();
		currentCall.getCallReport().setJoinTime(System.currentTimeMillis());
		currentCall.getCallReport().setJoinType(3);
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			LogUtil.e("CallInteractor", "sleep", e);
		}
		int cF = Conference.getPayloadCodec(mContext);
		LogUtil.voip("CallInteractor", "join payloadCodec: " + cF);
		callSender.acceptCall(0, 2, cF, 0, currentCall, enforceHeader);
		VoiceDaemon.getInstance().sendMessageDelayed(new WorkMessages.MessageTask(33) {
			@Override
			public void run() {
				onJoinTimeout();
			}
		}, 15000L);
		return 0;
	}

	public void reportNetworkStatus(NetworkStatus networkStatus) {
		callSender.reportNetworkStatus(networkStatus);
	}

	/**
	 * Contacts take precedence over an opposite uid. When the request has neither contacts nor a
	 * non-zero uid, nothing happens and 0 is returned.
	 */
	public synchronized int requestDoubleConf(PeerCallRequest request) {
		if (request.hasContacts()) {
			List<CallContact> contacts = new ArrayList<>();
			contacts.add(request.getContact());
			// Status is queried for the single contact. The listener waits in bgTasks until the
			// answer arrives or the 3-second timeout fires.
			int seq = callSender.queryCallStatus(CallSession.ConfType.doubleParty.value(), 0L, contacts);
			BgResultListener statusListener = new DoubleCallStatusListener(seq, request.getContact());
			bgTasks.add(statusListener);
			VoiceDaemon.getInstance().sendMessageDelayed(new WorkMessages.MessageTask(48) {
				@Override
				public void run() {
					onQueryStatusTimeout(statusListener);
				}
			}, 3000L);
		} else if (request.getOppositeUid() != 0L) {
			// An unknown callee needs a contact query before the call can be created. A cached
			// callee is called at once.
			ConferenceMember member = memberCache.findMember(request.getOppositeUid());
			if (member == null) {
				LogUtil.D("CallInteractor", "double call: the callee: " + request.getOppositeUid() + " is null, need contactQuery");
				int seq = queryContactByImid(request.getOppositeUid());
				ContactQueryCallback callback = new DoubleContactQueryCallback(seq, request.getOppositeUid(), request.getMemberList());
				callbackQueue.add(callback);
				// The 3-second timeout clears every queued contact callback, not only this one,
				// then reports the timeout for this callback.
				VoiceDaemon.getInstance().postDelayed(new Runnable() {
					@Override
					public void run() {
						callbackQueue.clear();
						listener.onQueryTimeout(callback);
					}
				}, 3000L);
			} else {
				addMember(request.getMemberList(), member);
				createDoubleConf(member);
			}
		}
		return 0;
	}

	/**
	 * Callers must pass a non-null member, since its imid is read before any check.
	 */
	synchronized void createDoubleConf(ConferenceMember member) {
		LogUtil.voip("CallInteractor", "createDoubleConf oppositeUid: " + member.imid);
		if (currentCall != null && currentCall.getState() == CallSession.CallState.disconnected) {
			release(currentCall.getSessionIndex());
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				LogUtil.e("CallInteractor", "sleep", e);
			}
		}

		if (currentCall != null && currentCall.isTransferred()) {
			currentCall.setState(CallSession.CallState.disconnected);
			releaseAfterDelay(currentCall);
			return;
		}

		if (currentCall == null) {
			resetReady();
			currentCall = createSession();
		}
		currentCall.setConfType(CallSession.ConfType.doubleParty);
		currentCall.setId(member.imid);
		currentCall.setDirection(CallSession.CallDirection.outgoing);
		currentCall.setLastActiveTime(0);
		currentCall.setCreateTime(0);
		currentCall.setCallRole(1);
		currentCall.setState(CallSession.CallState.calling);
		currentCall.setPrimaryMember(MemberInfoProvider.getInstance().getLocalMember());
		currentCall.setOutgoingMember(member);
		// Phone details are loaded only for same-corp double calls. Other calls leave phoneNumber
		// untouched.
		if (isSameCorpDoubleCall(currentCall)) {
			memberCache.loadMemberDetail(member);
			// prefer the mobile number, fall back to the desk phone
			String mobile;
			if (StringUtils2.isNotEmpty(member.mobile)) {
				mobile = member.mobile;
			} else if (StringUtils2.isNotEmpty(member.tel)) {
				mobile = member.tel;
			} else {
				// With neither a mobile nor a desk number, phoneNumber becomes the empty string.
				mobile = "";
			}
			member.phoneNumber = mobile;
			LogUtil.voip("CallInteractor", " phoneNumber: " + mobile);
		}
		listener.onCallCancelled(currentCall);
		listener.onMicClosed();
		currentCall.getCallReport().setCallState(String.valueOf(CallSession.CallState.calling.value()));
		currentCall.getCallReport().setCreateTime(ServerTimeLogic.getInstance().getServerTime());
		// Register state 2 ends the attempt locally. The session is disconnected with error code
		// 74, a toast is shown, and no call or timers are started.
		if (registState == 2) {
			LogUtil.voipError("CallInteractor", "createDoubleConf::SPIL_SDK_ACCOUNT_REGISTER_FAILED");
			currentCall.setErrorCode(74);
			currentCall.setState(CallSession.CallState.disconnected);
			listener.onMicClosed();
			ToastUtil.showToast(R.string.voip_sdk_init_error);
		} else {
			int cF = Conference.getPayloadCodec(mContext);
			LogUtil.voip("CallInteractor", "create payloadCodec: " + cF);
			// The SDK registration call comes right before the call request on every create.
			VoiceController.sdkRegiste();
			callSender.call(0, 2, cF, 1, member.imid, member.getAccount(), member, 1);
			currentCall.joinedUids.add(member.imid);
			long callTimeout = VoipTimeouts.callTimeout;
			// Two independent timers are started: the configurable call timeout (message 32) and a
			// fixed 15-second create timeout (message 31).
			VoiceDaemon.getInstance().sendMessageDelayed(new WorkMessages.MessageTask(32) {
				@Override
				public void run() {
					onCallTimeout();
				}
			}, callTimeout);
			VoiceDaemon.getInstance().sendMessageDelayed(new WorkMessages.MessageTask(31) {
				@Override
				public void run() {
					onCreateTimeout();
				}
			}, 15000L);
			currentCall.getCallReport().setJoinType(1);
		}
	}

	/**
	 * Contacts take precedence over member ids. A request with neither only logs an error and
	 * still returns 0.
	 */
	public synchronized int requestMultiConf(GroupCallRequest request) {
		if (request.hasContacts()) {
			int seq = callSender.queryCallStatus(CallSession.ConfType.multi.value(), 0L, request.getContacts());
			BgResultListener statusListener = new MultiCallStatusListener(seq, request);
			bgTasks.add(statusListener);
			VoiceDaemon.getInstance().sendMessageDelayed(new WorkMessages.MessageTask(48) {
				@Override
				public void run() {
					onQueryStatusTimeout(statusListener);
				}
			}, 3000L);
		} else if (request.hasMembers()) {
			List<ConferenceMember> members = new ArrayList<>();
			List<Long> unknownIds = new ArrayList<>();
			// Ids found in ContactCache become members with only imid and baiduId filled. The rest
			// are collected for one batch query.
			for (Long imid : request.getMemberIds()) {
				Contact2 contact = ContactCache.getInstance().getContact(imid);
				if (contact != null) {
					ConferenceMember member = new ConferenceMember();
					member.imid = contact.imId;
					member.baiduId = contact.baiduId;
					members.add(member);
					continue;
				}
				unknownIds.add(imid);
			}
			// Any uncached id defers creation until the contact query answers. The members already
			// resolved travel with the callback.
			if (!unknownIds.isEmpty()) {
				int seq = queryContacts(unknownIds);
				ContactQueryCallback callback = new MultiContactQueryCallback(seq, request, members);
				callbackQueue.add(callback);
				VoiceDaemon.getInstance().postDelayed(new Runnable() {
					@Override
					public void run() {
						callbackQueue.clear();
						listener.onQueryTimeout(callback);
					}
				}, 3000L);
			} else {
				createMultiConf(request, members);
			}
		} else {
			LogUtil.voipError("CallInteractor", "createMulti is Empty");
		}
		return 0;
	}

	/**
	 * Base type for anything keyed by a request sequence number. A response is accepted only when
	 * its seq equals this one.
	 */
	private class SeqRequest {
		final int seq;

		SeqRequest(int seq) {
			this.seq = seq;
		}

		boolean matchesSeq(int otherSeq) {
			return seq == otherSeq;
		}
	}

	/**
	 * Waits for the member result carrying its own seq. The conference id is what gets reported
	 * upward.
	 */
	public class CallEndListener extends SeqRequest implements CallInteractor.AckListener {
		private final long cid;

		CallEndListener(int seq, long cid) {
			super(seq);
			this.cid = cid;
		}

		@Override
		public void onMemberResult(ConferenceState3 state) {
			if (!matchesSeq(state.seq)) {
				LogUtil.voipError("CallInteractor", state.seq + "---" + this.seq);
				return;
			}

			// On a matching seq the listener always unregisters itself and cancels work message
			// 38. This happens even when no update is delivered.
			CallInteractor.this.memberListeners.remove(this);
			VoiceDaemon.getInstance().removeWorkMessages(38);

			// The update reaches the conference listener only when the state reports muted.
			if (!state.isMuted())
				return;

			CallInteractor.this.listener.onMemberUpdate(this.cid, state);
		}
	}

	protected class OppositeJoinRequest extends CallInteractor.ResponseHandler {
		private final long oppositeUid;

		OppositeJoinRequest(int seq, long oppositeUid) {
			super(seq);
			this.oppositeUid = oppositeUid;
		}

		@Override
		public void onResponse(ConferenceQuery data) {
			// A response for another seq is logged and ignored. This handler stays registered for
			// its own response.
			if (!matchesSeq(data.seq)) {
				LogUtil.voipError("CallInteractor", data.seq + "---" + this.seq);
				return;
			}

			VoiceDaemon.getInstance().removeWorkMessages(40);
			CallInteractor.this.listener.onMemberTimeout(data, this.oppositeUid);
			CallInteractor.this.pendingResultCallbacks.remove(this);
		}
	}

	public class CallRequestHandler extends CallInteractor.ResponseHandler {
		private final PeerCallRequest request;

		CallRequestHandler(int seq, PeerCallRequest request) {
			super(seq);
			this.request = request;
		}

		@Override
		public void onResponse(ConferenceQuery data) {
			if (!matchesSeq(data.seq)) {
				LogUtil.voipError("CallInteractor", data.seq + "---" + this.seq);
				return;
			}

			VoiceDaemon.getInstance().removeWorkMessages(40);
			CallInteractor.this.listener.onOutgoingCall(data, request);
			CallInteractor.this.pendingResultCallbacks.remove(this);
		}
	}

	protected class MultiJoinRequest extends CallInteractor.ResponseHandler {
		private final boolean isRing;
		private final String sid;
		private final boolean isOrderConf;

		MultiJoinRequest(int seq, String sid, boolean isRing, boolean isOrderConf) {
			super(seq);
			this.isRing = isRing;
			this.sid = sid;
			this.isOrderConf = isOrderConf;
		}

		@Override
		public void onResponse(ConferenceQuery data) {
			if (!matchesSeq(data.seq)) {
				LogUtil.voipError("CallInteractor", data.seq + "---" + this.seq);
				return;
			}

			VoiceDaemon.getInstance().removeWorkMessages(40);
			CallInteractor.this.listener.onCallRequest(data, sid, isRing, isOrderConf);
			CallInteractor.this.pendingResultCallbacks.remove(this);
		}
	}

	public class EndpointProbeHandler extends CallInteractor.ResponseHandler {
		private final GroupCallRequest endpoint;

		EndpointProbeHandler(int seq, GroupCallRequest endpoint) {
			super(seq);
			this.endpoint = endpoint;
		}

		@Override
		public void onResponse(ConferenceQuery data) {
			if (!matchesSeq(data.seq)) {
				LogUtil.voipError("CallInteractor", data.seq + "---" + this.seq);
				return;
			}

			VoiceDaemon.getInstance().removeWorkMessages(40);
			CallInteractor.this.listener.onIncomingCall(data, endpoint);
			CallInteractor.this.pendingResultCallbacks.remove(this);
		}
	}

	protected class GroupResultCallback extends CallInteractor.ResponseHandler {
		private final ConferenceInfo request;

		GroupResultCallback(int seq, ConferenceInfo request) {
			super(seq);
			this.request = request;
		}

		@Override
		protected void onResponse(ConferenceQuery data) {
			if (!matchesSeq(data.seq)) {
				LogUtil.voipError("CallInteractor", data.seq + "---" + this.seq);
				return;
			}

			VoiceDaemon.getInstance().removeWorkMessages(40);
			CallInteractor.this.listener.onHangupCall(data, request);
			CallInteractor.this.pendingResultCallbacks.remove(this);
		}
	}

	/**
	 * Subclasses cancel work message 40, notify the listener, and then remove themselves from
	 * pendingResultCallbacks.
	 */
	private abstract class ResponseHandler extends SeqRequest {
		ResponseHandler(int seq) {
			super(seq);
		}

		protected abstract void onResponse(ConferenceQuery paramConferenceQuery);
	}

	private static abstract interface ContactQueryCallback {
		void onContactQuery(ContactListResponse data);
	}

	private static abstract interface BatchQueryCallback {
		void onEvent(ConferenceListResponse data);
	}

	private static abstract interface AckListener {
		void onMemberResult(ConferenceState3 state);
	}

	private static abstract interface BgResultListener {
		void onAck(QueryIdAllocResponse response);
	}
}
