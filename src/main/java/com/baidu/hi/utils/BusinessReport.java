package com.baidu.hi.utils;

import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.entity.LocalLog;
import com.baidu.hi.voice.record.report.RecordReportEntity;

/** A usage statistic: an action name and its fields, sent through ReportManager. */
public class BusinessReport extends LocalLog {
    private final String action;
    private final JSONObject extInfo;

    public BusinessReport(String action, JSONObject extInfo) {
        this.action = action;
        this.extInfo = extInfo;
    }

    @Override
    protected void prepareContent() {
        super.prepareContent();
        headObject.put("action", action);
        if (extInfo != null) {
            bodyObject.putAll(extInfo);
        }
    }

    private static void send(String action, Object... keyValues) {
        JSONObject ext = new JSONObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            ext.put((String) keyValues[i], keyValues[i + 1]);
        }
        ReportManager.getInstance().report(new BusinessReport(action, ext));
    }

    /** A feature used: its type, the option taken and its parameter (e.g. a menu and its item). */
    public static void report(int type, int opt, int param) {
        send("business", "type", type, "opt", opt, "param", param);
    }

    /** A step in the call records screen. */
    public static void report(RecordReportEntity entity) {
        send("voip_record", "entry", entity.getEntry(), "opt", entity.getOpt(),
                "opt_param", entity.getOptParam(), "ext_opt", entity.getExtOpt());
    }

    /** A call handed over to the desk phone device, from the given entry. */
    public static void reportHiboxTransfer(int source) {
        send("hibox_transfer", "source", source);
    }

    /** The incoming-call window shown (1) or failed to show (0). */
    public static void reportIncomingShow(int shown) {
        send("incoming_show", "result", shown);
    }

    public static void reportIncomingResult(int result) {
        send("incoming_result", "result", result);
    }

    public static void reportFastLocate(int chatType, int viewType, int actionType) {
        send("fast_locate", "chat_type", chatType, "view_type", viewType, "action_type", actionType);
    }
}
