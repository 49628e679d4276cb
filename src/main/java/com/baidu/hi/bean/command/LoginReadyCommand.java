/*
 * Sends the login-ready notice. The current account's uid is a parameter, and a login/user XML
 * body carries the app id, the current user's status and IM version, a device id and an ability
 * bit mask. The loginReady flag changes only the lowest bit of that mask.
 */
package com.baidu.hi.bean.command;


import com.baidu.hi.utils.ClientInfoUtil;
import android.util.Xml;

import com.baidu.hi.HiApplication;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.SdCardUtil;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class LoginReadyCommand extends DeviceCommandBase {

    private final boolean loginReady;

    public LoginReadyCommand(boolean loginReady) {
        super("login_ready", "3.2");
        this.loginReady = loginReady;
        addParam("uid", String.valueOf(AccountManager.getInstance().getCurrentImid()));
    }

    @Override
    protected String buildBody() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startTag(null, "login");
            serializer.startTag(null, "user");

            serializer.attribute(null, "appid", HiApplication.getInstance().getAppId());
            // The current user is dereferenced here and on the next line without a null check, so
            // one must be set before the body is built.
            serializer.attribute(null, "status", "" + AccountManager.getInstance().getCurrentUser().status);
            serializer.attribute(null, "imversion", String.valueOf(AccountManager.getInstance().getCurrentUser().getImVersion()));
            serializer.attribute(null, "localeid", "2052");
            serializer.attribute(null, "pc_hash", ClientInfoUtil.Device.getId(HiApplication.context));
            // The mask ORs the fixed bits 0x02, 0x04, 0x08, 0x100, 0x400, 0x800 and 0x1000, which
            // total 7438, plus 0x01 when loginReady is true, giving 7439.
            serializer.attribute(null, "ability", Integer.toString(
                            (loginReady ? (0x01) : 0x00) |
                            (0x02) |
                            (0x04) |
                            (0x08) |
                            (0x100) |
                            (0x400) |
                            (0x800) |
                            (0x1000)
            ));
            
            serializer.endTag(null, "user");
            serializer.endTag(null, "login");

            serializer.endDocument();
        } catch (IllegalArgumentException e) {
            // Serializer errors are logged; the text written so far is still logged at debug level
            // and returned.
            LogUtil.e("LoginReadyCommand", "", e);
        } catch (IOException e) {
            LogUtil.e("LoginReadyCommand", "", e);
        } catch (IllegalStateException e) {
            LogUtil.e("LoginReadyCommand", "", e);
        }
        LogUtil.d("LoginReadyCommand", writer.toString());
        return writer.toString();
    }

    public static String getAction() {
        return "user:login_ready";
    }

}
