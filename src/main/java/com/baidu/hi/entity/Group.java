/*
 * A group chat record holding identity, naming, avatar, the member list and many server-defined
 * flag fields, made Parcelable so it can move between Android components. The Parcel constructor
 * and writeToParcel walk the same field sequence, ending with the member list, the flag block,
 * extraTime, createTime, flagLegacy and flagC. memberIds and the fields from orderName through
 * joinPermission are not parceled and come back at their initializer values. The display helpers
 * prefer the remark over the name, and the avatar helpers parse head in one of three forms:
 * "name;x;ext", "name.ext", or a bare name that gets a jpg extension.
 */
package com.baidu.hi.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.hi.utils.StringUtils2;

import java.util.List;

public class Group implements Parcelable {

    public long id;

    public long aliasId;

    public long baseId;

    // 类型 1:从属于企业的群 2:普通群
    public int type = 2;

    /**
     * Starts as an empty string rather than null, yet a Parcel can still restore it as null.
     */
    public String name = "";

    public String remark;

    public long timestamp;

    public long ownerId = 0;

    public long creatorId = 0;

    public long lastUpdateId;

    public int memberCount;

    public String bulletin;

    public long bulletinTime;

    public String desc;

    public List<Long> memberIds;

    public List<GroupMember> members;

    public long contactsTimestamp;

    public long contactsVersion;

    public int headType;

    public String head;

    public String headExtra;

    public int scheme = 1; // 1：头像组合，2：文件名.png，3：头像文件名,4:第三方头像


    /**
     * 该群是否为企业群:0非企业群 1是企业群
     */
    public int corpId;


    /**
     * 组信息权限掩码：
     * 第一位：是否可以修改组名称：0不可以，1可以
     * 第二位：是否支持手动加入新成员： 0不支持（只支持via群主邀请）， 1支持
     * 第三位：是否允许加入陌生人： 0不允许，1允许
     */
    public int flagS = 1;

    /**
     * 成员信息掩码：
     * 第一位：是否直接显示在对话框群聊成员列表中
     * 第二位：是否显示群主或管理员图标
     * 第三位：是否显示管理员图标
     * 第四位：是否显示管理员标识
     */
    public int flagM = 1;

    /**
     * 群组属性掩码：
     * 第一位：消息推送接收：0接收并提醒;1接收不提醒;2不接收不提醒
     * 第二位：邀请验证：0群主或管理员无需验证，1需要验证
     * 第三位：是否互为好友：0不互为好友，1互为好友
     * 第四位：聊天置顶：0非置顶，1置顶
     */
    public int flagT;

    /**
     * U是群组安全状态表
     * flagU的值0和2表示推送时，群成员收到了没有关注该企业号的消息，推送气泡为"有个企业号给你们发了消息"；
     * 而值1表示推送时，不是群里所有群成员都关注了该企业号，没收到消息的用户显示为"心"，推送气泡为："XXX（企业用户）发来一条机密消息"。
     * 任何时候都不能发非机密消息（flagU不能为1），除非把所有群成员都关注该企业号，否则只能发机密消息（flagU=1）。
     * FlagU还有一个业务作用于，排重，不能创建两个一样的群组，用同一个corpId和FlagU可以查群是否存在。
     */
    public int flagU = 2;

    /**
     * flagV是群主权限控制位
     * flagV = “0” 全部权限
     * flagV = “1” 不允许普通男员关闭和重启群
     * flagV = “9” 仅限群主设置管理员，群主自己可以关闭和重启群
     * flagV = “5” 仅限群主设置管理员，群主自己不可以关闭和重启群
     */
    public int flagV;


    /**
     * 群验证控制策略, 0 禁止, 1 群主, 2 管理员, 3 自动 4 仅群主自己
     */
    public int flagW;

    /**
     * flagX，群陌生人加入转邀请控制位
     * 设置运营管理员-群主管理，
     * 打开时，转入邀请，邀请给群主和管理员进行验证
     * 关闭时，陌生人直接加入
     * 默认为 0，不打开
     */
    public int flagX;


    /**
     * flagY，群陌生人拉人转邀请控制位
     * 设置运营管理员-群主管理，
     * 打开时，转入邀请，邀请给群主和管理员进行验证
     * 关闭时，陌生人听直接加入
     * 默认为 0，不打开
     */
    public int flagY;


