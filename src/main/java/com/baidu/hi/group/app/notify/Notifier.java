/*
 * Posts a notification for an app push link and routes the tap back through a broadcast that only
 * this app receives. showNotification gets its broadcast PendingIntent from createClickIntent,
 * which also registers the shared static receiver, then posts under an id derived from the agent.
 * On a tap, the receiver checks the per-process token, unregisters itself, and hands the click to
 * the Beep SDK, the web event listener, a group app or an eapp. The receiver and the listener are
 * static, so all instances share them, and the last constructor given a web event decides where
 * non-Beep clicks go.
 */
package com.baidu.hi.group.app.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.beep.sdk.BeepSdkService;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.logic.EappConfig;
import com.baidu.hi.eapp.logic.EappManager;
import com.baidu.hi.group.app.push.AppPushLink;
import com.baidu.hi.group.bean.GroupApp;
import com.baidu.hi.group.card2.GroupAppManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.webapp.core.webview.presenters.HiAppWebEvent;
import com.baidu.hi.widget.MessageBox;

import java.util.UUID;

public class Notifier {

    /**
     * Field initializers run before this body, so mContext already holds the application context
     * when the receiver is registered; the listener is stored statically and replaces any earlier
     * one.
     */
    public Notifier(Context context, HiAppWebEvent webEvent) {
        listener = webEvent;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NOTIFICATION_CLICK_ACTION);
        mContext.registerReceiver(clickReceiver, intentFilter);
    }

    /**
     * Leaves the listener and registration alone; the receiver is registered later, when
     * createClickIntent runs.
     */
    public Notifier(Context context) {
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private final static String NOTIFICATION_CLICK_ACTION = "com.baidu.hi.group.app.notify.NOTIFICATION_CLICK";
    private final static String EXTRA_CLICK_TOKEN = "click_token";
    /**
     * Created once per process when the class loads, so a broadcast carrying a token from an
     * earlier process run does not match and is ignored.
     */
    private final static String CLICK_TOKEN = UUID.randomUUID().toString();
    private final Context mContext = HiApplication.context;
    private final NotificationManager mNotificationManager;


    private PendingIntent createClickIntent(String url, String data, String args, long gid, long agentId) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NOTIFICATION_CLICK_ACTION);
        // Registered on each call so a tap is received even when this instance came from the
        // constructor without a web event; the receiver unregisters itself after its first
        // accepted click.
        mContext.registerReceiver(clickReceiver, intentFilter);
        Intent intent = new Intent(NOTIFICATION_CLICK_ACTION);
        intent.putExtra("args", args);
        intent.putExtra("url", url);
        intent.putExtra("data", data);
        intent.putExtra("gid", gid);
        intent.putExtra("agent_id", agentId);
        // Limits delivery to this app's own receivers, and the token below lets the receiver
        // reject intents not built in this process.
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(EXTRA_CLICK_TOKEN, CLICK_TOKEN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code matches the notification id, so each shown notification keeps its own
        // PendingIntent, and FLAG_UPDATE_CURRENT only replaces extras for the same id.
        return PendingIntent.getBroadcast(mContext, notificationId(agentId), intent, PendingIntent.FLAG_UPDATE_CURRENT);

    }


    public void showNotification(AppPushLink appPushLink) {
        // Built first, so the receiver is registered before the notification can be tapped.
        final PendingIntent clickPendingIntent = createClickIntent(appPushLink.url, appPushLink.data, appPushLink.args,
                appPushLink.gid, appPushLink.agentId);
        final Context notifyContext = HiApplication.context;
        final String channelId = notifyContext.getString(R.string.hi_group_app_channel_id);
        MessageBox.createNotificationChannel(notifyContext, channelId, R.string.hi_group_app_channel_name, R.string.hi_group_app_channel_desc);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(notifyContext, channelId);
        notificationBuilder.setContentTitle(appPushLink.title)
                .setContentText(appPushLink.content)
                .setTicker(appPushLink.content)
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setOngoing(true)
                .setContentIntent(clickPendingIntent);

        MessageBox.applyNotificationStyle(notificationBuilder);
        // Both settings on gives sound and vibration, one on gives just that one, and both off
        // sets no defaults.
        if (com.baidu.hi.logic.SettingLogic.getInstance().getSoundSettings().vibrate && com.baidu.hi.logic.SettingLogic.getInstance().getSoundSettings().sound) {
            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
        } else if (com.baidu.hi.logic.SettingLogic.getInstance().getSoundSettings().vibrate) {
            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        } else if (com.baidu.hi.logic.SettingLogic.getInstance().getSoundSettings().sound) {
            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);
        }
        Notification notification;
        // In full-screen mode the app's launch intent carries the same extras and token under the
        // fixed request code 2001, so each full-screen post replaces the extras of the last one.
        if (ToastUtil.isFullScreenNotify()) {
            Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
            intent.putExtra("args", appPushLink.args);
            intent.putExtra("url", appPushLink.url);
            intent.putExtra("data", appPushLink.data);
            intent.putExtra("gid", appPushLink.gid);
            intent.putExtra("agent_id", appPushLink.agentId);
            intent.putExtra(EXTRA_CLICK_TOKEN, CLICK_TOKEN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent mFullScreenIntent = PendingIntent.getActivity(HiApplication.context, 2001, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            notification = notificationBuilder.setFullScreenIntent(mFullScreenIntent, false).build();
        } else {
            notification = notificationBuilder.build();
        }
        // The assignment replaces every flag the builder set, leaving only auto-cancel.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        // Same id as the click intent's request code, so a new post for the same id replaces the
        // notification already shown.
        mNotificationManager.notify(notificationId(appPushLink.agentId), notification);
    }

    /**
     * A Beep agent gets 2000 plus its id, for example agent 15 gives 2015; every other agent
     * shares 2000, so their notifications replace each other. The cast keeps the low 32 bits of
     * the sum.
     */
    private static int notificationId(long agentId) {
        return (int) (2000 + (BeepSdkService.getInstance().isBeepAgent(agentId) ? agentId : 0L));
    }

    /**
     * Cancels only id 2000, the id shared by non-Beep agents; Beep notifications stay.
     */
    public static void cancelNotification() {
        NotificationManager such = (NotificationManager) HiApplication.context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (such != null) {
            such.cancel(2000);
        }
    }

    /**
     * One receiver object for all instances, so each register and unregister acts on the same
     * object.
     */
    static final NotificationClickBroadcastReceiver clickReceiver = new NotificationClickBroadcastReceiver();
    /**
     * Set only by the constructor taking a web event; while non-null, each non-Beep click goes to
     * it instead of opening a group app or eapp.
     */
    static HiAppWebEvent listener;

    public static class NotificationClickBroadcastReceiver extends BroadcastReceiver {
        /**
         * Handles only the click action with a matching token, then picks one path: Beep agents
         * first, then a group app or eapp when no listener is set, otherwise the listener.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case NOTIFICATION_CLICK_ACTION:
                    if (!CLICK_TOKEN.equals(intent.getStringExtra(EXTRA_CLICK_TOKEN))) {
                        return;
                    }
                    // Unregistered once the token matches, so later taps reach this receiver only
                    // after another registration.
                    HiApplication.context.unregisterReceiver(clickReceiver);
                    long clickedAgent = intent.getLongExtra("agent_id", 0L);
                    LogUtil.i("Notifier", "Notifier:onReceive:" + clickedAgent);
                    // A click for a Beep agent goes to the Beep SDK with the raw data.
                    if (BeepSdkService.getInstance().isBeepAgent(clickedAgent)) {
                        BeepSdkService.getInstance().handleNotificationClick(
                                HiApplication.context,
                                intent.getStringExtra("data")
                        );
                    } else if (listener == null) {
                        long gid = intent.getLongExtra("gid", 0L);
                        long agentId = intent.getLongExtra("agent_id", 0L);
                        String data = intent.getStringExtra("data");
                        String url = intent.getStringExtra("url");
                        LogUtil.d("Notifier", "onReceive: " + url);
                        // A positive gid opens a group app: only a toast is shown until
                        // EappManager reports loaded, and a gid and agent with no matching app are
                        // dropped without notice.
                        if (gid > 0) {
                            if (!EappManager.getInstance().isLoaded()){
                                Toast.makeText(context, R.string.group_app_notify, Toast.LENGTH_SHORT).show();
                                return;
                            }else{
                                GroupApp groupApp = GroupAppManager.getInstance().getGroupApp(gid, (int) agentId);
                                if (groupApp != null) {
                                    // A non-empty url opens that page in the app; otherwise the
                                    // app opens with the pushed data.
                                    if (!TextUtils.isEmpty(url)) {
                                        LogUtil.d("Notifier", "url open: " + url);
                                        GroupAppManager.getInstance().openApp(context, url, groupApp);
                                    } else {
                                        LogUtil.d("Notifier", "data open");
                                        GroupAppManager.getInstance().openApp(context, groupApp, data);
                                    }
                                }
                            }
                        } else {
                            // With no positive gid, an eapp entity is built from the agent id
                            // alone, used for both of its agent id fields.
                            EappEntity appEntity = new EappEntity();

                            appEntity.setAgentId(agentId);
                            appEntity.setAppAgentId(agentId);
                            EappConfig.getInstance().openEapp(context, appEntity);
                        }
                    } else {
                        String args = intent.getStringExtra("args");
                        LogUtil.i("Notifier", "onReceive:: HiAppWebEvent args: " + args);
                        // The app is brought forward before the listener receives the args.
                        launchApp(context);
                        listener.notifyListener(args);
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Does nothing for a null context or when the package has no launch intent.
         */
        private void launchApp(Context launchContext) {
            if (launchContext == null) {
                return;
            }
            Intent launchIntent = launchContext.getPackageManager()
                    .getLaunchIntentForPackage(HiApplication.context.getPackageName());
            if (launchIntent == null) {
                return;
            }

            launchIntent.setPackage(null);
            // With a new task and reset-if-needed, a running task of the app is brought to the
            // front rather than a fresh one started.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
            launchContext.startActivity(launchIntent);
        }


    }
}
