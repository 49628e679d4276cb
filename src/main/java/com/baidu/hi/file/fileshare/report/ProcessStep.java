/*
 * Records one timed step of a transfer, and toString writes it as step:start:end:retries:ip; for
 * example, step 2, start 1000, end 1500, 1 retry and a null ip give "2:1000:1500:1:null".
 */
package com.baidu.hi.file.fileshare.report;

/**
 * 传输流程中的单个步骤打点
 */
public class ProcessStep {
    private int step;
    private long startTime;
    private long endTime;
    private int retryCount;
    private String serverIp;


    public ProcessStep(int step, long startTime, long endTime, int retryCount, String serverIp) {
        this.step = step;
        this.startTime = startTime;
        this.endTime = endTime;
        this.retryCount = retryCount;
        this.serverIp = serverIp;
    }

    @Override
    public String toString() {
        return step + ":" + startTime + ":" + endTime + ":" + retryCount + ":" + serverIp;
    }
}
