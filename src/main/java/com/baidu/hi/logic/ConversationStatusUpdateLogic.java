/*
 * Drives the chat page's connection status line through one background task at a time and shows
 * each step in a registered view. Callers signal tunnel start, tunnel end and message sync through
 * three volatile flags, which the task's wait loops poll every 500 ms or 1 s. The task walks a
 * state machine from init through connecting, retryConnecting and receiveMessage to finishUpdate,
 * updateTimeout or noConnection, recursing once per step and publishing states to the UI thread.
 * onProgressUpdate stores each new state in currentStatus and redraws the status text, progress
 * bar and network banner through StatusView. The lock and the updating flag keep one owning task
 * in updateTask, and stopUpdate ends or replaces it.
 */
package com.baidu.hi.logic;



import com.baidu.hi.utils.ReportManager;
import com.baidu.hi.utils.NetworkUtil;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.ActivityLauncher;
import com.baidu.hi.activities.NetworkDetails;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.chat.viewstub.NetworkBarClickListener;
import com.baidu.hi.common.request.AppRequest;
import com.baidu.hi.common.request.ProfileRequest;
import com.baidu.hi.common.request.ResourceRequest;
import com.baidu.hi.common.request.SettingRequest;
import com.baidu.hi.eapp.logic.EappManager;
import com.baidu.hi.entity.UserInfo2;
import com.baidu.hi.file.fileshare.FileShareLogic;
import com.baidu.hi.luckymoney.logic.LuckyMoneyLogic;
import com.baidu.hi.notes.logic.NotesLogic;
import com.baidu.hi.utils.HttpUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.LoginAlarmReport;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.voice.interactor.CallHandler;
import com.baidu.hi.voice.interactor.VoiceEngine;
import com.baidu.hi.voice.record.logic.VoiceRecordLogic;
import com.baidu.hi.widget.ChatViewState;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 聊天页面的状态
 */
public class ConversationStatusUpdateLogic {
    private UpdateTask updateTask;

    /**
     * Lazily created singleton; volatile lets the double-checked lock in getInstance publish a
     * fully built instance to other threads.
     */
    private static volatile ConversationStatusUpdateLogic instance;

    public static ConversationStatusUpdateLogic getInstance() {
        if (instance == null){
            synchronized (ConversationStatusUpdateLogic.class){
                if (instance == null){
                    instance = new ConversationStatusUpdateLogic();
                }
            }
        }
        return instance;
    }

    private ConversationStatusUpdateLogic(){
    }

    /**
     * Last state entered by the task held in updateTask, written under lock inside update;
     * currentStatus, not this field, drives the views.
     */
    ConversationStatus status;

    /**
     * Set and cleared from caller threads and read by the running task's wait loops without
     * locking, hence volatile.
     */
    volatile boolean msgSynced = false;
    /**
     * Both tunnel flags are set and cleared together by the public calls here; the first wait
     * reads tunnelConnected, the retry wait reads only tunnelRetryConnected.
     */
    volatile boolean tunnelConnected = false;
    volatile boolean tunnelRetryConnected = false;

    /**
     * True while a task started by startTunnelConnect or endTunnelConnect owns updateTask. Only a
     * false-to-true swap starts a new task, so repeated calls while one runs only reset or set the
     * flags.
     */
    final AtomicBoolean updating = new AtomicBoolean(false);

    /**
     * Guards swaps of updateTask together with changes to updating, so a finishing task can tell
     * whether it is still the owner.
     */
    private final Object lock = new Object();

    private void resetRetryConnected(){
        tunnelRetryConnected = false;
    }

    private void markRetryConnected(){
        tunnelRetryConnected = true;
    }

    private void resetTunnelConnected(){
        tunnelConnected = false;
    }

    private void markTunnelConnected(){
        tunnelConnected = true;
    }

