/*
 * Keeps one ongoing in-call status bar notification, id 1001, in step with a call's state.
 * onStateChange drops repeated states and hands the call to updateNotification, which either posts
 * the notification or cancels it. Before posting, showNotification works out the title: the
 * phone-number string, the cached contact name or the cached conference title. If nothing is
 * cached, it starts an async lookup whose callback checks again that the notification is still
 * wanted. buildAndSendNotification reuses one builder and one RemoteViews across posts until
 * clear() drops them, so view visibilities carry over from one state to the next. The constructor,
 * cancelInCall2 and clearInCallNotification all cancel the same id 1001.
 */
package com.baidu.hi.voice.view;



import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.utils.AppUtil;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.call.ConferenceListeners;
import com.baidu.hi.voice.call.InCallPresenter;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.utils.ContactInfoCache;
import com.baidu.hi.voice.utils.ContactsAsyncHelper;
import com.baidu.hi.widget.MessageBox;

public class StatusBarNotifier implements ConferenceListeners.CallStateListener {
    private static final String TAG = "StatusBarNotifier";
    private final NotificationManager mNotificationManager;
    final Context mContext;
    final ContactInfoCache callManager;
    /**
     * Created on the first post and reused by every later post until clear() sets it back to null.
     */
    private NotificationCompat.Builder mBuilder;
    /**
     * Shared by every post, so a visibility set for one state stays until another state or clear()
     * changes it.
     */
    private RemoteViews remoteViews;
    /**
     * Last state seen by onStateChange; it starts null, so the first non-null state counts as a
     * change.
     */
    private CallSession.CallState currentState = null;

    /**
     * Creates the notifier and cancels any in-call notification left from before.
     */
    public StatusBarNotifier(Context context,
                             ContactInfoCache contactInfoCache) {
        mContext = context;
        callManager = contactInfoCache;

        final Object service = mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager = (NotificationManager) service;

        if (mNotificationManager != null) {
            mNotificationManager.cancel(1001);
        }
    }

    @Override
    public void onStateChange(CallSession call) {
        LogUtil.voip(TAG, "onStateChange: " + call.getState());
        final CallSession.CallState newState = call.getState();
        // Repeated callbacks with the same state do nothing, but a direct call to
        // updateNotification skips this filter.
        if (newState != currentState) {
            currentState = newState;
            updateNotification(call);
        }
    }

    public void updateNotification(CallSession call) {
        LogUtil.voip(TAG, "updateNotification");
        boolean showNotificationNow = false;
        // A null call leaves showNotificationNow false, so the notification is cancelled.
        if (null != call) {
            showNotificationNow = notificationWanted(call);
            LogUtil.voip(TAG, "showNotificationNow: " + showNotificationNow);
        }
        if (showNotificationNow) {
            showNotification(call);
        } else {
            cancelInCall2();
        }
    }

    /** The call still needs the notification: it goes on, and the in-call screen is not in front. */
    private static boolean notificationWanted(CallSession call) {
        return CallSession.CallState.isInCall(call.getState()) && !InCallPresenter.getInstance().isInCallUiShown();
    }