    /**
     * flagZ，群验证控制位
     * 转入邀请，邀请给群管整进行验证
     * 默认为 0 ，不打开
     */
    public int flagZ;


    /**
     * flagA，是否也要验证群主
     * 此位为 1 是，为 0 则拉人不验证群主
     * 默认为 0，不打开
     */
    public int flagA;


    /**
     * Q：消息免打扰-移动
     * 默认为 0，不打开
     */
    public int flagQ;

    public long extraTime;

    public long createTime;
    public String orderName;
    public long cardTimestamp;
    public int watermark;
    /** 1 while the group is shown (the user is in it); 0 once it is gone. */
    public int validated = 1;
    public int friendlyLevel;
    public int quietJoin;
    public int quietQuit;
    public long msgReadId;
    public long msgReadSbmi;
    public int manageMode;
    public int searchAbility;
    public int atAllAbility;
    public int genAlias;
    public int isAutoName;
    public long lastActiveTime;
    public int chatOpt;
    public int emailAbility;
    public int joinState;
    /** 2: a member who is not a manager must confirm before adding people. */
    public int joinPermission;

    public int flagLegacy;

    public int flagC;

    /**
     * Falls back from remark to name and then to the literal "--"; each candidate must pass
     * StringUtils2.isNotEmpty. Example: remark "" and name "Team" gives "Team".
     */
    public String getDisplayName() {
        if (StringUtils2.isNotEmpty(remark)) {
            return remark;
        }
        if (StringUtils2.isNotEmpty(name)) {
            return name;
        }
        return "--";
    }

    /**
     * Keeps the initializer defaults: type 2, name "", scheme 1, flagS and flagM 1, flagU 2 and
     * validated 1.
     */
    public Group() {
    }

    /**
     * Package-private and reached through CREATOR; reads in the order writeToParcel writes. Fields
     * not read here keep their initializers, so every unparceled copy has validated 1 and
     * memberIds null.
     */
    Group(Parcel in) {
        id = in.readLong();
        aliasId = in.readLong();
        baseId = in.readLong();
        type = in.readInt();
        name = in.readString();
        ownerId = in.readLong();
        creatorId = in.readLong();
        remark = in.readString();
        bulletin = in.readString();
        bulletinTime = in.readLong();
        desc = in.readString();
        timestamp = in.readLong();
        memberCount = in.readInt();
        lastUpdateId = in.readLong();
        contactsTimestamp = in.readLong();
        contactsVersion = in.readLong();
        headType = in.readInt();
        head = in.readString();
        scheme = in.readInt();
        headExtra = in.readString();
        // The members travel in GroupMember's own Parcel format, so any change to
        // GroupMember.writeToParcel also changes the layout of this Parcel.
        members = in.createTypedArrayList(GroupMember.CREATOR);
        corpId = in.readInt();
        flagS = in.readInt();
        flagM = in.readInt();
        flagT = in.readInt();
        flagU = in.readInt();
        flagV = in.readInt();
        flagW = in.readInt();
        flagX = in.readInt();
        flagY = in.readInt();
        flagZ = in.readInt();
        flagA = in.readInt();
        flagQ = in.readInt();
        extraTime = in.readLong();
        createTime = in.readLong();
        flagLegacy = in.readInt();
        flagC = in.readInt();
    }

    /**
     * Unlike the instance getDisplayName, this has no "--" fallback: an empty remark yields name
     * as given, which may itself be null or empty.
     */
    public static String getDisplayName(String remark, String name) {

        if (!StringUtils2.isNotEmpty(remark)) {
            remark = name;
        }
        return remark;
    }


    /**
     * Turns a head value into a file name with an extension. "abc;x;png" becomes "abc.png",
     * "abc.png" is returned unchanged, "abc" becomes "abc.jpg", and "a.b.c" (not exactly one dot)
     * becomes "a.b.c.jpg". A null or empty value returns null.
     */
    public static String normalizeAvatarPath(String avatarPath) {
        String result = null;
        if (StringUtils2.isNotEmpty(avatarPath)) {
            result = avatarPath;

            String[] s = avatarPath.split(";");
            // Three ';'-separated parts mean name, ignored middle and extension. split drops
            // trailing empty strings, so "abc;x;" yields two parts and becomes "abc;x;.jpg".
            if (s.length == 3) {
                result = s[0] + "." + s[2];
            } else if (result.split("\\.").length != 2) {
                result += ".jpg";
            }
        }
        return result;
    }


