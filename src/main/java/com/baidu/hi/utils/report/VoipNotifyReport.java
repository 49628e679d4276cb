package com.baidu.hi.utils.report;

import com.baidu.hi.entity.LocalLog;
import com.baidu.hi.utils.ReportManager;

/**
 * The arrival of a call notify: the conference (cid), the stage (1 a create notify, 2 an invite
 * notify), the conference type (0 multi, 1 double, 2 double turned multi), the scene the invite
 * came from and the base message id of the notify.
 */
public class VoipNotifyReport extends LocalLog {
    private final long cid;
    private final int stage;
    private final int type;
    private final String scene;
    private final long baseMsgId;

    public VoipNotifyReport(long cid, int stage, int type, String scene, long baseMsgId) {
        this.cid = cid;
        this.stage = stage;
        this.type = type;
        this.scene = scene;
        this.baseMsgId = baseMsgId;
    }

    public VoipNotifyReport(long cid, int stage, int type, long baseMsgId) {
        this(cid, stage, type, null, baseMsgId);
    }

    @Override
    protected void prepareContent() {
        super.prepareContent();
        headObject.put("action", "voip_notify");
        bodyObject.put("cid", cid);
        bodyObject.put("stage", stage);
        bodyObject.put("type", type);
        if (scene != null) {
            bodyObject.put("scene", scene);
        }
        bodyObject.put("base_msg_id", baseMsgId);
    }

    public void report() {
        ReportManager.getInstance().report(this);
    }
}