    private void showNotification(final CallSession call) {
        // Double calls take their title from a contact, and other calls take it from the
        // conference cache looked up by cid.
        if (call.isDouble()) {
            if (call.getMainMember().isPhoneMember()) {
                final String notificationContent = getNotificationText(call);
                // A phone member gets the generic phone_number string as its title and needs no
                // lookup.
                String displayName = HiApplication.context.getResources().getString(R.string.phone_number);
                buildAndSendNotification(call, displayName, notificationContent);
            } else {
                final ContactInfoCache.ContactInfo info = callManager.getCurrentContact();
                if (info != null) {
                    final String notificationContent = getNotificationText(call);
                    String displayName;
                    displayName = info.displayName;
                    buildAndSendNotification(call, displayName, notificationContent);
                } else {
                    // The lookup may finish after the call has ended or after the in-call screen
                    // has opened, so the callback checks notificationWanted again and builds the
                    // text from the call's state at that moment.
                    callManager.findDoubleConfInfo(call.getMainMember(), null, null, true, new ContactsAsyncHelper.DoubleConfInfoCallback() {
                        @Override
                        public void onDoubleConfInfo(ContactInfoCache.ContactInfo result, boolean faield) {
                            if (!notificationWanted(call)) {
                                return;
                            }
                            String displayName = result.displayName;
                            final String notificationContent = getNotificationText(call);
                            buildAndSendNotification(call, displayName, notificationContent);
                        }
                    });
                }
            }
        } else {
            // An empty cached title falls back to the void_record_dialog_item_double string; for
            // example, a title of "" shows that string, while "Weekly" shows as it is.
            final ContactInfoCache.ConfCacheItem confInfo = callManager.findConfCache(call.getCid());
            if (confInfo != null) {
                String tempTitle = confInfo.title;
                final String title = TextUtils.isEmpty(tempTitle)
                                                ? HiApplication.context.getResources()
                                                    .getString(R.string.void_record_dialog_item_double)
                                                : tempTitle;

                final String notificationContent = getNotificationText(call);
                buildAndSendNotification(call, title, notificationContent);
            } else {
                // Same late-arrival check as the double-call lookup, with the same empty-title
                // fallback.
                callManager.findMultiConfInfo(call, call.getMainMember(), null, null, new ContactsAsyncHelper.MultiConfInfoCallback() {
                    @Override
                    public void onMultiConfInfo(ContactInfoCache.ConfCacheItem result, boolean faield) {
                        if (!notificationWanted(call)) {
                            return;
                        }
                        String tempTitle = result.title;
                        String title = TextUtils.isEmpty(tempTitle)
                                                ? HiApplication.context.getResources()
                                                    .getString(R.string.void_record_dialog_item_double)
                                                : tempTitle;

                        final String notificationContent = getNotificationText(call);
                        buildAndSendNotification(call, title, notificationContent);
                    }
                });
            }
        }
    }

    /**
     * Builds the in-call notification with the given title and content and posts it.
     */
    void buildAndSendNotification(CallSession call, String displayName, String notificationContent) {
        LogUtil.voip(TAG, "buildAndSendNotification");
        CallSession.CallState callState = call.getState();
        Context context = mContext;
        String channelId = context.getString(R.string.hi_voip_channel_id);
        // The channel is created before the builder, because the builder is tied to channelId when
        // it is first created.
        MessageBox.createNotificationChannel(context, channelId, R.string.hi_voip_channel_name, R.string.hi_voip_channel_desc);
        if (mBuilder == null) {
            mBuilder = new NotificationCompat.Builder(mContext, channelId);
        }
        // define your custom xml for notification
        if (null == remoteViews) {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.voice_custom_notification);
        }

        // customer display info
        remoteViews.setImageViewResource(R.id.custom_icon, R.drawable.default_headicon_online);
        remoteViews.setTextViewText(R.id.custom_title, displayName);
        remoteViews.setTextViewText(R.id.custom_content, notificationContent);

        remoteViews.setViewVisibility(R.id.custom_button, View.VISIBLE);
        // set onclick action
        LogUtil.voip(TAG, "add hangup btn broadcast");
        // Each post sets the hangup intent again; request code 101 keeps it apart from the content
        // intent's 100.
        PendingIntent pendingHangupIntent = createHangupIntent();
        remoteViews.setOnClickPendingIntent(R.id.custom_button, pendingHangupIntent);

        String appName = context.getResources().getString(
                R.string.voice_call_title,
                AppUtil.getAppName(context));
        String ticker = appName;

