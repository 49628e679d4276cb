/*
 * Builds the get_offline_msg query, passing uid, start_time and start_id as request params and
 * sending no body.
 */
package com.baidu.hi.bean.command;

/**
 * 获取离线消息
 *
 */
public class OfflineMsgQueryCommand extends BaseCommand3 {

    private final long uid;
    private final String startTime;
    private final String startId;

    public OfflineMsgQueryCommand(long uid, String startTime, String startId) {
        super("query", "get_offline_msg", "4.0");
        this.uid = uid;
        this.startId = startId;
        this.startTime = startTime;
        initFields();
    }

    private void initFields() {
        // The uid is turned into text by concatenation, and startTime and startId are passed
        // exactly as given, with no check for null or empty.
        addParam("uid", "" + uid);
        addParam("start_time", startTime);
        addParam("start_id", startId);
    }


    public static String getKey() {
        return "query:get_offline_msg";
    }

    @Override
    protected String buildBody() {
        /*
        uid、start_time、start_id 通过请求字段传递，命令体为空
         */
        return null;

    }

}
