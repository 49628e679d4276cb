/*
 * Builds a signed get_msg_list query. The constructor validates every argument and throws
 * IllegalArgumentException before any field is assigned or param added. An instance therefore
 * always holds type 1 or 2, order type 0 or 1 and a size from 1 to 100. buildBody writes these as
 * attributes of a single self-closing element.
 */
package com.baidu.hi.bean.command;

/*
 * 获取消息列表
 */
public class MsgListQueryCommand extends BaseCommand3 {

    private int type;
    private long chatId;
    private Long startMid;
    private int orderType;
    private int size;

    public MsgListQueryCommand(long uid, int type, Long chatId, Long startMid, int orderType, int size) {
        super("query", "get_msg_list", "1.1");

        if ((type != 1) && (type != 2)) {
            throw new IllegalArgumentException("type { 1|2 }");
        }

        // chatId may be null only for type 1, and it is then stored as 0.
        if ((type == 2) && (chatId == null)) {
            throw new IllegalArgumentException("chatId cannot be empty");
        }

        if ((orderType != 1) && (orderType != 0)) {
            throw new IllegalArgumentException("orderType { 0|1 }");
        }

        if ((size <= 0) || (size > 100)) {
            throw new IllegalArgumentException("0 < size <= 100");
        }

        // A null startMid is allowed and later omits start_mid. Zero passes this check, and only
        // negatives are rejected.
        if ((startMid != null) && (startMid < 0)) {
            throw new IllegalArgumentException("startMid > 0");
        }

        this.type = type;
        this.chatId = chatId == null ? 0 : chatId;
        this.startMid = startMid;
        this.orderType = orderType;
        this.size = size;

        // The uid param is added before signing, and these are the last two steps of the
        // constructor.
        addParam("uid", String.valueOf(uid));
        // 对消息进行签名
        addSignParams();
    }

    public static String getKey() {
        return "query:get_msg_list";
    }

    @Override
    protected String buildBody() {
        /*
         * xml内容格式如下：
		 * <get_msg_list type="" chat_id="" start_mid="" order_type="" size=""/>
		 */

        StringBuilder sb = new StringBuilder();
        sb.append("<")
                .append("get_msg_list")
                .append(" ")
                .append("type=\"")
                .append(type)
                .append("\" ")
                .append("chat_id=\"")
                .append(chatId)
                .append("\" ");
        // Example: type 2, chatId 55, startMid null, orderType 1 and size 20 give <get_msg_list
        // type="2" chat_id="55" order_type="1" size="20" />.
        if (startMid != null) {
            sb.append("start_mid=\"")
                    .append(startMid)
                    .append("\" ");
        }
        sb.append("order_type=\"")
                .append(orderType)
                .append("\" ")
                .append("size=\"")
                .append(size)
                .append("\" ")
                .append("/>");
        return sb.toString();
    }
}
