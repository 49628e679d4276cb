package com.baidu.hi.bean.command;

import com.baidu.hi.entity.Contact2;

import java.util.List;

/**
 * contact:query, asks for the details of contacts: the body names them by imid and the level
 * says which part of the contact list they belong to (the answer is saved by that level);
 * without contacts it asks for all friends. An account or e-mail search names no imid.
 */
public class ContactQueryCommand extends BaseCommand3 {

    private final StringBuilder body = new StringBuilder();

    public ContactQueryCommand(List<Contact2> contacts, int level) {
        super("contact", "query", "1.0");
        addParam("level", String.valueOf(level));
        if (contacts != null) {
            for (Contact2 contact : contacts) {
                body.append("<contact imid=\"").append(contact.imId).append("\"/>");
            }
        }
    }

    public ContactQueryCommand(List<Contact2> contacts) {
        this(contacts, 1);
    }

    /**
     * By imid; withDetail also asks for the profile fields, not only the status.
     */
    public ContactQueryCommand(List<Long> imids, boolean withDetail) {
        super("contact", "query", "1.0");
        addParam("detail", withDetail ? "1" : "0");
        for (Long imid : imids) {
            body.append("<contact imid=\"").append(imid).append("\"/>");
        }
    }

    /**
     * Looks a user up by account (type 1) or e-mail (type 2).
     */
    public ContactQueryCommand(String account, int type) {
        super("contact", "query", "1.0");
        addParam("search", account);
        addParam("search_type", String.valueOf(type));
    }

    public static String getCommandKey() {
        return "contact:query";
    }

    @Override
    protected String buildBody() {
        return "<query>" + body + "</query>";
    }
}