    /**
     * 获取群头像地址
     */
    public String getAvatarUrl() {
        return normalizeAvatarPath(head);
    }


    /**
     * 获取群头像的名字和扩展名
     */
    public String[] getAvatarParts() {
        // Splits the same head forms as normalizeAvatarPath into name and extension, so joining
        // the two parts with "." reproduces that method's result. A null or empty head gives null.
        String[] result = null;
        if (StringUtils2.isNotEmpty(head)) {
            result = new String[2];
            String[] s = head.split(";");

            if (s.length == 3) {
                result[0] = s[0];
                result[1] = s[2];
            } else {
                String[] tmpStr = head.split("\\.");
                if (tmpStr.length == 2) {
                    // For "abc.png" the split array ["abc","png"] itself replaces the array
                    // created above.
                    result = tmpStr;
                } else {
                    result[0] = head;
                    result[1] = "jpg";
                }
            }
        }
        return result;
    }

    /**
     * Each isFlag helper is true only for the value 1; 0, 2 or any other value reads as false.
     */
    public boolean isFlagX() {
        return flagX == 1;
    }

    public boolean isFlagZ() {
        return flagZ == 1;
    }

    public boolean isFlagC() {
        return flagC == 1;
    }

    public boolean isFlagY() {
        return flagY == 1;
    }

    public boolean isFlagW() {
        return flagW == 1;
    }

    public boolean isSchemeThree() {
        return scheme == 3;
    }

    public boolean isFlagQ() {
        return flagQ == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(aliasId);
        dest.writeLong(baseId);
        dest.writeInt(type);
        dest.writeString(name);
        dest.writeLong(ownerId);
        dest.writeLong(creatorId);
        dest.writeString(remark);
        dest.writeString(bulletin);
        dest.writeLong(bulletinTime);
        dest.writeString(desc);
        dest.writeLong(timestamp);
        dest.writeInt(memberCount);
        dest.writeLong(lastUpdateId);
        dest.writeLong(contactsTimestamp);
        dest.writeLong(contactsVersion);
        dest.writeInt(headType);
        dest.writeString(head);
        dest.writeInt(scheme);
        dest.writeString(headExtra);
        // writeTypedList accepts a null list, and createTypedArrayList then returns null, so a
        // Group without loaded members round-trips with members still null.
        dest.writeTypedList(members);
        dest.writeInt(corpId);
        dest.writeInt(flagS);
        dest.writeInt(flagM);
        dest.writeInt(flagT);
        dest.writeInt(flagU);
        dest.writeInt(flagV);
        dest.writeInt(flagW);
        dest.writeInt(flagX);
        dest.writeInt(flagY);
        dest.writeInt(flagZ);
        dest.writeInt(flagA);
        dest.writeInt(flagQ);
        dest.writeLong(extraTime);
        dest.writeLong(createTime);
        dest.writeInt(flagLegacy);
        dest.writeInt(flagC);
    }

    public static final Parcelable.Creator<Group> CREATOR = new Parcelable.Creator<Group>() {
        @Override
        public Group createFromParcel(Parcel in) {
            return new Group(in);
        }

        @Override
        public Group[] newArray(int size) {
            return new Group[size];
        }
    };

    @Override
    public String toString() {
        // Prints only id, type, aliasId, name, remark, head and timestamp.
        StringBuilder stringBuilder = new StringBuilder(100);
        stringBuilder.append("id->").append(id)
        .append(" type->").append(type)
        .append(" aliasId->").append(aliasId)
        .append(" name->").append(name)
        .append(" remark->").append(remark)
        .append(" head->").append(head)
        .append(" timestamp->").append(timestamp);
        return stringBuilder.toString();
    }

    /**
     * A group in managed mode (manage_mode 1) leaves inviting, the announcement and the avatar to
     * its managers.
     */
    public boolean isRestricted() {
        return manageMode == 1;
    }
}
