/*
 * Collects the facts of one file transfer and turns them into a log record sent through
 * ReportManager. Callers fill the fields through init or the setters, add ProcessStep entries with
 * addStep, may assign failInfo, and then call submit. The overridden prepareContent reads that
 * shared state to build the headers and body. Whether failInfo is set decides the record kind: a
 * step trace with log type 9, or a failure alarm with log type 10.
 */
package com.baidu.hi.file.fileshare.report;

import com.baidu.hi.entity.LocalLog;
import com.baidu.hi.utils.ReportManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件分享打点类
 */
public class FShareFileReport extends LocalLog
{
    //文件id
    private String fid;
    //会话id
    private long chatId;
    //会话类型
    private int chatType;
    //文件大小
    private long fileSize;
    //文件类型
    private String fileType;
    //传输类型
    private int transferType;
    //传输选项
    private int transferOption;
    //log上报的不正常数据，描述传文件失败的原因
    public FailInfo failInfo;
    //log上报的正常数据，传文件的详细步骤
    private final List<ProcessStep> steps = new ArrayList<>();

    public void setFid(final String fid) {
        this.fid = fid;
    }

    public void setChatId(final long chatId) {
        this.chatId = chatId;
    }

    public void setChatType(final int chatType) {
        this.chatType = chatType;
    }

    public void setFileSize(final long fileSize) {
        this.fileSize = fileSize;
    }

    public void setFileType(final String fileType) {
        this.fileType = fileType;
    }

    public void setTransferType(final int transferType) {
        this.transferType = transferType;
    }

    public void setTransferOption(final int transferOption) {
        this.transferOption = transferOption;
    }

    /**
     * Steps keep their insertion order and are written in that order. Each step must be non-null,
     * because prepareContent calls toString on every entry.
     */
    public void addStep(ProcessStep step) {
        steps.add(step);
    }

    /**
     * Runs the base preparation first, then picks the action header by failInfo: null gives
     * cfile_trace, anything else gives cfile_alarm.
     */
    @Override
    protected void prepareContent() {
        super.prepareContent();

        if (failInfo == null) {
            addHeader("action", "cfile_trace");
        } else {
            addHeader("action", "cfile_alarm");
        }

        // These file and chat fields are written for both record kinds.
        addBody("fid", fid);
        addBody("chat_id", chatId);
        addBody("chat_type", chatType);
        addBody("file_size", fileSize);
        addBody("file_type", fileType);

        addBody("tran_type", transferType);
        addBody("tran_opt", transferOption);

        // Each step becomes one string in the list; for example, two steps give
        // ["1:100:250:0:ip1", "2:250:900:1:ip2"] under "processes".
        if (null == failInfo) {
            setLogType(9);
            List<String> states = new ArrayList<>();

            for (ProcessStep step : steps){
                states.add(step.toString());
            }
            addBody("processes",states);
        } else {
            // The alarm body carries only the failure details; any steps already added are left
            // out of this record.
            setLogType(10);

            addBody("fail_stage", failInfo.failStage);
            addBody("http_code", failInfo.httpCode);
            addBody("ecode", failInfo.ecode);
            addBody("emsg", failInfo.emsg);
            addBody("http_head", failInfo.httpHead);
            addBody("http_cookies", failInfo.httpCookies);
            addBody("proxy", failInfo.proxy);
            addBody("host", failInfo.host);
            addBody("retry_times", failInfo.retryTimes);
            addBody("http_ip", failInfo.serverIp);
        }


    }

    /**
     * A failure is always reported. A success is reported only when at least one step was added,
     * so an empty step list sends nothing.
     */
    public void submit() {
        if (failInfo != null) {
            ReportManager.getInstance().report(this);
        } else {
            if (steps == null || steps.size() == 0) {
                //成功时没有上报内容，不打这条打点了
            } else {
                ReportManager.getInstance().report(this);
            }
        }
    }

    /**
     * Sets six fields in one call. transferOption is not touched here and keeps its earlier value,
     * or 0 if setTransferOption was never called.
     */
    public void init(final String fid, final long chatId, final int chatType, final long fileSize,
                     final String fileType, final int transferType) {
        this.fid = fid;
        this.chatId = chatId;
        this.chatType = chatType;
        this.fileSize = fileSize;
        this.fileType = fileType;
        this.transferType = transferType;
    }
}
