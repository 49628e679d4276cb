package com.baidu.hi.bean.command;

/**
 * friend:relation, the server's answer naming the imid of a user looked up (ImidResponse).
 */
public final class RelationCommand {

    private RelationCommand() {
    }

    public static String getCommandKey() {
        return "friend:relation";
    }
}
