/*
 * Reads the signed-in user's profile from the XML of the login reply. The constructor copies the
 * XML and log id from the base response and parses only when XML is present. Each user start tag
 * overwrites the four profile fields, so the last user tag wins. toString prints the header fields
 * and the raw XML rather than the parsed profile.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 登录的response类
 *
 */
public class LoginResponse extends BaseResponse {

    public String nickname;

    public String signature;

    public int status;

    public long corpId;

    @Override
    public String toString() {
        return "LoginResponse [imid=" + ", =" + header
                + ", command=" + command + ", type=" + type
                + ", version=" + version + ", seq=" + seq
                + ", contentLength=" + contentLength
                + ", contentType=" + contentType + ", code=" + code
                + ", xml=" + xml + "]";
    }

    public LoginResponse(BaseResponse response) {
        super(response);

        xml = response.getXml();
        this.setLogId(response.getLogId());
        if (xml != null) {
            create();
        }
    }

    /**
     * Reads the signed-in user's nickname, signature, status and corp id (0 for none) from the user tag.
     */
    private void create() {
        XmlPullParser pullParser = Xml.newPullParser();
        StringReader stringReader = new StringReader(xml);
        try {
            pullParser.setInput(stringReader);
            // The event check and the call to next sit in the for header, so next runs after each
            // pass through the body.
            for (int event = pullParser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = pullParser.next()) {
                if (event == XmlPullParser.START_TAG && "user".equals(pullParser.getName())) {
                    nickname = getStringAttr(pullParser, "nickname");
                    signature = getStringAttr(pullParser, "signature");
                    status = getIntAttr(pullParser, "status");
                    corpId = getLongAttr(pullParser, "corpid");
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // After a parse or IO error, fields from any user tag already read are kept, and the
            // rest keep their defaults.
            LogUtil.e("LoginResponse", "", e);
        } finally {
            IoUtils.closeQuietly(stringReader);
        }
    }
}
