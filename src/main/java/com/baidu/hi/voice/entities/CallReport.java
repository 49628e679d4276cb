/*
 * Collects the fields of one call's quality report and writes them to the VoIP log as a single
 * JSON object. Each setter stores its value under a fixed key in an insertion-ordered map. Setting
 * a key again replaces its value but keeps its first position. Status text is appended separately
 * and is added to the map only when report() runs. A flag makes report() log at most once; setters
 * called after that still change the map, but nothing logs it again.
 */
package com.baidu.hi.voice.entities;

import com.alibaba.fastjson.JSON;
import com.baidu.hi.utils.LogUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The quality report of one call: what happened (create, join, end, errors, transfers) and when.
 * Fields are kept in the order they were first set; report() writes the report once to the VoIP
 * log.
 */
public class CallReport {
    /**
     * A LinkedHashMap keeps keys in the order they were first put, and that is the order they
     * appear in the JSON.
     */
    private final Map<String, Object> fields = new LinkedHashMap<>();
    /**
     * Fragments are joined with no separator, so callers must include any spacing or delimiters
     * they need.
     */
    private final StringBuilder statusText = new StringBuilder();
    /**
     * Set by the first report() call and never cleared.
     */
    private boolean reported;

    private void put(String key, Object value) {
        fields.put(key, value);
    }

    /**
     * Returns 0 both for an absent key and for a value that is not an Integer. For example, if
     * setMemberCount was never called, getMemberCount() returns 0.
     */
    private int getInt(String key) {
        Object value = fields.get(key);
        return value instanceof Integer ? (Integer) value : 0;
    }

    public void setNotificationsEnabled(boolean enabled) { put("notifications", enabled); }
    public void setConfType(int confType) { put("conf_type", confType); }
    public void setCallType(int callType) { put("call_type", callType); }
    public void setCid(long cid) { put("cid", cid); }
    public void setRelayId(long relayId) { put("relay_id", relayId); }
    public void setUpgrade(int upgrade) { put("upgrade", upgrade); }
    public void setDirection(int direction) { put("direction", direction); }
    public void setRoleType(int roleType) { put("role", roleType); }
    public void setNetworkType(int networkType) { put("network", networkType); }
    public void setCallState(String state) { put("state", state); }
    public void setStateTrace(String trace) { put("state_trace", trace); }
    /**
     * Returns an empty string when no trace was set. The cast holds because only setStateTrace
     * writes this key.
     */
    public String getStateTrace() { Object v = fields.get("state_trace"); return v == null ? "" : (String) v; }
    public void setStatusCode(int statusCode) { put("status", statusCode); }
    public void appendStatus(String status) { statusText.append(status); }
    public String getStatusText() { return statusText.toString(); }
    public void setReportStage(int stage) { put("stage", stage); }
    public void setResponseCode(int code) { put("response_code", code); }
    public void setRingReceived(boolean received) { put("ring_received", received); }
    public void setSlotSource(int source) { put("slot_source", source); }
    public void setSlotEntry(int entry) { put("slot_entry", entry); }
    public void setSlotState(int state) { put("slot_state", state); }
    public void setSlotFlags(int flags) { put("slot_flags", flags); }
    public void setSlotMode(int mode) { put("slot_mode", mode); }
    public void setCreateTime(long time) { put("create_time", time); }
    public void setCreateResult(int result) { put("create_result", result); }
    public void setStartTime(long time) { put("start_time", time); }
    /**
     * Returns 0 until setStartTime is called. The Long cast holds because setStartTime boxes its
     * long argument to a Long.
     */
    public long getStartTime() { Object v = fields.get("start_time"); return v == null ? 0 : (Long) v; }
    public void setJoinTime(long time) { put("join_time", time); }
    public void setJoinType(int type) { put("join_type", type); }
    public void setEndTime(long time) { put("end_time", time); }
    public void setDuration(int seconds) { put("duration", seconds); }
    public void setMemberCount(int count) { put("members", count); }
    public int getMemberCount() { return getInt("members"); }
    public void setRemoveMemberCount(int count) { put("removed", count); }
    public int getRemoveMemberCount() { return getInt("removed"); }
    public void setMuteCount(int count) { put("mutes", count); }
    public int getMuteCount() { return getInt("mutes"); }
    public void setMicState(int state) { put("mic", state); }
    public void setCancelSource(int source) { put("cancel_source", source); }
    public void setTransferTarget(String target) { put("transfer_target", target); }
    public void setTransferMode(int mode) { put("transfer_mode", mode); }
    public void setTransferCode(int code) { put("transfer_code", code); }
    public void setRedirected(boolean redirected) { put("redirected", redirected); }
    public void setDisconnectReason(int reason) { put("disconnect_reason", reason); }
    public void setReasonCode(int code) { put("reason_code", code); }
    public void setEndSide(int side) { put("end_side", side); }
    public void setEndType(int type) { put("end_type", type); }
    public void setEndCode(int code) { put("end_code", code); }
    public void setEndMessage(String message) { put("end_message", message); }
    public void setErrorType(int type) { put("error_type", type); }
    public void setErrorCode(int code) { put("error_code", code); }
    public void setErrorMessage(String message) { put("error_message", message); }

    /** Writes the report once; later calls do nothing. */
    public void report() {
        // A second call returns here, so the same report never appears twice in the log.
        if (reported) {
            return;
        }
        reported = true;
        // status_text is added only when something was appended, so an empty status never appears.
        // Because it is put at report time, it comes after every key set earlier.
        if (statusText.length() > 0) {
            put("status_text", statusText.toString());
        }
        // fastjson serializes the map's Boolean, Integer, Long and String values in map order.
        LogUtil.voip("CallReport", JSON.toJSONString(fields));
    }
}
