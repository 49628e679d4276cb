/*
 * Builds the body of a list sequence change command: a list element with the list type and local
 * flag, holding a single seq element whose list attribute is the constructor's seq string.
 */
package com.baidu.hi.cloud.command.list;

/**
 * list命令
 *
 */
public class ListSeqModifyCommand extends ListCommand {

    // 序列
    private final String seq;

    /**
     * 构造参数.
     *
     * @param listType 列表类型
     * @param localFlag 本地标识
     * @param seq 序列
     */
    public ListSeqModifyCommand(String listType, String localFlag, String seq) {
        super("list_seq_modify");
        this.listType = listType;
        this.localFlag = localFlag;
        this.seq = seq;
    }

    @Override
    protected String buildBody() {
        // The seq string is placed as is, so with seq "a,b" the body ends with <seq list="a,b" />
        // </list>.
        return "<list list_type=\"" + listType + "\" local_flag=\"" + localFlag + "\" >"
                + "<seq list=\"" + seq + "\" /> </list>";
    }

    public String getSeq() {
        return seq;
    }

    /**
     * 获取命令名称.
     */
    public static String getCommandName() {
        return "user:list_seq_modify";
    }
}
