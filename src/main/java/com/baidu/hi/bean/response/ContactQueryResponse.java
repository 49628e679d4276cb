package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.entity.Contact2;
import com.baidu.hi.utils.LogUtil;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Answer to contact:query: one contact tag per contact found.
 */
public class ContactQueryResponse extends BaseResponse {

    public final List<Contact2> contacts = new ArrayList<>();

    public ContactQueryResponse(BaseResponse response) {
        super(response);
        if (code == 200 && xml != null && !xml.isEmpty()) {
            parse();
        }
    }

    private void parse() {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "contact".equals(parser.getName())) {
                    Contact2 contact = new Contact2();
                    contact.imId = getLongAttr(parser, "imid");
                    contact.baiduId = getStringAttr(parser, "account");
                    contact.nickname = getStringAttr(parser, "nickname");
                    contact.status = getIntAttr(parser, "status");
                    contact.online = contact.status > 0;
                    contact.friend = getIntAttr(parser, "friend") == 1;
                    // The profile tells a friend by employee type 1; a stranger stays 0.
                    contact.employeeType = contact.friend ? 1 : 0;
                    // A friend is a validated contact of its team; others belong to no team.
                    contact.validated = contact.friend ? 1 : 0;
                    contact.teamId = contact.friend ? getLongAttr(parser, "team") : -1;
                    // Each contact answered is an account of the IM server (its identity); one it
                    // can't name stays 0, shown as invalid.
                    contact.identity = 1;
                    contact.signature = getStringAttr(parser, "signature");
                    contact.baseVersion = getLongAttr(parser, "base_version");
                    contact.extVersion = getLongAttr(parser, "ext_version");
                    contacts.add(contact);
                }
            }
        } catch (Exception e) {
            LogUtil.e("ContactQueryResponse", "parse", e);
        }
    }
}
