package com.baidu.hi.bean.command;

/**
 * security:verify, asks whether an operation of verifyCodeType on target (and target2) needs a
 * verify code. VerifyResponse carries the code, or the URL of its picture, and the token the
 * operation then sends along.
 */
public class VerifyCodeCommand extends BaseCommand3 {

    public final VerifyCodeType verifyCodeType;

    public VerifyCodeCommand(VerifyCodeType verifyCodeType, long imid, String account, long target, long target2) {
        super("security", "verify", "1.0");
        this.verifyCodeType = verifyCodeType;
        addParam("uid", String.valueOf(imid));
        addParam("account", account);
        addParam("type", String.valueOf(verifyCodeType.getValue()));
        addParam("target", String.valueOf(target));
        addParam("target2", String.valueOf(target2));
    }

    public static String getCommandName() {
        return "security:verify";
    }

    @Override
    protected String buildBody() {
        return null;
    }
}
