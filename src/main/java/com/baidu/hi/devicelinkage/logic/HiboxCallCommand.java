package com.baidu.hi.devicelinkage.logic;

import com.baidu.hi.bean.command.DeviceCommandBase;

import java.util.List;

/**
 * user:hibox_call: asks the desk device (hibox) bound to the account to place the call to these
 * accounts and phone numbers. source tells where in the app the transfer was started.
 */
class HiboxCallCommand extends DeviceCommandBase {
    private final List<Long> imids;
    private final List<String> phones;

    HiboxCallCommand(int source, List<Long> imids, List<String> phones) {
        super("hibox_call", "1.0");
        this.imids = imids;
        this.phones = phones;
        addParam("source", String.valueOf(source));
    }

    @Override
    protected String buildBody() {
        StringBuilder body = new StringBuilder("<call>");
        if (imids != null) {
            for (Long imid : imids) {
                body.append("<member imid=\"").append(imid).append("\"/>");
            }
        }
        if (phones != null) {
            for (String phone : phones) {
                body.append("<member phone=\"").append(phone.replaceAll("[^0-9+*#]", "")).append("\"/>");
            }
        }
        return body.append("</call>").toString();
    }
}
