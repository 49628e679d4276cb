/*
 * Builds the hchat batch_get_msg_scheme request for several groups at once. There is no body; the
 * group ids are joined into one comma-separated group_ids parameter when the command is
 * constructed.
 */
package com.baidu.hi.bean.command;

import java.util.List;

/**
 * 获取多个讨论组的消息设定状态
 */
public class GroupBatchGetMsgSchemeCommand extends BaseGroupCommand {

    public final List<Long> groupIds;

    public GroupBatchGetMsgSchemeCommand(final List<Long> groupIds) {
        super("batch_get_msg_scheme", "1.0");
        this.groupIds = groupIds;
        addGroupIdsParam();
    }

    private void addGroupIdsParam(){
        // groupIds must not be null, since isEmpty is called on it directly. An empty list adds no
        // group_ids parameter at all.
        if(!groupIds.isEmpty()){
            StringBuilder sb = new StringBuilder();
            int i = 0 ;
            for(Long id : groupIds){
                // A comma goes before every id except the first, so [3, 5, 8] becomes "3,5,8".
                if(i!=0){
                    sb.append(",");
                }
                sb.append(id);
                i++;
            }
            addParam("group_ids",sb.toString());
        }
    }

    @Override
    protected String buildBody() {
        return null;
    }

    public static String getCommandName() {
        return "hchat:batch_get_msg_scheme";
    }
}
