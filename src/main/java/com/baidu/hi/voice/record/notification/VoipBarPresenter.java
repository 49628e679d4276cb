/*
 * Keeps one process-wide presenter that tracks live offline conferences and drives a notification
 * bar fragment and its member pager. attach stores the fragment in a handler and registers three
 * listeners with the call singletons, and release removes those listeners. Query results replace
 * conferenceList and reach the fragment as actions posted through the handler. The member listener
 * drops conferences that report no members, then shows or hides the bar depending on how many
 * pages remain. showMemberPager builds one grid fragment per conference on a background executor,
 * then posts the pager creation back through the handler.
 */
package com.baidu.hi.voice.record.notification;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;

import com.baidu.hi.R;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.voice.call.ConferenceListeners;
import com.baidu.hi.voice.call.InCallPresenter;
import com.baidu.hi.voice.entities.Conference;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.interactor.CallHandler;
import com.baidu.hi.voice.interactor.VoiceCallbacks;
import com.baidu.hi.voice.record.ConferenceMemberPager;
import com.baidu.hi.voice.utils.VoiceUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Voip通知 逻辑封装类
 */
public class VoipBarPresenter {

    /**
     * The single shared instance is volatile so that the double-checked creation in getInstance
     * gives other threads a fully built object.
     */
    private static volatile VoipBarPresenter instance = null;

    /**
     * Created by attach, and every fragment update goes through it, so attach must run before
     * query results, member callbacks or showMemberPager use it.
     */
    PresenterHandler handler;
    /**
     * Holds the latest query result and stays null until the first non-null onOfflineAliveConfs.
     * Its conference list is guarded by synchronizing on the list itself.
     */
    @Nullable
    VoipBarData conferenceList;
    /**
     * Assigned only inside the action posted by showMemberPager; member callbacks are ignored
     * while it is null.
     */
    ConferenceMemberPager memberPager;

    /**
     * The unsynchronized check skips the lock once the instance exists. The second check inside
     * the lock stops two racing threads from each creating one.
     */
    public static VoipBarPresenter getInstance() {
        if (instance == null) {
            synchronized (VoipBarPresenter.class) {
                if (instance == null) {
                    instance = new VoipBarPresenter();
                }
            }
        }

        return instance;
    }

    /**
     * Each call replaces the handler, so actions already queued on the old handler still target
     * the old fragment. registerListeners also runs again on every call.
     */
    public void attach(VoipBarFragment fragment) {
        handler = new PresenterHandler(fragment, this);

        registerListeners();
    }

    private void registerListeners() {
        InCallPresenter.getInstance().addOfflineConfListener(queryListener);
        CallHandler.getInstance().addReceiptListener(offlineListener);
        InCallPresenter.getInstance().addVolumeListener(memberListener);
    }

    public void queryOfflineConference() {
        LogUtil.d("VoipBarPresenter", "queryOfflineConf");
        if (VoiceUtils.isVoiceEnabled() && VoiceUtils.ensureVoiceEngine()) {
            CallHandler.getInstance().queryOfflineConfList24h(false);
        }
    }

