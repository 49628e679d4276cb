/*
 * Sends only the header params imid and type, with no body, so toBytes writes content-length 0.
 */
package com.baidu.hi.bean.command;

/**
 * friend:block, blocks (type 1) or unblocks (type 2) one contact.
 */
public class BlockCommand extends BaseCommand3 {

    public BlockCommand(long imid, int type) {
        super("friend", "block", "1.0");
        addParam("imid", String.valueOf(imid));
        addParam("type", String.valueOf(type));
    }

    /**
     * The key is the group and method joined by a colon, as passed to super.
     */
    public static String getCommandKey() {
        return "friend:block";
    }

    @Override
    protected String buildBody() {
        return null;
    }
}
