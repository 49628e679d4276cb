/*
 * Builds a read ack for verify-box messages: the sender's uid goes in as a parameter, and
 * buildBody writes one ack tag per message, with its id and base message id, from the list kept at
 * construction.
 */
package com.baidu.hi.bean.command;

import com.baidu.hi.entity.SysMessage;

import java.util.List;

/**
 * msg:verify_read_ack, reports the verify-box messages as read; the user's other devices get
 * msg:verify_read_ack_notify with the last one read.
 */
public class VerifyReadAckCommand extends BaseCommand {

    private final List<SysMessage> messages;

    public VerifyReadAckCommand(long fromUid, List<SysMessage> messages) {
        super("verify_read_ack", "1.0");
        // The list is kept by reference and read only when buildBody runs; an empty list gives
        // just <acks></acks>.
        this.messages = messages;
        addParam("uid", String.valueOf(fromUid));
    }

    public static String getCommandName() {
        return getCommand() + ":verify_read_ack";
    }

    public static String getNotifyCommandName() {
        return getCommandName() + "_notify";
    }

    @Override
    protected String buildBody() {
        StringBuilder sb = new StringBuilder("<acks>");
        for (SysMessage message : messages) {
            sb.append("<ack id=\"").append(message.getId()).append("\" s_basemsgid=\"")
                    .append(message.getBaseMsgId()).append("\"/>");
        }
        return sb.append("</acks>").toString();
    }
}