    /**
     * Clears all three flags before checking for a running task. A task that is already running
     * then goes back to waiting for endTunnelConnect and finishReceiveMsg instead of reading stale
     * true values.
     */
    public void startTunnelConnect() {
        LogUtil.w(ConversationStatusUpdateLogic.class.getSimpleName(), "startTunnelConnect isRunning:" + updating.get());
        resetTunnelConnected();
        resetRetryConnected();
        resetMsgSync();

        // If updating was false but the old task is still marked running, for example after
        // stopUpdate, that task is cancelled first. cancel(true) interrupts its sleep, and its
        // wait loops then see isCancelled().
        synchronized (lock) {
            if (updating.compareAndSet(false, true)) {
                if (updateTask != null && updateTask.running) {
                    LogUtil.w(ConversationStatusUpdateLogic.class.getSimpleName(), "startTunnelConnect cancel previous task");
                    updateTask.cancel(true);
                }

                updateTask = new UpdateTask();
                // execute() uses AsyncTask's default serial executor, so this task begins only
                // after any earlier execute()d task has returned.
                updateTask.execute();
            }
        }
    }

    /**
     * On success both tunnel flags are set, so a waiting task passes connecting or retryConnecting
     * on its next poll, and a newly started task passes the tunnel waits at its first poll. On
     * failure the update is stopped instead.
     */
    public void endTunnelConnect(boolean loginFlag) {
        LogUtil.w(ConversationStatusUpdateLogic.class.getSimpleName(), "endTunnelConnect " + loginFlag);

        if (loginFlag) {
            markTunnelConnected();
            markRetryConnected();

            synchronized (lock) {
                if (updating.compareAndSet(false, true)) {
                    if (updateTask != null && updateTask.running) {
                        LogUtil.w(ConversationStatusUpdateLogic.class.getSimpleName(), "endTunnelConnect cancel previous task");
                        updateTask.cancel(true);
                    }

                    updateTask = new UpdateTask();
                    updateTask.execute();
                }
            }
        } else {
            stopUpdate("login failed");
        }
    }

    private void resetMsgSync(){
        msgSynced = false;
    }

    private void markMsgSync(){
        msgSynced = true;
    }

    public void beginReceiveMsg() {
        LogUtil.w(ConversationStatusUpdateLogic.class.getSimpleName(), "startReceiveMsg");
    }