        // The content intent opens InCallActivity with request code 100 and flags 16, which are
        // passed through unchanged to PendingIntent.getActivity.
        mBuilder = mBuilder.setContentIntent(createContentIntent(16))
                           .setContent(remoteViews)
                           .setWhen(System.currentTimeMillis())
                           .setTicker(ticker)
                           .setContentTitle(displayName)
                           .setContentText(notificationContent)
                           .setOngoing(true);
        MessageBox.applyNotificationStyle(mBuilder);
        if (ToastUtil.isFullScreenNotify()) {
            // Added only where ToastUtil.isFullScreenNotify() is true. It carries an empty
            // Intent with request code 1, and false marks it as not high priority.
            Intent dummyIntent = new Intent();
            PendingIntent fullScreenIntent = PendingIntent
                                                     .getActivity(context, 1, dummyIntent,
                                                             PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder = mBuilder.setFullScreenIntent(fullScreenIntent, false);
        }

        // incomingRinging keeps the chronometer's space but hides it. active hides the content text and
        // counts up from the connect time. Other states leave visibilities as earlier posts set
        // them, because remoteViews is reused.
        if (callState == CallSession.CallState.incomingRinging) {
            remoteViews.setViewVisibility(R.id.custom_chronometer, View.INVISIBLE);
        } else if (callState == CallSession.CallState.active) {
            // Content text is hidden while active, and the chronometer counts up from
            // getLastActiveTime, with true starting it.
            remoteViews.setViewVisibility(R.id.custom_content, View.GONE);
            remoteViews.setViewVisibility(R.id.custom_chronometer, View.VISIBLE);
            remoteViews.setChronometer(R.id.custom_chronometer, call.getLastActiveTime(), null, true);
        }

        Notification notification = mBuilder.build();

        // FLAG_ONGOING_EVENT is added to the built notification as well as setOngoing(true) on the
        // builder.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        final int status_voip = 1001;
        // Posting under the fixed id replaces the earlier in-call notification instead of adding a
        // second one.
        mNotificationManager.notify(
                status_voip,
                notification);
    }

    /**
     * The next post then creates a fresh builder and layout, so visibilities left by an active
     * call, such as the hidden content text, are reset.
     */
    public void clear() {
        remoteViews = null;
        mBuilder = null;
    }

    /**
     * Static, so the notification can be cancelled with any Context and without an instance; it
     * uses the same id 1001.
     */
    public static void clearInCallNotification(Context Cxt) {
        LogUtil.voip(TAG, "clearInCallNotification");

        // Cancel the notification if it's present:
        NotificationManager notificationManager = (NotificationManager) Cxt.getSystemService(Context.NOTIFICATION_SERVICE);

        if (null != notificationManager) {
            notificationManager.cancel(1001);
        }
    }

    /**
     * Request code 101 (the content intent's 100 would make them one pending intent, the tap
     * hanging up) and FLAG_UPDATE_CURRENT. The target is InCallActivity with the boolean
     * extra "notification_hangup" set to true.
     */
    private PendingIntent createHangupIntent() {
        final Intent intent = new Intent(mContext, InCallActivity.class);

        intent.putExtra("notification_hangup", true);
        return PendingIntent.getActivity(mContext,
                101,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Only cancels the notification; the builder and RemoteViews stay for the next post.
     */
    private void cancelInCall2() {
        LogUtil.voip(TAG, "cancelInCall()");
        mNotificationManager.cancel(1001);
    }

    String getNotificationText(CallSession call) {
        final String notificationText;

        // Connecting or redirect is checked first; for example, incomingRinging gives
        // notification_incoming and active gives float_notification_inprocess.
        if (CallSession.CallState.isConnectingOrRedirect(call.getState())) {
            notificationText = mContext.getResources()
                                       .getString(R.string.notification_outgoing_call);
        } else if (CallSession.CallState.incomingRinging == call.getState()) {
            notificationText = mContext.getResources()
                                       .getString(R.string.notification_incoming);
        } else if (CallSession.CallState.active == call.getState()) {
            notificationText = mContext.getResources()
                                       .getString(R.string.float_notification_inprocess);
        } else if (CallSession.CallState.disconnected == call.getState()) {
            notificationText = mContext.getResources()
                                       .getString(R.string.notification_action_end_call);
        } else {
            // Any state not listed above gives empty content text.
            notificationText = "";
        }
        return notificationText;
    }

    /**
     * Its request code, 100, differs from the hangup intent's 101, so the two pending intents stay
     * separate.
     */
    private PendingIntent createContentIntent(int flags) {
        final Intent intent = new Intent(mContext, InCallActivity.class);
        return PendingIntent.getActivity(mContext,
                100,
                intent,
                flags);
    }
}