    public void showMemberPager() {

        // With no connection a toast is shown and no pager is built.
        if (!NetworkUtil.isConnected()) {
            ToastUtil.showToast(R.string.no_network);
            return;
        }

        if (conferenceList != null) {
            // The fragments are created off the calling thread; only building and showing the
            // pager is posted back through the handler.
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    final ArrayList fragments = new ArrayList<>();

                    List<Conference> conferences = conferenceList.getConferences();
                    // Locking the list keeps onMembersLoaded from removing entries while this loop
                    // iterates over it.
                    synchronized (conferences) {
                        for (Conference conference : conferences) {
                            fragments.add(VoipMemberGridFragment.newInstance(conference.getSid(), conference.cid));
                        }
                    }

                    handler.sendAction(new PresenterHandler.FragmentAction() {
                        @Override
                        void apply(VoipBarFragment fragment) {
                            // memberPager is assigned here, so onMembersLoaded starts acting only
                            // after this action has run.
                            memberPager = new ConferenceMemberPager(fragment.getChildFragmentManager(), fragments);
                            fragment.showPager(memberPager);
                        }
                    });
                }
            });
        }
    }

    /**
     * Unregisters the same listener instances that attach registered; the handler and cached data
     * are left as they are.
     */
    public void release() {
        InCallPresenter.getInstance().removeOfflineConfListener(queryListener);
        CallHandler.getInstance().removeReceiptListener(offlineListener);
        InCallPresenter.getInstance().removeVolumeListener(memberListener);
    }

    /**
     * 查询结果回调
     */
    private final ConferenceListeners.ConferenceQueryListener queryListener =
            new ConferenceListeners.ConferenceQueryListener() {
                @Override
                public void onOfflineAliveConfs(final List<Conference> conferences) {
                    // A null result is ignored and keeps the previous conferenceList, while an
                    // empty list hides both the bar and the pager.
                    if (conferences == null) {
                        return;
                    }

                    LogUtil.d("VoipBarPresenter", "onQueryUsrConfFinish current meeting num:" + conferences.size());
                    // The whole list is replaced, not merged.
                    conferenceList = new VoipBarData(conferences);
                    handler.sendAction(new PresenterHandler.FragmentAction() {
                        @Override
                        public void apply(VoipBarFragment fragment) {
                            // Uses the captured list. For example, two conferences show the bar,
                            // and zero hides both the bar and the pager.
                            if (conferences.size() > 0) {
                                fragment.showMessageBar(conferenceList);
                            } else {
                                fragment.hideMessageBar();
                                fragment.hidePager();
                            }
                        }
                    });
                }
            };

    /**
     * 重试时重新查询离线会议
     */
    private final VoiceCallbacks.ConfCallback offlineListener = new VoiceCallbacks.ConfCallback() {
        @Override
        public void onRetry() {
            // A retry reruns the full query, subject to the same voice checks.
            queryOfflineConference();
        }
    };

    /**
     * 成员列表回调 里面有一些处理
     */
    private final ConferenceListeners.ConferenceMemberListener memberListener = new ConferenceListeners.ConferenceMemberListener() {
        @Override
        public void onMembersLoaded(final long conferenceId, final List<ConferenceMember> conferenceMembers) {
            // Callbacks that arrive before the pager exists, or before any query result, are
            // dropped.
            if (memberPager == null || conferenceList == null) {
                return;
            }

            // A null or empty member list is treated as the conference being gone, so it is
            // removed from both the pager and the cached data.
            if (conferenceMembers == null || conferenceMembers.isEmpty()) {
                memberPager.removeConference(conferenceId);

                List<Conference> conferences = conferenceList.getConferences();
                synchronized (conferences) {
                    for (Conference conference : conferences) {
                        if (conference.cid == conferenceId) {
                            // Removing during a for-each loop works here only because the loop
                            // breaks straight after, before the iterator advances again.
                            conferences.remove(conference);
                            break;
                        }
                    }
                }

                handler.sendAction(new PresenterHandler.FragmentAction() {
                    @Override
                    public void apply(VoipBarFragment fragment) {
                        // The count is read when the action runs. If one conference was left and
                        // has just emptied, the count is 0, so a toast is shown and both views are
                        // hidden; otherwise the bar is refreshed with the remaining conferences.
                        if (memberPager.getCount() == 0) {
                            ToastUtil.showToast(R.string.voice_pstn_redirect_over);
                            fragment.hideMessageBar();
                            fragment.hidePager();
                        } else {
                            fragment.showMessageBar(conferenceList);
                        }
                    }
                });
            } else {
                // A non-empty list goes to the pager under that conference id, on the callback's
                // own thread.
                memberPager.updateMembers(conferenceId, conferenceMembers);
            }
        }
    };

    @Nullable
    public Conference getConference(long conferenceId) {
        // Returns null while no query result has arrived.
        return conferenceList == null ? null : conferenceList.getConferenceById(conferenceId);
    }

    /**
     * Holds the fragment and the presenter weakly so queued messages do not keep them alive. A
     * message is dropped if either one has been collected.
     */
    private static class PresenterHandler extends Handler {

        final WeakReference<VoipBarPresenter> presenterRef;
        final WeakReference<VoipBarFragment> fragmentRef;

        PresenterHandler(VoipBarFragment fragment, VoipBarPresenter presenter) {
            presenterRef = new WeakReference<>(presenter);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {

            VoipBarFragment fragment = fragmentRef.get();
            VoipBarPresenter presenter = presenterRef.get();

            if (fragment == null || presenter == null) {
                return;
            }

            ((FragmentAction) msg.obj).apply(fragment);

            super.handleMessage(msg);
        }

        void sendAction(FragmentAction action) {
            // Message.obtain reuses a pooled message; only obj is set, and handleMessage casts it
            // back to FragmentAction.
            Message msg = Message.obtain();
            msg.obj = action;
            sendMessage(msg);
        }

        /**
         * Base action with an empty apply; callers override it to act on the fragment on the
         * handler's thread.
         */
        static class FragmentAction {
            void apply(VoipBarFragment fragment) {
            }
        }
    }
}
