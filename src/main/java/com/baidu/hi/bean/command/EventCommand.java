/*
 * Builds a signed event report: from, to and uid request params, plus a self-closing event element
 * whose source, type and key attributes are escaped.
 */
package com.baidu.hi.bean.command;

import android.text.TextUtils;

/**
 * 功  能：事件上报命令
 */
public class EventCommand extends BaseCommand3 {
    private final String key;
    private final String type;
    private final String source;

    public EventCommand(String key, String type, String source, long uid, long chatId) {
        super("event", "event", "1.0");
        addParam("from", String.valueOf(uid));
        addParam("to", String.valueOf(chatId));
        addParam("uid", String.valueOf(uid));
        this.key = key;
        this.type = type;
        this.source = source;
        // Signing runs last in the constructor, after from, to and uid are added.
        addSignParams();
    }

    // 转义属性值中的XML特殊字符
    private static String escape(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    @Override
    protected String buildBody() {
        /*
		 * xml内容格式如下：
		 * <event source="" type="" key="" />
		 */
        StringBuilder sb = new StringBuilder(64);
        sb.append("<").append("event")
          .append(" ").append("source=\"")
          .append(escape(source)).append("\" ")
          .append("type=\"").append(escape(type)).append("\" ")
          .append("key=\"").append(escape(key)).append("\" ")
          .append("/>");
        return sb.toString();
    }
}
