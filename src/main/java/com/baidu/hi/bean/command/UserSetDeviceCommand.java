/*
 * Builds the user set_device request carrying a device's push settings. The constructor stores the
 * settings and adds the current account's imid as uid. buildBody serializes the settings as
 * attributes of a single device element. The nested enums map each setting to the integer the body
 * carries; some attributes are always written and others only when their value is present.
 */
package com.baidu.hi.bean.command;

import android.text.TextUtils;
import android.util.Xml;

import com.baidu.hi.HiApplication;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * 设置设备信息
 */

public class UserSetDeviceCommand extends DeviceCommandBase {
    private final String id;
    private final DeviceType deviceType;
    private final CancelType cancelType;
    /**
     * Sent unchanged as the dnd attribute; its format is not checked here.
     */
    private final String doNotDisturb;
    private final MessageDetail messageDetail;
    private final Language language;
    private final OnlinePushSwitch onlinePushSwitch;

    /**
     * 设备类型
     */
    public enum DeviceType {
        /**
         * 华为厂商
         */
        TYPE_HUAWEI(5),
        /**
         * 华为厂商
         */
        TYPE_HUAWEI_NEW(6),
        /**
         * 小米厂商
         */
        TYPE_XIAOMI(7),
        /**
         * OPPO厂商
         */
        TYPE_OPPO(9),
        /**
         * OPPO厂商
         */
        TYPE_OPPO_ENT(10),
        /**
         * MEIZU厂商
         */
        TYPE_MEIZU(11),
        /**
         * MEIZU厂商
         */
        TYPE_MEIZU_ENT(12),
        /**
         * VIVO厂商
         */
        TYPE_VIVO(13),
        /**
         * VIVO厂商
         */
        TYPE_VIVO_ENT(14);

        final private int value;

        DeviceType(int _value) {
            value = _value;
        }

        /**
         * buildBody writes this number as the type attribute; for example, TYPE_XIAOMI is sent as
         * 7.
         */
        int getValue() {
            return value;
        }
    }

    /**
     * 取消类型
     */
    public enum CancelType {
        /**
         * 登录
         */
        LOGIN(0),
        /**
         * 登出
         */
        LOGOUT(1),
        /**
         * 禁用
         */
        DISABLE(2);

        final private int value;

        CancelType(int _value) {
            value = _value;
        }

        /**
         * Written as the cancel attribute; for example, LOGOUT is sent as 1.
         */
        int getValue() {
            return value;
        }
    }

    /**
     * 消息详情开关
     */
    public enum MessageDetail {
        /**
         * 隐藏
         */
        HIDE(0),
        /**
         * 显示
         */
        SHOW(1);

        final private int value;

        MessageDetail(int _value) {
            value = _value;
        }

        /**
         * Written as show_detail, but only when a language is also given.
         */
        int getValue() {
            return value;
        }
    }

    /**
     * 语言
     */
    public enum Language {
        /**
         * 中文
         */
        CN(0),
        /**
         * 英文
         */
        EN(1);

        final private int value;

        Language(int _value) {
            value = _value;
        }

        /**
         * Written as language, but only when a message detail is also given.
         */
        int getValue() {
            return value;
        }
    }

    /**
     * 在线推送开关
     */
    public enum OnlinePushSwitch{
        /**
         * 开关开启
         */
        ONLINE_PUSH_OPEN(1),
        /**
         * 开关关闭
         */
        ONLINE_PUSH_CLOSE(0);

        final private int value;

        OnlinePushSwitch(int value) {
            this.value = value;
        }

        /**
         * Written as online_push_switch; ONLINE_PUSH_OPEN maps to 1 and ONLINE_PUSH_CLOSE maps to
         * 0.
         */
        public int getValue() {
            return value;
        }
    }

    /**
     * deviceType and cancelType must not be null, because buildBody dereferences them
     * unconditionally. The remaining arguments may be null or empty to leave their attributes out.
     */
    public UserSetDeviceCommand(String id, DeviceType deviceType, CancelType cancelType,
                                String doNotDisturb, MessageDetail detail, Language language,
                                OnlinePushSwitch onlinePushSwitch) {
        super("set_device", "1.0");
        this.id = id;
        this.deviceType = deviceType;
        this.cancelType = cancelType;
        this.doNotDisturb = doNotDisturb;
        this.messageDetail = detail;
        this.language = language;
        this.onlinePushSwitch = onlinePushSwitch;

        // uid is the imid of the account current when the command is constructed, not when the
        // body is built.
        addUid();
    }

    private void addUid() {
        addParam("uid", String.valueOf(AccountManager.getInstance().getCurrentImid()));
    }

    @Override
    protected String buildBody() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startTag(null, "device");
            // appid is written in every body and comes from the application instance.
            serializer.attribute(null, "appid", HiApplication.getInstance().getAppId());
            // id is skipped when null or empty, and dnd is handled the same way below.
            if (!TextUtils.isEmpty(id)) {
                serializer.attribute(null, "id", this.id);
            }
            // For example, TYPE_XIAOMI with LOGOUT writes type 7 and cancel 1.
            serializer.attribute(null, "type", Integer.toString(deviceType.getValue()));
            serializer.attribute(null, "cancel", Integer.toString(cancelType.getValue()));
            if (!TextUtils.isEmpty(doNotDisturb)) {
                serializer.attribute(null, "dnd", this.doNotDisturb);
            }
            // show_detail and language are written as a pair: both enums must be non-null,
            // otherwise neither appears. For example, SHOW with a null language writes nothing for
            // either.
            if (this.messageDetail != null && this.language != null) {
                serializer.attribute(null, "show_detail", Integer.toString(messageDetail.getValue()));
                serializer.attribute(null, "language", Integer.toString(language.getValue()));
            }
            if (onlinePushSwitch != null) {
                serializer.attribute(null, "online_push_switch", Integer.toString(onlinePushSwitch.getValue()));
            }
            serializer.endTag(null, "device");
            serializer.endDocument();
        } catch (IOException e) {
            // Errors are logged, and the output written so far is still returned.
            LogUtil.e("UserSetDeviceCommand", "", e);
        }
        return writer.toString();
    }

    public static String getCommandName() {
        return "user:set_device";
    }
}