    /**
     * Marks the message sync done, which lets waitMsgSync finish, then sends a UI event and
     * decides whether to start post-login syncing.
     */
    public void finishReceiveMsg(final long lts) {
        LogUtil.w(ConversationStatusUpdateLogic.class.getSimpleName(), "endReceiveMsg");
        markMsgSync();
        UIEvent.getInstance().sendEvent(16386);
        // compareAndSet runs first on every call, so the flag turns true even when syncEnabled is
        // set. Trace: with the flag false and syncEnabled false, only the log line runs. A later
        // call, with the flag already true, runs the sync task. With syncEnabled true, every call
        // runs it.
        if (LoginLogic.getInstance().receiveMsgHandled.compareAndSet(false, true) && !TimestampLogic.syncEnabled) {
            LogUtil.d(ConversationStatusUpdateLogic.class.getSimpleName(), "not real login");
        } else {
            // Runs on TaskExecutor off the calling thread; the steps are called in this order, and
            // the offline, lucky-money and change syncs receive lts.
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    VoiceEngine.getInstance().start(HiApplication.context);
                    CallHandler.getInstance().queryOfflineConfList24h(true);
                    GroupLogic.getInstance().sync();
                    UserInfo2 uInfo = AccountManager.getInstance().getCurrentUser();
                    // A corp id above zero picks the corp data load; a missing user, or an id of
                    // zero or below, loads personal data.
                    if (uInfo != null && uInfo.getCorpId() > 0) {
                        CorpLogic.getInstance().loadCorpData();
                    } else {
                        CorpLogic.getInstance().loadPersonalData();
                    }
                    EappManager.getInstance().loadApps();
                    NotesLogic.getInstance().sync();
                    com.baidu.hi.task.logics.TaskLogic.getInstance().sync();
                    OfflineSyncLogic.getInstance().syncMessages(lts);
                    LuckyMoneyLogic.getInstance().sync(lts);
                    OfflineSyncLogic.getInstance().syncNotices(lts);
                    OfflineSyncLogic.getInstance().syncEvents(lts);
                    SettingLogic.getInstance().sync();
                    FollowManager.getInstance().sync();
                    PublicAccountLogic.getInstance().syncAfterLogin();
                    ProfileRequest.send();
                    ChangeSyncLogic.getInstance().sync(lts);
                    SettingRequest.send();
                    DynamicConfigLogic.getInstance().requestConfig(System.currentTimeMillis());
                    EasterEggLogic.getInstance().load();
                    ResourceRequest.send();
                    ContactLogic.getInstance().queryOnlineStatus(System.currentTimeMillis());
                    AppRequest.start();
                    com.baidu.hi.webapp.core.webview.cachemannager.WebCacheManager.getInstance().checkUpdate();
                    com.baidu.hi.task.logics.TaskLogic.getInstance().refresh();
                    HolyCardLogic.getInstance().sync(0L);
                    FileShareLogic.getInstance().sync();
                    VoiceRecordLogic.getInstance().sync();
                    HttpUtils.request(Constant.SERVER_URL + "/copyright.txt");
                    if (HiApplication.getInstance().isAppId("2")) {
                        ActivityLauncher.start();
                    }
                }
            };
            TaskExecutor.getInstance().execute(task);
        }
    }

    /**
     * One pass of the status state machine on a background thread. stopped and running are read by
     * the outer class, and status is the task's own copy of the state. Progress values reach
     * onProgressUpdate on the UI thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class UpdateTask extends AsyncTask<Void, ConversationStatus, Boolean> {
        /**
         * Set by stopUpdate; the wait loops exit at their next check, and the noConnection step
         * then does not loop back to connecting.
         */
        boolean stopped = false;
        /**
         * Cleared in onPostExecute; the outer class cancels a task only while this is true.
         */
        boolean running = true;
        /**
         * Set when the retry wait gives up; when it is set, waitNoConnection logs an extra error
         * line.
         */
        private boolean connectionFailed = false;
        private ConversationStatus status;

        @Override
        protected Boolean doInBackground(Void... voids) {
            LogUtil.i(ConversationStatusUpdateLogic.class.getSimpleName(), "====> doInBackground start update conversation status ...");
            LogUtil.i(ConversationStatusUpdateLogic.class.getSimpleName(), "now application status is " + HiApplication.getAppStatus() + " now network status is " + NetworkUtil.isConnected());
            // Each task keeps its own status and starts again from init.
            status = ConversationStatus.init;
            // The depth counter starts at zero and limits the recursion in update.
            return update(0);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if (aBoolean){
                LogUtil.i(ConversationStatusUpdateLogic.class.getSimpleName(), "====>onPostExecute end update conversation status.");
            }else{
                LogUtil.w(ConversationStatusUpdateLogic.class.getSimpleName(), "====>onPostExecute running error.");
            }
            // Only the task still held in updateTask clears updating. A replaced task, or the stop
            // task from stopUpdate, leaves it alone so that it cannot release a newer owner.
            synchronized (lock) {
                if (updateTask == this) {
                    updating.set(false);
                }
            }
            running = false;
        }


        /**
         * Handles the current state, picks the next one and calls itself with depth + 1, so a
         * whole run is one chain of recursive calls. synchronized keeps a task's steps from
         * overlapping. It returns false only when depth passes MAX_DEPTH; a noConnection step that
         * does not loop back ends the chain with true.
         */
        private synchronized boolean update(int depth) {
            boolean result = true;

            LogUtil.i(ConversationStatusUpdateLogic.class.getSimpleName(), "====> update to " + status.name);
            // The running task's state is the one the logic shows.
            synchronized (lock) {
                if (updateTask == this) {
                    ConversationStatusUpdateLogic.this.status = status;
                }
            }

            // Each connecting, retryConnecting, noConnection cycle costs three calls. With
            // MAX_DEPTH 100, a task that never connects therefore stops after about 33 cycles, and
            // onPostExecute logs an error.
            if (depth > MAX_DEPTH) {
                result = false;
            } else {
                depth++;
                switch (status) {
                    case init:
                        // The network check only picks the first wait; a connected network still
                        // has to see tunnelConnected set by endTunnelConnect.
                        if (NetworkUtil.isConnected()) {
                            status = ConversationStatus.connecting;
                        } else {
                            status = ConversationStatus.noConnection;
                        }
                        result = update(depth);
                        break;

                    case connecting:
                        // Polls every 500 ms for up to 10 s; a stop or cancel also returns false,
                        // which routes to retryConnecting.
                        if (waitTunnelConnect(TUNNEL_RETRY, TUNNEL_TIMEOUT)) {
                            status = ConversationStatus.receiveMessage;
                        } else {
                            status = ConversationStatus.retryConnecting;
                        }
                        result = update(depth);
                        break;

                    case retryConnecting:
                        // Polls once a second for up to 50 s; a false result also marks the
                        // connection as failed.
                        if (waitRetryTunnel(1000, TUNNEL_TIMEOUT_EXCEPTION)) {
                            status = ConversationStatus.receiveMessage;
                        } else {
                            status = ConversationStatus.noConnection;
                            connectionFailed = true;
                        }
                        result = update(depth);
                        break;

                    case receiveMessage:
                        // On sync, finishUpdate is published before the state moves; on timeout,
                        // stop or cancel, updateTimeout is published. Both then recurse once more,
                        // and since neither state has a case, the chain ends with true.
                        if (waitMsgSync(MSG_RETRY, MSG_TIMEOUT)) {
                            notifyFinish();
                            status = ConversationStatus.finishUpdate;
                        } else {
                            publishUpdateTimeout();
                            status = ConversationStatus.updateTimeout;
                        }
                        result = update(depth);
                        break;

                    case noConnection:
                        // Goes back to connecting if a tunnel flag or the network is up after the
                        // sleep and the task isn't stopped. Otherwise the task ends.
                        if (waitNoConnection(NO_CONNECTION_INTERVAL) && !stopped) {
                            status = ConversationStatus.connecting;
                            result = update(depth);
                        }
                        break;
                }
            }
            return result;
        }

        /**
         * Sleeps the full interval once, then reports whether anything looks connected. When
         * nothing does, it publishes noConnection, so the banner appears after the sleep rather
         * than at once. A cancelled task skips the sleep and returns false.
         */
        private boolean waitNoConnection(int sleep) {
            boolean result = false;

            LogUtil.w(ConversationStatusUpdateLogic.class.getSimpleName(), "No Connection Start");

            if (isCancelled()) {
                LogUtil.e(ConversationStatusUpdateLogic.class.getSimpleName(), "No Connection is cancelled");
            } else {
                try {
                    Thread.sleep(sleep);
                    LogUtil.w(ConversationStatusUpdateLogic.class.getSimpleName(), "No Connection Complete");
                } catch (InterruptedException e) {
                    LogUtil.w(ConversationStatusUpdateLogic.class.getSimpleName(), "No Connection Sleep Exception", e);
                }

                // Either tunnel flag counts as connected, even when NetworkUtil reports no
                // network.
                result = tunnelConnected || tunnelRetryConnected || NetworkUtil.isConnected();

                if (!result) {
                    if (connectionFailed) {
                        LogUtil.e(ConversationStatusUpdateLogic.class.getSimpleName(), "No Connection isConnectedFailed is true");
                        publishNoConnection();
                    } else {
                        publishNoConnection();
                    }
                }
            }

            return result;
        }


        /**
         * Returns true as soon as tunnelRetryConnected is seen, and false on timeout, stop or
         * cancel. With sleep 1000 and timeout 50000, retryConnecting is published after the first
         * sleep, and the loop gives up when total reaches 51000, after 51 sleeps.
         */
        private boolean waitRetryTunnel(int sleep, int timeout) {
            int total = 0;

            boolean result = false;

            LogUtil.w(ConversationStatusUpdateLogic.class.getSimpleName(), "Retry Tunnel Connect Start " + tunnelRetryConnected);

            while (!stopped && !isCancelled()) {
                if (tunnelRetryConnected) {
                    LogUtil.w(ConversationStatusUpdateLogic.class.getSimpleName(), "Retry Tunnel Connect Complete " + total);
                    result = true;
                    return result;
                } else {
                    LogUtil.i(ConversationStatusUpdateLogic.class.getSimpleName(), "Retry Tunnel Connect-ing " + total);
                    try {
                        Thread.sleep(sleep);
                    } catch (InterruptedException e) {
                        LogUtil.w(ConversationStatusUpdateLogic.class.getSimpleName(), "Retry Tunnel Connect Sleep Exception " + tunnelRetryConnected, e);
                    }

                    // total counts requested sleep, not elapsed time, so an interrupted sleep
                    // still adds the full amount.
                    total += sleep;

                    if (total >= 1000) {
                        publishRetryConnecting();
                    }

                    if (total > timeout) {
                        LogUtil.e(ConversationStatusUpdateLogic.class.getSimpleName(), "Retry Tunnel Connect Timeout " + tunnelRetryConnected);
                        return result;
                    }
                }
            }

            LogUtil.e(ConversationStatusUpdateLogic.class.getSimpleName(), "Retry Tunnel Connect is cancelled " + tunnelRetryConnected);

            return result;
        }


        /**
         * Same polling scheme on tunnelConnected. With 500 and 10000, connecting is first
         * published at total 1000, on the second sleep, and the wait gives up at 10500 after 21
         * sleeps; onProgressUpdate drops the repeated publishes.
         */
        private boolean waitTunnelConnect(int sleep, int timeout) {
            int total = 0;

            boolean result = false;

            LogUtil.w(ConversationStatusUpdateLogic.class.getSimpleName(), "Tunnel Connect Start " + tunnelConnected);

            while (!stopped && !isCancelled()) {
                if (tunnelConnected) {
                    LogUtil.w(ConversationStatusUpdateLogic.class.getSimpleName(), "Tunnel Connect Complete " + total);
                    result = true;
                    return result;
                } else {
                    LogUtil.i(ConversationStatusUpdateLogic.class.getSimpleName(), "Tunnel Connect-ing " + total);
                    try {
                        Thread.sleep(sleep);
                    } catch (InterruptedException e) {
                        LogUtil.w(ConversationStatusUpdateLogic.class.getSimpleName(), "Tunnel Connect Sleep Exception " + tunnelConnected, e);
                    }
                    total += sleep;

                    if (total >= 1000) {
                        publishConnecting();
                    }

                    if (total > timeout) {
                        LogUtil.e(ConversationStatusUpdateLogic.class.getSimpleName(), "Tunnel Connect Timeout " + tunnelConnected);
                        return result;
                    }
                }
            }
            LogUtil.e(ConversationStatusUpdateLogic.class.getSimpleName(), "Tunnel Connect is cancelled " + tunnelConnected);

            return result;
        }

        /**
         * Polls msgSynced with two limits. At exactly timeout it publishes finishUpdate but keeps
         * waiting. Past 60000 ms it files a login alarm report and returns false.
         */
        private boolean waitMsgSync(int sleep, int timeout) {
            int total = 0;

            boolean result = false;

            LogUtil.w(ConversationStatusUpdateLogic.class.getSimpleName(), "Msg Sync Start " + msgSynced);
            while (!stopped && !isCancelled()) {
                if (msgSynced) {
                    LogUtil.w(ConversationStatusUpdateLogic.class.getSimpleName(), "Msg Sync Complete " + total);
                    result = true;
                    return result;
                } else {
                    LogUtil.i(ConversationStatusUpdateLogic.class.getSimpleName(), "Msg Sync-ing " + total);
                    try {
                        Thread.sleep(sleep);
                    } catch (InterruptedException e) {
                        LogUtil.w(ConversationStatusUpdateLogic.class.getSimpleName(), "Msg Sync Sleep Exception " + msgSynced, e);
                    }
                    total += sleep;

                    if (total >= 1000) {
                        publishReceiveMessage();
                    }

                    // == only matches when timeout is a multiple of sleep; with 500 and 10000 it
                    // matches on the 20th sleep.
                    if (total == timeout) {
                        LogUtil.e(ConversationStatusUpdateLogic.class.getSimpleName(), "Msg Sync Timeout " + msgSynced);
                        notifyFinish();
                    }

                    // With sleep 500, the loop ends at total 60500, on the 121st sleep.
                    if (total > 60000) {
                        LogUtil.e(ConversationStatusUpdateLogic.class.getSimpleName(), "SPECIFIC::Msg Sync timeout");
                        ReportManager.getInstance().report(new LoginAlarmReport(1));
                        return result;
                    }
                }
            }

            LogUtil.e(ConversationStatusUpdateLogic.class.getSimpleName(), "Msg Sync is cancelled " + msgSynced);

            return result;
        }


        /**
         * Each publish helper hands one state to publishProgress, which AsyncTask delivers to
         * onProgressUpdate on the UI thread.
         */
        private void publishConnecting() {
            publishProgress(ConversationStatus.connecting);
        }

        private void publishRetryConnecting() {
            publishProgress(ConversationStatus.retryConnecting);
        }

        private void publishReceiveMessage() {
            publishProgress(ConversationStatus.receiveMessage);
        }

        private void notifyFinish() {
            publishProgress(ConversationStatus.finishUpdate);
        }

        private void publishUpdateTimeout() {
            publishProgress(ConversationStatus.updateTimeout);
        }

        private void publishNoConnection() {
            publishProgress(ConversationStatus.noConnection);
        }

        @Override
        protected void onProgressUpdate(ConversationStatus... values) {
            // Compares by value, so repeated publishes of the same state from the poll loops
            // redraw nothing. A new state is stored in the shared currentStatus before the views
            // are refreshed.
            if (currentStatus.value != values[0].value) {
                LogUtil.i(ConversationStatusUpdateLogic.class.getSimpleName(), "====> onProgressUpdate value is " + values[0]);
                currentStatus = values[0];
                refreshProgressStatus();
                refreshNetworkStatus();
            }
        }
    }

    /**
     * If a task owns the update, it is only flagged stopped and ends through its normal path.
     * Otherwise any still-running task is cancelled and a throwaway task flagged stopped is
     * started. That task is not stored in updateTask, so it cannot clear updating or set status,
     * but it still publishes. Its tunnel waits return false at once, and after the 2 s
     * noConnection sleep it publishes noConnection only if no tunnel flag or network is up.
     */
    public void stopUpdate(String msg) {
        LogUtil.w(ConversationStatusUpdateLogic.class.getSimpleName(), "stopUpdateConversationStatus; cause is [" + msg + "]");

        synchronized (lock) {
            if (updating.compareAndSet(true, false)) {
                LogUtil.i(ConversationStatusUpdateLogic.class.getSimpleName(), "stop task");
                if (updateTask != null) {
                    updateTask.stopped = true;
                }
            } else {
                if (updateTask != null && updateTask.running) {
                    LogUtil.w(ConversationStatusUpdateLogic.class.getSimpleName(), "stopUpdateConversationStatus cancel previous task");
                    updateTask.cancel(true);
                }
                LogUtil.w(ConversationStatusUpdateLogic.class.getSimpleName(), "new a task and then stop it");
                UpdateTask stopTask = new UpdateTask();
                stopTask.stopped = true;
                // THREAD_POOL_EXECUTOR runs it in parallel instead of queuing it behind a task on
                // the serial executor.
                stopTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Current status
     */
    ConversationStatus currentStatus = ConversationStatus.finishUpdate;

    /**
     * conversation pages
     */
    StatusView statusView;
    /**
     * view status progress refresh Interface
     */
    public interface StatusView {
        /**
         * May return null, in which case updateProgressView skips the text.
         */
        TextView getTextView();

        View getProgressBar();

        /**
         * updateNetworkBar passes true with 0 and null when no banner is wanted, and false with a
         * message string and a click listener otherwise.
         */
        void showNetworkExceptionBar(boolean isHide, int resource, NetworkBarClickListener toSetting);

        /**
         * A null activity makes updateProgressView do nothing and makes the banner clicks open
         * nothing.
         */
        Activity getActivity();
    }
    /**
     * Refresh the status indication
     */
    private String[] statusTexts;
    /**
     * Locale the cached statusTexts were loaded for; a change in the app locale reloads the array
     * on the next refresh.
     */
    private Locale textLocale;
    public void refreshProgressStatus() {
        LogUtil.i(ConversationStatusUpdateLogic.class.getSimpleName(), "refreshNowConversationProgressStatus: " + currentStatus);
        updateProgressView();
    }

    /**
     * Draws only when ChatViewState.state is 0 and a view with an activity is set. The text is the
     * string array entry at currentStatus.value; for example, noConnection (5) reads index 5. The
     * length check skips any state past the array's end.
     */
    private void updateProgressView() {
        if (ChatViewState.state == 0
                && statusView != null
                && statusView.getActivity() != null) {
            if (statusView.getTextView() != null) {
                if (statusTexts == null || !HiApplication.getAppLocale().equals(textLocale)) {
                    statusTexts = statusView.getActivity().getResources().getStringArray(R.array.ConversationStatus);
                    textLocale = HiApplication.getAppLocale();
                }
                if (statusTexts.length > currentStatus.value) {
                    String text = statusTexts[currentStatus.value];
                    statusView.getTextView().setText(text);
                    LogUtil.i(ConversationStatusUpdateLogic.class.getSimpleName(), "naviTitle set text: " + text);
                }
            }
            if (statusView.getProgressBar() != null) {
                int visibility = View.GONE;
                // The spinner shows only in the three waiting states; finishUpdate, updateTimeout
                // and noConnection hide it.
                if (currentStatus == ConversationStatus.connecting
                        || currentStatus == ConversationStatus.retryConnecting
                        || currentStatus == ConversationStatus.receiveMessage) {
                    visibility = View.VISIBLE;
                }
                statusView.getProgressBar().setVisibility(visibility);
                LogUtil.i(ConversationStatusUpdateLogic.class.getSimpleName(), "progressBar set visibility: " + visibility);
            }
        }
    }

    /**
     * Refresh the network banner
     */
    public void refreshNetworkStatus() {
        LogUtil.i(ConversationStatusUpdateLogic.class.getSimpleName(), "refreshNowConversationNetworkStatus: " + currentStatus);
        updateNetworkBar();
    }
    /**
     * Set network status listening
     */
    public void setStatusView(StatusView statusView){
        this.statusView = statusView;
    }
    /**
     * retryConnecting shows the bad-network banner and noConnection the no-network banner. A bar
     * or detail click on either opens NetworkDetails with a type extra of "bad_" or "no_". Every
     * other state, and any ChatViewState other than 0, hides the banner.
     */
    private void updateNetworkBar() {
        if (ChatViewState.state == 0) {
            if (currentStatus == ConversationStatus.retryConnecting) {
                if (statusView != null) {
                    // The listener reads statusView when clicked, so it acts on whichever view is
                    // registered then and does nothing if none is.
                    statusView.showNetworkExceptionBar(false, R.string.alert_bad_network_and_check, new NetworkBarClickListener() {
                        @Override
                        public void onBarClick() {
                            if (statusView != null && statusView.getActivity() != null){
                                Intent intent = new Intent(statusView.getActivity().getBaseContext(), NetworkDetails.class);
                                intent.putExtra("type", "bad_");
                                statusView.getActivity().startActivity(intent);
                            }
                        }

                        @Override
                        public void onDetailClick() {
                            if (statusView != null && statusView.getActivity() != null){
                                Intent intent = new Intent(statusView.getActivity().getBaseContext(), NetworkDetails.class);
                                intent.putExtra("type", "bad_");
                                statusView.getActivity().startActivity(intent);
                            }
                        }
                    });
                }
            } else if (currentStatus == ConversationStatus.noConnection) {
                if (statusView != null) {
                    statusView.showNetworkExceptionBar(false, R.string.alert_no_network_and_check, new NetworkBarClickListener() {
                        @Override
                        public void onBarClick() {
                            if (statusView != null && statusView.getActivity() != null){
                                Intent intent = new Intent(statusView.getActivity().getBaseContext(), NetworkDetails.class);
                                intent.putExtra("type", "no_");
                                statusView.getActivity().startActivity(intent);
                            }
                        }

                        @Override
                        public void onDetailClick() {
                            if (statusView != null && statusView.getActivity() != null){
                                Intent intent = new Intent(statusView.getActivity().getBaseContext(), NetworkDetails.class);
                                intent.putExtra("type", "no_");
                                statusView.getActivity().startActivity(intent);
                            }
                        }
                    });
                }
            } else {
                if (statusView != null) {
                    statusView.showNetworkExceptionBar(true, 0, null);
                }
            }
        } else {
            if (statusView != null) {
                statusView.showNetworkExceptionBar(true, 0, null);
            }
        }
    }

    /**
     * value indexes the status string array and is what onProgressUpdate compares; name appears in
     * update's log line. init is -1 and no publish helper sends it.
     */
    private enum ConversationStatus {
        init(-1, "init"),
        connecting(0, "connecting"),
        retryConnecting(1, "retry_connecting"),
        receiveMessage(2, "receive_message"),
        finishUpdate(3, "finish_update"),
        updateTimeout(4, "update_timeout"),
        noConnection(5, "no_connection");

        private ConversationStatus(int value, String name) {
            this.value = value;
            this.name = name;
        }

        final int value;
        final String name;

    }

    /**
     * Poll interval and limit for the first tunnel wait, in ms.
     */
    private static final int TUNNEL_RETRY = 500;
    private static final int TUNNEL_TIMEOUT = 10 * 1000;

    /**
     * Limit for the retry tunnel wait, which polls every 1000 ms.
     */
    private static final int TUNNEL_TIMEOUT_EXCEPTION = 50 * 1000;

    /**
     * Poll interval for waitMsgSync; MSG_TIMEOUT must stay a multiple of it for the early
     * finishUpdate to fire.
     */
    private static final int MSG_RETRY = 500;
    /**
     * 等待逻辑-推送登录消息同步
     */
    private static final int MSG_TIMEOUT = 10 * 1000;

    /**
     * Sleep before each noConnection recheck, which is also the delay before the no-network banner
     * appears.
     */
    private static final int NO_CONNECTION_INTERVAL = 2 * 1000;

    /**
     * Counts recursive update calls, not time.
     */
    private static final int MAX_DEPTH = 100;
}
