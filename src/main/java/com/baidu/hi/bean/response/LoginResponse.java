package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 登录的response类
 *
 */
public class LoginResponse extends BaseResponse {

    @Override
    public String toString() {
        return "LoginResponse [imid=" + ", =" + header
                + ", command=" + command + ", type=" + type
                + ", version=" + version + ", seq=" + seq
                + ", contentLength=" + contentLength
                + ", contentType=" + contentType + ", code=" + code
                + ", xml=" + xml + "]";
    }

    /**
     * xml and logId are copied from the wrapped response. Parsing runs only when xml is non-null.
     */
    public LoginResponse(BaseResponse response) {
        super(response);

        xml = response.getXml();
        this.setLogId(response.getLogId());
        if (xml != null) {
            create();
        }
    }

    /**
     * Only hands xml to a parser and closes the reader. No fields are read, so this response's
     * content is just the raw xml string.
     */
    private void create() {
        XmlPullParser pullParser = Xml.newPullParser();
        StringReader stringReader = new StringReader(xml);
        try {
            pullParser.setInput(stringReader);
        } catch (XmlPullParserException e) {
            LogUtil.e("LoginResponse", "", e);
        } finally {
            IoUtils.closeQuietly(stringReader);
        }
    }
}
