/*
 * Runs contact, conference and member lookups on a background HandlerThread and hands the results
 * back through a second handler that invokes the caller's callback. Each static obtain or refresh
 * method packs its arguments into a message object and sends it to the worker with a request code
 * (1, 2, 3 or 5). The worker fills in the result on the same object and forwards it to the
 * forwarding handler with a reply code (11, 12, 13 or 14). Photo requests that cannot be served
 * from the lookup are queued in a shared list until refreshContactPhoto is called for that uid.
 */
package com.baidu.hi.voice.utils;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.entities.Conference;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.interactor.CallHandler;
import com.baidu.hi.voice.utils.ContactInfoCache.ConfCacheItem;
import com.baidu.hi.voice.utils.ContactInfoCache.ContactInfo;
import com.facebook.drawee.view.SimpleDraweeView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ContactsAsyncHelper {

    private static final String TAG = "ContactsAsyncHelper";

    /**
     * Every lookup, on the worker thread and on the caller's thread, goes through this single
     * shared provider.
     */
    private final static ContactLookup contactLookup = MemberInfoProvider.getInstance();
    /**
     * Created during class initialization, so the worker thread starts and workerHandler is set on
     * the first use of any static method.
     */
    private static final ContactsAsyncHelper INSTANCE = new ContactsAsyncHelper();
    /**
     * Shared by obtainContactPhoto and refreshContactPhoto without locking, so both are expected
     * to run on the same thread.
     */
    private static final List<ContactPhotoRequest> pendingPhotoRequests = new ArrayList<>();
    /**
     * Static but assigned in the constructor; it holds a value only because INSTANCE is
     * constructed during class initialization.
     */
    private static Handler workerHandler;
    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * first initializes this class; callbacks run on that thread, and it must have a Looper.
     */
    final Handler forwardingHandler = new ForwardingHandler(this);

    /**
     * The worker thread is never quit, so it lives as long as the process.
     */
    private ContactsAsyncHelper() {
        HandlerThread workerThread = new HandlerThread("ContactsAsyncWorker");
        workerThread.start();
        workerHandler = new ContactsWorkerHandler(workerThread.getLooper(), this);
    }

    /**
     * Runs on the forwarding handler's thread and dispatches each worker reply to its callback; a
     * null message object or callback is skipped.
     */
    void handleMessage(Message msg) {
        switch (msg.what) {
            case 11:
                DoubleConfInfoMessage didMsg = (DoubleConfInfoMessage) msg.obj;
                if (didMsg != null && didMsg.callback != null) {
                    didMsg.callback.onDoubleConfInfo(didMsg.result, didMsg.refreshFlag);
                }
                break;
            case 12:
                MultiConfInfoMessage mciMsg = (MultiConfInfoMessage) msg.obj;
                if (mciMsg != null && mciMsg.callback != null) {
                    // Multi-conference replies always pass notify as true.
                    mciMsg.callback.onMultiConfInfo(mciMsg.result, true);
                }
                break;
            case 13:
                MemberRefreshMessage mrMsg = (MemberRefreshMessage) msg.obj;
                if (mrMsg != null && mrMsg.callback != null) {
                    mrMsg.callback.onMembersRefreshed(mrMsg.members);
                }
                break;
            case 14:
                ConfListMessage clMsg = (ConfListMessage) msg.obj;
                if (clMsg != null && clMsg.callback != null) {
                    // Conference-list replies always pass notify as true.
                    clMsg.callback.onConfListLoaded(clMsg.confList, true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Dropping queued requests means later refreshContactPhoto calls for those uids do nothing.
     */
    static void clearPendingRequests() {
        pendingPhotoRequests.clear();
    }

    /**
     * Re-renders only the first queued request whose id equals uid, forcing a refresh; the request
     * stays in the queue, so a later refresh for the same uid renders it again.
     */
    public static void refreshContactPhoto(long uid) {
        LogUtil.voip(TAG, "refreshContactPhotoAsync");
        long id;
        for (ContactPhotoRequest r : pendingPhotoRequests) {
            id = r.id;
            if (id == uid) {
                SimpleDraweeView photoView = r.photoView;
                com.facebook.imagepipeline.common.ResizeOptions photoOptions = r.photoOptions;
                if (photoView != null) {
                    LogUtil.voip(TAG, "refresh contact: " + r.id);
                    contactLookup.showContactPhoto(r.id, photoView, photoOptions, true);
                }
                break;
            }
        }
    }

    /**
     * member must be non-null; it is read here for logging and again on the worker.
     */
    static void obtainDoubleConfInfo(ConferenceMember member, boolean refreshFlag, DoubleConfInfoCallback callback) {
        LogUtil.voip(TAG, "obtainDoubleConfInfoAsync->imid: " + member.imid);

        Message msg;
        DoubleConfInfoMessage didQuery;

        didQuery = new DoubleConfInfoMessage();
        didQuery.member = member;
        didQuery.refreshFlag = refreshFlag;
        didQuery.callback = callback;
        // Code 1 is answered by the worker with reply 11.
        msg = workerHandler.obtainMessage(1);
        msg.obj = didQuery;
        workerHandler.sendMessage(msg);
    }

    /**
     * Code 2 is answered with reply 12; queryType 3 selects the incoming-call entry and other
     * values select the multi-conference entry.
     */
    static void obtainMultiConfInfo(
            Context context, long cid, long tid, int queryType, ConferenceMember member, MultiConfInfoCallback callback) {
        LogUtil.voip(TAG, "obtainMultiConfInfoAsync->tid: " + tid);

        Message msg;
        MultiConfInfoMessage mciQuery = new MultiConfInfoMessage();
        mciQuery.context = context;
        mciQuery.tid = tid;
        mciQuery.cid = cid;
        mciQuery.queryType = queryType;
        mciQuery.member = member;
        mciQuery.callback = callback;
        msg = workerHandler.obtainMessage(2);
        msg.obj = mciQuery;
        workerHandler.sendMessage(msg);
    }

    /**
     * Shows the photo at once when the lookup can; otherwise queues one request per uid and asks
     * for the contact, so refreshContactPhoto can redraw the view when the data arrives.
     */
    static void obtainContactPhoto(long uid, SimpleDraweeView photoView, com.facebook.imagepipeline.common.ResizeOptions photoOptions) {
        boolean valid;
        valid = contactLookup.showContactPhoto(uid, photoView, photoOptions, false);
        if (valid) {
            return;
        }

        // Only one request per uid is kept; a second view for the same uid is not queued, and only
        // the first view is refreshed later.
        for (ContactPhotoRequest r : pendingPhotoRequests) {
            if (r.id == uid) {
                return;
            }
        }

        ContactPhotoRequest request = new ContactPhotoRequest();
        request.id = uid;
        request.photoView = photoView;
        request.photoOptions = photoOptions;
        LogUtil.voip(TAG, "obtainContactPhotoAsync contactQuery->uid: " + uid);
        CallHandler.getInstance().contactQuery(uid);
        LogUtil.voip(TAG, "add contact: " + request.id);
        pendingPhotoRequests.add(request);
    }

    static void obtainTopicPhoto(Context context, long topicId, SimpleDraweeView topicPhotoView, int queryType) {
        LogUtil.voip(TAG, "obtainTopicPhotoAsync->tid: " + topicId);
        contactLookup.showTopicPhoto(topicId, topicPhotoView, queryType);
    }

    /**
     * optMembers must be non-null; the copy lets the worker append to the list without touching
     * the caller's list.
     */
    static void refreshConfMembers(Context context, int action, List<ConferenceMember> optMembers, MemberRefreshCallback callback) {
        LogUtil.voip(TAG, "refreshConfMemberAsync");
        MemberRefreshMessage mrmQuery = new MemberRefreshMessage();
        List<ConferenceMember> memberData = new ArrayList<>(optMembers);
        mrmQuery.action = action;
        mrmQuery.members = memberData;
        mrmQuery.callback = callback;
        Message msg = workerHandler.obtainMessage(3);
        msg.obj = mrmQuery;
        workerHandler.sendMessage(msg);
    }

    /**
     * The list is not copied; the worker sets display names and avatars on these Conference
     * objects in place.
     */
    static void refreshConfList(Context context, List<Conference> optConfList, ConfListCallback callback) {
        LogUtil.voip(TAG, "refreshConfMemberAsync");
        ConfListMessage clQuery = new ConfListMessage();
        clQuery.confList = optConfList;
        clQuery.callback = callback;
        Message msg = workerHandler.obtainMessage(5);
        msg.obj = clQuery;
        workerHandler.sendMessage(msg);
    }

    /**
     * Builds the cache entry for an incoming multi-party call. The topic title read first is
     * always replaced: by the formatted invite text when the member has a display name, otherwise
     * by an empty string.
     */
    ConfCacheItem getIncomingCallCacheEntry(Context context, long cid, long tid, ConferenceMember member) {
        LogUtil.voip(TAG, "getIncomingCallMultiConfCacheEntry tid: " + tid);

        ConfCacheItem item = new ConfCacheItem();

        String tpTitle = contactLookup.getTopicTitle(tid);
        item.tid = tid;
        item.cid = cid;
        item.title = tpTitle;
        if (member != null && member.getDisplayName() != null) {
            item.title = String.format(HiApplication.context.getResources()
                    .getString(R.string.voice_incoming_call_waiting_join_multi), member.getDisplayName());
        } else { item.title = ""; }
        // Called even when member is null; the tip text below is set only for a non-null member.
        contactLookup.updateMember(member);

        if (member != null) {
            item.tipText = buildMultiJoinTitle(member.getDisplayName());
        }
        return item;
    }

    private static String buildMultiJoinTitle(String nickName) {
        String title = String.format(HiApplication.context
                .getString(R.string.voice_incoming_call_waiting_join_multi), nickName);
        return title;
    }

    /**
     * queryType 1, 2 and 4 each choose a tip string; any other value leaves tipText unset.
     */
    ConfCacheItem getMultiConfCacheEntry(Context context, int queryType, long cid, long tid) {
        LogUtil.voip(TAG, "getMultiConfCacheEntry tid: " + tid);

        ConfCacheItem item = new ConfCacheItem();

        String tpTitle = contactLookup.getTopicTitle(tid);
        item.tid = tid;
        item.cid = cid;
        item.title = tpTitle;

        if (queryType == 1) {
            item.tipText = context.getResources().getString(R.string.voice_outgoing_call_waiting_join_multi);
        } else if (queryType == 2) {
            item.tipText = context.getResources().getString(R.string.voice_outgoing_call_connecting);
        } else if (queryType == 4) {
            item.tipText = context.getResources().getString(R.string.offline_call_waiting_join);
        }
        return item;
    }

    public interface DoubleConfInfoCallback {
        void onDoubleConfInfo(final ContactInfo info, boolean refreshFlag);
    }

    public interface MultiConfInfoCallback {
        void onMultiConfInfo(final ConfCacheItem item, boolean notify);
    }

    public interface ConfListCallback {
        void onConfListLoaded(final List<Conference> confList, boolean notify);
    }

    public interface MemberRefreshCallback {
        void onMembersRefreshed(final List<ConferenceMember> members);
    }

    /**
     * Holds the helper weakly; if it has been collected the message is dropped and no callback
     * ever runs.
     */
    private static class ContactsWorkerHandler extends Handler {
        WeakReference<ContactsAsyncHelper> outer;

        ContactsWorkerHandler(Looper looper, ContactsAsyncHelper anotherOuter) {
            super(looper);
            outer = new WeakReference<>(anotherOuter);
        }

        @Override
        public void handleMessage(Message msg) {
            ContactsAsyncHelper another = outer.get();
            if (another == null) {
                return;
            }
            switch (msg.what) {
                // Builds the contact info from the member's imid and display name alone, with no
                // lookup.
                case 1:
                    DoubleConfInfoMessage didqMsg = (DoubleConfInfoMessage) msg.obj;
                    ContactInfo info = new ContactInfo();
                    info.uid = didqMsg.member.imid;
                    info.displayName = didqMsg.member.getDisplayName();
                    didqMsg.result = info;
                    Message toDID = another.forwardingHandler.obtainMessage(11);
                    toDID.obj = msg.obj;
                    toDID.sendToTarget();
                    break;
                case 2:
                    MultiConfInfoMessage mciQuery = (MultiConfInfoMessage) msg.obj;
                    ConfCacheItem cacheItem;
                    // queryType 3 marks an incoming call, which is titled from the inviting member
                    // rather than from the query type.
                    if (mciQuery.queryType == 3) {
                        cacheItem = another.getIncomingCallCacheEntry(mciQuery.context, mciQuery.cid,
                                mciQuery.tid, mciQuery.member);
                    } else {
                        cacheItem = another.getMultiConfCacheEntry(mciQuery.context,
                                mciQuery.queryType, mciQuery.cid, mciQuery.tid);
                    }
                    mciQuery.result = cacheItem;
                    Message toMCI = another.forwardingHandler.obtainMessage(12);
                    toMCI.obj = msg.obj;
                    toMCI.sendToTarget();
                    break;
                case 3:
                    MemberRefreshMessage mrmMsg = (MemberRefreshMessage) msg.obj;
                    // Action 2 updates the lookup and appends the message's single member to the
                    // copied list; action 3 replaces the lookup's members with the list; any other
                    // action forwards the list unchanged.
                    if (mrmMsg.action == 2 && mrmMsg.member != null) {
                        ConferenceMember member = mrmMsg.member;
                        contactLookup.updateMember(member);
                        mrmMsg.members.add(member);
                    } else if (mrmMsg.action == 3) {
                        contactLookup.replaceMembers(mrmMsg.members);
                    }
                    Message toMR = another.forwardingHandler.obtainMessage(13);
                    toMR.obj = msg.obj;
                    toMR.sendToTarget();
                    break;
                case 5:
                    ConfListMessage clMsg = (ConfListMessage) msg.obj;
                    List<Conference> confList = clMsg.confList;

                    // confList must be non-null. Two-party conferences take their name and avatar
                    // from the peer's member entry, falling back to the peer nickname; all others
                    // are named by topic title using the conference id.
                    for (Conference conf : confList) {
                        if (conf.confType == CallSession.ConfType.doubleParty) {
                            ConferenceMember member = contactLookup.findMember(conf.peer.imid);
                            if (member != null) {
                                conf.peer.avatar = member.avatar;
                                conf.displayName = member.getDisplayName();
                            } else {
                                conf.displayName = conf.peer.nickname;
                            }
                        } else {
                            conf.displayName = contactLookup.getTopicTitle(conf.id);
                        }
                    }

                    Message toCL = another.forwardingHandler.obtainMessage(14);
                    toCL.obj = msg.obj;
                    toCL.sendToTarget();

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Moves worker results onto the thread this handler is bound to and passes them to the
     * helper's handleMessage.
     */
    private static class ForwardingHandler extends Handler {

        private final WeakReference<ContactsAsyncHelper> outer;

        ForwardingHandler(ContactsAsyncHelper anotherOuter) {
            outer = new WeakReference<>(anotherOuter);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ContactsAsyncHelper another = outer.get();
            if (another == null) {
                return;
            }
            another.handleMessage(msg);
        }
    }

    /**
     * The same object travels from caller to worker and back, with the worker filling result
     * before forwarding it.
     */
    final static class DoubleConfInfoMessage {
        ContactInfo result;
        ConferenceMember member;
        boolean refreshFlag = false;
        DoubleConfInfoCallback callback;
    }

    final static class MultiConfInfoMessage {
        ConfCacheItem result;
        Context context;
        long cid = 0L;
        long tid = 0L;
        int queryType = 0;
        ConferenceMember member;
        MultiConfInfoCallback callback;
    }

    final static class MemberRefreshMessage {
        int action = 0;
        ConferenceMember member;
        List<ConferenceMember> members;
        MemberRefreshCallback callback;
    }

    final static class ConfListMessage {
        List<Conference> confList;
        ConfListCallback callback;
    }

    /**
     * One queued photo request, remembered so the view can be redrawn when contact data arrives.
     */
    final static class ContactPhotoRequest {
        long id;
        SimpleDraweeView photoView;
        com.facebook.imagepipeline.common.ResizeOptions photoOptions;
    }
}
