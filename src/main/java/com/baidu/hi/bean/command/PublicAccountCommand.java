package com.baidu.hi.bean.command;

/**
 * public:event, reports what the user did with a public account (follow, read an
 * announcement ...).
 */
public class PublicAccountCommand extends BaseCommand3 {

    public PublicAccountCommand(String event, long imid, long announcementId) {
        super("public", "event", "1.0");
        addParam("event", event);
        addParam("imid", String.valueOf(imid));
        addParam("announcement_id", String.valueOf(announcementId));
    }

    @Override
    protected String buildBody() {
        return null;
    }
}
