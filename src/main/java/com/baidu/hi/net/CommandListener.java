package com.baidu.hi.net;

import com.baidu.hi.bean.command.BaseCommand3;
import com.baidu.hi.bean.response.BaseResponse;

import java.util.List;

/**
 * Hears the IM packets of the "command:method" keys it names: answers to its own requests and
 * the server's notifies.
 */
public interface CommandListener {

    /** Keys "command:method" (notifies end in _notify) this listener takes. */
    List<String> getCommandNames();

    /** An answer or notify; command is the request it answers, null for a notify. */
    void onResponse(BaseResponse response, BaseCommand3 command);

    /** The request went out on the socket. */
    default void onCommandSent(BaseCommand3 command) {
    }

    /** No answer came in the command's timeout, or the connection was lost before it came. */
    default void onTimeout(BaseCommand3 command) {
    }
}
