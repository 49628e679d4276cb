/*
 * Builds the query_confsta multimedia command. Its body lists the cid of each conference to query,
 * and because the request adds no parameters, the XML body carries the whole request.
 */
package com.baidu.hi.voice.callprotocol;

import android.util.Xml;

import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.entities.Conference;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class QueryConfStateRequest extends MultimediaCommand {

    public final List<Conference> conferences;

    /**
     * Package-private, so only code in this package creates these requests.
     */
    QueryConfStateRequest(List<Conference> conferences) {
        super("query_confsta");
        this.conferences = conferences;
    }

    @Override
    protected String buildBody() {
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter xml = new StringWriter();
        try {
            xmlSerializer.setOutput(xml);
            xmlSerializer.startTag(null, "conflist");
            // The list is iterated without a null check, so conferences must be non-null; an empty
            // list yields an empty conflist element. For cids 5 and 9, the body holds two conf
            // elements with cid="5" and cid="9".
            for (Conference conf : conferences) {
                xmlSerializer.startTag(null, "conf");
                xmlSerializer.attribute(null, "cid", String.valueOf(conf.cid));
                xmlSerializer.endTag(null, "conf");
            }
            xmlSerializer.endTag(null, "conflist");
            xmlSerializer.endDocument();
        } catch (IllegalArgumentException | IOException
                | IllegalStateException e) {
            LogUtil.e("MultimediaQueryConfStateRequest", "", e);
        }
        return xml.toString();
    }

    public static String getQueryConfStateCommand() {
        return MultimediaCommand.getCommand() + ":query_confsta";
    }
}
