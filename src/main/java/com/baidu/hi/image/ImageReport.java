/*
 * Collects the fields of one image-transfer log record on top of LocalLog. prepareContent writes
 * them out as an "image_trace" action with one body entry per field, plus an optional "param"
 * object. The constructor runs init to set defaults and log type 3, and ImageDecoder updates
 * picSize and progress while a download runs. isReportImmediately marks every unsuccessful record
 * for immediate upload.
 */
package com.baidu.hi.image;

import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.entity.LocalLog;

/**
 * 图片传输日志上报
 */
public class ImageReport extends LocalLog implements Cloneable {

    private int retCode;
    private String transType; //上传或者下载
    private String picId;     //图片id
    private int picType;      //图片拍摄方式
    private int chatType;     // 消息类型
    private long chatId;      // 会话id
    private long picSize;     // 图片大小
    private long timeCost;    // 用时
    private String relayServer;//连接的中转服务器
    private int relayType;    //中转服务器类型
    private int retry;        //是否是重试 1 是， 0 不是
    private long progress;    // 断点续传，支持的已传大小
    private JSONObject extraParams;
    private boolean isPiece;  //是否加入到分片队列
    private int pieceSize;    //分片大小
    private long fragSize;     //每片图片的大小
    /**
     * This value is sent as the "action" header, and init leaves it unchanged.
     */
    private String action = "image_trace";

    /**
     * Delegates to copy, so a clone failure inside copy yields null instead of an exception.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {

        return copy();
    }

    public ImageReport() {
        super();
        init();
    }

    public int getRetCode() {
        return retCode;
    }

    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    public void setPicId(String picId) {
        this.picId = picId;
    }

    public void setPicType(int picType) {
        this.picType = picType;
    }

    public void setChatType(int chatType) {
        this.chatType = chatType;
    }

    public void setChatId(long chatId) {
        this.chatId = chatId;
    }

    public void setPicSize(long picSize) {
        this.picSize = picSize;
    }

    public void setTimeCost(long timeCost) {
        this.timeCost = timeCost;
    }

    public void setRelayServer(String relayServer) {
        this.relayServer = relayServer;
    }

    public void setRelayType(int relayType) {
        this.relayType = relayType;
    }

    /**
     * Stored as 1 or 0 because prepareContent sends it as the integer is_retry.
     */
    public void setRetry(boolean retry) {
        this.retry = retry ? 1 : 0;
    }

    public boolean isRetry() {
        return retry == 1 ? true : false;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    public long getFragSize() {
        return fragSize;
    }

    public void setFragSize(long fragSize) {
        this.fragSize = fragSize;
    }

    public String getPicId() {
        return picId;
    }

    public int getPicType() {
        return picType;
    }

    public void setPiece(boolean piece) {
        isPiece = piece;
    }

    /**
     * Restores defaults so a report can be reused. fragSize, extraParams and action keep their
     * current values. With retCode -1 and an empty transType, isSuccess stays false until both
     * fields are set.
     */
    public void init() {
        retCode = -1;
        transType = "";
        picId = "";
        picType = -1;
        chatType = 0;
        chatId = 0;
        picSize = 0;
        timeCost = 0;
        relayServer = "";
        relayType = 0;
        retry = 0;
        progress = 0;
        isPiece = false;
        pieceSize = 0;
        setLogType(3);
    }

    /**
     * If super.clone throws, the stack trace is printed and null is returned.
     */
    public ImageReport copy() {
        ImageReport newReport = null;
        try {
            newReport = (ImageReport) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return newReport;
    }


    @Override
    protected void prepareContent() {
        super.prepareContent();
        addHeader("action", action);
        addBody("retcode", retCode);
        addBody("trans_type", transType);
        addBody("pic_id", picId);
        addBody("pic_type", picType);
        addBody("chat_type", chatType);
        addBody("chat_id", chatId);
        addBody("pic_size", picSize);
        addBody("time_cost", timeCost);
        addBody("relay_server", relayServer);
        addBody("relay_type", relayType);
        addBody("is_retry", retry);
        addBody("progress", progress);
        addBody("is_piece", isPiece ? 1 : 0);
        addBody("piece_size", pieceSize);
        // The "param" entry is added only after putParam has stored at least one key.
        if (extraParams != null && !extraParams.isEmpty()) {
             addBody("param", extraParams);
        }
    }

    /**
     * Maps task.type to the reported picture type: 0 gives 6, 2 gives 5, 3 or 5 give 2, 4 gives 1,
     * and any other value gives 3.
     */
    public static int convertType(ImageTask task) {
        int type = 3;
        switch (task.type) {
            case 0:
                type = 6;
                break;
            case 2:
                type = 5;
                break;
            case 3:
            case 5:
                type = 2;
                break;
            case 4:
                type = 1;
                break;
            default:
                break;
        }
        return type;
    }

    /**
     * Only "download" and "upload" can succeed. A download needs retCode 0, while an upload
     * accepts 0 or 1. Any other transType, including the empty default, counts as a failure.
     */
    private boolean isSuccess() {
        boolean isSuccess = false;
        if (transType.equals("download")) {
            isSuccess = retCode == 0 ? true : false;
        } else if (transType.equals("upload")) {
            isSuccess = (retCode == 0 || retCode == 1) ? true : false;
        }
        return isSuccess;
    }

    /**
     * The JSON object is created on the first key, and a repeated key overwrites the earlier
     * value.
     */
    public void putParam(String key, Object o) {
        if (extraParams == null) {
            extraParams = new JSONObject();
        }
        extraParams.put(key, o);
    }

    /**
     * 判断日志是否需要立刻上传
     */
    @Override
    public boolean isReportImmediately() {
        // Failed transfers, and records whose transType was never set, are marked for immediate
        // upload.
        return !isSuccess();
    }
}
