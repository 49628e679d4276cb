/*
 * Writes one line per call to the log through LogUtil.i under the tag UserTrace. Each line is the
 * event's fixed name, followed by a label after a # when the method takes one. Every public method
 * only names its event and passes it through record. No state is kept between calls, so pairs such
 * as beginTask and endTask are neither checked nor matched.
 */
package com.baidu.hi.utils;

/**
 * Trace of user actions and transfer steps (shares, QR codes, device kick-outs, audio transfers...):
 * each call writes one "event#label" line to the log.
 */
public final class KickOutUtil {
    /**
     * Shared by every line, so all these events can be filtered from the log by this one tag.
     */
    private static final String TAG = "UserTrace";

    private KickOutUtil() {
    }

    /**
     * A null label gives the bare event name: for example, beginTask logs begin_task, while
     * reportShareToGroup with label g logs report_share_to_group#g.
     */
    private static void record(String event, String label) {
        LogUtil.i(TAG, label == null ? event : event + "#" + label);
    }

    public static void beginTask() {
        record("begin_task", null);
    }

    public static void checkKickOut() {
        record("check_kick_out", null);
    }

    public static void endTask() {
        record("end_task", null);
    }

    public static void init() {
        record("init", null);
    }

    /**
     * The labelled methods also pass a null label through, which logs the bare event name just as
     * the unlabelled ones do.
     */
    public static void logDownloadFailed(String label) {
        record("log_download_failed", label);
    }

    public static void logDownloadFinished(String label) {
        record("log_download_finished", label);
    }

    public static void logRedownloadFailed(String label) {
        record("log_redownload_failed", label);
    }

    public static void logRedownloadFinished(String label) {
        record("log_redownload_finished", label);
    }

    public static void logRedownloadStart(String label) {
        record("log_redownload_start", label);
    }

    public static void logResendAudio(String label) {
        record("log_resend_audio", label);
    }

    public static void logUploadSuccess(String label) {
        record("log_upload_success", label);
    }

    public static void markGlobalSearchEntry() {
        record("mark_global_search_entry", null);
    }

    public static void onKickDesktop() {
        record("on_kick_desktop", null);
    }

    public static void onKickMobile() {
        record("on_kick_mobile", null);
    }

    public static void onMsgSendFailure() {
        record("on_msg_send_failure", null);
    }

    public static void onMsgSendSuccess() {
        record("on_msg_send_success", null);
    }

    public static void onUserAction() {
        record("on_user_action", null);
    }

    public static void onWalletEntered() {
        record("on_wallet_entered", null);
    }

    public static void recordSyncSwitch(String label) {
        record("record_sync_switch", label);
    }

    /**
     * The generic event report; what is reported is carried entirely in the label.
     */
    public static void report(String label) {
        record("report", label);
    }

    public static void reportFriendOpened() {
        record("report_friend_opened", null);
    }

    public static void reportGlobalSearchShare() {
        record("report_global_search_share", null);
    }

    public static void reportGroupOpened() {
        record("report_group_opened", null);
    }

    /**
     * The group and personal QR events have names separate from reportQrCodeShow, so the shows on
     * each screen can be counted apart.
     */
    public static void reportGroupQrCodeShow(String label) {
        record("report_group_qr_code_show", label);
    }

    public static void reportPersonalQrCodeShow(String label) {
        record("report_personal_qr_code_show", label);
    }

    public static void reportPublicOpened() {
        record("report_public_opened", null);
    }

    public static void reportQrCodeSave(String label) {
        record("report_qr_code_save", label);
    }

    public static void reportQrCodeShow(String label) {
        record("report_qr_code_show", label);
    }

    /**
     * Cancel and confirm are logged as separate events without a label, so the line does not say
     * which share they end.
     */
    public static void reportShareCancel() {
        record("report_share_cancel", null);
    }

    public static void reportShareConfirm() {
        record("report_share_confirm", null);
    }

    public static void reportShareTarget(String label) {
        record("report_share_target", label);
    }

    public static void reportShareToFriend(String label) {
        record("report_share_to_friend", label);
    }

    public static void reportShareToGroup(String label) {
        record("report_share_to_group", label);
    }

    public static void reportShareToTopic(String label) {
        record("report_share_to_topic", label);
    }

    public static void reportStaffOpened() {
        record("report_staff_opened", null);
    }

    public static void reset() {
        record("reset", null);
    }

    /**
     * The catch-all event: trace, plus whatever label the caller gives.
     */
    public static void trace(String label) {
        record("trace", label);
    }
}
