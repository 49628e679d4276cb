package com.baidu.hi.bean.command;

import com.baidu.hi.entity.ChatTopStatus;

/**
 * user:set_vip, pins a conversation to the top (or unpins it) with the time it was pinned
 * (SetVipResponse); the user's other devices get user:set_time, the pin as TopInfoResponse.
 */
public class TopTimeCommand extends BaseCommand3 {

    private final ChatTopStatus topInfo;

    public TopTimeCommand(ChatTopStatus topInfo) {
        super("user", "set_vip", "1.0");
        this.topInfo = topInfo;
    }

    public static String getCommandName() {
        return "user:set_vip";
    }

    public static String getSubCommandName() {
        return "user:set_time";
    }

    @Override
    protected String buildBody() {
        return "<top chat_id=\"" + topInfo.getChatId() + "\" chat_type=\"" + topInfo.getChatType()
                + "\" is_top=\"" + topInfo.getIsTop() + "\" time=\"" + topInfo.getTopTime() + "\"/>";
    }
}
